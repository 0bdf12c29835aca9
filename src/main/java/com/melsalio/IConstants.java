/*
 * Holds the shared list of local file paths chosen to send.
 */
package com.melsalio;

import java.util.ArrayList;
import java.util.List;

public interface IConstants {
	/*
	 * 要传送的本地文件路径 (FileAddActivity 添加)
	 */
	public static final List<String> REQUEST_DATA = new ArrayList<String>();
}
