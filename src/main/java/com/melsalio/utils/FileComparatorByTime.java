/*
 * Orders FileItems newest first by time; comparing the longs rather than subtracting them avoids
 * overflow in the int result.
 */
package com.melsalio.utils;

import com.melsalio.data.FileItem;
import com.melsalio.listener.IAdapterItem;

import java.util.Comparator;

/**
 * 按文件时间排序, 最新的在前
 */
public class FileComparatorByTime implements Comparator<IAdapterItem> {

	@Override
	public int compare(IAdapterItem lhs, IAdapterItem rhs) {
		long l = ((FileItem) lhs).getTime();
		long r = ((FileItem) rhs).getTime();
		return l < r ? 1 : (l > r ? -1 : 0);
	}
}
