/*
 * Android service that downloads drawing files into the external-storage folder /MiniCAD/dwg/ and
 * font files into /MiniCAD/font/, and runs background checks that post notifications. Bound
 * clients reach it through MyBinder and call startDownload, pauseDownload and resumeDownload.
 * These methods share mDownloadList and mTaskList with the DownloadTask callbacks, and at most
 * five tasks are started at a time. onStartCommand takes an int extra and either queues font
 * names, starts or aborts the one-at-a-time font chain, or runs the update, daily-drawing and
 * font-list checks. Download start, progress and finish are reported as broadcasts that carry the
 * FileDownload. onCreate must run before any other call, because it creates both lists and
 * mSavePath.
 */
package com.melsalio.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.melsalio.MainApp;
import com.melsalio.R;
import com.melsalio.activitys.ActivityDownFile;
import com.melsalio.activitys.BroadcastActivity;
import com.melsalio.activitys.UpdateActivity;
import com.melsalio.data.EverydayDrawEntity;
import com.melsalio.data.FileDownload;
import com.melsalio.data.FontListEntity;
import com.melsalio.data.UpdateCheckEntity;
import com.melsalio.utils.DataParser;
import com.melsalio.utils.SharedPreferencesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EncodingUtils;

public class ServiceOdaCad extends Service {	
	/**
	 * Suffix of a partial download. A later attempt resumes from this file's length, and the file
	 * is renamed away only once the byte count matches the expected size.
	 */
	private static final String DL_EXT_NAME = ".sdl";
	/**
	 * A font arrives as name + ".gz". It is unpacked to name + ".gz.uz" and then renamed to the
	 * bare name.
	 */
	private static final String GZ_EXT = ".gz";
	private static final String UN_ZIP_EXT = ".uz";
	private static final String DWG_EXT = ".dwg";

	/**
	 * Both folder paths are appended to the external storage directory and end in '/', so file
	 * names are concatenated directly.
	 */
	private static final String DWG_FILE_PATH = "/MiniCAD/dwg/";
	private static final String FONT_FILE_PATH = "/MiniCAD/font/";
	/**
	 * Drawing URLs are this base plus the code plus ".txt" for the name file or ".dwg" for the
	 * drawing.
	 */
	private static final String HTTP_DOWNLOAD_URL = "http://cadvendor.example/share/";
	private static final String HTTP_FONT_URL = "http://www.cadvendor.example/mobile_phone/word_stock.php?file=";
	/**
	 * Followed by a millisecond timestamp and then the "&action=" and "&cmd=" parameters built in
	 * onCreate and splashCheck.
	 */
	private static final String HTTP_ACCESS_STAT = "http://www.cadvendor.example/stat/webservice.php?actionid=";

	/**
	 * Millisecond timestamp of the last daily-drawing notification. checkEverydayDraw reads it
	 * with a default of 0, which is the epoch and always counts as "before today".
	 */
	private static final String LAST_DRAW_UPDATE_TIME = "draw_update_time";
	/**
	 * Version code the user chose to skip. checkUpdate posts no notification when the offered
	 * version equals it.
	 */
	private static final String JUMP_VERSION = "jump_version";
	/**
	 * Extras put on the intent that opens ActivityDownFile from the daily-drawing notification.
	 */
	private static final String NOTIFY_KEY = "com.melsalio.CODENOTIFY";
	private static final String EVERYDAY_CODE_KEY = "com.melsalio.EVERYDAY_CODE";
	private static final String EVERYDAY_NAME_KEY = "com.melsalio.EVERYDAY_NAME";
	private static final String EVERYDAY_SIZE_KEY = "com.melsalio.EVERYDAY_SIZE";

	/**
	 * Every download broadcast uses this action. BROADCAST_TYPE_NAME holds one of the MSG_ values
	 * and DOWNLOAD_INFO holds the FileDownload.
	 */
	private static final String BROADCAST_MESSAGE = "com.melsalio.SQ.BROADCAST_MESSAGE";
	private static final String BROADCAST_TYPE_NAME = "com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE";
	private static final String DOWNLOAD_INFO = "com.melsalio.SQ.DOWNLOAD_INFO";
	private static final int MSG_DOWNLOAD_PRGRSS = 1004;
	private static final int MSG_DOWNLOAD_FINSHED = 1005;
	private static final int MSG_DOWNLOAD_START = 1010;

	/**
	 * Intent extra read by onStartCommand. Its value picks one of the START_SERVICE_ constants,
	 * and a missing extra gives NONE, which does nothing.
	 */
	public static final String START_SERVICE_TYPE = "com.melsalio.SQ.START_SERVICE_TYPE";
	public static final String SERVICE_FONT_FILE = "com.melsalio.SQ.SERVICE_FONT_FILE";
	private static final int START_SERVICE_TYPE_NONE = 0;
	public static final int START_SERVICE_FONT_FILE = 1001;
	public static final int START_SERVICE_FONT_FILE_DOWNLOAD = 1002;
	public static final int START_SERVICE_FONT_FILE_CLEAN = 1003;
	public static final int START_SERVICE_CHECK_PUSH = 1004;
	public static final int START_SERVICE_SPLASH_CHECK = 1005;

	// FileDownload status values
	private static final int FD_STATU_RUNING = 1;
	/**
	 * FileDownload states: the DownloadTask constructor sets RUNING, WAIT marks an entry for
	 * downloadNextFile, STOP marks a pause, RESUME follows an HTTP error on the name file, and
	 * FINISHED or ERROR is the final outcome.
	 */
	private static final int FD_STATU_ERROR = 2;
	private static final int FD_STATU_FINISHED = 3;
	private static final int FD_STATU_STOP = 4;
	private static final int FD_STATU_WAIT = 5;
	private static final int FD_STATU_RESUME = 6;

	// download task result codes
	private static final int RESULT_OK = 0;
	/**
	 * Values returned from the download methods and doInBackground. onPostExecute maps them to
	 * FileDownload states.
	 */
	private static final int RESULT_NO_NETWORK = 1;
	private static final int RESULT_DWG_HTTP_ERROR = 2;
	private static final int RESULT_DOWNLOAD_CANCEL = 3;
	private static final int RESULT_UN_GZIP_ERROR = 3;
	private static final int RESULT_EXCEPTION = 4;
	private static final int RESULT_HTTP_ERROR = 5;
	private static final int RESULT_HAVE_UN_GZIP = 6;

