/*
 * Models one row of a file list: a file or folder name, its path, size, time, a checked flag, a
 * yun flag, a code, and download size and state. Four constructors fill different subsets of these
 * fields. The two that take a file time also strip the extension from the stored name.
 * getIconResourceId picks a folder or file drawable from the directory flag, and the adapter
 * methods return 0 for every item.
 */
package com.melsalio.data;

import com.melsalio.R;
import com.melsalio.listener.IAdapterItem;

public class FileItem implements IAdapterItem {
	/*
	 * 文件/文件夹名称
	 */
	private String mFileName;
	
	/*
	 * 文件夹路径 
	 */
	private String mFilePathName;
	
	/*
	 * 文件大小
	 */
	private long mSize;
	
	/*
	 * 文件时间
	 */
	private long mTime;
	
	/*
	 * 是否被选中
	 */
	private boolean mChecked;
	
	/*
	 * 是否是目录
	 */
	private boolean Directory = false;
	
	private boolean yun =false;
	
	/*
	 * 所包含的文件数量
	 */
	private int FileCount = 0;
	
	/*
	 * 所包含的文件夹数量
	 */
	private int FolderCount = 0;
	
	/*
	 * 防伪代码
	 */
	private  String mCode;

	 // 文件的下载大小
	private long loadSize = 0;
	// 文件的下载状态LoadState
	private int loadState = 0;
	
	public FileItem(String fileName, String filePathName,
			long fileSize, long fileTime, boolean checked) {
		//将文件扩展名去掉后显示
		int EXT_POS = fileName.lastIndexOf('.');
		// Cuts at the last dot only when it is not the first character: "plan.dwg" becomes "plan",
		// "a.b.dwg" becomes "a.b", and ".hidden" stays whole; a null fileName throws.
		if (EXT_POS > 0) {
			mFileName = fileName.substring(0, EXT_POS);
		} else {
			mFileName = fileName;
		}
		mFilePathName = filePathName;
		mSize = fileSize;
		mTime = fileTime;
	}
	
	public FileItem(String fileName, String filePathName,
			long fileSize, long fileTime, boolean checked, boolean myun) {
		//将文件扩展名去掉后显示
		int EXT_POS = fileName.lastIndexOf('.');
		if (EXT_POS > 0) {
			mFileName = fileName.substring(0, EXT_POS);
		} else {
			mFileName = fileName;
		}
		mFilePathName = filePathName;
		mSize = fileSize;
		mTime = fileTime;
		yun = myun;
	}
	
	/**
	 * Directory entries keep their full name, and size, time and the two counts stay 0.
	 */
	public FileItem(String fileName, String filePathName, boolean dir) {
		mFileName = fileName;
		mFilePathName = filePathName;
		Directory = dir;
	}
	
	/**
	 * Sets no path, so getPathName returns null, and the name keeps any extension.
	 */
	public FileItem(String name, long size, String code,boolean yun){
		mFileName = name;
		mSize = size;
		mCode = code;
		this.yun=yun;
	}
	
	/**
	 * Returns the folder drawable only when the directory flag is set, which only the
	 * three-argument constructor does.
	 */
	public int getIconResourceId() {
		return Directory ? R.drawable.folder_icon_default : R.drawable.file_icon_default;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public void setmFilePathName(String mFilePathName) {
		this.mFilePathName = mFilePathName;
	}

	public String getPathName() {
		return mFilePathName;
	}
	
	public long getSize() {
		return mSize;
	}
	
	public long getTime(){
		return mTime;
	}

	public boolean ismChecked() {
		return mChecked;
	}

	public void setmChecked(boolean mChecked) {
		this.mChecked = mChecked;
	}

	@Override
	public long getItemId() {
		return 0;
	}

	@Override
	public int getItemViewType() {
		return 0;
	}

	public boolean isDirectory() {
		return Directory;
	}

	public int getFileCount() {
		return FileCount;
	}
	
	public int getFolderCount() {
		return FolderCount;
	}

	public String getmCode() {
		return mCode;
	}

	public void setmCode(String mCode) {
		this.mCode = mCode;
	}

	public boolean isYun() {
		return yun;
	}

	public void setYun(boolean yun) {
		this.yun = yun;
	}

	public long getLoadSize() {
		return loadSize;
	}

	public void setLoadSize(long loadSize) {
		this.loadSize = loadSize;
	}

	public int getLoadState() {
		return loadState;
	}

	public void setLoadState(int loadState) {
		this.loadState = loadState;
	}
}
