/*
 * Carries the parsed version check answer as plain settable fields, with no checks of its own.
 * Anything the answer lacked stays 0 or null, so readers must handle absent values, such as a null
 * update address.
 */
package com.melsalio.data;

/**
 * The version check answer. Fields keep their defaults unless DataParser found text under the
 * matching tag.
 */
public class UpdateCheckEntity {
	private int mResult = 0;
	private String mUpdateUrl = null;
	private String mDesc = null;
	private int mVersionCode = 0;
	private String mVersionName = null;
	private String mImages = null;
	
	public void setResult(int result) {
		mResult = result;
	}
	
	public void setUpdateUrl(String updateUrl) {
		mUpdateUrl = updateUrl;
	}
	
	public void setDesc(String desc) {
		mDesc = desc;
	}
	
	public void setVersionCode(int versionCode) {
		mVersionCode = versionCode;
	}
	
	public void setVersionName(String versionName) {
		mVersionName = versionName;
	}
	
	public void setImages(String images) {
		mImages = images;
	}
	
	public int getResult() {
		return mResult;
	}
	
	public String getUpdateUrl() {
		return mUpdateUrl;
	}
	
	public String getDesc() {
		return mDesc;
	}
	
	public int getVersionCode() {
		return mVersionCode;
	}
	
	public String getVersionName() {
		return mVersionName;
	}
}
