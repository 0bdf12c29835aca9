package com.melsalio.data;

/**
 * The font list answer: its version and the URL of the list file.
 */
public class FontListEntity {
	private String mVersion = null;
	private String mUrl = null;
	
	public void setmVersion(String version) {
		mVersion = version;
	}
	
	public void setmUrl(String url) {
		mUrl = url;
	}
	
	public String getmVersion() {
		return mVersion;
	}
	
	public String getmUrl() {
		return mUrl;
	}
}
