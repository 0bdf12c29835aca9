/*
 * Opens a drawing file through the native TeighaDWGJni layer and shows it in a ViewRender.
 * One-finger drags pan the drawing and two-finger pinches zoom it; every native call is queued
 * onto the render view's thread. onCreate works out the file path, locks the screen orientation
 * and starts a background open. A TYPE_RENDER_FINISH broadcast then turns on touch handling and
 * the menus, fills the layer and layout submenus, and runs tzTask to decide whether the TZZH
 * conversion item is shown. That conversion uploads the file under a random UUID, polls the server
 * from a Timer every 15 seconds, and downloads the result to external storage. The changing flag
 * is shared by the UI thread, the HTTP callbacks and the Timer thread.
 */
package com.melsalio.activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.util.FloatMath;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melsalio.R;
import com.melsalio.data.FileDownload;
import com.melsalio.data.OdaLayerItem;
import com.melsalio.services.ServiceOdaCad;
import com.melsalio.utils.DataParser;
import com.melsalio.utils.NetworkUtil;
import com.melsalio.utils.SharedPreferencesUtil;
import com.melsalio.views.TasksCompletedView;
import com.melsalio.views.ViewRender;
import com.eltalia.android.TeighaDWGJni;
import com.polites.android.GestureImageView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

import org.apache.http.Header;

/**
 * The activity listens to raw touches on the render view and to clicks on the items it adds to its
 * layer and layout submenus.
 */
@SuppressLint("FloatMath")
public class ActivityDrawDwg extends BroadcastActivity implements OnTouchListener, OnMenuItemClickListener {
	/**
	 * Group ids for the two dynamic submenus; onMenuItemClick uses the group to tell a layer
	 * toggle from a layout switch.
	 */
	private static final int TCSUB = 100;
	private static final int BJSUB = 101;

	/**
	 * Touch state: 0 is idle, 1 is a one-pointer pan begun by ACTION_DOWN, and 2 is a pinch begun
	 * by ACTION_POINTER_DOWN.
	 */
	private int mode = 0;
	/**
	 * Raw screen position of the last applied pan point; the next dolly delta is measured from
	 * here.
	 */
	private float mFirstX;
	private float mFirstY;
	/**
	 * Fake percentage shown by countTime; it rises on a slowing schedule and is held at 98.
	 */
	private int mNowPrgrss = 0;
	private AsyncTask<Void, Void, Void> mCountTimer = null;
	private SharedPreferencesUtil util = null;

	private String dwgFile = null;
	private String dwgFileName = null;
	private String tNamePath = null;
	private TasksCompletedView mTasksView = null;
	private int mTotalProgress;
	private int mCurrentProgress;
	private SharedPreferences sp=null;
	private Editor editor=null;
	/**
	 * Set while a conversion is in flight so a second TZZH tap does not start another upload; it
	 * is cleared on failure, on network loss and after a download ends.
	 */
	private boolean changing=false;
	private HttpURLConnection conn=null;
	/**
	 * Result of tzTask; reMenuItem shows the TZZH item only when this is true.
	 */
	private boolean IsTz=false;
	/**
	 * Becomes true on TYPE_RENDER_FINISH; until then onMenuOpened refuses to open menus.
	 */
	private boolean RenderOver=false;
	/**
	 * Filled by TeighaDWGJni.getLayer; a layer submenu item's id is its index in this list.
	 */
	private ArrayList<OdaLayerItem> tcList = new ArrayList<OdaLayerItem>();
	/**
	 * Filled by TeighaDWGJni.getLayouts; a layout submenu item's id is its index here.
	 */
	private ArrayList<String> bjList = new ArrayList<String>();
	private int bean=1;
	
	private Menu topmenu = null;
	
	private float oldDist;

	private volatile FileDownload mFileDownload;
	private Toast toast = null;

	/**
	 * Requested orientation captured in onCreate, before the current orientation is locked, and
	 * restored once rendering finishes.
	 */
	private int orientation = -1;
	private int setScreenType = 0;
	private int iOpenBigFile=0;
	
	private Bitmap bitScreenMap = null;		//截屏
	private Bitmap bitScreenMap1 = null;	//屏幕宿主View
	private GestureImageView viewScreen = null;
	private ViewRender viewRender = null;
	private boolean bisScreenMove = false;
	
	private MyTimerTask timerTask;
	/**
	 * Names the uploaded copy and the server status and result files for one conversion.
	 */
	private UUID uuid;
	private NetworkUtil nu = new NetworkUtil();
	/**
	 * Runs MyTimerTask polls off the UI thread; onResume replaces it with a new Timer.
	 */
	private Timer timer = new Timer();


	/**
	 * Animates the TasksCompletedView from mCurrentProgress up to mTotalProgress on its own
	 * thread, one step per 10 ms, so 0 to 100 takes about a second.
	 */
	class ProgressRunable implements Runnable{  
		  
