/*
 * Lists files recorded in the "files" preferences and lets the user tick some and add their paths
 * to the shared IConstants.REQUEST_DATA list. Each preference key is taken as a file path; the
 * string stored under it becomes the first FileItem argument, and size and modification time are
 * read from disk. AdapterList calls back onItemChanged to build each row. Row taps, checkbox taps
 * and the select-all button all flip FileItem check flags and keep selectNum equal to the number
 * of checked items. The OK button relies on that count to decide between adding and warning.
 */
package com.melsalio.activitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalio.IConstants;
import com.melsalio.R;
import com.melsalio.data.FileItem;
import com.melsalio.listener.IAdapterList;
import com.melsalio.views.AdapterList;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * add the file item to save
 * 
 */
public class FileAddActivity extends BroadcastActivity implements
		View.OnClickListener, IAdapterList, AdapterView.OnItemClickListener {

	/**
	 * Full Check
	 */
	private ImageView allSelectBtn;

	/**
	 * The ok button
	 */
	private Button addOkBtn;

	/**
	 * The cancle button
	 */
	private Button addCancleBtn;

	/**
	 * The Listview
	 */
	private ListView addListView;

	/**
	 * The adapter List
	 */
	private AdapterList adapterList;

	/**
	 * The shared preferences
	 */
	private SharedPreferences sp;

	/**
	 * The Selected num
	 */
	private int selectNum = 0;

	/**
	 * The toast
	 */
	private Toast toast = null;

	/**
	 * All loading happens once here, so files recorded while the screen is open do not appear
	 * until it is recreated.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.file_add);
		this.initView();

	}

	/**
	 * Init the View
	 */
	private void initView() {
		this.allSelectBtn = (ImageView) this.findViewById(R.id.file_all_select);
		this.addOkBtn = (Button) this.findViewById(R.id.file_add_ok);
		this.addCancleBtn = (Button) this.findViewById(R.id.file_add_cancle);
		this.allSelectBtn.setOnClickListener(this);
		this.addOkBtn.setOnClickListener(this);
		this.addCancleBtn.setOnClickListener(this);
		this.addListView = (ListView) this.findViewById(R.id.file_add_list);
		this.sp = this.getSharedPreferences("files", Context.MODE_APPEND);
		this.adapterList = new AdapterList(this, 1);
		this.addListView.setAdapter(this.adapterList);
		this.addListView.setOnItemClickListener(this);
		if (!this.sp.getAll().isEmpty()) {
			Map<String, ?> filemap = this.sp.getAll();
			Set<String> keyset = filemap.keySet();
			AdapterList adapter = (AdapterList) this.addListView.getAdapter();
			for (String path : keyset) {
				// java.io.File reports 0 for length and modification time of a path that no longer
				// exists, so such entries still show, as 0kb.
				FileItem item = new FileItem(this.sp.getString(path, ""), path,
						new File(path).length(), new File(path).lastModified(),
						false);
				adapter.addItem(item);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		if (this.toast != null) {
			this.toast.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		AdapterList adapter = (AdapterList) this.addListView.getAdapter();
		switch (v.getId()) {
			case R.id.file_all_select:
				// Select-all toggles: when every item is already checked, it unchecks all and
				// resets the count to 0. Otherwise it checks all and sets the count to the item
				// total.
				if (adapter.getCount() == this.selectNum) {
					this.allSelectBtn
							.setImageResource(R.drawable.checkbox_unselect_selector);
					for (int i = 0; i < adapter.getCount(); i++) {
						FileItem item = (FileItem) adapter.getItem(i);
						item.setmChecked(false);
					}
					this.selectNum = 0;
					adapter.notifyDataSetChanged();
				} else {
					this.allSelectBtn
							.setImageResource(R.drawable.checkbox_select_selector);
					for (int i = 0; i < adapter.getCount(); i++) {
						FileItem item = (FileItem) adapter.getItem(i);
						item.setmChecked(true);
					}
					this.selectNum = adapter.getCount();
					adapter.notifyDataSetChanged();
				}
				break;
			case R.id.file_add_ok:
				if (this.selectNum != 0) {
					for (int i = 0; i < adapter.getCount(); i++) {
						FileItem item = (FileItem) adapter.getItem(i);
						if (item.ismChecked()) {
							// Paths already in REQUEST_DATA are skipped, so adding the same file
							// twice leaves one entry.
							if (!IConstants.REQUEST_DATA.contains(item
									.getPathName())) {
								IConstants.REQUEST_DATA
										.add(item.getPathName());
							}
						}
					}
					this.finish();
				} else {
					// With nothing selected the screen stays open and a short toast asks for a
					// selection.
					this.showToastMsg(this.toast, this, this
							.getApplicationContext().getResources()
							.getString(R.string.on_file_selector),
							Toast.LENGTH_SHORT);
				}
				break;
			case R.id.file_add_cancle:
				this.finish();
				break;
			case R.id.ID_FILE_CHEACK:
				try {
					// The click comes from the row checkbox itself, so findViewById on it returns
					// that same view, whose tag onItemChanged set to the row's FileItem.
					FileItem fileItem = (FileItem) v.findViewById(
							R.id.ID_FILE_CHEACK).getTag();
					ImageView imageView = (ImageView) v
							.findViewById(R.id.ID_FILE_CHEACK);
					if (fileItem.ismChecked()) {
						this.selectNum--;
						fileItem.setmChecked(false);
						imageView
								.setImageResource(R.drawable.checkbox_unselect_selector);
					} else {
						this.selectNum++;
						fileItem.setmChecked(true);
						imageView
								.setImageResource(R.drawable.checkbox_select_selector);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public View onItemChanged(final int position, View convertView,
			final ViewGroup parent) {
		FileItem fileItem = (FileItem) this.adapterList.getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(
					R.layout.file_add_item, parent, false);
		}
		TextView textView = (TextView) convertView
				.findViewById(R.id.ID_IMG_TITLE);
		TextView sizeView = (TextView) convertView
				.findViewById(R.id.ID_IMG_SIZE);
		ImageView cheackImg = (ImageView) convertView
				.findViewById(R.id.ID_FILE_CHEACK);
		// The tag and click listener are attached only for rows of this screen's list, so the
		// checkbox case in onClick can find the item.
		if (parent.getId() == R.id.file_add_list) {
			cheackImg.setTag(fileItem);
			cheackImg.setOnClickListener(this);
		}
		String metric;
		long size = fileItem.getSize();
		// Integer division truncates, and thresholds are strict: 1,572,864 bytes shows as 1Mb,
		// exactly 1,048,576 bytes as 1024kb, and 500 bytes as 0kb.
		if (size > 1073741824L) {
			metric = "Gb";
			size = size / 1073741824L;
		} else if (size > 1048576L) {
			metric = "Mb";
			size = size / 1048576L;
		} else {
			metric = "kb";
			size = size / 1024L;
		}
		sizeView.setText(size + metric);
		textView.setText(fileItem.getFileName());
		if (fileItem.ismChecked()) {
			cheackImg.setImageResource(R.drawable.checkbox_select_selector);
		} else {
			cheackImg.setImageResource(R.drawable.checkbox_unselect_selector);
		}
		return convertView;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		ImageView img = (ImageView) view.findViewById(R.id.ID_FILE_CHEACK);
		FileItem fileItem = (FileItem) this.adapterList.getItem(position);
		// A tap anywhere on the row does the same toggle as the checkbox, keeping selectNum in
		// step with the flags.
		if (fileItem.ismChecked()) {
			this.selectNum--;
			fileItem.setmChecked(false);
			img.setImageResource(R.drawable.checkbox_unselect_selector);
		} else {
			this.selectNum++;
			fileItem.setmChecked(true);
			img.setImageResource(R.drawable.checkbox_select_selector);
		}
	}

}
