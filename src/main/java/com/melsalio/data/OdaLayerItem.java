package com.melsalio.data;

/**
 * One layer of the open drawing. The renderer builds these through JNI with the
 * (String, long, boolean) constructor.
 */
public class OdaLayerItem {
	private String mName;
	private long mId;
	private boolean mOff;

	public OdaLayerItem(String name, long id, boolean off) {
		mName = name;
		mId = id;
		mOff = off;
	}

	public String getName() {
		return mName;
	}

	public long getId() {
		return mId;
	}

	public boolean isOff() {
		return mOff;
	}

	public void setOff(boolean off) {
		mOff = off;
	}
}
