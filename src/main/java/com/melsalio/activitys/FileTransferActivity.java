/*
 * Pairs the phone with a transfer session named by a code and shows both directions in one list.
 * Rows for the session's files come first, then rows for local files taken from the shared path
 * list. The bound ServiceOdaCad downloads session files, and its broadcasts update their rows;
 * upload posts local files. A local row is uploaded once the link succeeds: rows present at that
 * moment are sent by LinkTask, later ones by onResume. Each row's loadState runs 0 none, 1
 * running, 2 failed, 3 done.
 */
package com.melsalio.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melsalio.IConstants;
import com.melsalio.R;
import com.melsalio.data.FileDownload;
import com.melsalio.data.FileItem;
import com.melsalio.listener.IAdapterList;
import com.melsalio.services.ServiceOdaCad;
import com.melsalio.utils.SaxCreateXml;
import com.melsalio.views.AdapterList;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;

/**
 * Links to a PC's transfer session by the scanned code: lists the PC's files (yun rows, downloaded
 * through ServiceOdaCad) and sends the chosen local files (upload rows) under the code.
 */
public class FileTransferActivity extends BroadcastActivity implements
		IAdapterList, ServiceConnection, View.OnClickListener {
	private static final String LINK_URL = "http://cadvendor.example/transfer/link.php?code=";
	private static final String UPLOAD_URL = "http://cadvendor.example/transfer/upload.php";
	// row state texts by loadState (0 none, 1 running, 2 failed, 3 done)
	private static final int[] UP_STATES = { 0, R.string.id_filetran_setup,
			R.string.id_filetran_seterror, R.string.id_filetran_setdown };
	private static final int[] YUN_STATES = { 0, R.string.id_filetran_set,
			R.string.id_filetran_downerror, R.string.id_filetran_setdown };

	/**
	 * The session code from the "xml" extra; it is sent with the link request and with each
	 * upload.
	 */
	private String code;
	private boolean linked = false;
	/**
	 * Rows 0 to yunCount-1 are session files; the local rows follow them.
	 */
	private int yunCount = 0;
	/**
	 * Counts how many entries of REQUEST_DATA already have rows, so onResume adds only the newer
	 * ones.
	 */
	private int localCount = 0;
	private ServiceOdaCad mService;
	private AdapterList adapter;
	private AsyncHttpClient client = new AsyncHttpClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_transfer);
		code = getIntent().getStringExtra("xml");
		// The shared list is rebuilt from the saved document.xml; clearing it first keeps paths
		// from an earlier visit from appearing twice.
		IConstants.REQUEST_DATA.clear();
		try {
			InputStream in = openFileInput("document.xml");
			IConstants.REQUEST_DATA.addAll(new SaxCreateXml().readXml(in));
			in.close();
		} catch (Exception e) {
			// no document.xml yet: nothing chosen
		}
		adapter = new AdapterList(this, 1);
		((ListView) findViewById(R.id.ID_FILE_TRANSTER_LIST)).setAdapter(adapter);
		findViewById(R.id.ID_BACK_BTN).setOnClickListener(this);
		findViewById(R.id.ID_FILE_TRANSTER_ADD).setOnClickListener(this);
		bindService(new Intent(this, ServiceOdaCad.class), this, Context.BIND_AUTO_CREATE);
		new LinkTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		new SaxCreateXml().createXml(this, IConstants.REQUEST_DATA);
		// Example: two saved paths get rows on the first resume, leaving localCount at 2. After
		// one more path is added in FileAddActivity, the next resume adds only index 2.
		for (int i = localCount; i < IConstants.REQUEST_DATA.size(); i++) {
			String path = IConstants.REQUEST_DATA.get(i);
			File file = new File(path);
			FileItem item = new FileItem(file.getName(), file.length(), null, false);
			item.setmFilePathName(path);
			adapter.addItem(item);
			if (linked) {
				upload(item);
			}
		}
		localCount = IConstants.REQUEST_DATA.size();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(this);
	}

	/**
	 * Asks the transfer server for the session of the code and the PC's files; null when there is
	 * no such session or the server can't be reached.
	 */
	private class LinkTask extends AsyncTask<Void, Void, List<FileItem>> {
		@Override
		protected List<FileItem> doInBackground(Void... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(LINK_URL + code).openConnection();
				InputStream in = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				List<FileItem> files = new ArrayList<FileItem>();
				boolean ok = false;
				String name = null, fcode = null;
				long size = 0;
				// Walks the reply as a flat stream. A result tag sets ok when its text is 1; name,
				// size and code fill the current values; each closing file tag adds a row from
				// them. Values carry over, so a file element without a size takes the previous
				// file's size.
				for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
					if (e == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if ("result".equals(tag)) {
							ok = "1".equals(parser.nextText().trim());
						} else if ("name".equals(tag)) {
							name = parser.nextText().trim();
						} else if ("size".equals(tag)) {
							// A size that isn't a number throws, and the catch turns the whole
							// reply into null.
							size = Long.parseLong(parser.nextText().trim());
						} else if ("code".equals(tag)) {
							fcode = parser.nextText().trim();
						}
					} else if (e == XmlPullParser.END_TAG && "file".equals(parser.getName())) {
						files.add(new FileItem(name, size, fcode, true));
					}
				}
				in.close();
				conn.disconnect();
				// A reply without result 1 counts as no session, even if it listed files.
				return ok ? files : null;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<FileItem> files) {
			TextView hiti = (TextView) findViewById(R.id.ID_FILE_TRANSTER_HITI);
			if (files == null) {
				hiti.setText(R.string.id_filetran_linkfa);
				return;
			}
			hiti.setText(R.string.id_filetran_link);
			linked = true;
			for (FileItem item : files) {
				// addItem at yunCount inserts each session file before the local rows. For
				// example, with 2 local rows and 3 files, the files take indices 0-2 and the local
				// rows move to 3-4.
				adapter.addItem(yunCount++, item);
			}
			// Local rows added before the link existed were not uploaded by onResume, so they are
			// sent now.
			for (int i = yunCount; i < adapter.getCount(); i++) {
				upload((FileItem) adapter.getItem(i));
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends one local file to the server under the code; the server answers "y" when it has it.
	 */
	private void upload(final FileItem item) {
		// The row shows running before the request goes out; a file that can't be attached fails
		// at once, without a request.
		item.setLoadState(1);
		RequestParams params = new RequestParams();
		params.put("code", code);
		try {
			params.put("file", new File(item.getPathName()));
		} catch (Exception e) {
			item.setLoadState(2);
			return;
		}
		client.post(UPLOAD_URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				// Only the body "y" means success; any other reply, even with a success status,
				// marks the row failed.
				if ("y".equals(content)) {
					item.setLoadSize(item.getSize());
					item.setLoadState(3);
				} else {
					item.setLoadState(2);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(Throwable error) {
				item.setLoadState(2);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onRcvBroadcastMsg(Context context, Intent intent) {
		super.onRcvBroadcastMsg(context, intent);
		int type = intent.getIntExtra(BROADCAST_TYPE, 0);
		if (type != TYPE_DOWNLOAD_PRGRSS && type != TYPE_DOWNLOAD_FINISH) {
			return;
		}
		FileDownload download = intent.getParcelableExtra(DOWNLOAD_INFO);
		// Only session rows are searched, and every row whose code matches is updated, not just
		// the first.
		for (int i = 0; i < yunCount; i++) {
			FileItem item = (FileItem) adapter.getItem(i);
			if (download.getCode().equals(item.getmCode())) {
				item.setLoadSize(download.getDownloadSize());
				if (type == TYPE_DOWNLOAD_PRGRSS) {
					item.setLoadState(1);
				} else {
					// A finish broadcast marks the row done only with STATU_DOWNLOAD_OK; any other
					// status marks it failed, so its download button shows again.
					item.setLoadState(download.getStatu() == FileDownload.STATU_DOWNLOAD_OK ? 3 : 2);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ID_BACK_BTN:
				finish();
				break;
			case R.id.ID_FILE_TRANSTER_ADD:
				startActivity(new Intent(this, FileAddActivity.class));
				break;
			case R.id.ID_FILE_YUN_DL:
				// The tag is the row's item, set in onItemChanged each time the row view is bound.
				FileItem item = (FileItem) v.getTag();
				mService.startDownload(item.getmCode());
				item.setLoadState(1);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}

	@Override
	public View onItemChanged(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(R.layout.file_transfer_item, parent, false);
		}
		FileItem item = (FileItem) adapter.getItem(position);
		int state = item.getLoadState();
		String size = Formatter.formatFileSize(this, item.getSize());
		if (state == 1) {
			size = Formatter.formatFileSize(this, item.getLoadSize()) + "/" + size;
		}
		((TextView) convertView.findViewById(R.id.ID_TXT_FILE)).setText(item.getFileName());
		((TextView) convertView.findViewById(R.id.ID_TXT_SIZE)).setText(size);
		// states is indexed by loadState, so the state must stay within 0 to 3; state 0 shows no
		// text.
		int[] states = item.isYun() ? YUN_STATES : UP_STATES;
		((TextView) convertView.findViewById(R.id.ID_TXT_HITI)).setText(state == 0 ? "" : getString(states[state]));
		// the download button shows on yun rows not running nor done
		View download = convertView.findViewById(R.id.ID_FILE_YUN_DL);
		download.setVisibility(item.isYun() && state % 2 == 0 ? View.VISIBLE : View.GONE);
		// The tag and listener are set again on each bind because convertView may be a recycled
		// row of another item.
		download.setTag(item);
		download.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = ((ServiceOdaCad.MyBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
