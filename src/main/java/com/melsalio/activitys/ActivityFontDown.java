/*
 * Finds which fonts named in a remote XML manifest are missing from the local font folder and
 * downloads them on request. onCreate starts the check task when a network is available, and its
 * result becomes lastList, the queue of missing file names. Pressing update starts downTask, which
 * takes names from the front of the queue and stops at the first failure. Progress text and the
 * final message are posted on the UI thread. conn holds the connection of the current download so
 * the back button and a failed run can disconnect it, and downloadState records how the last run
 * ended.
 */
package com.melsalio.activitys;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalio.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ActivityFontDown extends Activity implements View.OnClickListener {
	private HttpURLConnection conn;
	private String mFontFilePath;
	private Button button;
	private TextView updateHiti;
	/**
	 * Missing font names in manifest order. It is null until the check succeeds, after a failed
	 * check and after every download run, and the update button treats each of these like a
	 * network error.
	 */
	private List<String> lastList = null;
	private AsyncTask<Void, String, Integer> downTask = null;
	private int downloadState = 0;// 0 复制结束，1 暂停下载，未完
	private Toast toast = null;
	/**
	 * Created once per activity instance and started from onCreate, since an AsyncTask instance
	 * can execute only once.
	 */
	AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {
		List<String> fontsName = null;

		// Any exception, such as an unreachable or malformed manifest, is printed and leaves
		// fontsName null, which onPostExecute reports as a network error.
		protected List<String> doInBackground(Void... params) {
			try {
				fontsName = getFontList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fontsName;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			if (result != null) {
				lastList = new ArrayList<String>();
				for (int i = 0; i < result.size(); i++) {
					// A font counts as present only if a file of exactly that name exists under
					// MiniCAD/font on external storage. Example: manifest [a.ttf, b.ttf] with
					// a.ttf on disk gives lastList [b.ttf] and a hint count of 1.
					File file = new File(Environment
							.getExternalStorageDirectory()
							+ "/MiniCAD/font/" + result.get(i));
					if (!file.exists()) {
						lastList.add(result.get(i));// 待下载列表
					}
				}
				// The count hint is written only when something is missing; either way the button,
				// disabled in onCreate while the check runs, is enabled again.
				if (lastList.size() > 0) {
					updateHiti.setText(getApplicationContext().getResources()
							.getString(R.string.id_fontdown_checkfont0)
							+ lastList.size()
							+ getApplicationContext().getResources().getString(
									R.string.id_fontdown_checkfont1));
				}
				button.setEnabled(true);
				return;
			} else {
				if (lastList != null) {
					lastList.clear();
					lastList = null;
				}
				button.setEnabled(true);
				showToastMsg(
						toast,
						ActivityFontDown.this,
						getApplicationContext().getResources().getString(
								R.string.networkerror), Toast.LENGTH_SHORT);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.font_down);
		findViewById(R.id.ID_BACK_BTN).setOnClickListener(this);
		findViewById(R.id.ID_FONT_UPDATE).setOnClickListener(this);
		updateHiti = (TextView) findViewById(R.id.ID_FONT_UPDATE_HITI);

		mFontFilePath = Environment.getExternalStorageDirectory()
				+ "/MiniCAD/font/";

		button = (Button) findViewById(R.id.ID_FONT_UPDATE);
		if (this.checkNetworkState()) {// 如果网络是正常的
			button.setEnabled(false);
			// Runs on the thread pool rather than the default serial executor, so the check is not
			// held behind other queued AsyncTasks.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// 并行执行
		} else {
			showToastMsg(toast, ActivityFontDown.this, getApplicationContext()
					.getResources().getString(R.string.networkerror),
					Toast.LENGTH_SHORT);
		}
	}

	// 弹出消息窗口（显示模式 为短时间 ）
	public void showToastMsg(Toast mToast, Context mContext, String text,
			int duration) {
		if (mToast != null) {
			mToast.setText(text);
		} else {
			mToast = toast = Toast.makeText(mContext, text, duration);
		}
		mToast.show();
	}

	@Override
	protected void onDestroy() {
		if (toast != null) {
			toast.cancel();
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ID_BACK_BTN:
			if (conn != null) {
				conn.disconnect();
			}
			finish();
			break;

		case R.id.ID_FONT_UPDATE:
			button = (Button) v;
			if (this.checkNetworkState() && lastList != null) {
				// An empty queue means every listed font was already on disk. The reply then
				// depends on downloadState: 0 gives the up-to-date message and 1 the resume
				// message.
				if (!lastList.isEmpty()) {
					findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
					button.setEnabled(false);

					downTask = new AsyncTask<Void, String, Integer>() {

						protected Integer doInBackground(Void... params) {
							// Always works on index 0. A saved font is removed from the queue; a
							// failed one stays, its partial file is deleted so a later check sees
							// it as missing, and the run returns 0. Example: [a.ttf, b.ttf] with
							// b.ttf failing leaves [b.ttf], downloadState 1 and result 0.
							boolean over;
							while (lastList.size() > 0) {
								publishProgress(getString(R.string.id_fontdown_down)
										+ lastList.get(0));
								over = downFont(lastList.get(0));
								if (!over) {
									downloadState = 1;
									File delFile = fontFile(lastList.get(0));
									if (delFile != null) {
										delFile.delete();
									}
									return 0;
								} else {
									lastList.remove(0);
								}
							}
							downloadState = 2;
							return 1;
						}

						@Override
						protected void onProgressUpdate(String... values) {
							updateHiti.setText(values[0]);
						}

						@Override
						protected void onPostExecute(Integer result) {
							// The queue is dropped whatever the result, so another run needs a
							// fresh check from a new activity instance.
							if (!lastList.isEmpty()) {
								lastList.clear();
							}
							lastList = null;
							findViewById(R.id.progressBar1).setVisibility(
									View.GONE);
							button.setEnabled(true);
							switch (result) {
							case 0:
								if (conn != null) {
									conn.disconnect();
								}
								updateHiti.setText(getString(R.string.network_hiti));
								showToastMsg(
										toast,
										ActivityFontDown.this,
										getApplicationContext().getResources()
												.getString(R.string.network_hiti),
										Toast.LENGTH_SHORT);
								break;
							case 1:
								updateHiti
										.setText(getString(R.string.font_update_over));
								showToastMsg(
										toast,
										ActivityFontDown.this,
										getApplicationContext().getResources()
												.getString(R.string.down_over),
										Toast.LENGTH_SHORT);
								break;
							}
						}
					};
					// Uses plain execute, the default serial executor, unlike the check task.
					downTask.execute();
				} else {
					switch (downloadState) {
					case 0:
						showToastMsg(
								toast,
								ActivityFontDown.this,
								getApplicationContext().getResources()
										.getString(R.string.font_update_over),
								Toast.LENGTH_SHORT);
						break;
					case 1:
						showToastMsg(
								toast,
								ActivityFontDown.this,
								getApplicationContext().getResources()
										.getString(R.string.id_fontdown_restop),
								Toast.LENGTH_SHORT);
						break;
					}

				}
			} else {
				showToastMsg(
						toast,
						ActivityFontDown.this,
						getApplicationContext().getResources().getString(
								R.string.networkerror), Toast.LENGTH_SHORT);
			}
			break;
		}
	}

	/**
	 * Fetches the manifest with a GET and a 5-second read timeout, using a local connection rather
	 * than the conn field. Any status other than 200 yields null. The stream, once opened, and the
	 * connection are closed in finally blocks.
	 */
	public static List<String> getFontList() throws Exception {
		String xmlPath = "http://www.server.example/mobilefont/mobilefont.xml";
		URL url = new URL(xmlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		try {
			if (conn.getResponseCode() == 200) {
				InputStream inputStream = conn.getInputStream();
				try {
					return parseXML(inputStream);
				} finally {
					inputStream.close();
				}
			}
			return null;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Saves one font into the font folder. It returns true only when the status is 200, the body
	 * is fully copied and both streams close without error. The connection is kept in conn so
	 * onClick and downTask can disconnect it.
	 */
	public boolean downFont(String fileName) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			File target = fontFile(fileName);
			// fontFile gives null for names that resolve outside the font folder, so such a name
			// counts as a failed download and no request is made.
			if (target == null) {
				return false;
			}
			URL url = new URL("http://www.server.example/mobilefont/" + fileName);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "PacificHttpClient");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("GET");
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				byte[] buffer = new byte[8096];
				int bufferLength = 0;
				bis = new BufferedInputStream(conn.getInputStream());
				bos = new BufferedOutputStream(new FileOutputStream(target));
				// Copies in 8096-byte chunks, flushing each chunk to the file as it is written.
				while ((bufferLength = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, bufferLength);
					bos.flush();
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() { // downFont runs in the background
					public void run() {
						showToastMsg(
								toast,
								ActivityFontDown.this,
								getApplicationContext().getResources().getString(
										R.string.network_abnormal), Toast.LENGTH_SHORT);
					}
				});
				return false;
			}
		}
		return true;
	}

	private File fontFile(String fileName) {
		try {
			// Resolves the name against the font folder and compares canonical paths, so a name
			// like "../x.ttf" that lands outside the folder gives null. An IOException during
			// canonicalisation also gives null.
			File dir = new File(mFontFilePath);
			File f = new File(dir, fileName);
			String base = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base) ? f : null;
		} catch (IOException e) {
			return null;
		}
	}

	public static List<String> parseXML(InputStream inputStream)
			throws Exception {
		// Collects the text of every font element in document order. The list is created at
		// START_DOCUMENT, the parser's first event, so it exists before any tag; a manifest with
		// no font elements yields an empty list.
		List<String> fontsList = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				fontsList = new ArrayList<String>();
				break;
			case XmlPullParser.START_TAG:
				if ("font".equals(parser.getName())) {
					fontsList.add(parser.nextText());
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return fontsList;
	}

	// 判断网络状态
	private boolean checkNetworkState() {
		// True only when there is an active network that reports itself available; with no active
		// network the result is false.
		boolean flag = false;
		// 得到网络连接信息
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 去进行判断网络是否连接
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo != null) {
			flag = networkinfo.isAvailable();
		}
		return flag;
	}
}
