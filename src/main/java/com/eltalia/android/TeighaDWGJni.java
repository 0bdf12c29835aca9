package com.eltalia.android;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.melsalio.MainApp;
import com.melsalio.R;
import com.melsalio.data.OdaLayerItem;
import com.melsalio.services.ServiceOdaCad;

import java.util.List;

public class TeighaDWGJni {
	
	@SuppressLint("DefaultLocale")
	public static void onPushFontFile(String filePath) {
		String[] pmtArrs = MainApp.getApp().getResources()
				.getStringArray(R.array.font_replace);
		// The "hz" and ".ttc" tests do not depend on i, so with an empty font_replace array they
		// never run and every path goes to the service.
		for (int i = 0; i < pmtArrs.length; i++) {
			if (filePath.toLowerCase().startsWith("hz")
					|| filePath.toLowerCase().endsWith(".ttc")
					|| pmtArrs[i].equalsIgnoreCase(filePath)) {
				return;
			}
		}
		Intent serviceIntent = new Intent(MainApp.getApp(),
				ServiceOdaCad.class);
		// These extra keys must match, character for character, the keys ServiceOdaCad reads.
		serviceIntent.putExtra("com.melsalio.SQ.START_SERVICE_TYPE", 1001);
		serviceIntent.putExtra("com.melsalio.SQ.SERVICE_FONT_FILE", filePath);
		MainApp.getApp().startService(serviceIntent);
	}
	
	public static void onLoadMaxProgress(int progressMax) {
		Intent progressMaxIntent = new Intent(
				"com.melsalio.SQ.BROADCAST_MESSAGE");
		progressMaxIntent
				.putExtra(
						"com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
						1007);
		// The key is spelled PRGRSS_MAX, and receivers must use this exact string.
		progressMaxIntent.putExtra("com.melsalio.SQ.PRGRSS_MAX", progressMax);
		MainApp.getApp().sendBroadcast(progressMaxIntent);
	}
	
	public static void onLoadNowProgress() {
		Intent progressIntent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
		// Type 1008 carries no value beyond its type code, unlike 1007.
		progressIntent
				.putExtra(
						"com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
						1008);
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
