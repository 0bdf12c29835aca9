/*
 * Shows the welcome layout while a background task prepares working files on external storage,
 * then opens the file list. The task writes a sample drawing and clears the "files" preferences
 * when the drawing folder has no file accepted by checkFileType. It then copies from assets each
 * font in the font_list array that is not already on disk, and waits two seconds. onCreate also
 * starts ServiceOdaCad with the splash-check request type, separately from the task.
 */
package com.melsalio.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.melsalio.R;
import com.melsalio.services.ServiceOdaCad;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashActivity extends BroadcastActivity {

	/**
	 * Drawings and fonts are kept under a MiniCAD folder on shared external storage; fonts are
	 * copied there from the asset folder named by ASSET_PATH.
	 */
	private final String DWG_PATH = Environment.getExternalStorageDirectory() + "/MiniCAD/dwg/";
	private final String FONT_PATH = Environment.getExternalStorageDirectory() + "/MiniCAD/font/";
	private final String ASSET_PATH = "font/";

	private void doBackTask() {

		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@SuppressLint("DefaultLocale")
			@Override
			protected Void doInBackground(Void... params) {
				try {

					final File file = new File(DWG_PATH);

					// list returns null when the folder does not exist or cannot be read; the
					// filter keeps only names that checkFileType accepts.
					final String[] files = file.list(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							return checkFileType(filename);
						}
					});

					// A null list and an empty list both mean no drawing is available, so stored
					// file data is cleared and the bundled sample is written, giving the list
					// screen one entry.
					if (null == files || 0 == files.length) {
						SharedPreferences sp = getSharedPreferences("files", 0);
						sp.edit().clear().commit();//清空数据
						createSimpleDwg();
					}

					Log.i(getClass() + ".onCreate", "FONT_FILE: " + FONT_PATH);

					final File file2 = new File(FONT_PATH);
					file2.mkdir();
					final String[] fontFiles = file2.list();
					final String[] assetFonts = getResources().getStringArray(R.array.font_list);
					Log.i(getClass() + ".doInBackground", "assetFontList.len: " + assetFonts.length);
					// Names are compared ignoring case, so an asset "Font.shx" counts as present
					// when "font.shx" is on disk; only missing fonts are copied and existing ones
					// are left as they are.
					for ( final String asFile : assetFonts ) {
						boolean fileHasIn = false;
						if ( null != fontFiles ) {
							for ( final String fiFile : fontFiles ) {
								if ( asFile.toLowerCase().equals( fiFile.toLowerCase() ) ) {
									fileHasIn = true;
									break;
								}
							}
						}
						if ( !fileHasIn )
							createFontFile( FONT_PATH + asFile, ASSET_PATH + asFile );
					}

					// Keeps the splash visible for two more seconds after copying; an exception
					// above skips this wait.
					Thread.sleep(2000);
				}catch(final Exception e){
					Log.w(getClass()+".doInBackground", "exp: "+e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				// Runs on the main thread after doInBackground; finish removes the splash so Back
				// does not return to it.
				final Intent intent = new Intent(getApplicationContext(), ActivityFileList.class);
				startActivity(intent);
				finish();
			}
		};
		task.execute();
	}

	/**
	 * Copies one asset byte for byte to OUT_FILE in chunks of up to 4096 bytes, replacing any
	 * existing file; errors are only logged.
	 */
	private void createFontFile(final String OUT_FILE, final String IN_FILE) {
		try {
			Log.i(getClass() + ".createFontFile", "IN_FILE: " + IN_FILE);
			Log.i(getClass() + ".createFontFile", "OUT_FILE: " + OUT_FILE);

			final File outFile = new File(FONT_PATH);
			outFile.mkdirs();

			try (final InputStream in = new BufferedInputStream(getResources().getAssets().open(IN_FILE));
					final OutputStream out = new BufferedOutputStream(new FileOutputStream(OUT_FILE, false))) {
				final byte buff[] = new byte[4096];
				int len;

				while ((len = in.read(buff)) > 0) {
					out.write(buff, 0, len);

				}
			}
		} catch (final Exception e) {
			Log.w(getClass() + ".createFontFile", e.getMessage());
		}
	}

	/**
	 * Same copy loop as createFontFile, with the fixed asset simple.dwg written into DWG_PATH.
	 */
	private void createSimpleDwg() {
		try {
			final String OUT_FILE = Environment.getExternalStorageDirectory() + "/MiniCAD/dwg/simple.dwg";
			Log.i(getClass() + ".createFontFile", "IN_FILE: simple.dwg");
			Log.i(getClass() + ".createFontFile", "OUT_FILE: " + OUT_FILE);

			final File outFile = new File(DWG_PATH);
			outFile.mkdirs();

			try (final InputStream in = new BufferedInputStream(getResources().getAssets().open("simple.dwg"));
					final OutputStream out = new BufferedOutputStream(new FileOutputStream(OUT_FILE, false))) {
				final byte buff[] = new byte[4096];
				int len;

				while ((len = in.read(buff)) > 0) {
					out.write(buff, 0, len);

				}
			}
		} catch (final Exception e) {
			Log.w(getClass() + ".createSimpleDwg", e.getMessage());
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		doBackTask();

		final Intent svrIntent = new Intent(getApplicationContext(), ServiceOdaCad.class);
		svrIntent.putExtra(ServiceOdaCad.START_SERVICE_TYPE, ServiceOdaCad.START_SERVICE_SPLASH_CHECK);
		getApplicationContext().startService(svrIntent);
	}
}
