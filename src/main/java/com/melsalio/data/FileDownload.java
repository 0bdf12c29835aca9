/*
 * Describes one download: its source URL, name, save path, code, total and downloaded byte counts,
 * and a status taken from the STATU_ constants. It can be passed between components as a Parcel.
 * writeToParcel and the Parcel constructor must handle the seven fields in the same order, or
 * values land in the wrong fields. clone copies another instance's state into this one. The
 * adapter methods return 0, so every instance reports the same id and view type.
 */
package com.melsalio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melsalio.listener.IAdapterItem;

public class FileDownload implements Parcelable, IAdapterItem {
	/**
	 * Status values run from 0 to 6; mStatu starts at STATU_NONE and changes only through
	 * setStatu, clone or unparcelling.
	 */
	public final static int STATU_NONE = 0;	// 初始化状态
	public final static int STATU_DOWNLOADING = 1;	// 下载中
	public final static int STATU_DOWNLOAD_FAIL = 2;	// 下载失败
	public final static int STATU_DOWNLOAD_OK = 3; // 下载完成
	public final static int STATU_DOWNLOAD_PAUSE = 4; // 下载暂停
	public final static int STATU_WAIT = 5;		// 等待下载
	public final static int STATU_CODE_ERROR = 6;	// 防伪码错误
	
	public static final Parcelable.Creator<FileDownload> CREATOR = new Parcelable.Creator<FileDownload>() {

		@Override
		public FileDownload createFromParcel(Parcel source) {
			
			return new FileDownload(source);
		}

		@Override
		public FileDownload[] newArray(int size) {

			return new FileDownload[size];
		}
	};
	
	/*
	 * 文件下载地址
	 */
	private String mFileUrl;
	
	/*
	 * 文件名
	 */
	private String mFileName;
	
	/*
	 * 文件保存路径
	 */
	private String mFilePath;
	
	/*
	 * 防伪码
	 */
	private String mCode;
	
	/*
	 * 文件总大小
	 */
	private long mSize = 0;
	
	/*
	 * 已下载文件大小
	 */
	private long mDownloadSize = 0;
	
	/*
	 * 下载状态
	 */
	private int mStatu = STATU_NONE;
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them: url, name, path, size,
	 * downloaded size, status, code.
	 */
	public FileDownload(Parcel source) {
		
		this.mFileUrl = source.readString();
		this.mFileName = source.readString();
		this.mFilePath = source.readString();
		this.mSize = source.readLong();
		this.mDownloadSize = source.readLong();
		this.mStatu = source.readInt();
		this.mCode = source.readString();
	}
	
	/**
	 * Only the code is set here; both sizes start at 0 and the status at STATU_NONE.
	 */
	public FileDownload(String code) {
		mCode = code;
	}
	
	public String getFileUrl() {
		return this.mFileUrl;
	}
	
	public String getFileName() {
		return this.mFileName;
	}
	
	public String getFilePath() {
		return this.mFilePath;
	}
	
	public String getCode() {
		return this.mCode;
	}
	
	public long getSize() {
		return this.mSize;
	}
	
	public long getDownloadSize() {
		return this.mDownloadSize;
	}
	
	public int getStatu() {
		return this.mStatu;
	}
	
	public void setFileUrl(String url) {
		mFileUrl = url;
	}
	
	public void setFileName(String name) {
		mFileName = name;
	}
	
	public void setFilePath(String path) {
		mFilePath = path;
	}
	
	public void setSize(long size) {
		mSize = size;
	}
	
	public void setDownloadSize(long size) {
		mDownloadSize = size;
	}
	
	public void setStatu(int statu) {
		mStatu = statu;
	}
	
	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(mFileUrl);
		dest.writeString(mFileName);
		dest.writeString(mFilePath);
		dest.writeLong(mSize);
		dest.writeLong(mDownloadSize);
		dest.writeInt(mStatu);
		dest.writeString(mCode);
	}
	
	/**
	 * Copies url, name, path, both sizes and status from the argument and leaves this object's
	 * code as it was; a null argument throws NullPointerException.
	 */
	public void clone(FileDownload fileDownload) {
		mFileUrl = fileDownload.mFileUrl;
		mDownloadSize = fileDownload.mDownloadSize;
		mFileName = fileDownload.mFileName;
		mFilePath = fileDownload.mFilePath;
		mSize = fileDownload.mSize;
		mStatu = fileDownload.mStatu;
	}

	@Override
	public long getItemId() {

		return 0;
	}

	@Override
	public int getItemViewType() {

		return 0;
	}

}
