package com.melsalio;

import android.app.Application;

/**
 * The application: a static handle for code without a Context, and the flags that keep one
 * update or drawing-of-the-day check running at a time.
 */
public class MainApp extends Application {
	private static MainApp sApp = null;
	
	// 正在检测日图
	private boolean mEverydayChecking = false;
	// 正在检测更新
	private boolean mUpdateChecking = false;

	@Override
	public void onCreate() {
		super.onCreate();
		sApp = this;
	}
	
	public static MainApp getApp() {
		return sApp;
	}
	
	// 字符串转整数, 失败时返回默认值
	public static int String2Int(String str, int defValue) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return defValue;
		}
	}

	public boolean isEverydayChecking() {
		return mEverydayChecking;
	}

	public void setEverydayChecking(boolean checking) {
		mEverydayChecking = checking;
	}

	public boolean isUpdateChecking() {
		return mUpdateChecking;
	}

	public void setUpdateChecking(boolean checking) {
		mUpdateChecking = checking;
	}
}
