/*
 * Feedback screen that posts the typed text and the app's version name to a server as a form and
 * reports the outcome. onClick rejects empty text, shows the sending hint and runs an AsyncTask
 * whose background step calls postStreamFromHttp. onPostExecute hides the hint and acts on the
 * reply body. The toast field holds one reusable message, cancelled in onDestroy.
 */
package com.melsalio.activitys;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melsalio.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

//用户反馈页
public class ActivityOpinion extends Activity implements View.OnClickListener {
	private LinearLayout linearLayout;
	private ImageButton backBtn;
	private Button feekbackBtn;
	private EditText feekbackText;
	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion);

		backBtn = (ImageButton) findViewById(R.id.ID_BACK_BTN);
		feekbackBtn = (Button) findViewById(R.id.ID_BTN_OPINION);
		feekbackText = (EditText) findViewById(R.id.ID_OPINION_CONTENT);
		linearLayout = (LinearLayout) findViewById(R.id.ID_SEND_HINT);

		backBtn.setOnClickListener(this);
		feekbackBtn.setOnClickListener(this);

	}

	// 弹出消息窗口（显示模式 为短时间 ）
	public void showToastMsg(Toast mToast, Context mContext, String text,
			int duration) {
		// Callers pass the toast field, so the first call creates and stores the Toast and later
		// calls only replace its text and show it again.
		if (mToast != null) {
			mToast.setText(text);
		} else {
			mToast = toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	@Override
	protected void onDestroy() {
		if (toast != null) {
			toast.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ID_BACK_BTN:
			finish();
			break;
		case R.id.ID_BTN_OPINION:
			String sharedContent = feekbackText.getText().toString();
			// Only a completely empty box is rejected; whitespace-only text is still sent.
			if (sharedContent.equals("")) {
				showToastMsg(
						toast,
						ActivityOpinion.this,
						getApplicationContext().getResources().getString(
								R.string.id_op_inad), Toast.LENGTH_SHORT);
			} else {
				// The hint layout stays visible until onPostExecute hides it, whatever the
				// outcome.
				linearLayout.setVisibility(View.VISIBLE);
				AsyncTask<String, Void, String> getTask = new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... sharedContents) {
						// An exception, such as a network failure or missing package info, is
						// printed and leaves the empty string, which onPostExecute reports with
						// the retry message.
						String strResult = "";
						try {
							strResult = postStreamFromHttp(
									"http://www.server.example/api/save_ajax.php",
									sharedContents[0]);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return strResult;
					}

					@Override
					protected void onProgressUpdate(Void... value) {
						super.onProgressUpdate(value);
					}

					@Override
					protected void onPostExecute(String tempValue) {
						linearLayout.setVisibility(View.GONE);
						// Only an exact reply body of "y" counts as success; the box is then
						// cleared and the commit message shown.
						if (tempValue.equals("y")) {
							feekbackText.setText("");
							showToastMsg(toast, ActivityOpinion.this,
									getApplicationContext().getResources()
											.getString(R.string.id_op_commit),
									Toast.LENGTH_SHORT);

						} else {
							showToastMsg(toast, ActivityOpinion.this,
									getApplicationContext().getResources()
											.getString(R.string.id_op_nettry),
									Toast.LENGTH_SHORT);
						}
					}
				};
				getTask.execute(sharedContent);
			}
			break;
		}
	}

	/**
	 * Sends a UTF-8 form POST with the fields "messages" (the feedback) and "type1" (the version
	 * name from package info). The response body is returned as a string for status 200, and null
	 * for any other status.
	 */
	private String postStreamFromHttp(String URI, String sharedContent)
			throws Exception {
		String strResult = null;
		Log.i(ActivityOpinion.class + ".getStreamFromHttp", "URI:" + URI);
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is
		// established.
		int timeoutConnection = 30000;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters,
				timeoutConnection);

		HttpClientParams.setRedirecting(httpParameters, true);
		// Turns off the Expect: 100-continue handshake, so the body goes with the request instead
		// of waiting for the server's go-ahead.
		httpParameters.setBooleanParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpPost httpPost = new HttpPost(URI);
		String vername = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		// 添加请求消息实体
		List<NameValuePair> messages = new ArrayList<NameValuePair>();

		messages.add(new BasicNameValuePair("messages", sharedContent));// 反馈意见
		messages.add(new BasicNameValuePair("type1", vername));// 软件版本
		UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(messages,
				HTTP.UTF_8);

		httpPost.setEntity(p_entity);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);

			int nStatusCode = httpResponse.getStatusLine().getStatusCode();
			if (nStatusCode == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
		} finally {
			// Shut down in finally so the client's connections are released even when execute
			// throws.
			httpClient.getConnectionManager().shutdown();
		}
		Log.i(ActivityOpinion.class + ".getStreamFromHttp", strResult);
		return strResult;
	}
}
