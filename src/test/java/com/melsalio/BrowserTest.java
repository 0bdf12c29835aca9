package com.melsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.melsalio.activitys.ActivityBrowser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** ActivityBrowser with a scanned "URL"; its downloads recorded by ReceiverConnection. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private static final String PAGE = "http://cadvendor.example/";
	private static final String NEXT = "http://cadvendor.example/list.html";
	private static final String LINK = "http://cadvendor.example/share/771902.dwg?from=gallery";

	@Test
	public void showsUrlGoesBackAndForwardAndDownloadsIntoMiniCad() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		ActivityBrowser browser = Robolectric.buildActivity(ActivityBrowser.class,
				new Intent().putExtra("URL", PAGE)).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.webView1);
		ShadowWebView page = shadowOf(web);
		assertEquals(PAGE, page.getLastLoadedUrl());

		// the user follows a link in the page (the WebView's own history)
		page.pushEntryToHistory(PAGE);
		page.pushEntryToHistory(NEXT);
		browser.findViewById(R.id.ID_BACK_UP).performClick();
		assertEquals(PAGE, web.getOriginalUrl());
		browser.findViewById(R.id.ID_UP_BTN).performClick();
		assertEquals(NEXT, web.getOriginalUrl());

		// a download link, answered as application/octet-stream as the server stand-in does: the
		// WebView hands it to the listener, which queues it into MiniCAD/dwg under the link's name
		page.getDownloadListener().onDownloadStart(LINK, "WebView", null, "application/octet-stream", 11);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		final long id = 0;
		final File target = new File(Environment.getExternalStorageDirectory(), "MiniCAD/dwg/771902.dwg");
		assertEquals(Uri.fromFile(target), shadowOf(downloads.getRequest(id)).getDestination());
		assertNull(ShadowToast.getTextOfLatestToast());
		page.getDownloadListener().onDownloadStart("", "WebView", null, null, 0);
		assertEquals(browser.getString(R.string.id_abrower_downnull), ShadowToast.getTextOfLatestToast());
		assertEquals(1, downloads.getRequestCount());

		// Completion. Robolectric's ShadowDownloadManager cursor throws on getColumnCount/getColumnName,
		// so the device's manager is the host's part here: its query row lists local_filename before
		// description, which its provider stores as '' when the request set none.
		final boolean[] failed = { false };
		shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.DOWNLOAD_SERVICE, new DownloadManager(app) {
			@Override
			public Cursor query(DownloadManager.Query query) {
				MatrixCursor row = new MatrixCursor(new String[] { COLUMN_ID, COLUMN_LOCAL_FILENAME,
						COLUMN_DESCRIPTION, COLUMN_URI, COLUMN_STATUS });
				if (failed[0]) { // a failed download has no local file
					row.addRow(new Object[] { id + 1, null, "", LINK, STATUS_FAILED });
				} else {
					row.addRow(new Object[] { id, target.getPath(), "", LINK, STATUS_SUCCESSFUL });
				}
				return row;
			}
		});
		// a device with no mobile radio has no network info for it
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("771902.dwg", app.getSharedPreferences("urlfilelist", Context.MODE_PRIVATE)
				.getString(target.getPath(), null));
		failed[0] = true;
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, app.getSharedPreferences("urlfilelist", Context.MODE_PRIVATE).getAll().size());
	}
}
