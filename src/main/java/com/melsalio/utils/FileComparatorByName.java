/*
 * Orders adapter items by file name, ignoring case; both sides are cast to FileItem, so other item
 * types throw.
 */
package com.melsalio.utils;

import com.melsalio.data.FileItem;
import com.melsalio.listener.IAdapterItem;

import java.util.Comparator;

/**
 * 按文件名排序 (不区分大小写)
 */
public class FileComparatorByName implements Comparator<IAdapterItem> {

	@Override
	public int compare(IAdapterItem lhs, IAdapterItem rhs) {
		return ((FileItem) lhs).getFileName().compareToIgnoreCase(
				((FileItem) rhs).getFileName());
	}
}
