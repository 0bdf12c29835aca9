/*
 * Backs a list view with IAdapterItem entries. Row views come from the IAdapterList listener, and
 * each item reports its own view type. The sort methods reorder the list in place, and no method
 * here calls notifyDataSetChanged, so callers must refresh the view after changing the data.
 */
package com.melsalio.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melsalio.listener.IAdapterItem;
import com.melsalio.listener.IAdapterList;
import com.melsalio.utils.FileComparatorByName;
import com.melsalio.utils.FileComparatorByTime;

import java.util.ArrayList;
import java.util.Collections;

public class AdapterList extends BaseAdapter {
	private ArrayList<IAdapterItem> mDatas = null;
	private IAdapterList mAdapterLiseren = null;
	private int mViewTypes=1;
	
	public AdapterList(IAdapterList listener,int viewTypes) {
		mDatas=new ArrayList<IAdapterItem>();
		mAdapterLiseren = listener;
		mViewTypes=viewTypes;
		// BaseAdapter requires at least one view type, so a value of 0 or below is raised to 1.
		if(mViewTypes<1){
			mViewTypes=1;
		}
	}
	
	public void sortByName() {
		if (getCount() >= 1) {
			Collections.sort(mDatas, new FileComparatorByName());
		}
	}
	
	public void sortByTime() {
		if(getCount()>=1){
			Collections.sort(mDatas, new FileComparatorByTime());
		}
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public IAdapterItem getItem(int arg0) {
		// Only an empty list or a negative index returns null; an index at or past the end still
		// goes to ArrayList.get and throws.
		if (getCount() >= 1 && arg0 >= 0) {
			return mDatas.get(arg0);
		}
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		// Returns 0 for an empty list or a negative index; otherwise the id comes from the item
		// itself.
		if (arg0 > -1 && getCount() >= 1) {
			return mDatas.get(arg0).getItemId();
		}
		return 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		return mAdapterLiseren.onItemChanged(arg0, arg1, arg2);
	}

	public void addItem(IAdapterItem item) {
		mDatas.add(item);
	}

	public void addItem(int nIndex, IAdapterItem item) {
		mDatas.add(nIndex, item);
	}

	public void removeAll() {
		mDatas.clear();
	}

	public void removeItem(int nIndex) {
		// Only the upper bound is checked, so an index equal to the size is ignored.
		if (nIndex <= getCount() - 1 && getCount() >= 1) {
			mDatas.remove(nIndex);
		}
	}
	
	public int getItemViewType(int position) {
		// Each item's type must lie in 0..mViewTypes-1 for the list view's row reuse to work.
		return mDatas.get(position).getItemViewType();
	}
	
	public int getViewTypeCount() {
        return mViewTypes;
    }
}
