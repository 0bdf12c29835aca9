/*
 * Lists one directory at a time, starting from the SD path, and opens the chosen file. viewFiles
 * is the one place that changes the shown directory: it refills _files, updates _currentPath and
 * the path label, and refreshes the adapter. List taps, the Back key and the up-level button all
 * navigate through it. openFile routes each file to the DWG viewer, the picture viewer or a system
 * viewer. One Toast in the toast field is reused for every message and cancelled in onDestroy.
 */
package com.melsalio.activitys;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalio.R;
import com.melsalio.data.FileItem;
import com.melsalio.utils.FileActivityHepler;
import com.melsalio.utils.FileUtil;
import com.melsalio.views.FileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityFileExplorer extends ListActivity implements View.OnClickListener {
	private TextView _filePath;
	private List<FileItem> _files = new ArrayList<FileItem>();
	private String _rootPath = FileUtil.getSDPath();
	/**
	 * Changes only inside viewFiles after a listing succeeds; Back and the up-level button take
	 * the parent directory from it.
	 */
	private String _currentPath = _rootPath;
	private BaseAdapter adapter = null;
	private ImageView level_back = null, back_home = null;
	private Toast toast = null;
	/**
	 * Intent extra keys under which openFile hands the chosen path to the DWG and picture viewers.
	 */
	public final static String DWG_FILE = "com.melsalio.SQ.DWG_FILE";
	public static final String PIC_FILE = "com.melsalio.SQ.PIC_FILE";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);
		_filePath = (TextView) findViewById(R.id.current_path_view);
		level_back = (ImageView) findViewById(R.id.path_pane_up_level);
		back_home = (ImageView) findViewById(R.id.back_home);
		back_home.setOnClickListener(this);
		level_back.setOnClickListener(this);
		adapter = new FileAdapter(this, _files);
		setListAdapter(adapter);
		viewFiles(_currentPath);
	}

	@Override
	protected void onDestroy() {
		if (toast != null) {
			toast.cancel();
		}
		super.onDestroy();
	}

	private void viewFiles(String filePath) {
		ArrayList<FileItem> tmp = FileActivityHepler.getFiles(this, filePath);
		// A null listing leaves the previous directory, path label and _currentPath untouched, so
		// a failed navigation keeps the user where they were.
		if (tmp != null) {
			_files.clear();
			_files.addAll(tmp);
			tmp.clear();
			_currentPath = filePath;
			_filePath.setText(filePath);
			adapter.notifyDataSetChanged();
		}
	}

	// 监听事件
	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		// position indexes _files, the same list object the adapter was built over, so the tapped
		// row maps straight to its FileItem.
		FileItem f = _files.get(position);
		if (f.isDirectory()) {
			viewFiles(f.getPathName());
		} else {
			openFile(f.getPathName());
		}

	}

	// 弹出消息窗口（显示模式 为短时间 ）
	public void showToastMsg(Toast mToast, Context mContext, String text,
			int duration) {
		// Callers pass the toast field, so the first call creates the Toast and stores it there,
		// and later calls only swap its text and show it again.
		if (mToast != null) {
			mToast.setText(text);
		} else {
			mToast = toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	// 检查文件是否存在
	public int checkFileExists(String filePath) {
		// Returns 1 when the path exists and 0 otherwise; an exception from File also leaves 0,
		// but without the not-found message.
		int result = 0;
		try {
			File f = new File(filePath);
			if (!f.exists()) {
				showToastMsg(
						toast,
						ActivityFileExplorer.this,
						getApplicationContext().getResources().getText(
								R.string.id_downfile_fillnull)
								+ filePath,
						Toast.LENGTH_SHORT);
			} else {
				result = 1;
			}
		} catch (Exception e) {
		}
		return result;
	}

	// 打开各种类型的文件
	private void openFile(String path) {
		// Checks run in order: missing file, then a case-sensitive ".dwg" suffix (so "A.DWG" falls
		// through), then the image test, then a viewer chosen by MIME type.
		if (checkFileExists(path) == 0) {
			ActivityFileList.isClearFileMsgSp = 1;
			showToastMsg(
					toast,
					ActivityFileExplorer.this,
					getApplicationContext().getResources().getString(
							R.string.id_downfile_fillnull)
							+ path, Toast.LENGTH_SHORT);

		} else if (path.endsWith(".dwg")) {
			Intent intent_dwg = new Intent(this, ActivityDrawDwg.class);
			intent_dwg.putExtra(ActivityFileExplorer.DWG_FILE, path);
			this.startActivity(intent_dwg);
		} else if (BroadcastActivity.isImage(path)) {
			Intent intent = new Intent(ActivityFileExplorer.this,
					ActivityPicture.class);
			intent.putExtra(PIC_FILE, path);
			startActivity(intent);
		} else {

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			File f = new File(path);
			// The MIME type comes from the file name alone; if no installed app handles it, the
			// ActivityNotFoundException becomes a toast.
			String type = FileUtil.getMIMEType(f.getName());
			intent.setDataAndType(Uri.fromFile(f), type);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				showToastMsg(toast, this, getString(R.string.id_openFileType), Toast.LENGTH_SHORT);
			}

		}
	}

	// 拦截返回按钮事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back climbs one directory per press and returns true so the system does not close the
		// screen itself. Example: "/mnt/sdcard/docs" goes to "/mnt/sdcard", then to "/mnt", and
		// the next press finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			File f = new File(_currentPath);
			String parentPath = f.getParent();
			if (f.getPath().equals(("/mnt")) || parentPath == null) {
				finish();
			} else if (parentPath != null) {
				viewFiles(parentPath);
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		File f = null;
		String parentPath = null;
		switch (v.getId()) {
		case R.id.path_pane_up_level:
			f = new File(_currentPath);
			parentPath = f.getParent();
			// Unlike Back, the up-level button stops at "/mnt" with a top-of-tree message; only
			// the home button closes the screen.
			if (f.getPath().equals("/mnt")) {
				showToastMsg(
						toast,
						ActivityFileExplorer.this,
						getApplicationContext().getResources().getText(
								R.string.id_fileex_dirtop)
								+ " ", Toast.LENGTH_SHORT);
			} else if (parentPath != null) {
				viewFiles(parentPath);
			}
			break;
		case R.id.back_home:
			finish();
			break;
		}

	}

}