        @Override  
        public void run() {  
            while(mCurrentProgress < mTotalProgress){  
            	mCurrentProgress ++; 
                mTasksView.setProgress(mCurrentProgress);
                try {  
                    Thread.sleep(10);  
                } catch (Exception e) {  
                    e.printStackTrace();  
                }
                // At 100 the view is hidden, and that has to be posted to the UI thread because
                // this loop runs on a worker thread.
                if (mCurrentProgress == 100){
                	runOnUiThread(new Runnable() {
						@Override
						public void run() {
		                	findViewById(R.id.tasks_view).setVisibility(View.GONE);
						}
					});
                }
            }  
             
        }  
          
    }		

	/**
	 * Ticks every 100 ms in the background; each tick calls onProgressUpdate on the UI thread,
	 * which decides whether the percentage text goes up.
	 */
	private void countTime() {
		mCountTimer = new AsyncTask<Void, Void, Void>() {
			private int mGear = 0;

			@Override
			protected Void doInBackground(Void... params) {
				while (!isCancelled()) {
					try {
						Thread.sleep(100);
						publishProgress();
					} catch (Exception e) {
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
			}

			@Override
			protected void onCancelled(Void result) {
			}

			@Override
			protected void onProgressUpdate(Void... param) {
				TextView txtPrgrss = (TextView) findViewById(R.id.ID_TXT_PRGRSS);
				// mGear counts every tick, so the modulo tests spread the increments out. Below 10
				// each tick adds 1, reaching 10% after 1 s. Below 20 it adds 1 every 2nd tick,
				// below 50 every 3rd, below 85 every 5th, below 90 every 15th, and after that
				// every 20th.
				mGear++;
				if (mNowPrgrss < 10) {
					txtPrgrss.setText((++mNowPrgrss) + "%");
				} else if (mNowPrgrss < 20) {
					if (mGear % 2 == 0) {
						txtPrgrss.setText((++mNowPrgrss) + "%");
					}
				} else if (mNowPrgrss < 50) {
					if (mGear % 3 == 0) {
						txtPrgrss.setText((++mNowPrgrss) + "%");
					}
				} else if (mNowPrgrss < 85) {
					if (mGear % 5 == 0) {
						txtPrgrss.setText((++mNowPrgrss) + "%");
					}
				} else if (mNowPrgrss < 90) {
					if (mGear % 15 == 0) {
						txtPrgrss.setText((++mNowPrgrss) + "%");
					}
				} else {
					if (mGear % 20 == 0) {
						txtPrgrss.setText((++mNowPrgrss) + "%");
					}
				}
				// The counter never shows more than 98 by itself; cancel(true) ends the
				// doInBackground loop through isCancelled().
				if (mNowPrgrss >= 98) {
					mNowPrgrss = 98;
					cancel(true);
				}
			}

		};

		mCountTimer.execute();
	}
	
	/**
	 * Reads the device's total RAM from /proc/meminfo and keeps the 512 MiB default if the file
	 * cannot be read or parsed.
	 */
	@SuppressLint("DefaultLocale")
	private long getTotalMemory(){ 
        long myMemory = 536870912;//512MiB

        try {  
            BufferedReader bufferRead = new BufferedReader(new FileReader("/proc/meminfo"), 4096);
            // Lines without "memtotal:" are skipped by continue. The first matching line, or the
            // end of the file, closes the reader and ends the loop.
            for (;;) {
                String info = bufferRead.readLine();
                if (info != null) {
                	Log.i(getClass() + ".getTotalMemory()", info);
                    info = info.toLowerCase();
                    int index = info.indexOf("memtotal:");
                    if (index < 0)
                        continue;
                    // Example: "MemTotal:  2048000 kB" lowercases to "memtotal:  2048000 kb". The
                    // text before "kb", trimmed, gives 2048000, and 2048000 × 1024 = 2097152000
                    // bytes.
                    info = info.substring(index + "memtotal:".length());
                    int kbIndex = info.indexOf("kb");
                    myMemory = Long.parseLong(info.substring(0, kbIndex).trim()) * 1024;
                }
                bufferRead.close();
                break;
            }
            
        } catch (Exception ex) {  

        }
        Log.i(getClass() + ".getTotalMemory()", "total memory: " + myMemory);
        return myMemory;  
    }  

	/**
	 * Compares the file size with a limit chosen from total RAM. Example: a device with 1.5 GiB
	 * falls in the 2 GiB band, whose limit is 9 MiB, so an 8 MiB file can open and a 10 MiB file
	 * cannot. Any exception reports false.
	 */
	private boolean canOpenFile(String fileName)
	{
		boolean canOpen = true;
		long FILE_SIZE = 0;
		final long MY_MEM = this.getTotalMemory();
		
		try
		{ 
			File f = new File(fileName);
			FILE_SIZE = f.length();
			
			if (MY_MEM <= 536870912) //0.5 GiB
			{
				if (FILE_SIZE > 4194304) //4 MiB
					canOpen = false;
			}
			else if (MY_MEM <= 1073741824) //1.0 GiB
			{
				if (FILE_SIZE > 6291456) //6 MiB
					canOpen = false;
			}
			else if (MY_MEM <= 2147483648L) //2.0 GiB
			{
				if (FILE_SIZE > 9437184) //9 MiB
					canOpen = false;
			}
			else
			{
				// Only this top band uses >=, so a file of exactly 20 MiB is refused.
				if (FILE_SIZE >= 20971520) //20 MiB
					canOpen = false;
			}
			
			Log.i(getClass() + ".canOpenFile()", "my_mem: " + MY_MEM + " file size: " + FILE_SIZE + " canopen: " + canOpen);
		} 
		catch(Exception e) 
		{ 
			canOpen = false;
		} 
		
		return canOpen;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestFeature has to run before setContentView; the platform rejects window features
		// requested after content is set.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.draw_dwg);
		orientation=getRequestedOrientation();
		
		// Locks the orientation the device is in now, so the screen does not rotate while the
		// drawing loads; the onRcvBroadcastMsg render-finish branch restores orientation.
		setScreenType=getResources().getConfiguration().orientation;
		/**  定义横屏状态（除常用的手机操作屏幕外、此方式也可在强制横屏到竖屏上使用）　Activit.SCREEN_ORIENTATION_LANDSCAPE*/
		if(setScreenType== Configuration.ORIENTATION_LANDSCAPE){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(setScreenType== Configuration.ORIENTATION_PORTRAIT){
			/**  定义竖屏状态（除常用的手机操作屏幕外、此方式也可在强制竖屏到横屏上使用） Activit.SCREEN_ORIENTATION_SENSOR */
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Log.i("JNI", "WARNING: Could not load libteigha*_jni.so" + orientation);
		// Tries the architecture build of the native library first and falls back to the plain
		// one. If neither loads, only a log line is written and TeighaDWGJni.init still runs.
		try
		{
			System.loadLibrary("teigha_architecture_jni");
		}
		catch (UnsatisfiedLinkError e)
		{
			try
			{
				System.loadLibrary("teigha_jni");
			}
			catch (UnsatisfiedLinkError e1)
			{
				Log.e("JNI", "WARNING: Could not load libteigha*_jni.so");
			}
		}
		
		TeighaDWGJni.init();
		
		Intent intent = new Intent(this, ServiceOdaCad.class);
		intent.putExtra(ServiceOdaCad.START_SERVICE_TYPE, ServiceOdaCad.START_SERVICE_FONT_FILE_CLEAN);
		startService(intent);
		intent = this.getIntent();
		// The path comes from the DWG_FILE extra, or else from the decoded intent data when the
		// extra is missing or empty.
		dwgFile = intent.getStringExtra(DWG_FILE);
		if((dwgFile == null) || (dwgFile.length() == 0)){
			dwgFile = Uri.decode(intent.getDataString());
		}

		int index = dwgFile.indexOf("//");
		if(index > 0){
			dwgFile = dwgFile.substring(index + 2);
		}
		
		Log.i(getClass() + ".onCreate()", "dwg_file:" + dwgFile);
		
		//判断文件类型和大小
		if(!checkFileType(dwgFile)){
    		showToastMsg(toast, ActivityDrawDwg.this, getApplicationContext().getResources().getString(R.string.id_openFileType),0);
    		Intent fileListIntent = new Intent(this, ActivityFileList.class);
    		startActivity(fileListIntent);
    		return;
    	}
		File file = new File(dwgFile);
		iOpenBigFile=0;
		// Files over 6 MiB only set iOpenBigFile and show a warning; opening still goes ahead.
		if(file.length()>6291456){
			iOpenBigFile=1;
			showToastMsg(toast, ActivityDrawDwg.this, getApplicationContext().getResources().getString(R.string.file_size_max),0);
		}
		mTotalProgress = 100;  
        mCurrentProgress = 0;  
        mTasksView = (TasksCompletedView) findViewById(R.id.tasks_view);  
        new Thread(new ProgressRunable()).start();
		util = new SharedPreferencesUtil("isVip", this);
		String fileName = new File(dwgFile).getName();
		// Strips the extension. Example: "plan.v2.dwg" gives "plan.v2". The name needs a dot, or
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		dwgFileName = fileName.substring(0,fileName.lastIndexOf("."));
		sp=getSharedPreferences("files", Context.MODE_APPEND);
		editor=sp.edit();
		// The "com.melsalio.listcode" extra is passed as the font list code that openFile parses.
		openFile(dwgFile, intent.getStringExtra("com.melsalio.listcode"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the activity lifecycle to the render view so its drawing pauses and resumes
		// with the screen.
		ViewRender viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		viewRender.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh Timer is made on each resume; MyTimerTask and uploadFile schedule on whatever
		// Timer is in the field at that moment.
		timer = new Timer();
		ViewRender viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		viewRender.onResume();
	}

	@Override
	protected void onRcvBroadcastMsg(Context context, Intent intent) {
		super.onRcvBroadcastMsg(context, intent);
		View layoutPrgrss = findViewById(R.id.ID_LAYOUT_PRGRSS);
		int message_type = intent.getIntExtra(BROADCAST_TYPE, 0);
		// A renderer creation failure ends the activity through either dialog button or a cancel.
		if (message_type == TYPE_CREATE_RENDER_FAIL) {
			layoutPrgrss.setVisibility(View.GONE);
			OnClickListener hClick = new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					ActivityDrawDwg.this.finish();
				}
			};
			OnCancelListener hCancel = new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					ActivityDrawDwg.this.finish();
				}
			};

			messageBox(getString(R.string.app_name), getString(R.string.render_fail), R.drawable.ic_launcher,
					getString(R.string.ok), null, null, hClick, hCancel);
		} 
		else if (message_type == TYPE_FONT_FILE_DOWNLOAD_OK) {
			layoutPrgrss.setVisibility(View.GONE);
			showToastMsg(toast,this, getApplicationContext().getResources().getString(R.string.font_updated),0);
		}else if(message_type == TYPE_PRGRSS_UPDATE){
			
		}else if(message_type == TYPE_RENDER_FINISH){
			layoutPrgrss.setVisibility(View.GONE);
			this.findViewById(R.id.ID_VIEW_RENDER).setOnTouchListener(this);
			this.RenderOver=true;
			// Files whose name contains "_t3" skip the tzTask scan, so IsTz stays false and TZZH
			// stays hidden. downloadFile names its output with that suffix.
			if(dwgFileName.indexOf("_t3")==-1){
				// tzTask is one AsyncTask instance, and an AsyncTask can be executed only once; a
				// second execute throws IllegalStateException.
				tzTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { dwgFile });
			}
			this.reMenuItem();
			setRequestedOrientation(orientation);
			layoutPrgrss.setVisibility(View.GONE);
		} else {
			layoutPrgrss.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Frees the snapshot bitmap, closes the native drawing, and starts the font-clean service
		// again. It then ends the whole process with killProcess, which also stops any Timer
		// polling still running.
		if(isOpenScreenMove()){
			if(bitScreenMap != null && !bitScreenMap.isRecycled()){ 
				bitScreenMap.recycle(); 
			}
		}
		
		if(toast != null){
			toast.cancel();
		}
		super.onDestroy();
		TeighaDWGJni.close();
		Intent intent = new Intent(this, ServiceOdaCad.class);
		intent.putExtra(ServiceOdaCad.START_SERVICE_TYPE, ServiceOdaCad.START_SERVICE_FONT_FILE_CLEAN);
		startService(intent);
		Process.killProcess(Process.myPid());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_MASK removes the pointer index bits, so secondary pointers match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mFirstX = event.getRawX();
			mFirstY = event.getRawY();
			mode = 1;
			
			// When isOpenScreenMove() holds, each new gesture swaps the live render view for the
			// image view from getScreenHostView.
			if(isOpenScreenMove()){
				bisScreenMove = false;
				if(!bisScreenMove){
					getScreenHostView(null);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// In that mode mFirstX and mFirstY are not updated during moves, so this single dolly
			// applies the whole offset since ACTION_DOWN. Example: down at x=100 and up at x=260
			// pans by 160.
			if(bisScreenMove && isOpenScreenMove()){
				viewRender.setVisibility(View.VISIBLE);
				viewScreen.setVisibility(View.GONE);
	
				if (mode == 1) {
					dolly(event.getRawX() - mFirstX, event.getRawY() - mFirstY);
					mFirstX = event.getRawX();
					mFirstY = event.getRawY();
				}
		        
		        bisScreenMove = false;
			}
			
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if(isOpenScreenMove()){
				bisScreenMove = true;
						
				// In the snapshot mode a pinch only keeps oldDist following the fingers; nothing
				// is zoomed until ACTION_POINTER_UP.
				if (mode == 2) {
					float newDist = spacing(event);
					if (newDist > oldDist + 1f) {
						oldDist = newDist;
					}
					if (newDist < oldDist - 1f) {
						oldDist = newDist;
					}
				}
			}else{
				if (mode == 2) {
					float newDist = spacing(event);
					// A 1-pixel dead band ignores jitter. Example: spacing rising from 200 to 220
					// calls zoom(1.1) and makes 220 the new base.
					if (newDist > oldDist + 1f) {
						zoom(newDist / oldDist);
						oldDist = newDist;
					}
					if (newDist < oldDist - 1f) {
						zoom(newDist / oldDist);
						oldDist = newDist;
					}
				} else if (mode == 1) {
					// Live panning sends the change since the last event and then moves the
					// origin. Example: x going 100 to 130 to 150 sends 30 and then 20.
					dolly(event.getRawX() - mFirstX, event.getRawY() - mFirstY);
					mFirstX = event.getRawX();
					mFirstY = event.getRawY();
				}
			}
			
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// At ACTION_POINTER_DOWN the event holds at least two pointers, which spacing needs.
			oldDist = spacing(event);
			mode = 2;
			
			if(isOpenScreenMove()){
				bisScreenMove = false;
				if(!bisScreenMove){
					getScreenHostView(null);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if(bisScreenMove && isOpenScreenMove()){
				viewRender.setVisibility(View.VISIBLE);
				viewScreen.setVisibility(View.GONE);
				// At ACTION_POINTER_UP the leaving pointer is still in the event, so spacing can
				// read pointers 0 and 1.
				if (mode == 2) {
					float newDist = spacing(event);
					if (newDist > oldDist + 1f) {
						zoom(newDist / oldDist);
						oldDist = newDist;
					}
					if (newDist < oldDist - 1f) {
						zoom(newDist / oldDist);
						oldDist = newDist;
					}
				} 

				bisScreenMove = false;
				viewScreen.setVisibility(View.GONE);
			}
			
			mode = 0;
			break;
		}
		// Returning true consumes every event, so the view keeps getting the rest of each gesture.
		return true;
	}

	/**
	 * This and the other view helpers capture their arguments in final variables. They hand the
	 * native call to viewRender.queueEvent, so it runs on the render view's thread and not the UI
	 * thread.
	 */
	private void zoom(final float scale) {
		final ViewRender viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		viewRender.queueEvent(new Runnable() {
			@Override
			public void run() {
				TeighaDWGJni.zoom(scale);
			}
		});
	}

	private void setLayerCheck(final long id, final int off) {
		final ViewRender viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		viewRender.queueEvent(new Runnable() {
			@Override
			public void run() {
				// off is the value sent to native: onMenuItemClick passes 1 to switch a layer off
				// and 0 to switch it back on.
				TeighaDWGJni.setLayerCheck(id, off);
			}
		});
	}
	
	private void setLayout(final String layout) {
		final ViewRender viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		viewRender.queueEvent(new Runnable() {
			@Override
			public void run() {
				// After switching layout, the renderer is recreated at the surface's current pixel
				// size.
				TeighaDWGJni.setLayout(layout);
				Rect rect = viewRender.getHolder().getSurfaceFrame();
				int width = rect.width();
				int height = rect.height();
				TeighaDWGJni.createRenderer(width, height);
			}
		});
	}

	private void dolly(final float x, final float y) {
		final ViewRender viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		viewRender.queueEvent(new Runnable() {
			@Override
			public void run() {
				TeighaDWGJni.dolly(x, y);
			}
		});
	}
	
	private void zoomExtents(){
		final ViewRender viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		viewRender.queueEvent(new Runnable() {
			@Override
			public void run() {
				TeighaDWGJni.zoomExtents();
			}
		});
	}

	/**
	 * TeighaDWGJni.open runs on a background thread with the font list parsed from fontListCode.
	 * onPostExecute then either shows a dialog that finishes the activity, or tells the render
	 * view the file is open and starts the font download service.
	 */
	private void openFile(String file, String fontListCode) {
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				Log.i("ContextMenu", params[0]);
				return TeighaDWGJni.open(params[0], 
						DataParser.parseFontFileList(params[1], ActivityDrawDwg.this));
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (!result) {
					findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
					OnClickListener hClick = new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							ActivityDrawDwg.this.finish();
						}
					};
					OnCancelListener hCancel = new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							ActivityDrawDwg.this.finish();
						}
					};

					messageBox(getString(R.string.app_name), getString(R.string.file_open_fail), R.drawable.ic_launcher,
							getString(R.string.ok), null, null, hClick, hCancel);
				} else {

					ViewRender viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
					viewRender.openFileFinish();
					Intent intent = new Intent(ActivityDrawDwg.this, ServiceOdaCad.class);
					intent.putExtra(ServiceOdaCad.START_SERVICE_TYPE, ServiceOdaCad.START_SERVICE_FONT_FILE_DOWNLOAD);
					startService(intent);
				}
			}

		}.execute(file, fontListCode);
	}

	/**
	 * Distance between the first two pointers. Example: (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, menu);
	}

	/**
	 * Does nothing before onCreateOptionsMenu has stored topmenu.
	 */
	private void setActionMenuShow(int viewId, boolean isVisable) {
		if (topmenu != null) {
			topmenu.findItem(viewId).setVisible(isVisable);
		}
	}
	
	/**
	 * Rebuilds both submenus from native data. It is called from onCreateOptionsMenu and again on
	 * render finish, and it needs topmenu to be set already.
	 */
	public void reMenuItem(){
		topmenu.findItem(R.id.ID_TOOL_RESET).getSubMenu();
		SubMenu tc = topmenu.findItem(R.id.ID_TOOL_XZTC).getSubMenu();
		TeighaDWGJni.getLayer(tcList);
		if(tc.size()!=0)
			tc.clear();
		for (int i = 0; i < tcList.size(); i++) {
			// The item id is the list index, which onMenuItemClick uses to look the entry back up
			// in tcList.
			tc.add(TCSUB, i, 0, tcList.get(i).getName()).setOnMenuItemClickListener(this);
		}
		SubMenu bj = topmenu.findItem(R.id.ID_TOOL_BJKJ).getSubMenu();
		TeighaDWGJni.getLayouts(bjList);
		if(bj.size()!=0)
			bj.clear();
		for (int i = 0; i < bjList.size(); i++) {
			// Layout items use group BJSUB and ids 0..n-1, which index bjList.
			bj.add(BJSUB, i, 1, bjList.get(i)).setOnMenuItemClickListener(this);
		}
		
		if(IsTz)
			topmenu.findItem(R.id.ID_TOOL_TZZH).setVisible(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.topmenu = menu;
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.toolsbar, menu);
		reMenuItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getGroupId()) {
		case BJSUB:
			setLayout(bjList.get(item.getItemId()));
			break;
		case TCSUB:
			if (tcList.get(item.getItemId()).isOff()) {
				setLayerCheck(tcList.get(item.getItemId()).getId(), 0);
				tcList.get(item.getItemId()).setOff(false);
			} else {
				setLayerCheck(tcList.get(item.getItemId()).getId(), 1);
				tcList.get(item.getItemId()).setOff(true);
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		File file;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.ID_TOOL_TZZH:
			// The converted copy is looked for under MiniCAD/dwg as <name>_t3.dwg. If it is there,
			// success is reported with no upload; otherwise an upload starts unless changing shows
			// one is already in flight.
			if(checkNetworkState()){
				File file1 = new File(Environment.getExternalStorageDirectory()+"/MiniCAD/dwg/"+dwgFileName+"_t3.dwg");
				if(!file1.exists()){
					if(!changing){
						showToastMsg(toast, ActivityDrawDwg.this, getApplicationContext().getResources().getString(R.string.tianzheng_converting), 0);
						uploadFile();
						changing=true;
					}
				}else{
					// This branch already runs on the UI thread, so runOnUiThread runs the block
					// at once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
							showToastMsg(toast, ActivityDrawDwg.this, getApplicationContext().getResources().getString(R.string.convert_success)+dwgFileName+"_t3.dwg", 0);
						}
					});
				}
			}else{
				showToastMsg(toast, ActivityDrawDwg.this, getApplicationContext().getResources().getString(R.string.network_abnormal),0);
			}
			
			break;
		case R.id.ID_TOOL_RESET:
			this.zoomExtents();
			break;
		case R.id.ID_TOOL_FXTZ:
			file = new File(dwgFile);
			// Shares the open drawing file through the system chooser as a generic binary stream.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/octet-stream");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getText(R.string.file_share)));
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Menus stay closed until the first render has finished.
		if(this.RenderOver){
			return super.onMenuOpened(featureId, menu);
		}else{
			return false;
		}
		
	}
	
	/**
	 * Posts the drawing as a multipart upload named <uuid>.dwg. Success schedules the first status
	 * poll 15 s later and shows the progress layout; failure clears changing.
	 */
	private void uploadFile(){
		try{
			uuid=UUID.randomUUID();
			File file = new File(dwgFile);//要上传到服务器的文件
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();//存放请求参数
			params.put("message", file);
			params.put("clientfile", uuid+".dwg");
			client.post("http://convert.example/upload_sharefile.php", params,//创建一个请求逻辑
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String content) {
						super.onSuccess(statusCode, headers, content);
						Log.d("~~~~~~~~~~~~", "上传");
						if (timer != null) {
							if (timerTask != null) {
								timerTask.cancel();
							}
							// A TimerTask instance can be scheduled only once, so a new one is
							// made for each poll.
							timerTask=new MyTimerTask();
							timer.schedule(timerTask, 15000);
						}
						findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.VISIBLE);
					}
					@Override
					public void onFailure(Throwable error) {
						super.onFailure(error);
						showToastMsg(toast, ActivityDrawDwg.this, getApplicationContext().getResources().getString(R.string.networkerror), 0);
						changing=false;
					}
				});
		}catch(Exception e){
			e.printStackTrace();
			changing=false;
		}
	}
	
	/**
	 * Runs on the Timer thread. While the network is up, it downloads once cheackServer reports
	 * the result ready, and otherwise schedules another poll in 15 s. Losing the network hides
	 * progress on the UI thread and ends the conversion.
	 */
	private class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			if (nu.checkNetworkState(ActivityDrawDwg.this)) {
				if (cheackServer()) {
					try {
						Log.d("OVER", "转换完成,开始下载");
						downloadFile(dwgFileName,tNamePath);
						} catch (Exception e) {
							e.printStackTrace();
						}
					
				}else{
					if (timer != null) {
						if (timerTask != null) {
							timerTask.cancel();
						}
						timerTask=new MyTimerTask();
						timer.schedule(timerTask, 15000);
					}
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
						showToastMsg(toast, ActivityDrawDwg.this, getApplicationContext().getResources().getString(R.string.id_drawdwg_netchang), 0);
					}
				});
				changing=false;
				Log.d("OVER", "转换中断");
			}
		}
	}
	
	/**
	 * Fetches <uuid>.txt with a GET and returns true as soon as a line equals "1", after setting
	 * tNamePath to the <uuid>_t3.dwg result that downloadFile reads. A non-200 reply, no such line
	 * or an exception returns false, which leads MyTimerTask to poll again.
	 */
	private boolean cheackServer(){
		String path="http://convert.example/share/"+uuid+".txt";
		InputStream inputStream=null;
		BufferedReader reader = null;
		try{
			URL url=new URL(path);
			conn=(HttpURLConnection)url.openConnection();
			conn.setReadTimeout(5000);
			conn.setUseCaches(false);
			conn.setDoOutput(false); // with output the platform would send a POST
			conn.setRequestMethod("GET");               
			if(conn.getResponseCode()==200){
				inputStream = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(inputStream));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if(line.equals("1")){						
						tNamePath="http://convert.example/share/"+uuid+"_t3.dwg";
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			changing=false;
		}finally {
			try {
				if (conn != null) {
					conn.disconnect();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Writes the result over MiniCAD/dwg/<filename>_t3.dwg on external storage and shows the
	 * percentage as it goes. When done it broadcasts TYPE_DOWNLOAD_FINISH with a FileDownload
	 * record; on any exception it deletes the partial file.
	 */
	private void downloadFile(final String filename,String fileUrl){
		HttpURLConnection connection = null;
		InputStream is = null;
		FileOutputStream os = null;
		float totalLength=0;
		String mDwgFilePath=Environment.getExternalStorageDirectory()+"/MiniCAD/dwg/"+filename+"_t3.dwg";
		final File saveFile = new File(mDwgFilePath);
	    try {
	    	// Creating the file first is best effort; if it fails, the FileOutputStream below
	    	// creates or overwrites it.
	    	saveFile.createNewFile();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		try {
			connection = (HttpURLConnection) new URL(fileUrl).openConnection();
			connection.setRequestProperty("User-Agent", "PacificHttpClient");// 设置用户代理
			connection.setConnectTimeout(10000);// 设置连接相应的超时
			connection.setReadTimeout(20000);// 设置读取超时
			is = connection.getInputStream();
			os = new FileOutputStream(saveFile, false);
			byte[] buffer = new byte[4096];
			int downFileLength;
			float FileLength=connection.getContentLength();
			final TextView textView=(TextView)findViewById(R.id.ID_TXT_PRGRSS);
			
			while ((downFileLength = is.read(buffer)) > 0) {
				os.write(buffer, 0, downFileLength);
				totalLength+=downFileLength;
				// Example: 1048576 bytes read of a 4194304-byte body gives (0.25 × 100) = 25%. The
				// value is captured in a final int for the UI-thread runnable.
				final int dp=(int)((totalLength/FileLength)*100);
				runOnUiThread(new Runnable() {
					@Override
					public void run(){
						textView.setText(dp+"%");
					}
					});
				Log.d("LOADING", dp+"%");
			}
			//通知工作服务，执行添加下载记录
			mFileDownload = new FileDownload("000000");
			mFileDownload.setFileName(dwgFileName+"_t3.dwg");
			mFileDownload.setSize((long)FileLength);
			mFileDownload.setFilePath(mDwgFilePath);
			mFileDownload.setStatu(FileDownload.STATU_DOWNLOAD_OK);
			Intent intent=new Intent(BROADCAST_MSG);
			intent.putExtra(BROADCAST_TYPE, TYPE_DOWNLOAD_FINISH);
			intent.putExtra(DOWNLOAD_INFO, mFileDownload);
			sendBroadcast(intent);
			/**
			 * 下载完成
			 */
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
					showToastMsg(toast, ActivityDrawDwg.this, getApplicationContext().getResources().getString(R.string.convert_success)+dwgFileName+"_t3.dwg", 0);
				}
			});
			changing=false;
		} catch (Exception e) {
			e.printStackTrace();
			saveFile.delete();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
					showToastMsg(toast, ActivityDrawDwg.this, getApplicationContext().getResources().getString(R.string.id_drawdwg_stopchang), 0);
					changing=false;
				}
			});
		} finally {
			if (connection != null)
				connection.disconnect();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * True only when there is an active network that reports itself available.
	 */
	private boolean checkNetworkState(){
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if(networkinfo == null || !networkinfo.isAvailable()){
			return false;  
		}
		return true;
	}

	/**
	 * Reads the drawing file as text lines on a pool thread. A line with "AC1014" or "AC1027"
	 * gives false. A line with "_ARCHTICK" or "_ArchTick" shows a hint toast and gives true.
	 * Reaching the end with neither marker also gives true, and an exception gives false.
	 */
	private AsyncTask<String,Integer,Boolean> tzTask = new AsyncTask<String, Integer, Boolean>() {		
		@Override
		protected Boolean doInBackground(String... params) {
			FileInputStream fstream = null;
			DataInputStream in = null;
			BufferedReader br = null;
			String strLine;
			try {
				fstream = new FileInputStream(new File(params[0]));
				// Get the object of DataInputStream
				in = new DataInputStream(fstream);
				br = new BufferedReader(new InputStreamReader(in));
				while ((strLine = br.readLine()) != null) {
					if(strLine.indexOf("AC1014")!=-1 || strLine.indexOf("AC1027")!=-1){
						return false;
					}
					if(strLine.indexOf("_ARCHTICK")!=-1 || strLine.indexOf("_ArchTick")!=-1){	
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.w("~~~~~~~~~~~~~~~~~~~", "+++");
								showToastMsg(toast, ActivityDrawDwg.this, getApplicationContext().getResources().getString(R.string.tianzheng_hiti), 0);
							}
						});
						return true;
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					fstream.close();
					in.close();
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			Log.w("~~~~~~~~~~~~~~~~~~~", result+"");
			IsTz= result;
			setActionMenuShow(R.id.ID_TOOL_TZZH, result);
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    /**
     * Reads (y+h) rows of w pixels from GL with x as the left edge, then copies the first h rows
     * into an Android bitmap. The result has its channels swapped and its rows flipped, since GL
     * rows start at the bottom.
     */
    public static Bitmap SavePixels(int x, int y, int w, int h, GL10 gl) {        
         
        int b[]=new int[(y+h)*w];
        int bt[]=new int[w*h];
        IntBuffer ib=IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, 0, w, y+h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,ib);
        
        for(int i=0, k=0; i<h; i++, k++)
        {//remember, that OpenGL bitmap is incompatible with Android bitmap
         //and so, some correction need. 
                for(int j=0; j<w; j++)
                {
                        // The RGBA bytes are taken as an int with red in the low byte, as on
                        // little-endian devices. Keeping alpha and green, and swapping the bytes
                        // at bits 0-7 and 16-23, makes ARGB. Example: 0xFF332211 becomes
                        // 0xFF112233.
                        int pix=b[i*w+j];
                        int pb=(pix>>16)&0xff;
                        int pr=(pix<<16)&0xffff0000;
                        int pix1=(pix&0xff00ff00) | pr | pb;
                        // Row i is written at h-1-i, so the first GL row becomes the bottom row of
                        // the bitmap.
                        bt[(h-k-1)*w+j]=pix1;
                }
        }
        return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
    }
    
    /**
     * Recycles the previous snapshot and allocates a new bitmap the size of the display. It then
     * hides the render view and shows the GestureImageView with bitScreenMap1 until onTouch brings
     * the render view back at the end of the gesture.
     */
    private Bitmap getScreenHostView(View tview){
    	if(bitScreenMap != null && !bitScreenMap.isRecycled()){
    		bitScreenMap.recycle(); 
    		bitScreenMap = null;
    	}
    	
    	viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);

		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();

		bitScreenMap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		new Canvas(bitScreenMap);

		SurfaceHolder surHoder = viewRender.getHolder();
		// Locks and at once posts the render surface's canvas before the view is hidden.
		Canvas canvasList = surHoder.lockCanvas();
		surHoder.unlockCanvasAndPost(canvasList);
		
		viewRender.setVisibility(View.GONE);
		
		viewScreen = (GestureImageView) findViewById(R.id.id_view_bitmap);
		viewScreen.setVisibility(View.VISIBLE);
		viewScreen.setImageBitmap(bitScreenMap1);
		
		return bitScreenMap;
    }
}
