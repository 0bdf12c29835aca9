/*
 * Adapts a list of FileItems to file explorer rows that show each item's icon and name. The list
 * is held by reference, so changes the owner makes to it appear after notifyDataSetChanged.
 */
package com.melsalio.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalio.R;
import com.melsalio.data.FileItem;

import java.util.List;

/**
 * Rows of the file explorer: icon and name of each folder or file.
 */
public class FileAdapter extends BaseAdapter {
	private Context mContext;
	private List<FileItem> mFiles;

	public FileAdapter(Context context, List<FileItem> files) {
		mContext = context;
		mFiles = files;
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and both its icon and name are always overwritten, so no old
		// content shows.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.file_explorer_item, parent, false);
		}
		FileItem item = mFiles.get(position);
		((ImageView) convertView.findViewById(R.id.file_icon))
				.setImageResource(item.getIconResourceId());
		((TextView) convertView.findViewById(R.id.file_name))
				.setText(item.getFileName());
		return convertView;
	}
}
