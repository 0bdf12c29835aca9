/*
 * Helpers for the file screens. getFiles builds a folder listing ordered for display. renameFile
 * runs the rename dialog, renames the file on disk, then updates the adapter row and the
 * preference record keyed by the old path.
 */
package com.melsalio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melsalio.R;
import com.melsalio.data.FileItem;
import com.melsalio.views.AdapterList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileActivityHepler {

	/**
	 * The folders and then the files of dir, each group sorted by name. Null when the folder
	 * can't be read.
	 */
	public static ArrayList<FileItem> getFiles(Context context, String dir) {
		// listFiles gives null when dir is not a directory or can't be read, and the caller then
		// gets null rather than an empty list.
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<FileItem> folders = new ArrayList<FileItem>();
		ArrayList<FileItem> result = new ArrayList<FileItem>();
		for (File f : files) {
			FileItem item = new FileItem(f.getName(), f.getPath(), f.isDirectory());
			if (f.isDirectory()) {
				folders.add(item);
			} else {
				result.add(item);
			}
		}
		Collections.sort(folders, new FileComparatorByName());
		Collections.sort(result, new FileComparatorByName());
		// Folders and files are sorted separately, then joined. For example, files b.dwg and a.dwg
		// with folders c and A list as A, c, a.dwg, b.dwg.
		folders.addAll(result);
		return folders;
	}

	/**
	 * Rename dialog for the row at position. mode 0 records the new path in "files", mode 1 in
	 * "collect".
	 */
	public static void renameFile(final Activity activity, final File file,
			final int position, final AdapterList adapter, final int mode,
			final String oldPath) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// 保留原扩展名
		final String ext = dot > 0 ? name.substring(dot) : "";
		View view = LayoutInflater.from(activity).inflate(R.layout.file_rename, null);
		final EditText edit = (EditText) view.findViewById(R.id.file_name);
		edit.setText(name.substring(0, name.length() - ext.length()));

		new AlertDialog.Builder(activity)
				.setTitle(R.string.file_rename)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = edit.getText().toString().trim();
						if (newName.length() == 0) {
							Toast.makeText(activity, R.string.file_namecannotempty,
									Toast.LENGTH_SHORT).show();
							return;
						}
						File newFile = new File(file.getParent(), newName + ext);
						// A target name that already exists is refused before any rename is tried.
						if (newFile.exists()) {
							Toast.makeText(activity, R.string.file_exists,
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (!file.renameTo(newFile)) {
							Toast.makeText(activity, R.string.file_rename_fail,
									Toast.LENGTH_SHORT).show();
							return;
						}
						FileItem item = (FileItem) adapter.getItem(position);
						item.setmFileName(newName);
						item.setmFilePathName(newFile.getPath());
						// 记录新路径 (最近文件或收藏文件)
						SharedPreferences sp = activity.getSharedPreferences(
								mode == 1 ? "collect" : "files", 0);
						// The old path's key is removed, and the new path is stored with the name
						// without its extension; commit writes synchronously before the list is
						// redrawn.
						sp.edit().remove(oldPath)
								.putString(newFile.getPath(), newName).commit();
						adapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton(R.string.canlse, null)
				.show();
	}
}
