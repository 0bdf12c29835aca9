/*
 * Declares the id and view-type queries that every adapter item type answers.
 */
package com.melsalio.listener;

public interface IAdapterItem {

	/**
	 * 获取某一项数据的ID
	 */
	public long getItemId();
	
	/**
	 * 获取某一项数据的类型
	 */
	public int getItemViewType();
}
