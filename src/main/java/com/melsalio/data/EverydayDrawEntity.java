/*
 * Holds name, code and size as strings. DataParser sets them from the file_name, code and
 * file_size tags, and each stays null until set.
 */
package com.melsalio.data;

public class EverydayDrawEntity {
	private String mCode = null;
	private String mName = null;
	private String mSize = null;
	
	public void setCode(String code) {
		mCode = code;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setSize(String size) {
		mSize = size;
	}
	
	public String getCode() {
		return mCode;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getSize() {
		return mSize;
	}
}
