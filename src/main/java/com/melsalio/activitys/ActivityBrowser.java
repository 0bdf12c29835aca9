/*
 * Shows a web page in an embedded WebView and turns its download links into system downloads.
 * onCreate wires the view, starts loading the page from the intent's "URL" extra and hands each
 * download start to DownloadManager, with the file placed in the MiniCAD/dwg folder of external
 * storage. onClick maps the three buttons to closing, going back and going forward.
 */
package com.melsalio.activitys;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melsalio.R;

import java.io.File;

/**
 * Shows the scanned "URL" in a WebView; download links go to DownloadManager into MiniCAD/dwg.
 */
public class ActivityBrowser extends BroadcastActivity implements View.OnClickListener {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_view);
		webView = (WebView) findViewById(R.id.webView1);
		// links open in this WebView, not in another browser
		webView.setWebViewClient(new WebViewClient());
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				// An empty link can't be queued, so the user is told and nothing is enqueued.
				if (TextUtils.isEmpty(url)) {
					Toast.makeText(ActivityBrowser.this, R.string.id_abrower_downnull,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// the name comes from the link (or the server's disposition), not from its MIME type
				String fileName = URLUtil.guessFileName(url, contentDisposition, null);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				// The file lands in external storage at MiniCAD/dwg/<name>; for example, a link
				// ending in plan.dwg gives MiniCAD/dwg/plan.dwg.
				request.setDestinationUri(Uri.fromFile(new File(
						Environment.getExternalStorageDirectory() + "/MiniCAD/dwg/", fileName)));
				((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
			}
		});
		findViewById(R.id.ID_BACK_BTN).setOnClickListener(this);
		findViewById(R.id.ID_BACK_UP).setOnClickListener(this);
		findViewById(R.id.ID_UP_BTN).setOnClickListener(this);
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ID_BACK_BTN:
				finish();
				break;
			case R.id.ID_BACK_UP:
				// Back and forward act only when the WebView's history has such a page, so taps at
				// either end do nothing.
				if (webView.canGoBack()) {
					webView.goBack();
				}
				break;
			case R.id.ID_UP_BTN:
				if (webView.canGoForward()) {
					webView.goForward();
				}
				break;
			default:
				break;
		}
	}
}
