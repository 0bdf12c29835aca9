/*
 * Base activity that lets any screen of the app close all the others. Each instance registers a
 * receiver for BROADCAST_MSG in onCreate and unregisters it in onDestroy. closeAllActivity sends
 * TYPE_EXIT_APP, and every instance still registered finishes on it. A static counter tracks live
 * instances for the logs. Subclasses also share the intent extra keys declared here, dialog and
 * toast helpers, file-extension tests, and launchers for the drawing screen or an outside viewer.
 */
package com.melsalio.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melsalio.R;
import com.melsalio.utils.FileUtil;

import java.io.File;

public class BroadcastActivity extends Activity {
	private BroadcastReceiver mBroadcastRcv = null;
	/**
	 * Static, so it counts live instances of every subclass together; it is read only for log
	 * output.
	 */
	private static int sActivityCount = 0;
	
	// -- broadcast message type
	public static final int TYPE_EXIT_APP = 1000; //finish all activity
	/**
	 * Values sent under BROADCAST_TYPE. Only TYPE_EXIT_APP is handled here; the others are left to
	 * overrides of onRcvBroadcastMsg.
	 */
	public static final int TYPE_CREATE_RENDER_FAIL = 1002;
	public static final int TYPE_RENDER_FINISH = 1003;
	public static final int TYPE_DOWNLOAD_PRGRSS = 1004;
	public static final int TYPE_DOWNLOAD_FINISH = 1005; //download plotter finish
	public static final int TYPE_FONT_FILE_DOWNLOAD_OK = 1006; //download font file finish
	public static final int TYPE_MAX_PRGRSS = 1007;
	public static final int TYPE_PRGRSS_UPDATE = 1008;
	public static final int TYPE_OPERATOR_RENDER_DOWN = 1009;
	public static final int TYPE_DOWNLOAD_FILENAME = 1010;
	
