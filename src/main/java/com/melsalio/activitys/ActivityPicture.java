/*
 * Shows one image file full screen in a gesture view under an overlaid action bar, which a tap,
 * the menu key or the back key hides or shows. onCreate takes the path from the PIC_FILE extra.
 * Without that extra it takes the path from the intent's data string, resolving media-store
 * content links to a file path through getMFilePath. Anything that fails the extension test in
 * isImage sends the user to the file list instead. The decoded bitmap stays in a field so
 * onDestroy can recycle it, and picfile stays so the share item can send the same file.
 */
package com.melsalio.activitys;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.melsalio.R;
import com.polites.android.GestureImageView;

import java.io.File;

public class ActivityPicture  extends BroadcastActivity implements View.OnTouchListener, MenuItem.OnMenuItemClickListener{

	/**
	 * Path of the image shown, with any scheme prefix removed; the share menu item builds its file
	 * URI from it.
	 */
	private String picfile = null;
	GestureImageView view = null; 
	private ActionBar actionBar = null;
	private Bitmap bitmapv = null;
	/**
	 * Stays 1 only between a lone ACTION_DOWN and its ACTION_UP.
	 */
	private int onTouchScreenMenu = 0; //0:缺省，1:单击
	private Toast toast = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, and the overlay feature requested before
		// setContentView, or the window will not apply them.
		setTheme(R.style.ActionFullScreen1);
		super.onCreate(savedInstanceState);
		Log.i( getClass() + ".onCreate()000000", "picfile :" + picfile );
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.picture_view);
		actionBar = getActionBar();
		view = (GestureImageView)findViewById(R.id.dmImageView);
		//打开程序图标，但是不显示程序图标的功能
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		actionBar.setDisplayShowTitleEnabled(true);		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		Intent intent = getIntent();
		picfile = intent.getStringExtra(PIC_FILE);	
		
		//
		//获取应用用Intent方式获取图片路径
		//
		Log.i( getClass() + ".onCreate()000", "picfile :" + picfile );
		
		// With no path from inside the app, the data URI of an outside request is used, decoded so
		// escapes such as %20 become plain characters.
		if (picfile == null ||
			picfile.length() == 0
			) {
			String uri = Uri.decode(intent.getDataString());
			Log.i( getClass() + ".onCreate()001", "uri :" + uri );
			
			if (!isImage(uri)) {
				// A media-store content link has no image extension, so its real file path is
				// looked up. Any other link without an image extension is refused.
				if (uri.indexOf("media/external") > -1) {
					uri = getMFilePath(uri);						
				}
				else {
					showToastMsg(toast,this,getApplicationContext().getResources().getString(R.string.id_openFileType),Toast.LENGTH_SHORT); 
					Intent fileListIntent = new Intent(this , ActivityFileList.class);
					startActivity(fileListIntent); 
					return; 
				}
			}
			picfile = uri;
			Log.i( getClass() + ".onCreate()001", "uri :" + uri );
		}
		int pos = picfile.indexOf("//");
		if (pos > 0) {
			picfile = picfile.substring(pos + 2);
		}
		Log.i( getClass() + ".onCreate()001", "picfile :" + picfile );
		// Tested again because the media-store lookup may return a path, or the unchanged link,
		// that is not an image.
		if (!isImage(picfile)) {
			showToastMsg(toast,this,getApplicationContext().getResources().getString(R.string.id_openFileType),Toast.LENGTH_SHORT); 
			
			Intent fileListIntent = new Intent(this , ActivityFileList.class);
			startActivity(fileListIntent); 
		} else {
			//从文件中载入图片	
			bitmapv = BitmapFactory.decodeFile(picfile);		
			//为ImageView设置要显示的位图
			view.setImageBitmap(bitmapv);		
			view.setClickable(true);	
			
			// A tap on the image toggles the action bar, as the menu key does in onKeyUp.
			view.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(actionBar != null)
					{
						if(actionBar.isShowing())
						{
							actionBar.hide();
						}
						else {
							actionBar.show();
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		//释放图片占用的内存
		if (bitmapv != null && !bitmapv.isRecycled()) {
			// Frees the pixel memory now rather than at garbage collection; the view must not draw
			// this bitmap afterwards.
			bitmapv.recycle();
		}
		if (toast != null) {
			toast.cancel();
		}
			
		super.onDestroy();
	}

	/**
	 * Reads the DATA column of the first row only; a link with no row comes back unchanged.
	 */
	private String getMFilePath(String myImageUrl) { 
		Uri uri = Uri.parse(myImageUrl); 
		String[] proj = { MediaStore.Images.Media.DATA };  
		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
		Cursor actualimagecursor = managedQuery(uri,proj,null,null,null);   
		if (actualimagecursor == null || !actualimagecursor.moveToFirst()) {
			return myImageUrl; // no such row: the link itself is refused as not an image
		}
		int actual_image_column_index=actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
		actualimagecursor.moveToFirst();     
		String img_path = actualimagecursor.getString(actual_image_column_index);      
		return img_path; 
	}
	
	/**
	 * Tells a single tap from a drag or pinch. ACTION_DOWN arms the flag, and a move or a second
	 * finger disarms it. Only an ACTION_UP that still finds 1 toggles the bar. ACTION_MASK drops
	 * the pointer-index bits so multi-touch actions match their cases.
	 */
	public boolean onTouchEvent(MotionEvent event) {
	    switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        	onTouchScreenMenu = 1;
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	onTouchScreenMenu = 0;
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	onTouchScreenMenu = 0;
	            break;
	        case MotionEvent.ACTION_UP:
	        	if (actionBar != null &&
	        		onTouchScreenMenu == 1) {
	        		if (actionBar.isShowing())	actionBar.hide();
	        		else actionBar.show();
	        	}
	        	onTouchScreenMenu = 0;
	            break;	            
	        case MotionEvent.ACTION_POINTER_UP:
	        	onTouchScreenMenu = 0;
	            break;
	    }
	    return super.onTouchEvent(event);
	}	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.pic_toolsbar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		//点击事件监听器
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{

		// -- Toolsbar
		case android.R.id.home:
			// The up arrow at the bar's left closes the viewer.
			finish(); 
			break;
		case R.id.ID_TOOL_RESET1:
			view.reset();
			break;
		case R.id.ID_TOOL_FXTZ1:
			{	
				File sendFile = new File(picfile); 
				Intent intent =  new Intent(Intent.ACTION_SEND);  
				intent.setType("application/octet-stream");  
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sendFile));  
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getText(R.string.file_share))); 
			}
			break;
		// end of Toolsbar
		}
		return super.onOptionsItemSelected(item);
	}	

	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event)
	{
		// The menu key toggles the bar. Back hides a visible bar, and closes the viewer only when
		// the bar is already hidden. Returning false leaves the key unconsumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU: //拦截MENU按钮的处理事件

			if(actionBar != null)
			{
				if(actionBar.isShowing())
				{
					actionBar.hide();
				}
				else {
					actionBar.show();
				}
			}
			break;
			
			case KeyEvent.KEYCODE_BACK://处理系统BACK按键的功能
				if(actionBar.isShowing())
				{
					actionBar.hide();						
				}
				else {
					finish();
				}
		}
		
		return false;
	}
	
}
