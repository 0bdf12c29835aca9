package com.melsalio.listener;

import android.view.View;
import android.view.ViewGroup;

/**
 * AdapterList hands each row's view to its owner.
 */
public interface IAdapterList {

	/**
	 * 获取某一项的视图
	 */
	public View onItemChanged(int position, View convertView, ViewGroup parent);
}