	@SuppressLint("SimpleDateFormat")
	private void checkEverydayDraw () {
		// Same preference file that checkUpdate and the notification branch below use.
		SharedPreferences preference = 
				getSharedPreferences("com.melsalio.SQ.oda_config", MODE_PRIVATE);
		// Epoch milliseconds, so a value of 0 means no notification has been recorded.
		long last_draw_update_time = preference.getLong(LAST_DRAW_UPDATE_TIME, 0);
		
		Date last_draw_update_date = new Date(last_draw_update_time);
		Calendar clndrLast = Calendar.getInstance();
		Calendar clndrToday = Calendar.getInstance();
		clndrLast.setTime(last_draw_update_date);
		// clndrToday is set to today's midnight; only hour, minute and second are reset.
		clndrToday.set(Calendar.HOUR_OF_DAY, 0);
		clndrToday.set(Calendar.MINUTE, 0);
		clndrToday.set(Calendar.SECOND, 0);
		
		Calendar nowTime = Calendar.getInstance();
		Calendar timeEary = Calendar.getInstance();
		Calendar timeLate = Calendar.getInstance();
		// Window in which a notification may appear: from 08:00 to 22:00 of today, both ends
		// included.
		timeEary.set(Calendar.HOUR_OF_DAY, 8);
		timeEary.set(Calendar.MINUTE, 0);
		timeEary.set(Calendar.SECOND, 0);
		timeLate.set(Calendar.HOUR_OF_DAY, 22);
		timeLate.set(Calendar.MINUTE, 0);
		timeLate.set(Calendar.SECOND, 0);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Log.i(getClass()+".checkEverydayDraw()", "last checked time:" +
				sdf.format(last_draw_update_date) + 
				" today:" + sdf.format(clndrToday.getTime()));
		SharedPreferencesUtil sputil = new SharedPreferencesUtil("pushcheck", ServiceOdaCad.this);
		
		// All conditions must hold: push enabled, Wi-Fi connected, no notification recorded since
		// midnight, the current time inside the window, and no check already in flight. For
		// example, a stored time of 09:30 yesterday passes, while 09:30 today fails because
		// today's midnight is before it.
		if (sputil.getisPush() && isWifiOpen() && !clndrToday.before(clndrLast) && !nowTime.before(timeEary) && !nowTime.after(timeLate) && !MainApp.getApp().isEverydayChecking()) {
			// The shared flag is set before the task starts and cleared first in onPostExecute, so
			// a failed fetch does not block later checks.
			MainApp.getApp().setEverydayChecking(true);
			AsyncTask<Void, Void, EverydayDrawEntity> task = new AsyncTask<Void, Void, EverydayDrawEntity>() {
				@Override
				protected EverydayDrawEntity doInBackground(Void... params) {
					EverydayDrawEntity entity = null;
					try {
						// Any network or parse failure is only logged and leaves entity null,
						// which onPostExecute ignores.
						entity = getInstanceFromHttpXml(EverydayDrawEntity.class, 
								"http://gallery.cadvendor.example/minicad/phone_cad.php");
					} catch (Exception e) {
						Log.w(getClass()+".checkEverydayDraw()", "Exp:" + e.getMessage());
					}
					return entity;
				}
				
				@Override
				protected void onPostExecute(EverydayDrawEntity result) {
					MainApp.getApp().setEverydayChecking(false);
					if (result != null) {
						if (sputil != null) {
							// A notification is posted only when the server's code differs from
							// the stored one. The code and today's time are stored first, so the
							// same drawing, or a second one later today, is not announced again.
							if (result.getCode() != null && !result.getCode().equals(sputil.getNcode())) {
								sputil.setNCode(result.getCode());
								
								SharedPreferences preference = getSharedPreferences(
										"com.melsalio.SQ.oda_config", 0);
								SharedPreferences.Editor editor = preference.edit();
								editor.putLong(LAST_DRAW_UPDATE_TIME, System.currentTimeMillis());
								editor.commit();
								
								NotificationManager manager = (NotificationManager) 
										getSystemService(NOTIFICATION_SERVICE);
								// Ticker and title come from the every_day_draw string. The
								// expanded text is the drawing's name.
								Notification notify = new Notification(R.drawable.ic_launcher, 
										getText(R.string.every_day_draw), 
										System.currentTimeMillis());
								notify.flags |= Notification.FLAG_AUTO_CANCEL;
								
								notify.defaults |= Notification.DEFAULT_ALL;
								Intent intent = new Intent(MainApp.getApp(), ActivityDownFile.class);
								intent.putExtra(NOTIFY_KEY, true);
								intent.putExtra(EVERYDAY_CODE_KEY, result.getCode());
								intent.putExtra(EVERYDAY_NAME_KEY, result.getName());
								intent.putExtra(EVERYDAY_SIZE_KEY, result.getSize());
								// Request code 200 with FLAG_UPDATE_CURRENT makes an existing
								// matching PendingIntent take the new code, name and size extras.
								PendingIntent pIntent = 
										PendingIntent.getActivity(
												MainApp.getApp(), 200, intent,
												PendingIntent.FLAG_UPDATE_CURRENT);
	
								notify.setLatestEventInfo(
										MainApp.getApp(), 
										getString(R.string.every_day_draw), 
										result.getName(), 
										pIntent);
								
								// Id 1 keeps this notification apart from the update notification,
								// which uses id 0.
								manager.notify(1, notify); 
							}
						}
					}
				}
			};
			task.execute();
		}
	}
	private void checkUpdate () {
		// The MainApp flag is cleared only when the fetch yields null or the offered version is
		// the skipped one. In every other case it stays set, and later calls in this process do
		// nothing.
		if (!MainApp.getApp().isUpdateChecking()) {
			MainApp.getApp().setUpdateChecking(true);
			AsyncTask<Void, Void, UpdateCheckEntity> task = 
					new AsyncTask<Void, Void, UpdateCheckEntity>() {
				@Override
				protected UpdateCheckEntity doInBackground(Void... params) {
					UpdateCheckEntity entity = null;
					try {
						PackageManager packMng = getPackageManager();
						PackageInfo packInfo = 
								packMng.getPackageInfo(getPackageName(), 0);
						
						StringBuilder url = new StringBuilder();
						// The installed versionCode is sent to the server. A reply with
						// getResult() equal to 1 means a newer version exists.
						url.append("http://www.cadvendor.example/version/get_version.php?ver_code=")
							.append(packInfo.versionCode);
						entity = getInstanceFromHttpXml(UpdateCheckEntity.class, 
								url.toString());
					} catch (Exception e) {
						Log.w(getClass()+".checkPush()", "Exp:" + e.getMessage());
					}
					return entity;
				}
				
				@Override
				protected void onPostExecute(UpdateCheckEntity result) {
					if (result == null) {
						MainApp.getApp().setUpdateChecking(false);
					} else {
						if (1 == result.getResult()) { // have new version
							SharedPreferences preference = getSharedPreferences(
									"com.melsalio.SQ.oda_config", 0);
							int jump_versoion = preference.getInt(JUMP_VERSION, 0);
							// JUMP_VERSION defaults to 0, so without a skipped version every
							// offered version is announced.
							if (jump_versoion == result.getVersionCode()) {
								MainApp.getApp().setUpdateChecking(false);
								return;
							}
							NotificationManager manager = (NotificationManager) 
									getSystemService(NOTIFICATION_SERVICE);
							Notification notify = new Notification(R.drawable.ic_launcher, 
									"\u68c0\u6d4b\u5230\u65b0\u7248\u672c", System.currentTimeMillis());
							notify.flags |= Notification.FLAG_AUTO_CANCEL;
							
							notify.defaults |= Notification.DEFAULT_ALL;
							// UpdateActivity receives the download URL, description, version name
							// and version code as extras.
							Intent intent = new Intent(MainApp.getApp(), UpdateActivity.class);
							intent.putExtra("url", result.getUpdateUrl());
							intent.putExtra("desc", result.getDesc());
							intent.putExtra("info", result.getVersionName());
							intent.putExtra("code", result.getVersionCode());
							PendingIntent pIntent = 
									PendingIntent.getActivity(
											MainApp.getApp(), 200, intent,
											0);

							notify.setLatestEventInfo(
									MainApp.getApp(), 
									getString(R.string.app_name) + result.getVersionName(), 
									result.getDesc(), 
									pIntent);
							
							// Id 0 keeps this notification apart from the daily-drawing one, which
							// uses id 1.
							manager.notify(0, notify); 
						}
					}
				}
			};
			task.execute();
		}
	}
	private void checkFontListVersion() {
		// The "pushcheck" preferences hold the font list version. It is written only in
		// onPostExecute after the new list file has been saved.
		final SharedPreferencesUtil util = new SharedPreferencesUtil("pushcheck", ServiceOdaCad.this);
		AsyncTask<Void, Void, FontListEntity> asyncTask = new AsyncTask<Void, Void, FontListEntity>() {
			@Override
			protected FontListEntity doInBackground(Void... params) {
				FontListEntity result = null;
				try {
					StringBuilder url = new StringBuilder();
					// The stored version is sent. The reply carries the server's version and a URL
					// for the list file.
					url.append("http://www.cadvendor.example/version/fontlist.php?version=")
						.append(util.getVersion());
					result = getInstanceFromHttpXml(FontListEntity.class, 
							url.toString());
					
					// A null reply or a non-numeric version throws here and is caught below. A
					// newer version downloads the list to /MiniCAD/font/.font<version>.xml.
					if (Integer.parseInt(result.getmVersion()) > Integer.parseInt(util.getVersion())) {
						String filePath = Environment.getExternalStorageDirectory() + "/MiniCAD/font/.font" + result.getmVersion() + ".xml";
						File saveFile = new File(filePath);
						if (!saveFile.exists()) {
							try {
								// A failure here is only printed. The FileOutputStream below
								// creates or truncates the file itself, and if that fails the
								// outer catch nulls the result.
								saveFile.createNewFile();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						URL urlTmp = new URL(result.getmUrl());
						HttpURLConnection connection = (HttpURLConnection) urlTmp.openConnection();
						// Both streams close before the finally block disconnects. The copy stops
						// when read returns -1.
						try (InputStream is = connection.getInputStream();
								OutputStream os = new FileOutputStream(saveFile)) {
							byte[] bt = new byte[4094];
							int downLength = 0;
							while ((downLength = is.read(bt)) > 0) {
								os.write(bt, 0, downLength);
							}
						} finally {
							connection.disconnect();
						}
					} 
				} catch (Exception e) {
					Log.e(getClass() + ".checkPush()", "Exp:" + e.getMessage());
					result = null; // without the list file the stored version stays
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(FontListEntity result) {
				super.onPostExecute(result);
				// Checked again because doInBackground also returns the entity when its version is
				// not newer, and then nothing is stored.
				if (result != null && Integer.parseInt(result.getmVersion()) > Integer.parseInt(util.getVersion())) {
					File file = new File(Environment.getExternalStorageDirectory() + "/MiniCAD/font/");
					if (file.exists()) {
						File[] files = file.listFiles(new FilenameFilter() {
							
							@Override
							public boolean accept(File dir, String filename) {
								if (filename.endsWith(".xml")) {
									return true;
								}
								return false;
							}
						}); 
						// Any ".xml" file in the folder counts. With more than two, the list two
						// versions back is deleted; for example, new version 7 with .font5, .font6
						// and .font7 present removes .font5.
						if (files != null && files.length > 2) {
							File fileOld = new File(Environment.getExternalStorageDirectory() + "/MiniCAD/font/.font" + (Integer.parseInt(result.getmVersion()) - 2) + ".xml");
							fileOld.delete();
						}
					}
					// Storing the version only here means a failed download leaves the old
					// version, so the next check tries again.
					util.setVersion(result.getmVersion());
				}
			}
		};
		asyncTask.execute();
	}
	private void checkPush() {
		// Each check starts its own AsyncTask, so none waits for another's result.
		checkUpdate();
		checkEverydayDraw();
		checkFontListVersion();
	}

	/**
	 * Sends a GET only for its effect on the server. The body is never read. A status other than
	 * 200 throws with the code, and the connection manager is shut down on both paths.
	 */
	private void getStreamFromHttp (String uri) throws Exception {
		Log.i(getClass()+".getStreamFromHttp()", "URI:" + uri);

		final BasicHttpParams httpParama = new BasicHttpParams();
		// 30-second connect and read timeouts. Redirects are followed, and Expect: 100-continue is
		// turned off.
		HttpConnectionParams.setConnectionTimeout(httpParama, 30000);
		HttpConnectionParams.setSoTimeout(httpParama, 30000);
		HttpClientParams.setRedirecting(httpParama, true);
		httpParama.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		HttpGet httpRequest = new HttpGet(uri);
		DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParama);
		HttpResponse httpResponse = mHttpClient.execute(httpRequest);
		int nStatusCode = httpResponse.getStatusLine().getStatusCode();
		if (HttpURLConnection.HTTP_OK != nStatusCode) {
			mHttpClient.getConnectionManager().shutdown();
			throw new Exception("http statu error: " + nStatusCode);
		}
		mHttpClient.getConnectionManager().shutdown();
		Log.i(getClass()+".getStreamFromHttp", "http get success");
	}

	/**
	 * Sends a GET and turns the XML body into an instance of clazz through DataParser.parseXml. A
	 * status other than 200, or any parse failure, propagates as an exception. The finally block
	 * closes the stream and shuts down the client even when parsing throws.
	 */
	private <Type> Type getInstanceFromHttpXml (Class<Type> clazz, String uri) 
			throws Exception {
		Log.i(getClass()+".getInstanceFromHttpXml()", "URI:" + uri);
		final BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpClientParams.setRedirecting(httpParams, true);
		httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		HttpGet httpRequest = new HttpGet(uri);
		DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParams);
		HttpResponse httpResponse = mHttpClient.execute(httpRequest);
		int nStatusCode = httpResponse.getStatusLine().getStatusCode();
		if (HttpURLConnection.HTTP_OK != nStatusCode) {
			mHttpClient.getConnectionManager().shutdown();
			throw new Exception("http statu error: " + nStatusCode);
		}

		InputStream httpStream = httpResponse.getEntity().getContent();
		Type obj;
		try {
			obj = DataParser.parseXml(httpStream, clazz);
		} finally {
			httpStream.close();

			mHttpClient.getConnectionManager().shutdown();
		}
		Log.i(getClass()+".getInstanceFromHttpXml()", "http get success");

		return obj;
	}

	/**
	 * One task per FileDownload. It first fetches <code>.txt, which holds the display name, then
	 * <code>.dwg. Creating a task marks its entry RUNING, so downloadNextFile will not pick it
	 * again. mHttpClient is kept so that stop() can shut it down from another thread and break a
	 * blocked read.
	 */
	class DownloadTask extends AsyncTask<Void, Integer, Integer> {
		private DefaultHttpClient mHttpClient = null;
		private volatile FileDownload mFileDownload = null;
		public DownloadTask(FileDownload fileDownload) {
			super();
			mFileDownload = fileDownload;
			mFileDownload.setStatu(FD_STATU_RUNING);
		}
		private String getFileNameFromConfig (String code) {
			// Default name when the name file is missing, empty or unreadable. For example, code
			// "abc" gives "abc1.dwg".
			String fileName = code + "1" + DWG_EXT;
			String szFileName = mSavePath + code + ".txt";
			try {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader (new FileInputStream(szFileName), "GB2312"));
				String readLine = null;
				if ((readLine = buffer.readLine()) != null && 
						readLine.length() != 0) {
					// The first line is encoded with the platform default charset and decoded as
					// UTF-8 before ".dwg" is added.
					fileName = EncodingUtils.getString(readLine.getBytes(), "utf-8");	
					fileName = fileName + DWG_EXT;
					// A name that resolves outside mSavePath falls back to the default. For
					// example, "../x" would land in the parent folder.
					if (!isInsideSavePath(fileName)) {
						fileName = code + "1" + DWG_EXT;
					}
				} else {
					fileName = code + "1" + DWG_EXT;
				}
				buffer.close();
			} catch (Exception e) {
			}
			Log.i(getClass()+".getFileNameFromConfig", "file_name: " + fileName);
			return fileName;
		}
		private boolean isInsideSavePath(String name) {
			try {
				// Canonical paths remove "..", links and repeated separators. Appending the
				// separator keeps a sibling such as ".../dwgX" from passing as a prefix of
				// ".../dwg". An IOException counts as outside.
				String base = new File(mSavePath).getCanonicalPath() + File.separator;
				String target = new File(mSavePath + name).getCanonicalPath();
				return target.startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
		/**
		 * An existing <code>.txt returns RESULT_OK without any network access. Otherwise the file
		 * downloads into <code>.txt.sdl, resuming from that file's length, and is renamed to
		 * <code>.txt only when complete. A non-2xx status gives RESULT_HTTP_ERROR.
		 */
		private int downloadConfigFile() throws IOException {
			String fileUrl = HTTP_DOWNLOAD_URL + mFileDownload.getCode() + ".txt";
			File file = new File(mSavePath);
			// Creates the save folder before any file in it is opened.
			file.mkdirs();
			String szFileName = mSavePath + mFileDownload.getCode() + ".txt";
			String dlFileName = szFileName + DL_EXT_NAME;
			Log.i(getClass()+".downloadConfigFile",  "file_name:" + szFileName);
			int status = RESULT_OK;
			File savedFile = new File(szFileName);
			if (savedFile.exists()) {
				return RESULT_OK;
			} else {
				if (!isNetworkOpen()) {
					return RESULT_NO_NETWORK;
				}
				File partFile = new File(dlFileName);
				int nowSize = (int)partFile.length();
				
				final BasicHttpParams httpParama = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParama, 30000);
				HttpConnectionParams.setSoTimeout(httpParama, 30000);
				HttpClientParams.setRedirecting(httpParama, true);
				httpParama.
					setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				HttpGet httpRequest = new HttpGet(fileUrl);
				// Asks only for the bytes after those already saved. With an empty partial file
				// this is "bytes=0-", the whole file.
				httpRequest.setHeader("Range", String.format("bytes=%d-", nowSize));
				// Stored in the field before execute, so stop() can shut down this request.
				mHttpClient = new DefaultHttpClient(httpParama);
				HttpResponse httpResponse = mHttpClient.execute(httpRequest);
				int nStatusCode = httpResponse.getStatusLine().getStatusCode();
				if (HttpURLConnection.HTTP_OK == nStatusCode || 
						HttpURLConnection.HTTP_PARTIAL == nStatusCode) {
					HttpEntity httpEntiry = httpResponse.getEntity();
					InputStream inStream = httpEntiry.getContent();
					if (HttpURLConnection.HTTP_OK == nStatusCode) {
						nowSize = 0; // the Range was ignored: the whole file comes again
					}
					// Expected total equals the offset plus the body length. For example, 1000
					// saved bytes and a 206 reply of length 500 give 1500. An unknown length of -1
					// can never match, so such a download ends as RESULT_DOWNLOAD_CANCEL.
					final int FILE_SIZE = (int)httpEntiry.getContentLength() + nowSize;
					Log.i(getClass()+".downloadConfigFile",  "file size=" + FILE_SIZE);
					BufferedOutputStream fileStream = new BufferedOutputStream(
							new FileOutputStream(dlFileName, nowSize > 0));
					byte [] buf = new byte[4096];
					int nRead = 0;
					int nWrited = nowSize;
					try {
						// isCancelled is checked once per 4 KB chunk. After stop() shuts down the
						// client, a blocked read throws instead.
						while(!isCancelled() && (nRead = inStream.read(buf)) > 0) {
							fileStream.write(buf, 0, nRead);
							nWrited += nRead;
						}
					} finally {
						inStream.close();
						fileStream.close();
						mHttpClient.getConnectionManager().shutdown();
					}
					Log.i(getClass()+".downloadConfigFile", "nWrited=" + nWrited);
					// A short stream or a cancelled loop leaves the .sdl file in place, so the
					// next attempt resumes from its length.
					if (nWrited != FILE_SIZE) {
						return RESULT_DOWNLOAD_CANCEL;
					}
					File dlFile = new File(dlFileName);
					dlFile.renameTo(new File(szFileName));
				} else {
					status = RESULT_HTTP_ERROR;
				}
			}
			return status;
		}
		/**
		 * 判断文件重命名
		 * @param oldFile
		 * @param fileName
		 */
		private void setDWGFileName(File oldFile, String fileName) {
			// A dot at index 0 or no dot means there is no extension. For example, "plan.dwg"
			// splits into "plan" and ".dwg".
			int EXT_POS = fileName.lastIndexOf('.');
			String shortName = "";
			String extName = "";
			if (EXT_POS <= 0) {
				shortName = fileName;
			} else {
				shortName = fileName.substring(0, EXT_POS);
				extName = fileName.substring(EXT_POS);
			}
			
			String newPathFile = mSavePath + fileName;
			File newFile = new File(newPathFile);
			int index = 0;
			// Tries the name itself, then "plan1.dwg" through "plan99.dwg", and renames to the
			// first free one. If all are taken, the file stays where it is and the FileDownload
			// keeps the name and path set earlier.
			do {
				if (!newFile.exists()) {
					oldFile.renameTo(newFile);
					// Name and path are updated only on a rename, so the finish broadcast reports
					// the numbered name actually used.
					mFileDownload.setFileName(newFile.getName());
					mFileDownload.setFilePath(newFile.getAbsolutePath());
					break;
				}
				++index;
				newFile = new File(mSavePath + shortName + index + extName);
				Log.i(getClass()+".setDWGFileName", "file_name: " + newFile.getAbsolutePath());
			} while (index < 100);
			
			Log.i(getClass()+".setDWGFileName", "fileName: " + mFileDownload.getFileName() + "  filepath: " + mFileDownload.getFilePath());
		}
		/**
		 * Must run after downloadConfigFile, because it reads the display name from the .txt file.
		 * Name, path and URL are set on the FileDownload first, so every broadcast carries them.
		 */
		private int downloadDwgFile() throws IOException {
			String fileUrl = HTTP_DOWNLOAD_URL + mFileDownload.getCode() + DWG_EXT;
			File file = new File(mSavePath);
			file.mkdirs();
			String szFileName = mSavePath + mFileDownload.getCode() + DWG_EXT;
			String dlFileName = szFileName + DL_EXT_NAME;
			Log.i(getClass()+".downloadDwgFile",  "file_name:" + szFileName);
			int status = RESULT_OK;
			
			String realFileName = getFileNameFromConfig(mFileDownload.getCode());
			mFileDownload.setFileName(realFileName);
			mFileDownload.setFilePath(mSavePath + realFileName);
			mFileDownload.setFileUrl(fileUrl);
			
			File savedFile = new File(szFileName);
			// A complete <code>.dwg is only renamed to the display name, and no network is used.
			if (savedFile.exists()) {
				setDWGFileName(savedFile, realFileName);
				return RESULT_OK;
			} else {
				if (!isNetworkOpen()) {
					return RESULT_NO_NETWORK;
				}
				File partFile = new File(dlFileName);
				int nowSize = (int)partFile.length();
				// The size already saved is reported before the request, so the start broadcast
				// shows the resume point.
				mFileDownload.setDownloadSize(nowSize);
				
				final BasicHttpParams httpParama = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParama, 30000);
				HttpConnectionParams.setSoTimeout(httpParama, 30000);
				HttpClientParams.setRedirecting(httpParama, true);
				httpParama.
					setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				HttpGet httpRequest = new HttpGet(fileUrl);
				httpRequest.setHeader("Range", String.format("bytes=%d-", nowSize));
				mHttpClient = new DefaultHttpClient(httpParama);
				HttpResponse httpResponse = mHttpClient.execute(httpRequest);
				int nStatusCode = httpResponse.getStatusLine().getStatusCode();
				if (HttpURLConnection.HTTP_OK == nStatusCode || 
						HttpURLConnection.HTTP_PARTIAL == nStatusCode) {
					HttpEntity httpEntiry = httpResponse.getEntity();
					InputStream inStream = httpEntiry.getContent();
					if (HttpURLConnection.HTTP_OK == nStatusCode) {
						nowSize = 0; // the Range was ignored: the whole file comes again
					}
					final int FILE_SIZE = (int)httpEntiry.getContentLength() + nowSize;
					Log.i(getClass()+".downloadDwgFile",  "file size=" + FILE_SIZE);
					// The total size is set and announced with MSG_DOWNLOAD_START before the first
					// byte is written.
					mFileDownload.setSize(FILE_SIZE);
					Intent intent = new Intent(BROADCAST_MESSAGE);
					intent.putExtra(BROADCAST_TYPE_NAME, MSG_DOWNLOAD_START);
					intent.putExtra(DOWNLOAD_INFO, mFileDownload);
					sendBroadcast(intent);
					
					BufferedOutputStream fileStream = new BufferedOutputStream(
							new FileOutputStream(dlFileName, nowSize > 0));
					byte [] buf = new byte[4096];
					int nRead = 0;
					int nWrited = nowSize;
					int nLastPrgrss = 0;
					try {
						while(!isCancelled() && (nRead = inStream.read(buf)) > 0) {
							fileStream.write(buf, 0, nRead);
							nWrited += nRead;
							mFileDownload.setDownloadSize(nWrited);
							
							// The long cast keeps nWrited * 100 from overflowing an int past about
							// 21 MB. For example, FILE_SIZE 200000 and nWrited 9000 give 4
							// percent.
							final int PRGRSS = (int) ((long) nWrited * 100/FILE_SIZE);
							// Progress is published only after a rise of at least 5 points, or
							// when the last byte arrives. In the example, 4 is skipped and 10000
							// bytes (5 percent) is published.
							if (PRGRSS - nLastPrgrss < 5 && FILE_SIZE != nWrited) {
								continue;
							}
							nLastPrgrss = PRGRSS;
							publishProgress(nLastPrgrss);
						}
					} finally {
						inStream.close();
						fileStream.close();
						mHttpClient.getConnectionManager().shutdown();
					}
					Log.i(getClass()+".downloadDwgFile", "nWrited=" + nWrited);
					if (nWrited != FILE_SIZE) {
						return RESULT_DOWNLOAD_CANCEL;
					}
					File dlFile = new File(dlFileName);
					// The finished .sdl goes straight to the display name rather than through
					// <code>.dwg.
					setDWGFileName(dlFile, realFileName);
				} else {
					// This code differs from RESULT_HTTP_ERROR, so onPostExecute records ERROR
					// rather than RESUME for a failed drawing request.
					status = RESULT_DWG_HTTP_ERROR;
				}
			}
			return status;
		}
		
		@SuppressWarnings("unused")
		private int downloadDwgFile2() throws ClientProtocolException, IOException {
			String fileUrl = HTTP_DOWNLOAD_URL + mFileDownload.getCode() + DWG_EXT;
			File file = new File(mSavePath);
			file.mkdirs();
			String szFileName = mSavePath + mFileDownload.getCode() + DWG_EXT;
			String dlFileName = szFileName + DL_EXT_NAME;
			Log.i(getClass()+".downloadDwgFile",  "file_name:" + szFileName);
			int status = RESULT_OK;
			String realFileName = mFileDownload.getCode() + DWG_EXT;
			mFileDownload.setFileName(realFileName);
			mFileDownload.setFilePath(szFileName);
			mFileDownload.setFileUrl(fileUrl);
			
			File savedFile = new File(szFileName);
			if (savedFile.exists()) {
				return RESULT_OK;
			} else {
				if (!isNetworkOpen()) {
					return RESULT_NO_NETWORK;
				}
				File partFile = new File(dlFileName);
				int nowSize = (int)partFile.length();
				mFileDownload.setDownloadSize(nowSize);
				
				final BasicHttpParams httpParama = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParama, 30000);
				HttpConnectionParams.setSoTimeout(httpParama, 30000);
				HttpClientParams.setRedirecting(httpParama, true);
				httpParama.
					setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				HttpGet httpRequest = new HttpGet(fileUrl);
				httpRequest.setHeader("Range", String.format("bytes=%d-", nowSize));
				mHttpClient = new DefaultHttpClient(httpParama);
				HttpResponse httpResponse = mHttpClient.execute(httpRequest);
				int nStatusCode = httpResponse.getStatusLine().getStatusCode();
				if (HttpURLConnection.HTTP_OK == nStatusCode || 
						HttpURLConnection.HTTP_PARTIAL == nStatusCode) {
					HttpEntity httpEntiry = httpResponse.getEntity();
					InputStream inStream = httpEntiry.getContent();
					final int FILE_SIZE = (int)httpEntiry.getContentLength() + nowSize;
					Log.i(getClass()+".downloadDwgFile",  "file size=" + FILE_SIZE);
					mFileDownload.setSize(FILE_SIZE);
					BufferedOutputStream fileStream = new BufferedOutputStream(
							new FileOutputStream(dlFileName, true));
					byte [] buf = new byte[4096];
					int nRead = 0;
					int nWrited = nowSize;
					int nLastPrgrss = 0;
					while(!isCancelled() && (nRead = inStream.read(buf)) > 0) {
						fileStream.write(buf, 0, nRead);
						nWrited += nRead;
						mFileDownload.setDownloadSize(nWrited);
						
						final int PRGRSS = (int) ((long) nWrited * 100/FILE_SIZE);
						if (PRGRSS - nLastPrgrss < 5 && FILE_SIZE != nWrited) {
							continue;
						}
						nLastPrgrss = PRGRSS;
						publishProgress(nLastPrgrss);
					}
					inStream.close();
					fileStream.close();
					mHttpClient.getConnectionManager().shutdown();
					if (nWrited != FILE_SIZE) {
						return RESULT_DOWNLOAD_CANCEL;
					}
					File dlFile = new File(dlFileName);
					dlFile.renameTo(new File(mFileDownload.getFilePath()));
				} else {
					status = RESULT_HTTP_ERROR;
				}
			}
			return status;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread. The percentage is not put in the intent; receivers read the
			// download size from the FileDownload.
			Intent intent = new Intent(BROADCAST_MESSAGE);
			intent.putExtra(BROADCAST_TYPE_NAME, MSG_DOWNLOAD_PRGRSS);
			intent.putExtra(DOWNLOAD_INFO, mFileDownload);
			sendBroadcast(intent);
		}
		@Override
		protected void onPostExecute(Integer result) {
			mTaskList.remove(this);
			if (FD_STATU_STOP != mFileDownload.getStatu()) {
				deleteDownloadFile(mFileDownload.getCode());
			}
			Log.i(getClass()+".onPostExecute", "task size: " + ServiceOdaCad.this.mTaskList.size() + " download size: " + mDownloadList.size());
			// RESULT_HTTP_ERROR comes only from a non-2xx reply for the name file and maps to
			// RESUME. OK maps to FINISHED, and anything else maps to ERROR unless the user paused.
			if (RESULT_HTTP_ERROR == result) {
				mFileDownload.setStatu(FD_STATU_RESUME);
			} else {
				if (result == RESULT_OK) {
					mFileDownload.setStatu(FD_STATU_FINISHED);
				} else {
					if (FD_STATU_STOP != mFileDownload.getStatu()) {
						mFileDownload.setStatu(FD_STATU_ERROR);
					}
				}
			}
			if (FD_STATU_STOP != mFileDownload.getStatu()) {
				Log.i(getClass()+".onPostExecute", "fileName: " + mFileDownload.getFileName() + 
						"  filepath: " + mFileDownload.getFilePath());;
				Intent intent = new Intent(BROADCAST_MESSAGE);
				intent.putExtra(BROADCAST_TYPE_NAME, MSG_DOWNLOAD_FINSHED);
				intent.putExtra(DOWNLOAD_INFO, mFileDownload);
				sendBroadcast(intent);
			}
			downloadNextFile();
		}
		@Override
		protected void onCancelled() {
			// a paused (cancelled) task gets no onPostExecute: leave the running set here
			mTaskList.remove(this);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = RESULT_OK;
			try {
				// The name file must come first, because downloadDwgFile reads the display name
				// from it.
				result = downloadConfigFile();
				if (result != RESULT_OK) {
					return result;
				}
				result = downloadDwgFile();
			} catch (Exception e) {
				result = RESULT_EXCEPTION;
			}
			return result;
		}
		public void stop () {
			try {
				// STOP is set first, so onPostExecute and later checks see a pause. cancel(true)
				// and shutting down the client together end a blocked read. The partial .sdl file
				// is kept for resumeDownload. Any exception is swallowed.
				mFileDownload.setStatu(FD_STATU_STOP);
				this.cancel(true);
				if (mHttpClient != null) {
					mHttpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
			}
		}
		public String getFileCode () {
			return mFileDownload.getCode();
		}
	};
	/**
	 * downloadNextFile starts a task only while fewer than this many are running, and it starts
	 * one per call.
	 */
	private final int MAX_TASK = 5;
	/**
	 * Every known FileDownload: waiting, running, paused, and an entry that is just finishing
	 * until onPostExecute removes it.
	 */
	private List<FileDownload> mDownloadList;
	/**
	 * Running tasks. DownloadTask does not override equals, so entries are matched by identity.
	 */
	private HashSet<DownloadTask> mTaskList;
	
	/**
	 * Set when any font in the current chain downloads and unpacks. Reset by
	 * startDownloadFontFile, and it decides whether the chain's end is broadcast.
	 */
	private boolean mFontFileOk = false;
	private void deleteDownloadFile (String fileCode) {
		for (FileDownload fileDownload : mDownloadList) {
			if (fileCode.equals(fileDownload.getCode())) {
				// The loop ends right after the removal, because the for-each iterator would throw
				// ConcurrentModificationException on its next step.
				mDownloadList.remove(fileDownload);
				break;
			}
		}
	}
	
	/**
	 * Starts the first WAIT entry in list order. It runs after each add, each resume and each
	 * finished task, and that chaining works through the queue.
	 */
	private void downloadNextFile () {
		if (mTaskList.size() < MAX_TASK) {
			for (FileDownload fileDownload : mDownloadList) {
				if (FD_STATU_WAIT == fileDownload.getStatu()) {
					DownloadTask task = new DownloadTask(fileDownload);
					mTaskList.add(task);
					task.execute();
					break;
				}
			}
		}
		Log.i(getClass()+".downloadNextFile", "task size: " + ServiceOdaCad.this.mTaskList.size() + " download size: " + mDownloadList.size());
	}
	/**
	 * Downloads one font at a time. The next name is taken from mFontFileList only in
	 * onPostExecute, so the queue drains as a sequential chain. mHttpClient is volatile because
	 * stopDownload reads it on the main thread while the background thread replaces it.
	 */
	class FontFileTask {
		private volatile DefaultHttpClient mHttpClient = null;
		private final String mFontFilePath = 
				Environment.getExternalStorageDirectory() + FONT_FILE_PATH;
		public FontFileTask () {
		}
		/**
		 * Unpacks <name>.gz into <name>.gz.uz and renames that to <name>. For example, "a.shx"
		 * goes from a.shx.gz through a.shx.gz.uz to a.shx. A half-written file never appears under
		 * the final name, which downloadFile treats as done.
		 */
		public int unZipFontFile(String fileName) 
				throws FileNotFoundException, IOException {
			int result = RESULT_OK;
			StringBuilder strBuff = new StringBuilder();
			strBuff.append(mFontFilePath).append(fileName).append(GZ_EXT);
			final String oldFilePath = strBuff.toString();
			strBuff.delete(0, strBuff.length());
			strBuff.append(mFontFilePath).append(fileName);
			final String newFilePath = strBuff.toString();
			strBuff.delete(0, strBuff.length());
			strBuff.append(oldFilePath).append(UN_ZIP_EXT);
			final String gzFilePath = strBuff.toString();
			try {
				try (GZIPInputStream gzStream = new GZIPInputStream(new BufferedInputStream(new FileInputStream(oldFilePath)));
						BufferedOutputStream outFileStream = new BufferedOutputStream(new FileOutputStream(gzFilePath, false))) {
					int nRead = 0;
					byte [] buf = new byte[4096];
					// read returns -1 at the end of the stream. A read of 0 writes nothing and the
					// loop goes on.
					while ((nRead = gzStream.read(buf)) >= 0) {
						outFileStream.write(buf, 0, nRead);
					}
				}
				
				final File oldFile = new File(gzFilePath);
				oldFile.renameTo(new File(newFilePath));
			} catch (Exception e) {
				// On a corrupt archive, the temporary output is removed and RESULT_UN_GZIP_ERROR
				// is returned.
				final File gzFile = new File(gzFilePath);
				gzFile.delete();
				result = RESULT_UN_GZIP_ERROR;
				e.printStackTrace();
			}
			// The .gz file is deleted on success and on failure, so a bad archive is downloaded
			// again next time.
			final File delFile = new File(oldFilePath);
			delFile.delete();
			Log.i(getClass()+".unZipFontFile", "oldFilePath: " + oldFilePath + " newFilePath: " + newFilePath + " gzFilePath: " + gzFilePath);
			return result;
		}
		/**
		 * Checks in order: an unpacked file returns RESULT_HAVE_UN_GZIP, and a leftover .gz is
		 * only unpacked. Otherwise the file downloads into <name>.gz.sdl with a Range resume, is
		 * renamed to <name>.gz and is unpacked. Any exception gives RESULT_EXCEPTION.
		 */
		public void downloadFile (final String fileName) {
			new AsyncTask<String, Void, Integer>() {
				@Override
				protected Integer doInBackground(String... params) {
					Integer iReult = RESULT_OK;
					try {
						StringBuilder strBuffer = new StringBuilder();
						// The name is URL-encoded only in the URL; the local paths use it
						// unchanged. The ticktime parameter makes each request URL distinct.
						strBuffer
							.append(HTTP_FONT_URL)
							.append(URLEncoder.encode(params[0], "UTF-8"))
							.append(GZ_EXT)
							.append("&ticktime=")
							.append(System.currentTimeMillis());
						final String fileUrl = strBuffer.toString();
						Log.i(getClass() + ".downloadFile()", "fileUrl: " + fileUrl);
						File file = new File(mFontFilePath);
						file.mkdirs();
						strBuffer.delete(0, strBuffer.length());
						strBuffer.append(mFontFilePath).append(params[0]);
						String szFileName = strBuffer.toString();
						strBuffer.delete(0, strBuffer.length());
						strBuffer.append(szFileName).append(GZ_EXT);
						final String gzFile = strBuffer.toString();
						strBuffer.delete(0, strBuffer.length());
						strBuffer.append(szFileName).append(GZ_EXT).append(DL_EXT_NAME);
						final String dlFileName = strBuffer.toString();
						Log.i(getClass()+".downloadFile",  "file_name:" + szFileName);
						File savedFile = new File(szFileName);
						if (savedFile.exists()) {
							// RESULT_HAVE_UN_GZIP is not RESULT_OK, so a font that is already
							// present does not set mFontFileOk.
							return RESULT_HAVE_UN_GZIP;
						} else {
							File gzExisting = new File(szFileName + GZ_EXT);
							if (gzExisting.exists()) {
								iReult = unZipFontFile(params[0]);
								return iReult;
							}
						}
						if (!isNetworkOpen()) {
							return RESULT_NO_NETWORK;
						}
						File partFile = new File(dlFileName);
						int nowSize = (int)partFile.length();
						
						final BasicHttpParams httpParama = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParama, 30000);
						HttpConnectionParams.setSoTimeout(httpParama, 30000);
						HttpClientParams.setRedirecting(httpParama, true);
						httpParama.
							setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
						HttpGet httpRequest = new HttpGet(fileUrl);
						httpRequest.setHeader("Range", String.format("bytes=%d-", nowSize));
						mHttpClient = new DefaultHttpClient(httpParama);
						HttpResponse httpResponse = mHttpClient.execute(httpRequest);
						int nStatusCode = httpResponse.getStatusLine().getStatusCode();

						if (HttpURLConnection.HTTP_OK == nStatusCode || 
								HttpURLConnection.HTTP_PARTIAL == nStatusCode) {
							HttpEntity httpEntiry = httpResponse.getEntity();
							InputStream inStream = httpEntiry.getContent();
							if (HttpURLConnection.HTTP_OK == nStatusCode) {
								nowSize = 0; // the Range was ignored: the whole file comes again
							}
							// Same size rule as for drawings: the offset plus the body length,
							// with the offset reset to 0 after a 200.
							final int FILE_SIZE = (int)httpEntiry.getContentLength() + nowSize;
							Log.i(getClass()+".downloadFile",  "file size=" + FILE_SIZE);
							BufferedOutputStream fileStream = new BufferedOutputStream(
									new FileOutputStream(dlFileName, nowSize > 0));
							byte [] buf = new byte[4096];
							int nRead = 0;
							int nWrited = nowSize;
							try {
								while(!isCancelled() && (nRead = inStream.read(buf)) > 0) {
									fileStream.write(buf, 0, nRead);
									nWrited += nRead;
								}
							} finally {
								inStream.close();
								fileStream.close();
								mHttpClient.getConnectionManager().shutdown();
							}
							Log.i(getClass()+".downloadFile", "nWrited=" + nWrited);
							// A short or stopped transfer keeps the .sdl file for a later resume,
							// and nothing is unpacked.
							if (nWrited != FILE_SIZE) {
								return RESULT_DOWNLOAD_CANCEL;
							}
							File dlFile = new File(dlFileName);
							dlFile.renameTo(new File(gzFile));
							Log.i(getClass()+".downloadFile", "dlFileName: " + dlFile.getAbsolutePath() +
									" gzFile: " + gzFile);
							iReult = unZipFontFile(params[0]);
						} else {
							iReult = RESULT_HTTP_ERROR;
						}
					} catch (Exception e) {
						Log.w(getClass()+".downloadFile", "exp: " + e.getMessage());
						e.printStackTrace();
						iReult = RESULT_EXCEPTION;
					}
					return iReult;
				}
				protected void onPostExecute(Integer result) {
					Log.i(getClass()+".onPostExecute()", "file_name: " + fileName + " result: " + result);
					// For example, with the queue [a, b], a already unpacked gives 6 and b
					// downloaded gives 0. The flag becomes true, and the chain ends with the
					// success broadcast.
					if (result == RESULT_OK) {
						mFontFileOk = true;
					}
					// The next name is taken only after this one finishes, which keeps font
					// downloads sequential. If no font in the chain succeeded, nothing is
					// broadcast.
					if (!mFontFileList.isEmpty()) {
						downloadFile(mFontFileList.remove(0));
					} else if (mFontFileOk) {
						Intent intent = new Intent(BROADCAST_MESSAGE);
						intent.putExtra(BROADCAST_TYPE_NAME, BroadcastActivity.TYPE_FONT_FILE_DOWNLOAD_OK);
						sendBroadcast(intent);
					}
				}
			}.execute(fileName);
		}
		/**
		 * Shuts down only the current connection, so its read throws and that task ends with
		 * RESULT_EXCEPTION. The AsyncTask itself is not cancelled.
		 */
		public void stopDownload () {
			try {
				if (mHttpClient != null) {
					mHttpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
			}
		}
	};
	private FontFileTask mTaskFont = new FontFileTask();
	
	/**
	 * Set in onCreate to the storage directory plus DWG_FILE_PATH, so it ends with '/'.
	 */
	private String mSavePath;
	
	/**
	 * Local binder. A client in the same process calls getService and then uses the public methods
	 * directly.
	 */
	public class MyBinder extends Binder {
		public ServiceOdaCad getService () {
			return ServiceOdaCad.this;
		}
	}
	
	private final MyBinder mBinder = new MyBinder();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	/**
	 * Returns the live list, which the service keeps changing, not a snapshot.
	 */
	public final List<FileDownload> getDownloadList () {
		return mDownloadList;
	}
	/**
	 * The entry is marked STOP even when no task runs for it, so downloadNextFile skips it because
	 * it picks only WAIT. A running task is stopped, and the labelled break leaves both loops.
	 */
	public void pauseDownload (String fileCode) {
		List<FileDownload> downloadList = getDownloadList();
		outer:
		for (FileDownload fileDownload : downloadList) {
			if (fileCode.equals(fileDownload.getCode())) {
				fileDownload.setStatu(FD_STATU_STOP);
				for (DownloadTask task : mTaskList) {
					if (fileCode.equals(task.getFileCode())) {
						task.stop();
						break outer;
					}
				}
			}
		}
	}
	public void resumeDownload (String fileCode) {
		List<FileDownload> downloadList = getDownloadList();
		for (FileDownload fileDownload : downloadList) {
			if (fileCode.equals(fileDownload.getCode())) {
				// WAIT lets downloadNextFile pick the entry. With five tasks running, it waits
				// until one finishes, and downloadNextFile starts the first waiting entry in list
				// order.
				fileDownload.setStatu(FD_STATU_WAIT);
				downloadNextFile();
				break;
			}
		}
	}
	/**
	 * Returns null when the code is already listed, and a new WAIT entry otherwise. Callers can
	 * tell a duplicate request from a new one by the return value.
	 */
	public FileDownload startDownload (String downloadCode) {
		FileDownload fileDownload = null;
		for (FileDownload download : mDownloadList) {
			if (downloadCode.equals(download.getCode())) {
				return fileDownload;
			}
		}
		fileDownload = new FileDownload(downloadCode);
		fileDownload.setStatu(FD_STATU_WAIT);
		mDownloadList.add(fileDownload);
		downloadNextFile();
		return fileDownload;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(getClass()+".onCreate", "service is creating...");
		try {
			// Paths and collections are created before any binder or start call can use them.
			mSavePath = 
				Environment.getExternalStorageDirectory() + DWG_FILE_PATH;
			mDownloadList = new ArrayList<FileDownload>();
			mTaskList = new HashSet<ServiceOdaCad.DownloadTask>();
			Log.i(getClass()+".onCreate", "save_path: " + mSavePath);
			
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Sends one statistics request with the Wi-Fi MAC address and version=10.
						// Any failure is only logged.
						WifiManager wifiManager = (WifiManager)ServiceOdaCad.this.getSystemService(WIFI_SERVICE);  
						WifiInfo wifoInfo = wifiManager.getConnectionInfo();  
						if (wifoInfo != null) {
							StringBuilder buffer = new StringBuilder();
							buffer.append(HTTP_ACCESS_STAT).
								append(System.currentTimeMillis()).
								append("&action=").
								append(URLEncoder.encode(wifoInfo.getMacAddress(), "UTF-8")).
								append("&cmd=start&useridfrom=android&version=10");
							getStreamFromHttp(buffer.toString());
						}
					} catch (Exception e) {
						Log.w(getClass()+".onCreate", "Exp: " + e.getMessage());
					}
					return null;
				}
			};
			task.execute();
		} catch (Exception e) {
			Log.w(getClass()+".onCreate", "Exp: " + e.getMessage());
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopped tasks become STOP, so their partial files remain. onCancelled removes each task
		// from the set, but it runs later on the main thread, so this loop never sees the set
		// change.
		for (DownloadTask task : mTaskList) {
			task.stop();
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a missing type does nothing. The font commands are used in order: add
		// names, start the chain, or abort it.
		if (intent != null) {
			int serviceType = intent.getIntExtra(START_SERVICE_TYPE, START_SERVICE_TYPE_NONE);
			if (START_SERVICE_FONT_FILE == serviceType) {

				String fontfile = intent.getStringExtra(SERVICE_FONT_FILE);
					pushFontFileInList(fontfile);
			}  else if (START_SERVICE_FONT_FILE_DOWNLOAD == serviceType) {
				startDownloadFontFile();
			}  else if (START_SERVICE_FONT_FILE_CLEAN == serviceType) {
				cleanFontFileList();
			} else if (START_SERVICE_CHECK_PUSH == serviceType) {
				checkPush();
			} else if (START_SERVICE_SPLASH_CHECK == serviceType) {
				splashCheck();
			}
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated until it is
		// started again.
		return START_NOT_STICKY;
	}
	/**
	 * Wi-Fi is checked first, then mobile data. The Wi-Fi NetworkInfo is used without a null
	 * check.
	 */
	public boolean isNetworkOpen () {
	    boolean r = false;
	    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	    if (State.CONNECTED == wifi) {
	        r = true;
	    } else {
	    	NetworkInfo mobile =  manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // null with no mobile radio
	        if (mobile != null && State.CONNECTED == mobile.getState()) {
	            r = true;
	        }
	    }
	    return r;
	}
	/**
	 * Wi-Fi only. checkEverydayDraw uses it, so the daily drawing is never fetched over mobile
	 * data.
	 */
	public boolean isWifiOpen () {
	    boolean r = false;

	    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    State wifi =  manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	    if (State.CONNECTED == wifi) {
	        r = true;
	    } 
	    return r;
	}
	
	/**
	 * First-in, first-out queue of font names. Names are unique regardless of letter case.
	 */
	private List<String> mFontFileList = new ArrayList<String>();
	@SuppressLint("DefaultLocale")
	private void pushFontFileInList (String fontfile) {
		Log.i(getClass()+".pushFontFileInList", "font_file: " + fontfile);
		for (String font_file : mFontFileList) {
			// A name that differs only in case from a queued name is ignored, so "ABC.shx" after
			// "abc.shx" is not queued.
			if (fontfile.toLowerCase().equals(font_file.toLowerCase())) {
				return;
			}
		}
		mFontFileList.add(fontfile);
	}
	private void startDownloadFontFile() {
		if (!mFontFileList.isEmpty()) {
			// The flag is cleared for the new chain. Only the first name is started here; the
			// others follow from each task's onPostExecute.
			mFontFileOk = false;
			Log.i(getClass()+".startDownloadFontFile", "list size: " + mFontFileList.size());
			String file = mFontFileList.remove(0);
			mTaskFont.downloadFile(file);
		}
	}
	private void cleanFontFileList() {
		// Aborts the current transfer and empties the queue, so that task's onPostExecute finds
		// nothing more to start.
		mTaskFont.stopDownload();
		mFontFileList.clear();
	}
	
	/**
	 * Same statistics request as onCreate but with version=11. Failures are only printed.
	 */
	public void splashCheck () {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					WifiManager wifiManager = (WifiManager)ServiceOdaCad.this.getSystemService(WIFI_SERVICE);  
					WifiInfo wifoInfo = wifiManager.getConnectionInfo();  
					if (wifoInfo != null) {
						StringBuilder buffer = new StringBuilder();
						buffer.append(HTTP_ACCESS_STAT).
							append(System.currentTimeMillis()).
							append("&action=").
							append(URLEncoder.encode(wifoInfo.getMacAddress(), "UTF-8")).
							append("&cmd=start&useridfrom=android&version=11");
						
						getStreamFromHttp(buffer.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute();
	}
}
