/*
 * Links the app to a native drawing engine. Native methods cover view changes (render mode,
 * rotation, scaling, orbit, pan, zoom, regen), renderer setup and teardown, opening and closing a
 * document, and layout and layer access. The plain static methods turn font and progress
 * notifications into Android intents. Font paths are sent to ServiceOdaCad as a started service.
 * Progress goes out as broadcasts on BroadcastActivity.BROADCAST_MSG, either carrying a maximum or
 * marking one update step.
 */
package com.eltalia.android;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.melsalio.MainApp;
import com.melsalio.R;
import com.melsalio.activitys.BroadcastActivity;
import com.melsalio.data.OdaLayerItem;
import com.melsalio.services.ServiceOdaCad;

import java.util.List;

public class TeighaDWGJni {
	
	/**
	 * Skips the path if its lowercased name starts with "hz" or ends with ".ttc", or if it equals
	 * any font_replace entry ignoring case. Otherwise the path is handed to ServiceOdaCad; for
	 * example "HZTXT.SHX" lowercases to "hztxt.shx" and returns early.
	 */
	@SuppressLint("DefaultLocale")
	public static void onPushFontFile(String filePath) {
		String[] pmtArrs = MainApp.getApp().getResources()
				.getStringArray(R.array.font_replace);
		// The prefix and suffix tests sit inside the loop, so with an empty font_replace array no
		// test runs and every path reaches the service.
		for (int i = 0; i < pmtArrs.length; i++) {
			if (filePath.toLowerCase().startsWith("hz")
					|| filePath.toLowerCase().endsWith(".ttc")
					|| pmtArrs[i].equalsIgnoreCase(filePath)) {
				return;
			}
		}
		// Each call sends its own start intent, and START_SERVICE_TYPE tells the service to treat
		// it as a font request.
		Intent serviceIntent = new Intent(MainApp.getApp(),
				ServiceOdaCad.class);
		serviceIntent.putExtra(ServiceOdaCad.START_SERVICE_TYPE, ServiceOdaCad.START_SERVICE_FONT_FILE);
		serviceIntent.putExtra(ServiceOdaCad.SERVICE_FONT_FILE, filePath);
		MainApp.getApp().startService(serviceIntent);
	}
	
	/**
	 * Receivers of BROADCAST_MSG tell this message apart by BROADCAST_TYPE and read the maximum
	 * from PRGRSS_MAX.
	 */
	public static void onLoadMaxProgress(int progressMax) {
		Intent progressMaxIntent = new Intent(
				BroadcastActivity.BROADCAST_MSG);
		progressMaxIntent
				.putExtra(
						BroadcastActivity.BROADCAST_TYPE,
						BroadcastActivity.TYPE_MAX_PRGRSS);
		progressMaxIntent.putExtra(BroadcastActivity.PRGRSS_MAX, progressMax);
		MainApp.getApp().sendBroadcast(progressMaxIntent);
	}
	
	public static void onLoadNowProgress() {
		Intent progressIntent = new Intent(BroadcastActivity.BROADCAST_MSG);
		// TYPE_PRGRSS_UPDATE carries no value beyond its type code, unlike TYPE_MAX_PRGRSS.
		progressIntent
				.putExtra(
						BroadcastActivity.BROADCAST_TYPE,
						BroadcastActivity.TYPE_PRGRSS_UPDATE);
		MainApp.getApp().sendBroadcast(progressIntent);
	}
	
	public static native boolean viewSetRenderMode(int type);
	
	public static native int viewGetRenderMode();
	
	public static native boolean viewRotate(float dx);
	
	public static native boolean viewCanRotate();
	
	public static native boolean viewScale(float ds);
	
	public static native boolean viewOrbit(float dx, float dy);
	
	public static native boolean viewTranslate(float dx, float dy);
	
	public static native boolean viewRegen();
	
	public static native boolean zoom(float factor);
	
	public static native boolean zoomExtents();
	
	public static native boolean dolly(float dx, float dy);
	
	public static native void sizeChanged(int width, int height);
	
	public static native boolean init();
	
	public static native boolean finit();
	
	public static native boolean createRenderer(int w, int h);

	public static native boolean renderFrame();
	
	public static native boolean destroyRenderer();
	
	public static native boolean open(String szFilePath, List<String> layouts);
	
	public static native boolean close();
	
	public static native int getLayouts(List<String> layouts);
	
	public static native void setLayout(String layoutName);
	
	public static native void setLayerCheck(long layerId, int check);
	
	public static native void getLayer(List<OdaLayerItem> results);
	
}
