/*
 * Wraps one private SharedPreferences file, named by the caller, with typed getters and setters
 * for app flags and two strings. Every setter commits synchronously through a single shared
 * editor, and each getter supplies its own default when the key is absent.
 */
package com.melsalio.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
	private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    
    public SharedPreferencesUtil(String file,Context context) {
    	
        sp  = context.getSharedPreferences(file,Context.MODE_PRIVATE);
        editor = sp.edit();
    }
    
	//保存是否第一次使用
	public void setIsFirst(Boolean isFirst){
		 editor.putBoolean("isFirst",isFirst);
		 editor.commit();
	}
	
	//获得是否第一次使用
	public boolean getisFirst(){
		// Defaults to true, as do isCreate and isPush; isAuto, isScroll and the vip flag default
		// to false.
		return sp.getBoolean("isFirst", true);
	}

	public void setIsCreate(Boolean isCreate){
		 editor.putBoolean("isCreate",isCreate);
		 editor.commit();
	}
	
	public boolean getisCreate(){
		return sp.getBoolean("isCreate", true);
	}
	
	//推送功能是否开启
	public void setIsPush(Boolean isPush){
		 editor.putBoolean("isPush",isPush);
		 editor.commit();
	}
	public boolean getisPush(){
		return sp.getBoolean("isPush", true);
	}
	public void setIsAuto(Boolean isAuto){
		 editor.putBoolean("isAuto",isAuto);
		 editor.commit();
	}
	public boolean getisAuto(){
		return sp.getBoolean("isAuto", false);
	}
	public void setIsScroll(Boolean isScroll){
		 editor.putBoolean("isScroll",isScroll);
		 editor.commit();
	}
	public boolean getisScroll(){
		return sp.getBoolean("isScroll", false);
	}
	
	public void setVersion(String vs){
		 editor.putString("listVersion",vs);
		 editor.commit();
	}
	public String getVersion(){
		// Stored under the key listVersion, with "100" returned when it is absent.
		return sp.getString("listVersion", "100");
	}	
	//判断是否为vip用户
	public void isVip(boolean isVip){
		// Writes the isvip key that getIsVip reads.
		editor.putBoolean("isvip", isVip);
		editor.commit();
	}
	public boolean getIsVip(){
		return sp.getBoolean("isvip", false);
	}
	//保存当前的ncode
	public void setNCode(String ncode){
		editor.putString("NCode", ncode);
		editor.commit();
	}
	public String getNcode(){
		// Returns "111111" when NCode was never set.
		return sp.getString("NCode", "111111");
	}
}