	/**
	 * Action the receiver filters on; broadcasts with any other action never reach it.
	 */
	public static final String BROADCAST_MSG =  "com.melsalio.SQ.BROADCAST_MESSAGE";
	public static final String BROADCAST_TYPE = "com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE";	
	public static final String PRGRSS_MAX = "com.melsalio.SQ.PRGRSS_MAX";	
	public static final String DWG_FILE = "com.melsalio.SQ.DWG_FILE";
	public static final String DOWNLOAD_INFO = "com.melsalio.SQ.DOWNLOAD_INFO";
	public static final String PIC_FILE = "com.melsalio.SQ.PIC_FILE";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -- register broadcast receiver
		mBroadcastRcv = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try
				{
					// Any exception from the handler is caught and dropped, so a bad message does
					// not crash the activity.
					onRcvBroadcastMsg(context, intent);
				}
				catch(Exception e){}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_MSG);		
		// Registered once per instance, so onDestroy must unregister this same receiver or the
		// activity leaks it.
		registerReceiver(mBroadcastRcv, filter);		
		
		++sActivityCount;
			
		Log.i( getClass() + ".onCreate()", "activity created." + sActivityCount);
	}	
	
	protected void onRcvBroadcastMsg(Context context, Intent intent) {
		// extract broadcast type
		int message_type = intent.getIntExtra(BroadcastActivity.BROADCAST_TYPE, 0);
		switch(message_type) {
			case BroadcastActivity.TYPE_EXIT_APP: {
				finish();
			} // case
			break;
			
			default:
				break;
		} // switch
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// -- unregister broadcast receiver
		unregisterReceiver(mBroadcastRcv);
		sActivityCount--;
		Log.i(getClass() + ".onDestroy", "activity count: " + sActivityCount);
	}	
	
	protected void closeAllActivity() {
		// Every BroadcastActivity still registered receives this, the sender included, and
		// finishes.
		Intent intent = new Intent(BROADCAST_MSG);
		intent.putExtra(BroadcastActivity.BROADCAST_TYPE, BroadcastActivity.TYPE_EXIT_APP);
		sendBroadcast(intent);
	}
	
	/**
	 * Alert with one button that only dismisses it, because its listener is null; a null title
	 * leaves it untitled.
	 */
	protected void messageBox(String _title, String _message, String _btnName) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			AlertDialog msgDlg = dlgBuilder.create();
			
			if (_title != null) msgDlg.setTitle(_title);
			msgDlg.setIcon(R.drawable.ic_launcher);// res/drawable 文件夹下的东西 
			msgDlg.setMessage(_message);	
			msgDlg.setButton(AlertDialog.BUTTON_POSITIVE, _btnName, (DialogInterface.OnClickListener) null);
			msgDlg.show();
			
	}	
	
	/**
	 * Each button is added only when its text is non-null, and all three share hClick, which tells
	 * them apart by its which argument. An icon of 0 means no icon. hCancel runs when the dialog
	 * is cancelled, for example with back.
	 */
	protected void messageBox(String _title, String _message, int iconResource, 
			String btn1Text, String btn2Text, String btn3Text,
			DialogInterface.OnClickListener hClick, DialogInterface.OnCancelListener hCancel) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		AlertDialog msgDlg = dlgBuilder.create();
		msgDlg.setMessage(_message);
		msgDlg.setCancelable(true);
		if (_title != null) msgDlg.setTitle(_title);
		if (iconResource != 0) msgDlg.setIcon(iconResource);
		
		if (hCancel != null) msgDlg.setOnCancelListener(hCancel);
		if (btn1Text != null)
			msgDlg.setButton(AlertDialog.BUTTON_POSITIVE,btn1Text, hClick);
		if (btn2Text != null)
			msgDlg.setButton(AlertDialog.BUTTON_NEGATIVE, btn2Text, hClick);
		if (btn3Text != null)
			msgDlg.setButton(AlertDialog.BUTTON_NEUTRAL, btn3Text, hClick);
		msgDlg.show();
	}
	  
    //返回文件扩展名，并且扩展名转换为小写
    public static String getFileType(String fileName) {
        // Takes the text after the last dot, so "a.b.JPG" gives "jpg". A null name, a name without
        // a dot, or a trailing dot gives "".
        String type = "";
        if (fileName != null) {
            int typeIndex = fileName.lastIndexOf(".");
            if (typeIndex != -1 ) {
                type = fileName.substring(typeIndex + 1).toLowerCase();
            }
        }
        return type;
    }
    
    @SuppressLint("DefaultLocale")
	public static boolean isImage(String fileName) {
        boolean flag = false;
        if (fileName != null) {
            fileName = fileName.toLowerCase();
            if (fileName.endsWith(".jpg") ||
            		fileName.endsWith(".gif") ||
            		fileName.endsWith(".png") ||
            		fileName.endsWith(".jpeg") ||
            		fileName.endsWith(".bmp") ||
            		fileName.endsWith(".wbmp") ||
            		fileName.endsWith(".ico") ||
            		fileName.endsWith(".jpe") 
                    ) {
            		flag = true;
            }		
        }
        return flag;    	
    }
    
   /**
    * Returns 1 if the path exists, as a file or a directory, and 0 otherwise. A null path throws
    * inside the try and also gives 0.
    */
   public  int checkFileExists(String spath) {
	   File f = null;
		int ifexists = 0;
		try{
			f=new File(spath);
			if  (f.exists()) {
				ifexists = 1;
			} else {
				ifexists = 0;
			}
		} catch (Exception e) {
			ifexists = 0;
		}
		
		return ifexists;
    }
	    
    /**
     * Each name is used as an extra key with its path as the value, so callers pass key strings
     * such as DWG_FILE. A null name leaves that extra out. Always returns 0.
     */
    public int openActivityDrawDwg(String fname, String fpath, String pname, String ppath) {
    	Intent intent = new Intent(this , ActivityDrawDwg.class);
    	if (fname != null)
    		intent.putExtra(fname, fpath);
    	if (pname != null)
    		intent.putExtra(pname, ppath);
    	startActivity(intent); 
		return 0;
    }
    
    public static boolean isOpenScreenMove() {
    	// Reads the static flag declared below, which starts false.
    	return bDrawScreenImg;
    }


    /**
     * The file is handed to whatever app handles the MIME type taken from its name. With no such
     * app, a toast says the type can't be opened.
     */
    public int openFileUseSystem(String spath) {
    	Intent myIntent = new Intent();
    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	myIntent.setAction(android.content.Intent.ACTION_VIEW);
    	File file = new File(spath); 
    	// The MIME type comes from the file name through FileUtil, not from the file's contents.
    	String type = FileUtil.getMIMEType(file.getName());
    	myIntent.setDataAndType(Uri.fromFile(file), type);
    	try {
    		startActivity(myIntent);
    	} catch (ActivityNotFoundException e) {
    		showToastMsg(null, this, getString(R.string.id_openFileType), Toast.LENGTH_SHORT);
    	}
    	
    	return 0;
    }
	
	private static boolean bDrawScreenImg = false;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	@SuppressLint("DefaultLocale")
	public boolean checkFileType(String fname){
		// Lower-cases the name first, so "PLAN.DWG" and "plan.dxf" both match.
		fname = fname.toLowerCase();
		return fname.endsWith(".dwg") || fname.endsWith(".dxf") || fname.endsWith(".DWG") || fname.endsWith(".DFX");
	}
	
	/**
	 * A non-null toast only gets its text replaced before it is shown again. With null, a new
	 * short toast is made for the call.
	 */
	public void showToastMsg(Toast mToast, Context mContext, String info, int duration)
	{
		if (mToast != null) {
			mToast.setText(info);
		} else {
			mToast = Toast.makeText(mContext, info, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
}
