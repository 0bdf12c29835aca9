/*
 * Broadcast receiver that handles every broadcast it gets in two steps. First, when Wi-Fi or
 * mobile data reports CONNECTED, it starts ServiceOdaCad with the push-check start type. Then,
 * when the action is a download-complete broadcast, it looks up that download in DownloadManager
 * and records file paths in the urlfilelist preferences. The manager and preference fields are
 * reassigned on each call and used later in the same call.
 */
package com.melsalio.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

import com.melsalio.services.ServiceOdaCad;

public class ReceiverConnection extends BroadcastReceiver {
	private SharedPreferences fileSp;
	private SharedPreferences.Editor fEditor;
	private DownloadManager manager;

	private void checkPush(Context context) {
		Intent svrIntent = new Intent(context, ServiceOdaCad.class);
		svrIntent.putExtra(ServiceOdaCad.START_SERVICE_TYPE, ServiceOdaCad.START_SERVICE_CHECK_PUSH);
		context.startService(svrIntent); // 启动后台服务, 检测推送
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A device without a radio of that kind has no info for it.
			NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// A missing NetworkInfo leaves the state null, which never equals CONNECTED.
			State wifi = wifiInfo == null ? null : wifiInfo.getState();
			State mobile = mobileInfo == null ? null : mobileInfo.getState();
			if (State.CONNECTED == wifi || State.CONNECTED == mobile) {
				this.checkPush(context);
			}

			// 文件下载回调
			manager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			fileSp = context.getSharedPreferences("urlfilelist",
					Context.MODE_APPEND);
			fEditor = fileSp.edit();
		} catch (Exception e) {
			Log.w(this.getClass() + ".onReceive()",
					"ConnectionReceiver.onReceive() Exp:" + e.getMessage());
		}

		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// 获得文件下载ID
			long downLoadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downLoadId);
			// The query is filtered by one download id, so it returns at most that download's row.
			Cursor cursor = manager.query(query);
			String sname = null;
			String slocalFileName = null;
			int colnums = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				for (int j = 0; j < colnums; j++) {
					String columnName = cursor.getColumnName(j);
					String valuetring = cursor.getString(j);
					if (columnName.equals("local_filename") && valuetring != null) { // null for a failed download
						slocalFileName = valuetring;
						// Keeps the part after the last slash: /storage/Download/plan.dwg gives
						// plan.dwg.
						sname = slocalFileName.substring(slocalFileName
								.lastIndexOf("/") + 1);
					}

					if (valuetring != null) {
						if (valuetring.equals("")) {
							// The key is the local path read so far, which stays null until the
							// local_filename column has been read; the value is the short name
							// taken from that same column.
							fEditor.putString(slocalFileName, sname);
							fEditor.commit();
						}
					}
				}
			}

			cursor.close();

		}
	}

}
