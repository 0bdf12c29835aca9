/*
 * Gives the storage root and looks up MIME types by file extension.
 */
package com.melsalio.utils;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public class FileUtil {

	// 外部存储根目录
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	// 按扩展名取得MIME类型, 未知时为任意类型
	public static String getMIMEType(String fileName) {
		String type = null;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			// Only the text after the last dot is looked up, lower-cased, so Plan.TAR.GZ looks up
			// gz.
			String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return type == null ? "*/*" : type;
	}
}
