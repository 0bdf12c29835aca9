/*
 * Lists drawing files for the user and keeps two SharedPreferences stores: "files" holds the
 * recent list and "collect" holds favorites, both keyed by file path with the file name as value.
 * Every view of the list is rebuilt from one of these stores. On first start the store is empty,
 * so it is filled by a background scan of MiniCAD/dwg. Later refreshes walk the whole external
 * storage and add only paths the store lacks. Background tasks hand each FileItem to the main
 * thread through publishProgress, and reType keeps the pull-to-refresh and button refresh from
 * running together. The title text marks favorites mode, which changes refresh, the context menu
 * and rename handling, while side menu, popup and share clicks all arrive in onClick keyed by view
 * id.
 */
package com.melsalio.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.RefreshableListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.melsalio.MainApp;
import com.melsalio.R;
import com.melsalio.data.FileDownload;
import com.melsalio.data.FileItem;
import com.melsalio.listener.IAdapterList;
import com.melsalio.utils.FileActivityHepler;
import com.melsalio.utils.SharedPreferencesUtil;
import com.melsalio.views.AdapterList;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.Set;

/*
 * 文件列表，从SDcard显示文件列表
 */
@SuppressLint("HandlerLeak")
public class ActivityFileList extends BroadcastActivity implements
		IAdapterList, AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Result codes returned by the scan task's doInBackground and tested in its onPostExecute.
	 */
	private final static int SD_NOT_EXIST = 1001;
	private final static int SCAN_OK = 0;
	/**
	 * Static, so it lasts as long as the process. onItemClick sets it to 1 when a listed file is
	 * missing. The next refreshFile run resets it to 0, empties the list and clears the "files"
	 * store before rescanning.
	 */
	public static int isClearFileMsgSp = 0; // =1时刷新前清空最近文件记录

	/**
	 * The adapter behind mListView. The casts through HeaderViewListAdapter show the list wraps it
	 * with a header row, so positions the list reports are one higher than adapter indexes.
	 */
	private AdapterList adapterList = null;
	private RefreshableListView mListView = null;

	/**
	 * Time in milliseconds of the last Back press that showed the exit hint. A second press within
	 * 2000 ms of it closes the app.
	 */
	private long exitTime = 0;
	private static final String APP_ID = "YOUR_WECHAT_APP_ID"; 	// 微信应用的appId

	private ImageButton menuBtn = null; 								// 刷新按钮
	private ImageButton downBtn = null; 							// 展开侧边菜单按钮
	private ImageView imgARROW = null; 								// 箭头图片
	private SharedPreferences sp = null; 							// 最近打开文件
	private SharedPreferences spf = null; 							// 收藏文件;
	private SharedPreferencesUtil util = null;
	private SharedPreferences.Editor editor = null; 				// 操作最近文件
	private SharedPreferences.Editor eds = null; 					// 操作收藏文件
	private TextView menu_title = null; 							// 标题
	private View popupView = null; 									// 标题菜单
	private PopupWindow popup = null; 								// 弹出主菜单
	private WindowManager windowManager = null; 					// 获取屏幕宽度
	private SlidingMenu menu = null; 								// 侧边菜单
	private IWXAPI api = null; 										// 微信接口

	/**
	 * 0 means idle, 1 means a pull-to-refresh is running and 2 means a button refresh is running.
	 * Each task's onPostExecute puts it back to 0.
	 */
	private int reType = 0; 										// 数据刷新类型
	private Toast toast = null;
	private TextView tview = null; 									// 标题布局

	/**
	 * onContextItemSelected recomputes this from the title before it reads it, and its dialog
	 * listeners read that value later. Values written by the refresh paths do not reach those
	 * decisions.
	 */
	private int isCollect = 0; 										// 是否为收藏显示=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView and initBar look up views by id.
		setContentView(R.layout.file_list);
		// initView creates sp, which the branch below reads, so it has to run first. initBar sets
		// tview, which the refresh listener and onClick read only later, when the user acts.
		initView();
		initBar();
		// Without mounted storage nothing is loaded. The dialog's only button ends the process.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sd_dialog_titil)
					.setMessage(R.string.sd_dialog_message)
					.setPositiveButton(R.string.sd_dialog_button,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 按钮点击后关闭应用程序
									android.os.Process
											.killProcess(android.os.Process
													.myPid());

								}
							});
			alertDialog.show();

		} else {
			// When recent records exist, the list is rebuilt from them alone and sorted, without a
			// directory scan. Only an empty store triggers the first scan.
			if (!sp.getAll().isEmpty()) { // 不为空
				// 取得所有key-value
				Map<String, ?> filemap = sp.getAll();
				Set<String> keyset = filemap.keySet(); // 取得所有keys
				AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
						.getAdapter()).getWrappedAdapter();
				for (String path : keyset) {
					// Size and time come from the disk at this moment. A recorded path whose file
					// is gone gets 0 for both, because File returns 0L for a missing file.
					FileItem item = new FileItem(sp.getString(path, ""), path,
							new File(path).length(), new File(path)
									.lastModified(), false);
					adapter.addItem(item);
				}
				adapter.sortByTime();
				adapter.notifyDataSetChanged();
			} else {
				// 刷新dwg目录下文件
				findViewById(R.id.ID_REF_PRGRSSBAR).setVisibility(View.VISIBLE);
				findViewById(R.id.ID_REF_BTN).setVisibility(View.GONE);
				// false runs the scan on the thread pool rather than the serial executor.
				scanFiles(false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the shared toast stops it from showing after the activity is gone.
		if (toast != null)
			toast.cancel();
		super.onDestroy();
	}

	/**
	 * Looks up the list and attaches adapterList only when mListView is still null. The flag is
	 * negated before it is passed to SetIsRefreshing, so callers pass true where refreshing should
	 * be allowed.
	 */
	private void initMlistViewRefresh(boolean isRefersh) {
		if (mListView == null) {
			mListView = (RefreshableListView) findViewById(R.id.ID_LIST_FILE);
			mListView.setAdapter(adapterList);
		}

		// true代表要下拉刷新 false代表不要下拉刷新。
		mListView.SetIsRefreshing(!isRefersh);
	}

	private void initView() {

		// util supplies the version that onItemClick passes when it opens a drawing.
		util = new SharedPreferencesUtil("pushcheck", this);
		adapterList = new AdapterList(this, 1); // 1代表文件列表. 文件列表适配器
		mListView = (RefreshableListView) findViewById(R.id.ID_LIST_FILE);
		mListView.setAdapter(adapterList);
		mListView.setOnItemClickListener(this);

		// Pull-to-refresh. After the title check, a refresh starts unless a button refresh is
		// running (reType 2); in that case the spinner is stopped at once. Otherwise NewDataTask
		// waits one second and then calls refreshFile(0), which walks the whole storage root.
		mListView.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh(RefreshableListView listView) {
				// 收藏页面不能刷新
				if (tview.getText() == getText(R.string.file_collects)) {

					showToastMsg(
							toast,
							ActivityFileList.this,
							getApplicationContext().getResources().getString(
									R.string.id_reFileCol), 0);

				} else {
					isCollect = 1;
				}
				Log.i(getClass() + "initView .onRefresh 000011", "initView");
				if (reType == 2) {
					mListView.completeRefreshing(); // 异步刷新停止
				} else {
					reType = 1;
					findViewById(R.id.ID_REF_PRGRSSBAR)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.ID_REF_BTN).setVisibility(View.GONE);
					new NewDataTask().execute();
				}
			}
		});
		initMlistViewRefresh(true); // true代表允许下拉刷新

		menuBtn = (ImageButton) findViewById(R.id.ID_REF_BTN);
		menuBtn.setOnClickListener(this);

		downBtn = (ImageButton) findViewById(R.id.ID_DOWN_BTN);
		downBtn.setOnClickListener(this); // 展开侧边菜单

		// sp/editor serve the recent list and spf/eds serve favorites. The editors are kept for
		// the life of the activity, and each change takes effect only at its commit.
		sp = getSharedPreferences("files", Context.MODE_APPEND);
		editor = sp.edit();
		spf = getSharedPreferences("collect", Context.MODE_APPEND);
		eds = spf.edit();

		menu_title = (TextView) findViewById(R.id.ID_TV_TITLE); // 标题布局栏
		menu_title.setOnClickListener(this);
		imgARROW = (ImageView) findViewById(R.id.ID_ARROW);
		// Used only to read the screen width so the title popup can be centered.
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE); // 获取屏幕信息

		// 注册出现menu
		registerForContextMenu(mListView);

		// 侧边栏初始化
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN); // 设置菜单滑动模式：全屏滑动
		menu.setShadowDrawable(R.drawable.menu_shadow);// 为左右两侧加上阴影
		menu.setShadowWidthRes(R.dimen.shadow_width); // 阴影宽度
		// you could set the menu width with this as well
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset); // 显示部分布局宽度
		menu.setFadeDegree(0.0f); // 设置菜单显示的时候背景的渐进颜色
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT); // 设置滑动菜单的打开方式
		menu.setMenu(R.layout.sliding_menu); // 设置要使用的菜单布局文件
		// Every side-menu entry routes to onClick, where the view id selects the action.
		menu.findViewById(R.id.ID_S_MENU_FILE).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_ED_DRAW).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_FEEDBACK).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_FONT).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_OPEN).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_SCAN).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_WEBCHAT).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_CS_DRAW).setOnClickListener(this);

		// Created and registered once here, then used by the WeChat share entry in onClick.
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);

	}

	/**
	 * 下载完成响应.From BroadcastActivty
	 * 
	 * @param intent
	 */
	private void onDownloadEnd(Intent intent) {
		// Called from onRcvBroadcastMsg for a finished-download broadcast. The FileDownload
		// parcelable is read from the DOWNLOAD_INFO extra.
		FileDownload fileDownload = intent
				.getParcelableExtra(DOWNLOAD_INFO);
		// Only STATU_DOWNLOAD_OK adds the file, at the top, and records it in the recent-file preferences.
		// Other statuses leave the list unchanged.
		if (FileDownload.STATU_DOWNLOAD_OK == fileDownload.getStatu()) {
			AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();

			// 将新文件添加到列表中。
			File file = new File(fileDownload.getFilePath());
			FileItem fileItem = new FileItem(fileDownload.getFileName(),
					fileDownload.getFilePath(), fileDownload.getSize(),
					file.lastModified(), false);
			// 写到sharedpreferences中
			editor.putString(fileItem.getPathName(), fileItem.getFileName());
			// The record is committed before the row is added, so a later rebuild from the "files"
			// store also contains the downloaded file.
			editor.commit();
			adapter.addItem(0, fileItem);

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 扫描MiniCAD/dwg目录中的文件
	 * 
	 * @param defualt
	 *            =true时串行执行, =false时在线程池中执行.
	 */
	protected void scanFiles(boolean defualt) {
		// The task's doInBackground reads only MiniCAD/dwg and does not descend into subfolders.
		// Each accepted file goes through onProgressUpdate on the main thread, and onPostExecute
		// commits, sorts and restores the refresh button.
		AsyncTask<Integer, FileItem, Integer> task = new AsyncTask<Integer, FileItem, Integer>() {
			// The trailing slash matters, because other code compares this value with a directory
			// path plus "/".
			private final String SAVE_PATH = Environment
					.getExternalStorageDirectory() + "/MiniCAD/dwg/";

			// 扫描MiniCAD目录下文件
			private void scanDwgPath() {
				File dwgDir = new File(SAVE_PATH);
				// listFiles returns null when the folder does not exist, and that case, like an
				// empty folder, publishes nothing.
				File[] files = dwgDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return checkFileType(filename);
					}
				});
				if (files == null || files.length == 0) {

				} else {
					for (File file : files) {
						FileItem fileItem = new FileItem(file.getName(),
								file.getAbsolutePath(), file.length(),
								file.lastModified(), false);
						publishProgress(fileItem);
					}
				}
			}

			// 扫描系统文件
			protected void scanFiles(File fileDir) {
				if (SAVE_PATH.equals(fileDir.getAbsolutePath() + "/")) {
					Log.i(getClass() + ".scanFiles", "SAVE_PATH: " + SAVE_PATH);
				} else {
					File[] files = fileDir.listFiles(new FileFilter() {

						@Override
						public boolean accept(File file) {
							String fileName = file.getName();
							return checkFileType(fileName)
									|| file.isDirectory();
						}
					});

					if (files == null || files.length == 0) {

					} else {
						for (File file : files) {
							if (file.isDirectory()) {
								scanFiles(file);
							} else {
								FileItem fileItem = new FileItem(
										file.getName(), file.getAbsolutePath(),
										file.length(), file.lastModified(),
										false);
								publishProgress(fileItem);
							}
						}
					}
				}
			}

			@Override
			protected Integer doInBackground(Integer... params) {
				File sdcard = Environment.getExternalStorageDirectory();
				Log.i(getClass() + "initView .doInBackground 00022222",
						"doInBackground");
				// The only storage check is whether the external storage root is a directory.
				// Failure skips the scan and makes onPostExecute show a message instead of the
				// list.
				if (!sdcard.isDirectory()) {
					return SD_NOT_EXIST;
				} else {
					scanDwgPath();
				}

				return SCAN_OK;

			}

			// Runs on the main thread for each scanned file. It records the file in the "files"
			// editor, skips paths already shown, and appends new ones.
			protected void onProgressUpdate(FileItem... values) {

				FileItem fileItem = values[0];
				AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
						.getAdapter()).getWrappedAdapter();
				boolean shouldAdd = true;
				// 避免重复。如果存在相同的文件路径。就不显示
				final int ITEM_COUNT = adapter.getCount();
				// The path is put even when the row already exists, which just overwrites the same
				// key. All these puts are committed once, in onPostExecute.
				editor.putString(fileItem.getPathName(), fileItem.getFileName());
				// A linear search by path, so each scanned file costs one pass over the current
				// rows.
				for (int index = 0; index < ITEM_COUNT; index++) {
					FileItem adapteItem = (FileItem) adapter.getItem(index);
					if (fileItem.getPathName()
							.equals(adapteItem.getPathName())) {
						shouldAdd = false;
						break;
					}
				}

				if (shouldAdd) {
					adapter.addItem(fileItem);
					// Redraws only for the first row and at every fifth row, to limit redraws.
					// With 7 files it redraws at counts 1 and 5. Rows 6 and 7 appear when
					// onPostExecute sorts and notifies.
					if(adapter.getCount()%5==0 || 1==adapter.getCount()){
						adapter.notifyDataSetChanged();
					}
					
					
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				Log.i(getClass() + ".onPostExecute", "result: " + result);
				// Commits every put made during onProgressUpdate in one write, and does so on both
				// result paths.
				editor.commit();
				if (SD_NOT_EXIST == result) {
					// 没有内存卡直接提示
					messageBox(getString(R.string.app_name),
							getString(R.string.sdcard_not_in),
							getString(R.string.ok));
				} else {
					findViewById(R.id.ID_REF_PRGRSSBAR).setVisibility(View.GONE);
					findViewById(R.id.ID_REF_BTN).setVisibility(View.VISIBLE);
					adapterList.sortByTime();
					adapterList.notifyDataSetChanged();
				}
				reType = 0;
			}

		};

		// true queues the task on AsyncTask's serial executor, and false runs it on
		// THREAD_POOL_EXECUTOR so it does not wait behind other serial tasks.
		if (defualt) {
			task.execute(1);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		}

	}

	/**
	 * 点击刷新按钮
	 */
	protected void refreshFile(final int b) {
		// b == 1 walks only MiniCAD/dwg, and any other value walks the whole external storage
		// root. NewDataTask passes 0. Only files missing from the "files" store are added, and
		// each one goes to the top of the list.
		new AsyncTask<Integer, FileItem, Void>() {
			@Override
			protected Void doInBackground(Integer... params) {
				if (isClearFileMsgSp == 1) {
					isClearFileMsgSp = 0;
					publishProgress(); // no item: the list is emptied
					Log.i(getClass() + ".refreshFile clear sp 0111111",
							"refreshFile: ");
					// The store is cleared after the empty-list signal is posted, so the walk
					// below finds no recorded paths and re-adds every matching file.
					sp.edit().clear().commit();
				}
				File sdcard;
				if (params[0] == 1) {
					sdcard = new File(Environment.getExternalStorageDirectory()
							+ "/MiniCAD/dwg/");
				} else {
					sdcard = Environment.getExternalStorageDirectory();
				}
				refreshFiles(sdcard);

				return null;
			}

			// Recurses into every directory that listFiles accepts. Files already recorded in the
			// "files" store are skipped, so repeated refreshes do not duplicate rows.
			protected void refreshFiles(File fileDir) {
				File[] files = fileDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						String fileName = file.getName();

						return checkFileType(fileName) || file.isDirectory();
					}
				});
				if (files == null || files.length == 0) {

				} else {
					for (File file : files) {
						if (file.isDirectory()) {
							refreshFiles(file);
						} else {
							// 不在列表中才添加进去
							Map<String, ?> filemap = sp.getAll();
							// The store is re-read for each file. The commit below makes the new
							// key visible to the next lookup, so a file is posted only once per
							// run.
							if (!filemap.containsKey(file.getPath())) {
								editor.putString(file.getPath(),
										file.getName());
								editor.commit();
								FileItem fileItem = new FileItem(file.getName(),
										file.getAbsolutePath(), file.length(),
										file.lastModified(), false);
								// New files go to the top of the list, on the main thread.
								publishProgress(fileItem);
							}
						}
					}
				}
			}

			@Override
			protected void onProgressUpdate(FileItem... values) {
				// A call to publishProgress with no arguments arrives here as an empty array.
				if (values.length == 0) {
					adapterList.removeAll();
				} else {
					adapterList.addItem(0, values[0]);
				}
				adapterList.notifyDataSetChanged();
			}

			// The pull spinner is stopped only when a pull (reType 1) started this refresh. The
			// button path never showed it.
			protected void onPostExecute(Void result) {
				adapterList.notifyDataSetChanged();
				if (reType == 1) {
					mListView.completeRefreshing();
				}
				findViewById(R.id.ID_REF_PRGRSSBAR).setVisibility(View.GONE);
				findViewById(R.id.ID_REF_BTN).setVisibility(View.VISIBLE);
				reType = 0;
			};
		}.execute(b);
	}

	@Override
	protected void onRcvBroadcastMsg(Context context, Intent intent) {
		super.onRcvBroadcastMsg(context, intent);
		// Only download-finished broadcasts are handled here. All others stop at the superclass.
		int message_type = intent.getIntExtra(
				BROADCAST_TYPE, 0);
		if (TYPE_DOWNLOAD_FINISH == message_type) { // 下载完成
			onDownloadEnd(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final AdapterList adapterList = (AdapterList) ((HeaderViewListAdapter) parent
				.getAdapter()).getWrappedAdapter();
		// The header row counts in position, as in onCreateContextMenu.
		FileItem fileItem = (FileItem) adapterList.getItem(position - 1);
		String path = fileItem.getPathName();
		// For a missing file only a toast is shown. The flag makes the next refresh clear the
		// recent store and rebuild it, which drops the stale row.
		if (checkFileExists(path) == 0) { // 文件不存在。由fileList进入。
			isClearFileMsgSp = 1;
			showToastMsg(toast, ActivityFileList.this, getApplicationContext()
					.getResources().getString(R.string.id_downfile_fillnull)
					+ path, 0);
		} else if (checkFileType(path)) { // 绘图文件 : 的确存在
			// Checks run in order: drawing type first, then image, then anything else is handed to
			// the system.
			openActivityDrawDwg(DWG_FILE, path,
					"com.melsalio.listcode", util.getVersion());
		} else if (BroadcastActivity.isImage(path)) { // 显示图片.从expl
			Intent intent = new Intent(this, ActivityPicture.class);
			intent.putExtra(PIC_FILE, path);
			startActivity(intent);
		} else { // 其它文件通过其它软件打开。
			openFileUseSystem(path);
		}
	}

	/**
	 * The adapter calls this for each row. position here is already an adapter index, so no header
	 * offset is applied, and convertView is reused when the list passes one.
	 */
	@Override
	public View onItemChanged(int position, View convertView, ViewGroup parent) {
		FileItem fileItem = (FileItem) adapterList.getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(
					R.layout.file_list_item, parent, false);
		}
		TextView mTextView = (TextView) convertView
				.findViewById(R.id.ID_IMG_TITLE);
		TextView mTextSize = (TextView) convertView
				.findViewById(R.id.ID_IMG_SIZE);
		long size = fileItem.getSize();
		String item_Name;
		// Thresholds are binary and the divisions truncate. 1,572,864 bytes is over 1048576 and
		// shows "1Mb". Exactly 1048576 is not over it and shows "1024kb". Anything under 1024
		// bytes shows "0kb".
		if (size > 1024 * 1024 * 1024) {
			item_Name = "Gb";
			size = size / (1024 * 1024 * 1024);
		} else if (size > 1048576) {
			item_Name = "Mb";
			size = size / (1024 * 1024);
		} else {
			item_Name = "kb";
			size = size / 1024;
		}

		mTextSize.setText(size + item_Name);
		mTextView.setText(fileItem.getFileName());

		// The share icon carries its row's FileItem as a tag, and onClick's ID_SHARE case reads it
		// back from there.
		if (parent.getId() == R.id.ID_LIST_FILE) { // 只有文件列表才显示可分享图标
			ImageView imgShare = (ImageView) convertView
					.findViewById(R.id.ID_SHARE);
			imgShare.setTag(fileItem); /* 对单击分享使用 */
			imgShare.setOnClickListener(this);
		}
		return convertView;
	}

	/**
	 * The Menu key returns false, so no options menu opens. Back presses are handled by the
	 * two-press exit below.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false; // 不让menu键产生menu弹出事件
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) { // 退出按钮2次退出
			// The first press, or any press more than 2000 ms after the last hint, shows the hint
			// and records the time. Because exitTime starts at 0, the very first press always
			// shows the hint. A press 1500 ms later exits, while one 2500 ms later shows the hint
			// again.
			if (System.currentTimeMillis() - exitTime > 2000) { // 2秒内连续按两次
				showToastMsg(
						toast,
						ActivityFileList.this,
						(getApplicationContext().getResources().getString(
								R.string.out_hint))
								+ " ", 0);
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// After finish the process is killed outright, so no other activity of the app
				// stays alive.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) { // 取消所有选中项
			AdapterList adapterList = (AdapterList) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();
			for (int i = 0; i < adapterList.getCount(); i++) {
				FileItem fileItem = (FileItem) adapterList.getItem(i);
				if (fileItem.ismChecked()) {
					fileItem.setmChecked(false);
				}
			}
			adapterList.notifyDataSetChanged();
		}
		// Back is consumed here; other keys, such as volume, keep their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Sleeps one second in the background and then calls refreshFile(0) on the main thread. An
	 * interruption just ends the wait early.
	 */
	private class NewDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			refreshFile(0);
			super.onPostExecute(result);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The button refresh is ignored while a pull refresh is running (reType 1). Otherwise it
		// sets reType 2, which makes a pull started meanwhile stop its spinner at once.
		case R.id.ID_REF_BTN: // 刷新文件 : 首页刷新,系统库dwg目录刷新。
			// 收藏页面不能刷新
			if (tview.getText() == getText(R.string.file_collects)) {
				showToastMsg(
						toast,
						ActivityFileList.this,
						getApplicationContext().getResources().getString(
								R.string.id_reFileCol), 0);
			} else {
				isCollect = 1;
				if (reType == 1) {

				} else {
					reType = 2;
					findViewById(R.id.ID_REF_PRGRSSBAR).setVisibility(
							View.VISIBLE);
					findViewById(R.id.ID_REF_BTN).setVisibility(View.GONE);
					new NewDataTask().execute();
				}
			}
			break;
		case R.id.ID_DOWN_BTN:// 展开侧边列表
			menu.showMenu();
			break;
		case R.id.ID_TV_TITLE:
			// 显示标题选中项
			imgARROW.setImageResource(R.drawable.arrow_up);
			// Centers the popup on the screen. With a 1080-pixel-wide screen and the 300-pixel
			// popup width set in initBar, the offset is 540 - 150 = 390 pixels from the anchor's
			// left edge.
			int xPos = windowManager.getDefaultDisplay().getWidth() / 2
					- popup.getWidth() / 2;
			popup.showAsDropDown(findViewById(R.id.grid_main_lay), xPos, 0);
			break;
		case R.id.ID_SHARE: // 单击跳出 微信，QQ，email等共享
			try {

				// v is the share icon itself, and View.findViewById returns the view when its own
				// id matches. The tag holds the FileItem set in onItemChanged.
				ImageView imgShare = (ImageView) v
						.findViewById(R.id.ID_SHARE);
				FileItem fileItem = (FileItem) imgShare.getTag();
				if (fileItem.getPathName() != "") {
					File sendFile = new File(fileItem.getPathName());
					// Only a file that still exists is offered, as a file Uri with a generic
					// binary type in the system chooser. Any exception is printed and ignored.
					if (sendFile.exists()) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("application/octet-stream");
						intent.putExtra(Intent.EXTRA_STREAM,
								Uri.fromFile(sendFile));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(intent,
								getText(R.string.file_share)));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case R.id.ID_SORT_TIME: // 按时间排序
			popup.dismiss();
			tview.setText(R.string.file_list);
			initMlistViewRefresh(true);
			// Leaves favorites mode, rebuilds the list from the "files" store and sorts it by
			// time.
			Set<String> keyset_time = sp.getAll().keySet();
			AdapterList adapter_time = (AdapterList) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();
			adapter_time.removeAll();
			for (String path : keyset_time) {
				FileItem item = new FileItem(sp.getString(path, ""), path,
						new File(path).length(), new File(path).lastModified(),
						false);
				adapter_time.addItem(item);
			}

			adapter_time.sortByTime();
			adapter_time.notifyDataSetChanged();
			break;
		case R.id.ID_SORT_NAME: // 按名字排序
			popup.dismiss();
			tview.setText(R.string.file_list);
			initMlistViewRefresh(true);// 设置可以刷新
			// Same rebuild as the time sort, but sorted by name.
			Set<String> keyset_name = sp.getAll().keySet();
			AdapterList adapter_name = (AdapterList) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();
			adapter_name.removeAll();
			for (String path : keyset_name) {
				FileItem item = new FileItem(sp.getString(path, ""), path,
						new File(path).length(), new File(path).lastModified(),
						false);
				adapter_name.addItem(item);
			}
			adapter_name.sortByName();
			adapter_name.notifyDataSetChanged();
			break;
		case R.id.ID_COLLECT_FILE:// 收藏 本地文件
			popup.dismiss();
			Map<String, ?> filemap = spf.getAll();

			// An empty favorites store leaves the current list and title unchanged. Only a
			// non-empty one switches the title, which blocks refresh and changes the context menu.
			if (filemap.size() != 0) {
				tview.setText(R.string.file_collects);
				initMlistViewRefresh(false); // 显示不能刷新
				Set<String> keyset = filemap.keySet();
				AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
						.getAdapter()).getWrappedAdapter();
				adapter.removeAll();
				for (String path : keyset) {
					FileItem item = new FileItem(spf.getString(path, ""), path,
							new File(path).length(),
							new File(path).lastModified(), false);
					adapter.addItem(item);
				}
				adapter.notifyDataSetChanged();
			} else {

				showToastMsg(
						toast,
						ActivityFileList.this,
						(getApplicationContext().getResources().getText(
								R.string.id_abrower_fillnull))
								+ " ", 0);

			}
			break;
		case R.id.ID_FILE_LISTS: // 列表
			popup.dismiss();
			tview.setText(R.string.file_list);
			initMlistViewRefresh(true); // 设置可以刷新
			// Rebuilds the list from the "files" store in the store's own key order, with no sort.
			Set<String> keyset_list = sp.getAll().keySet();
			AdapterList adapter_list = (AdapterList) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();
			adapter_list.removeAll();
			for (String path : keyset_list) {
				FileItem item = new FileItem(sp.getString(path, ""), path,
						new File(path).length(), new File(path).lastModified(),
						false);
				adapter_list.addItem(item);
			}
			adapter_list.notifyDataSetChanged();
			break;
		case R.id.ID_S_MENU_FILE: // 文件列表
			// 弹开
			menu.showContent();
			break;
		case R.id.ID_S_MENU_OPEN: // 打开文件
			Intent intent_o = new Intent(this, ActivityFileExplorer.class); // 文件浏览者

			startActivity(intent_o);
			break;
		case R.id.ID_S_MENU_SCAN: // 扫描二维码或者条形码
			Intent intent_scan = new Intent(this, CaptureActivity.class);
			intent_scan.putExtra("SCAN", "1");
			startActivity(intent_scan);
			break;
		case R.id.ID_S_ED_DRAW:
			Intent intent_day = new Intent(MainApp.getApp(),
					ActivityDownFile.class);
			// 下载列表状态
			intent_day.putExtra("com.melsalio.CODESTATE", true);
			startActivity(intent_day);
			break;
		case R.id.ID_S_CS_DRAW: // 扫描，模式2
			Intent intent_cs = new Intent(this, CaptureActivity.class);
			intent_cs.putExtra("SCAN", "2");
			startActivity(intent_cs);
			break;
		case R.id.ID_S_MENU_WEBCHAT: // 微信：
			Log.i(getClass() + "ID_S_MENU_WEBCHAT", " 0001 ");
			// Sharing runs only when WeChat is installed and supports the API. It sends a webpage
			// object with localized title and description to a chat session.
			if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
				Log.i(getClass() + "ID_S_MENU_WEBCHAT", " 0002 ");
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = "http://www.cadshare.example/app.html";
				WXMediaMessage msg = new WXMediaMessage(webpage);

				Log.i(getClass() + "ID_S_MENU_WEBCHAT", webpage.webpageUrl);
				msg.title = getResources().getString(R.string.wx_share_title);
				msg.mediaObject = webpage;
				msg.description = getResources().getString(
						R.string.wx_share_description);
				Log.i(getClass() + "ID_S_MENU_WEBCHAT", " 0008 ");
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				req.transaction = buildTransaction("webpage");
				api.sendReq(req);

				Log.i(getClass() + "ID_S_MENU_WEBCHAT", " 0009 ");
			} else {
				Log.i(getClass() + "ID_S_MENU_WEBCHAT", " 000000 ");
				showToastMsg(
						toast,
						ActivityFileList.this,
						(getApplicationContext().getResources().getText(
								R.string.wx_share_isinstall))
								+ " ", 0);

			}

			break;
		case R.id.ID_S_MENU_FONT: // 字体下载
			Intent intent_s = new Intent(this, ActivityFontDown.class);
			startActivity(intent_s);
			break;
		case R.id.ID_S_MENU_FEEDBACK: // 意见反馈
			Intent intent_f = new Intent(this, ActivityOpinion.class);
			startActivity(intent_f);
			break;
		}
	}

	private String buildTransaction(final String type) {
		// Returns the current time in milliseconds as a decimal string, which becomes the
		// request's transaction id.
		return String.valueOf(System.currentTimeMillis());

	}

	/**
	 * 初始化标题栏
	 */
	private void initBar() {

		// The popup is a fixed 300 pixels wide and as tall as its content. Focusable plus
		// outside-touchable lets a tap outside dismiss it, and the dismiss listener turns the
		// arrow back down after onClick turned it up.
		popupView = View.inflate(this, R.layout.main_menu, null);
		popup = new PopupWindow(popupView, 300, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.menu_bar));// 设置菜单背景
		popup.setFocusable(true);
		popup.setOutsideTouchable(true); // 外面是否可以点击到。
		popup.setAnimationStyle(R.style.popup_anim);
		// 点击排序跳转
		popupView.findViewById(R.id.ID_SORT_NAME).setOnClickListener(this);
		popupView.findViewById(R.id.ID_SORT_TIME).setOnClickListener(this);
		popupView.findViewById(R.id.ID_COLLECT_FILE).setOnClickListener(this);
		popupView.findViewById(R.id.ID_FILE_LISTS).setOnClickListener(this);
		// 取得title的ID

		tview = (TextView) findViewById(R.id.ID_TV_TITLE);

		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {

				imgARROW.setImageResource(R.drawable.arrow_down);
			}
		});
	}

	// 显示菜单
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info;
		try {
			// Only adapter-backed menu info carries a row position. Any other kind ends menu
			// building without adding items.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.w("ContextMenu", "E:bad menuInfo", e);
			return;
		}
		// Subtracting 1 removes the header row from the list position, giving the adapter index.
		FileItem fileItem = (FileItem) adapterList.getItem(info.position - 1);
		File file = new File(fileItem.getPathName());
		menu.setHeaderTitle(file.getName());

		// 菜单活动判断
		if (tview.getText() == getText(R.string.file_collects)) {
			menu.add(0, 1, 2, getString(R.string.file_delcol));
		} else {
			menu.add(0, 1, 2, getString(R.string.file_rename));
			menu.add(0, 2, 3, getString(R.string.file_delete));
			if (tview != null) {
				if (tview.getText() != getText(R.string.file_collects)) {
					menu.add(0, 3, 4, getString(R.string.file_collect));
				}
			} else {
				menu.add(0, 3, 4, getString(R.string.file_collect));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String messages;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		FileItem fileItem = (FileItem) adapterList.getItem(info.position - 1);
		File sendFile = new File(fileItem.getPathName());

		// The bundled sample file is protected. It can be deleted from neither list and cannot be
		// renamed from the file list.
		String strsimp = Environment.getExternalStorageDirectory()
				+ "/MiniCAD/dwg/simple.dwg";
		int isSampleFile = 0;
		isCollect = 0;
		if (tview.getText() == getText(R.string.file_collects))
			isCollect = 1;
		if (0 == strsimp.compareTo(fileItem.getPathName()))
			isSampleFile = 1; // 如果是simple样例文件

		messages = null;

		switch (item.getItemId()) {
		// 重命名
		case 1:
			// 此为样例文件，暂时只能删除。改名！
			if (isSampleFile == 1 && isCollect == 0) {
				showToastMsg(
						toast,
						ActivityFileList.this,
						getApplicationContext().getResources().getString(
								R.string.id_filelist_simple), 0);
			} else {
				// A file in the recent list that is also a favorite gets a warning before rename.
				// In favorites mode item 1 asks to confirm removal, and confirming removes the
				// favorite and rebuilds the list from "collect". A recent file that is not a
				// favorite skips the dialog and is renamed directly.
				if (isCollect == 0
						&& checkFileIsSP(1, fileItem.getPathName()) == 1)
					// 在最近列表中避免重复,或收藏列表中
					messages = getString(R.string.id_fileRname1);
				else if (isCollect == 1)
					messages = getString(R.string.id_delFileCol);

				if (messages != null) {
					messageBox(getString(R.string.warn), messages, 0,
							getString(R.string.ok),
							getString(R.string.canlse), null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										if (isCollect == 1) { // 移除收藏列表
											eds.remove(fileItem.getPathName());
											eds.commit();
											showSharedPreferences(spf);
										} else {
											// renameFile moves the record to the new path only
											// when the rename succeeds. The mode argument 0 is
											// used for the recent list and 1 for favorites.
											FileActivityHepler.renameFile(
													ActivityFileList.this,
													sendFile, info.position - 1,
													adapterList, 0,
													fileItem.getPathName());
											adapterList.notifyDataSetChanged();
										}
									}
								}
							}, null);

				} else {
					// 如果是从最近文件进入或收藏文件进入的文件。则可以直接改名。
					if (isCollect == 0) {
						FileActivityHepler.renameFile(ActivityFileList.this,
								sendFile, info.position - 1, adapterList, 0,
								fileItem.getPathName());
					} else {
						FileActivityHepler.renameFile(ActivityFileList.this,
								sendFile, info.position - 1, adapterList, 1,
								fileItem.getPathName());
					}

				}

			}
			break;
		// 删除:
		case 2:
			if (isSampleFile == 1) {
				showToastMsg(
						toast,
						ActivityFileList.this,
						getApplicationContext().getResources().getString(
								R.string.id_filelist_simple), 0);
			} else {
				messages = getString(R.string.warn_hint);
				// For a file that is also a favorite, the warning says it leaves the favorites too.
				if (isCollect == 0
						&& checkFileIsSP(1, fileItem.getPathName()) == 1)
					messages = messages + "," + getString(R.string.id_filecol1);

				// Confirming delete removes the path from both stores, deletes the file on disk
				// and drops the row at the header-adjusted index.
				messageBox(getString(R.string.warn), messages, 0,
						getString(R.string.ok), getString(R.string.canlse),
						null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									editor.remove(fileItem.getPathName());
									eds.remove(fileItem.getPathName());
									editor.commit();
									eds.commit();
									sendFile.delete();
									adapterList.removeItem(info.position - 1);
									adapterList.notifyDataSetChanged();

								}
							}
						}, null);
			}
			break;
		case 3:
			showToastMsg(
					toast,
					ActivityFileList.this,
					fileItem.getFileName()
							+ getApplicationContext().getResources()
									.getString(R.string.id_abrower_succcoll)
							+ " ", 0);
			// Adding a path that is already a favorite just overwrites its entry, so favorites
			// hold no duplicates.
			eds.putString(fileItem.getPathName(), fileItem.getFileName());
			eds.commit();

			break;

		default:
			break;

		}

		// Returns the superclass result rather than true, even for the items handled above.
		return super.onContextItemSelected(item);
	}

	// 检查文件是否在收藏列表(spfnum==1)或最近列表中
	public int checkFileIsSP(int spfnum, String sfname) {
		// Returns 1 when the path is a key in the favorites store (spfnum 1) or in the recent
		// store (any other value), and 0 otherwise, including for an empty store. compareTo == 0
		// here means exact string equality.
		Map<String, ?> filemap;
		if (spfnum == 1) {
			filemap = spf.getAll();
		} else {
			filemap = sp.getAll();
		}

		if (filemap.size() != 0) {
			Set<String> keyset = filemap.keySet();
			for (String path : keyset) {
				if (0 == path.compareTo(sfname))
					return 1;
			}
		}
		return 0;
	}

	// 按SharedPreferences中的记录重新显示文件列表
	private void showSharedPreferences(SharedPreferences sp) {

		// 取得所有key-value
		Map<String, ?> filemap = sp.getAll();
		Set<String> keyset = filemap.keySet(); // 取得所有keys
		// The list is rebuilt from the keys of the store passed in. Each row's name comes from
		// spf, the store its only caller passes.
		AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
				.getAdapter()).getWrappedAdapter();
		adapter.removeAll();
		for (String path : keyset) {

			FileItem item = new FileItem(spf.getString(path, ""), path,
					new File(path).length(), new File(path).lastModified(),
					false);
			adapter.addItem(item);
		}
		adapter.notifyDataSetChanged();

	}
}
