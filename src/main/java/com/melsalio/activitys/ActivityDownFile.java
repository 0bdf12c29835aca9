/*
 * Lets the user download a file by code through a bound download service, and lists active
 * downloads with pause and resume buttons. onCreate binds the service, and onServiceConnected
 * wires the download button and fills the list with the service's current downloads. Progress,
 * finish and file-name broadcasts then update rows, matched by file code, and a finished row is
 * removed. In the daily-image mode an AsyncTask fetches an XML entity over HTTP to supply the
 * code, and when that code's download ends the file is opened according to its type.
 */
package com.melsalio.activitys;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalio.R;
import com.melsalio.data.EverydayDrawEntity;
import com.melsalio.data.FileDownload;
import com.melsalio.listener.IAdapterList;
import com.melsalio.services.ServiceOdaCad;
import com.melsalio.utils.DataParser;
import com.melsalio.utils.SharedPreferencesUtil;
import com.melsalio.views.AdapterList;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ActivityDownFile extends BroadcastActivity implements View.OnClickListener, IAdapterList, ServiceConnection
{
	private EditText codeEdit=null;
	private ImageButton backBtn=null;
	private Button button=null;
	private CheckBox checkBox=null;
	private TextView textView=null;
	private TextView title=null;
	private TextView hiti=null;
	// 文件下载服务对象
	private ServiceOdaCad mService=null;
	
	/**
	 * Preference store named "pushcheck". It holds the push flag shown by the checkbox and
	 * supplies the version passed when a drawing is opened.
	 */
	private SharedPreferencesUtil util=null;
	/**
	 * Passed to every showToastMsg call and cancelled in onDestroy if set.
	 */
	private Toast toast = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_down);
		initView();
	}
	
	/**
	 * Launch extras choose the screen mode. The state, notify and scan blocks run in that order,
	 * so if several flags are true, later blocks overwrite the title and hint set by earlier ones.
	 */
	private void initView()
	{
		backBtn=(ImageButton)findViewById(R.id.ID_BACK_BTN);
		codeEdit=(EditText)findViewById(R.id.ID_EDIT_CODE);
		checkBox=(CheckBox)findViewById(R.id.ID_CHECKBOX);
		textView=(TextView)findViewById(R.id.ID_TEXT_TU);
		hiti=(TextView)findViewById(R.id.tv_hint);
		title=(TextView)findViewById(R.id.ID_FILEDOWN_TITLE_TEXT);
		button=(Button)findViewById(R.id.ID_BTN_DOWN);
		findViewById(R.id.ID_CHECK).setVisibility(View.GONE);
		
		util=new SharedPreferencesUtil("pushcheck",this);
		backBtn.setOnClickListener(this);
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		// Built with this activity as its IAdapterList, so onItemChanged renders each row. The
		// list stays empty until onServiceConnected adds the service's downloads.
		AdapterList adapter = new AdapterList(this, 1);
		listView.setAdapter(adapter);
		
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification with id 1 when the screen opens.
		manager.cancel(1);
		// 启动并绑定下载服务
		bindService(new Intent(this, ServiceOdaCad.class), this, Context.BIND_AUTO_CREATE);
		Intent intent = getIntent();
		boolean state=intent.getBooleanExtra("com.melsalio.CODESTATE", false);
		boolean notify=intent.getBooleanExtra("com.melsalio.CODENOTIFY", false);
		boolean scan=intent.getBooleanExtra("com.melsalio.CODESCAN", false);
		boolean tiqu=intent.getBooleanExtra("com.melsalio.CODETIQU", false);
		if(tiqu)
		{
			codeEdit.setHint(R.string.down_file_hiti);
		}
		if(state)
		{
			title.setText("每日一图");
			codeEdit.setEnabled(false);
			codeEdit.setFocusable(false);
			codeEdit.setFocusableInTouchMode(false);
			findViewById(R.id.ID_CHECK).setVisibility(View.VISIBLE);
			hiti.setVisibility(View.GONE);
			// In this mode the code arrives later from edTask. Until it does, code stays null and
			// downloadFile falls back to the edit text, which is disabled here.
			edTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		}
		if(notify)
		{
			title.setText(R.string.every_day_draw);
			codeEdit.setEnabled(false);
			codeEdit.setFocusable(false);
			codeEdit.setFocusableInTouchMode(false);
			findViewById(R.id.ID_CHECK).setVisibility(View.VISIBLE);
			hiti.setVisibility(View.GONE);
			// A null code means no daily file was announced, so the download button is disabled
			// instead of showing name and size.
			code = intent.getStringExtra("com.melsalio.EVERYDAY_CODE");
			name = intent.getStringExtra("com.melsalio.EVERYDAY_NAME");
			size = intent.getStringExtra("com.melsalio.EVERYDAY_SIZE");
			if(null!=code)
			{
				codeEdit.setHint(name+":"+size);
			}
			else
			{
				codeEdit.setHint(R.string.id_downfile_reading);
				button.setBackgroundResource(R.drawable.btn_down_close);
				button.setEnabled(false);
			}
			
		}
		if(scan)
		{
			title.setText(R.string.menu_scan_down);
			codeEdit.setEnabled(false);
			codeEdit.setFocusable(false);
			codeEdit.setFocusableInTouchMode(false);
			hiti.setText(getResources().getString(R.string.erwei_hint));
			hiti.setVisibility(View.GONE);
			// A non-null code here makes downloadFile use it instead of typed text. The code
			// itself becomes the hint.
			code = intent.getStringExtra("com.melsalio.EVERYDAY_CODE");
			codeEdit.setHint(code);
			
		}
		// The stored flag is applied before the listener is attached, so this initial setChecked
		// does not toggle the preference.
		if(util.getisPush())
		{
			checkBox.setChecked(true);
		}
		else
		{
			checkBox.setChecked(false);
		}
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The new state comes from the stored flag, not from isChecked. A set flag is
				// cleared and the box unchecked, otherwise the flag is set and the box checked,
				// with a toast either way.
				if(util.getisPush())
				{
				showToastMsg(toast, ActivityDownFile.this, 
						getApplicationContext().getResources().getString(R.string.id_downfile_dclose)+" ", Toast.LENGTH_SHORT);
					checkBox.setChecked(false);
					util.setIsPush(false);
				}
				else
				{
				showToastMsg(toast, ActivityDownFile.this, 
						getApplicationContext().getResources().getString(R.string.id_downfile_dopen)+" ", Toast.LENGTH_SHORT);
					checkBox.setChecked(true);
					util.setIsPush(true);
				}
				
			}
		});
	}
	
	/**
	 * Runs only from the download button, whose listener is attached in onServiceConnected, so
	 * mService is bound by now.
	 */
	private void downloadFile()
	{
		EditText codeEdit = (EditText)findViewById(R.id.ID_EDIT_CODE);
		
		// A code received from the intent or edTask takes precedence over anything typed. An empty
		// result shows a message box instead of starting a download.
		if(null==code)
		{
			 fileCode = codeEdit.getText().toString();
		}
		else
		{
			 fileCode = code;
		}
		// 调用下载方法
		if (fileCode.length() == 0)
		{
			messageBox(this.getString(R.string.app_name),this.getString(R.string.down_file_hiti),this.getString(R.string.ok));
		}
		else
		{
			// A null return adds no row. A returned entry is appended so later progress broadcasts
			// can find it by code.
			FileDownload fileDownload = mService.startDownload(fileCode);
			if (null != fileDownload)
			{
				ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
				AdapterList adapter = (AdapterList)listView.getAdapter();
				adapter.addItem(fileDownload);
				adapter.notifyDataSetChanged();
			}
		}
	}
	private String code=null;
	private String fileCode=null;
	private String name = null;
	private String size = null;
	/**
	 * Single task instance for the daily-image lookup. An AsyncTask runs only once, so initView
	 * starts it at most once per activity. Any exception is logged and yields null.
	 */
	private AsyncTask<Void, Void, EverydayDrawEntity> edTask = new AsyncTask<Void, Void, EverydayDrawEntity>()
	{
		@Override
		protected EverydayDrawEntity doInBackground(Void... arg0)
		{
			EverydayDrawEntity result = null;
			try
			{
				result =  getInstanceFromHttpXml(EverydayDrawEntity.class, "http://cad-files.example/minicad/phone_cad.php");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.w(getClass()+".checkEverydayDraw()", "Exp:"+e.getMessage());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(EverydayDrawEntity result)
		{
			if(null != result)
			{
				code = result.getCode();
				name = result.getName();
				size = result.getSize();
				
				Intent myIntent = getIntent();
				// Stores the fetched code in the activity's own intent so onDownloadEnd can tell
				// the daily-image download apart from others.
				myIntent.putExtra("com.melsalio.EVERYDAY_CODE", code);
				if(null!=code)
				{
					codeEdit.setHint(name+":"+size);
				}
				else
				{
					codeEdit.setHint(R.string.id_downfile_reading);
					button.setBackgroundResource(R.drawable.btn_down_close);
					button.setEnabled(false);
				}
			}
			else
			{
				// A failed fetch or parse leaves code null, disables the download button and shows
				// a network-error toast.
				codeEdit.setHint(R.string.id_downfile_reading);
				button.setBackgroundResource(R.drawable.btn_down_close);
				button.setEnabled(false);
	          showToastMsg(toast, ActivityDownFile.this, getApplicationContext().getResources().getString(R.string.networkerror)+" ", Toast.LENGTH_SHORT);
	         
			}
		}
	};
	/**
	 * 处理“获取文件名称”广播消息
	 * @param intent 广播消息
	 */
	private void onDownloadPFileName(Intent intent)
	{
		// Builds the hint from the broadcast entry. Kilobytes are the integer quotient plus one,
		// so 1500 bytes shows 2K and 2048 bytes shows 3K.
		FileDownload fileDownload = intent.getParcelableExtra(DOWNLOAD_INFO);
		
		codeEdit.setHint(fileDownload.getFileName()+" : "+ (fileDownload.getSize()/1024L+1L) + "K");
	}
	 
	/**
	 * 处理“MSG_DOWNLOAD_PRGRSS”广播消息
	 * @param intent 广播消息
	 */
	private void onDownloadPrgrss(Intent intent)
	{
		// Copies the broadcast state into the row with the same code via clone. An unknown code
		// changes no row, but the list is still refreshed.
		FileDownload fileDownload = intent.getParcelableExtra(DOWNLOAD_INFO);
		
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		
		String FILE_CODE = fileDownload.getCode();
		for(int i=0, ITEM_COUNT=adapter.getCount(); i<ITEM_COUNT; ++i)
		{
			FileDownload fileItem = (FileDownload)adapter.getItem(i);
			if(FILE_CODE.equals(fileItem.getCode()))
			{
				fileItem.clone(fileDownload);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 处理“onDownloadEnd”广播消息
	 * @param intent
	 */
	private void onDownloadEnd(Intent intent)
	{
		// The daily code comes from the launch extra or from edTask writing it into this intent.
		FileDownload fileDownload = intent.getParcelableExtra(DOWNLOAD_INFO);
		
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		
		String FILE_CODE = fileDownload.getCode();
		StringBuilder buffer = new StringBuilder();
		
		Intent myIntent = getIntent();
		String EVERYDAY_CODE = myIntent.getStringExtra("com.melsalio.EVERYDAY_CODE");
		for(int i=0, ITEM_COUNT=adapter.getCount(); i<ITEM_COUNT; ++i)
		{
			FileDownload fileItem = (FileDownload)adapter.getItem(i);
			if(FILE_CODE.equals(fileItem.getCode()))
			{
				fileItem.clone(fileDownload);
				// The row is removed once its state is copied. The break matters because removal
				// shifts indices while ITEM_COUNT stays fixed.
				adapter.removeItem(i);//下载完成的文件信息，删除
				break;
			}
		}
		adapter.notifyDataSetChanged();
		// The outcome comes from the broadcast entry, so it is reported even if no matching row
		// existed.
		switch(fileDownload.getStatu())
		{
			case FileDownload.STATU_DOWNLOAD_FAIL://下载失败
				messageBox(this.getString(R.string.app_name),this.getString(R.string.download_fail),this.getString(R.string.ok));
				break;
			case FileDownload.STATU_DOWNLOAD_OK://下载完成
				buffer.append(getString(R.string.download_ok))
				.append("\n").append(getString(R.string.file_name)).append(": ")
				.append(fileDownload.getFileName())
				.append("\n").append(getString(R.string.file_path)).append(": ")
				.append(fileDownload.getFilePath());
				// Only the daily-image download gets a confirmation dialog that opens the file.
				// Any other finished download only gets a toast.
				if(FILE_CODE.equals(EVERYDAY_CODE))//判断是否为每日一图的下载回调
				{

					DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clears code so the next downloadFile uses the edit text again.
							codeEdit.setHint(ActivityDownFile.this.getString(R.string.down_file_hiti));
							code = null;
							
							// A result of 0 from checkFileExists is handled as a missing file. It
							// sets ActivityFileList.isClearFileMsgSp to 1 and shows a toast with
							// the path.
							if(checkFileExists(fileDownload.getFilePath())==0)// 未下载成功 或者 文件不存在
							{
									ActivityFileList.isClearFileMsgSp=1;
							        showToastMsg(toast, ActivityDownFile.this, getApplicationContext().getResources().getString(R.string.id_downfile_fillnull)+fileDownload.getFilePath(), Toast.LENGTH_SHORT);
							}
							else
							{
								
								String path = fileDownload.getFilePath();

								// Drawing files are checked first, then images; anything else goes
								// to a system app. The screen finishes after any of the three.
								if(checkFileType(path))
								{
									//判断打开何种文件、
									openActivityDrawDwg(DWG_FILE, path,"com.melsalio.listcode",util.getVersion());
								}
								else if(isImage(path))
								{
							    	Intent intent = new Intent(ActivityDownFile.this, ActivityPicture.class);
									intent.putExtra(PIC_FILE, path);
							        	startActivity(intent);
								}
								else
								{
									openFileUseSystem(path);
								}
						      	finish();
							}
						}
					};
					// onClick is passed as the positive-button handler, so the file opens only
					// after the user confirms.
					messageBox(this.getString(R.string.app_name),buffer.toString(), R.drawable.ic_launcher ,this.getString(R.string.ok), null, null, onClick, null);
				}
				else//调用自带下载方法
				{
					showToastMsg(toast, this, fileDownload.getFileName()+getApplicationContext().getResources().getString(R.string.download_ok)+" ", Toast.LENGTH_SHORT);
					
				}
				break;
			case FileDownload.STATU_CODE_ERROR://未找到该文件
				messageBox(this.getString(R.string.app_name),this.getString(R.string.code_error),this.getString(R.string.ok));
				break;
			default:
				break;
		}
	}
	
	/**
	 * 暂停下载操作
	 * 
	 * @param code 下载文件的CODE
	 */
	private void pauseDownload(Object code)
	{
		// The code comes from a row button's tag. Anything that is not a String is ignored.
		if(null==code || !(code instanceof String))
			return;
		
		String fileCode = (String)code;
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		for(int i=0,ITEM_SIZE=adapter.getCount(); i<ITEM_SIZE; ++i)
		{
			FileDownload downloadInfo = (FileDownload)adapter.getItem(i);
			if(fileCode.equals(downloadInfo.getCode()))
			{
				// 调用服务 暂停下载（4：暂停状态）
				if(FileDownload.STATU_DOWNLOAD_PAUSE != downloadInfo.getStatu())
				{
					// The row is marked paused before the service call so the redraw swaps the
					// pause button for the start button. An already paused row is left alone.
					downloadInfo.setStatu(FileDownload.STATU_DOWNLOAD_PAUSE);
					mService.pauseDownload(fileCode);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	/**
	 * 恢复下载操作
	 * 
	 * @param code 下载文件的CODE
	 */
	private void resumeDownload(Object code)
	{
		if(null==code || !(code instanceof String))
			return;
		
		String fileCode = (String)code;
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		for(int i=0,ITEM_SIZE=adapter.getCount(); i<ITEM_SIZE; ++i)
		{
			FileDownload downloadInfo = (FileDownload)adapter.getItem(i);
			if(fileCode.equals(downloadInfo.getCode()))
			{
				// 调用服务恢复暂停下载（4：暂停状态，5：恢复状态）
				if(FileDownload.STATU_DOWNLOAD_PAUSE == downloadInfo.getStatu())
				{
					// Only a paused row can resume. It is set to STATU_WAIT locally, and the
					// service is asked to resume.
					downloadInfo.setStatu(FileDownload.STATU_WAIT);
					mService.resumeDownload(fileCode);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any toast still showing, then unbinds after super.onDestroy.
		if(toast != null){
        	toast.cancel();	
        }
		super.onDestroy();
		//解绑服务
		unbindService(this);
	}
	
	@Override
	protected void onRcvBroadcastMsg(Context context, Intent intent)
	{
		super.onRcvBroadcastMsg(context, intent);
		//如果此时没有绑定上下载服务则不处理其它广播事件
		if(null == mService) {return;}
		
		// A missing type defaults to 0, which matches no case and is ignored.
		int message_type = intent.getIntExtra(BROADCAST_TYPE,0);
		switch(message_type)
		{
			case TYPE_DOWNLOAD_PRGRSS://下载过程
				onDownloadPrgrss(intent);
				break;
			case TYPE_DOWNLOAD_FINISH://下载完成
				onDownloadEnd(intent);
				break;
			case TYPE_DOWNLOAD_FILENAME://获取文件名称
				onDownloadPFileName(intent);
				break;
		}
	};
	
	@Override
	public void onClick(View v)
	{
		// Row buttons carry their file code in the view tag, which pauseDownload and
		// resumeDownload read.
		switch(v.getId())
		{
			case R.id.ID_BTN_DOWN://点击提取下载
				downloadFile();
				break;
			case R.id.ID_BTN_PAUSE://点击暂停
				pauseDownload(v.getTag());
				break;
			case R.id.ID_BTN_START://点击继续
				resumeDownload(v.getTag());
				break;
			case R.id.ID_BACK_BTN://点击返回
				this.finish();
				break;
		}
	}
	
	/**
	 * Rows are recycled, so both buttons get the current code as tag and this activity as listener
	 * on every call. Otherwise a reused view would act on another file.
	 */
	@Override
	public View onItemChanged(int position, View convertView, ViewGroup parent)
	{
		if(null == convertView)
		{
			convertView = LayoutInflater.from(this).inflate(R.layout.file_down_item, parent,false);
		}
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		FileDownload fileDownload = (FileDownload)((AdapterList)listView.getAdapter()).getItem(position);
		// 4：暂停状态
		if(FileDownload.STATU_DOWNLOAD_PAUSE == fileDownload.getStatu())
		{
			Button button = (Button)convertView.findViewById(R.id.ID_BTN_PAUSE);
			button.setVisibility(View.INVISIBLE);
			button.setTag(fileDownload.getCode());
			button.setOnClickListener(this);
			
			button = (Button)convertView.findViewById(R.id.ID_BTN_START);
			button.setVisibility(View.VISIBLE);
			button.setTag(fileDownload.getCode());
			button.setOnClickListener(this);
		}
		else
		{
			Button button = (Button)convertView.findViewById(R.id.ID_BTN_START);
			button.setVisibility(View.INVISIBLE);
			button.setTag(fileDownload.getCode());
			button.setOnClickListener(this);
			
			button = (Button)convertView.findViewById(R.id.ID_BTN_PAUSE);
			button.setVisibility(View.VISIBLE);
			button.setTag(fileDownload.getCode());
			button.setOnClickListener(this);
		}
		
		// The size is truncated to int. A size of 0 skips the progress bar and size text entirely.
		int fileSize = (int)fileDownload.getSize();
		if(0 != fileSize)
		{
			ProgressBar prgrssBar = (ProgressBar)convertView.findViewById(R.id.ID_PRGRSSBAR);
			prgrssBar.setMax(fileSize);
			prgrssBar.setProgress((int)fileDownload.getDownloadSize());
			
			TextView textView = (TextView)convertView.findViewById(R.id.ID_TXT_SIZE);
			// 显示文件大小
			if(fileSize > 1073741824)//大于1G
			{
				fileSize /= 1073741824;
				textView.setText(fileSize+"GB"); 
			}
			else if(fileSize > 1048576)//大于1M
			{
				fileSize /= 1048576;
				textView.setText(fileSize+"MB"); 
			}
			else
			{
				fileSize /= 1024;
				textView.setText(fileSize+"KB"); 
			}
		}
		
		// 显示文件名称
		if(null!=fileDownload.getFileName() && 0 < fileDownload.getFileName().length())
		{
			TextView textView = (TextView)convertView.findViewById(R.id.ID_TXT_FILE);
			textView.setText(fileDownload.getFileName());
		}
		
		return convertView;
	}
	@Override
	public void onServiceConnected(ComponentName arg0, IBinder arg1)
	{
		// The binder is cast to ServiceOdaCad.MyBinder to reach the service instance. Broadcasts
		// are ignored until this sets mService.
		Log.i(getClass()+".onServiceConnected", "services connected...");
		//获取服务对象
		ServiceOdaCad.MyBinder myBinder = (ServiceOdaCad.MyBinder)arg1;
		mService = myBinder.getService();
		
		//注册下载按钮的点击事件
		findViewById(R.id.ID_BTN_DOWN).setOnClickListener(this);
		
		// Downloads the service already holds are added to the list, so reopening the screen shows
		// paused or running files again.
		List<FileDownload> fileList = mService.getDownloadList();
		//获取视图列表
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		//将初始化停止的文件列表
		for(FileDownload fileDownload : fileList)
		{
			adapter.addItem(fileDownload);
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * Nothing is cleared here. mService keeps its last value after a disconnect.
	 */
	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{	}
	
	/**
	 * 从服务器获取XML数据并解析为XML对象
	 * 
	 * @param clazz Class 解析对像的类名
	 * @param url String XML页面URL
	 * @return Type 对像实例
	 * @throws Exception null或服务异常
	 */
	private <Type> Type getInstanceFromHttpXml(Class<Type> clazz, String url) throws Exception
	{
		// Uses 30-second connect and read timeouts, follows redirects and turns off
		// expect-continue. The query string "?tid=1" is appended to the given URL.
		Log.i(this.getClass()+".getInstanceFromHttpXml()", "URI:"+url);
		BasicHttpParams connParam = new BasicHttpParams();
		//设置请求超时
		HttpConnectionParams.setConnectionTimeout(connParam, 30000);
		//设置TCP读写超时
		HttpConnectionParams.setSoTimeout(connParam, 30000);
		//设置是否重定向
		HttpClientParams.setRedirecting(connParam, true);
		connParam.setBooleanParameter("http.protocol.expect-continue", false);
		
		HttpGet httpRequest = new HttpGet(url+"?tid=1");
		DefaultHttpClient httpClient = new DefaultHttpClient( connParam );
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		
		//获取状态石，仅当200状态正常返回继续
		int nStatusCode = httpResponse.getStatusLine().getStatusCode();
		// A non-200 status shuts down the client and throws, which edTask turns into a null
		// result.
		if(200 !=nStatusCode)
		{
			//释放掉占用的Http连接
			httpClient.getConnectionManager().shutdown();
			throw new Exception("http statu error: "+nStatusCode);
		}
		
		InputStream httpStream=httpResponse.getEntity().getContent();
		
		Type result;
		// The finally block closes the stream and shuts down the connection manager even when
		// DataParser.parseXml throws.
		try {
			result=DataParser.parseXml(httpStream, clazz);
		} finally {
			//关闭http连接
			httpStream.close();
			//释放掉占用的Http连接
			httpClient.getConnectionManager().shutdown();
		}
		Log.i(this.getClass()+".getInstanceFromHttpXml()", "http get success");
		return result;
	}
}
