/*
 * Tests the push check that ServiceOdaCad runs when started with type 1004, and the UpdateActivity
 * it leads to. The StubServer data directory holds version/<code>_1.<code>.txt and .apk,
 * share/<code>.dwg and .txt, and fontlist/font<n>.xml. Notification 0 is the app update and
 * notification 1 is the drawing of the day. The hour is set by moving the JVM's default time zone
 * (restored in tearDown), and the network is set through ConnectivityManager's shadow. Progress is
 * read from the "pushcheck" preferences and from the "com.melsalio.SQ.oda_config" preferences.
 */
package com.melsalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.melsalio.activitys.ActivityDownFile;
import com.melsalio.activitys.UpdateActivity;
import com.melsalio.services.ServiceOdaCad;
import com.melsalio.utils.SharedPreferencesUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** Push checks (ServiceOdaCad type 1004 from ReceiverConnection) and UpdateActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The intent extra that chooses which task ServiceOdaCad runs.
	 */
	private static final String TYPE = "com.melsalio.SQ.START_SERVICE_TYPE";
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final File ext = Environment.getExternalStorageDirectory();
	/**
	 * clockAt changes the default time zone for the whole JVM, so the original zone is saved here
	 * and put back after each test.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private File data;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(ext, "MiniCAD/font").mkdirs(); // as the app's start leaves it
		data = TestSupport.tempDir();
		server = TestSupport.startServer(data);
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	/** Sets the default time zone so that Calendar.getInstance() reads hour:30. */
	private static void clockAt(int hour) {
		// Minutes since midnight UTC, from 0 to 1439.
		long utc = System.currentTimeMillis() / 60000 % 1440;
		// The offset from now to hour:30, taken modulo a day and kept non-negative. For example,
		// at 14:10 UTC (850) with hour 12 (750), the result is (-100 % 1440 + 1440) % 1440 = 1340,
		// giving GMT+22:20, so local time reads 12:30 on the following day.
		long off = ((hour * 60 + 30 - utc) % 1440 + 1440) % 1440;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", off / 60, off % 60)));
	}

	private void network(int type, boolean on) {
		// Only the given network type changes; other types keep the state they had.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
				ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true, on));
	}

	private byte[] version(int code) throws Exception {
		// For code 11 this writes version/11_1.11.txt (the release notes "faster") and
		// version/11_1.11.apk, and returns the apk's bytes for later comparison.
		TestSupport.write(new File(data, "version/" + code + "_1." + code + ".txt"), "faster".getBytes());
		return Files.readAllBytes(TestSupport.write(new File(data, "version/" + code + "_1." + code + ".apk"),
				("apk " + code).getBytes()).toPath());
	}

	/** A push check, as in a later run of the app; the update notification's intent or null. */
	private Intent updateCheck() throws Exception {
		// Old notifications are cleared so that a stale update notification is not read as the
		// result.
		nm.cancelAll();
		// The flag is cleared so the service starts a new check, and so the wait below can tell
		// when that check has finished.
		MainApp.getApp().setUpdateChecking(false);
		Robolectric.buildService(ServiceOdaCad.class, new Intent().putExtra(TYPE, 1004)).create().startCommand(0, 1);
		// The wait stops when the update notification appears or when the check ends without one.
		// If the wait times out, null is returned.
		TestSupport.waitFor(() -> shadowOf(nm).getNotification(0) != null || !MainApp.getApp().isUpdateChecking(), 15000);
		Notification n = shadowOf(nm).getNotification(0);
		return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void connectivityStartsThePushCheck() throws Exception {
		version(11);
		TestSupport.write(new File(data, "share/135790.dwg"), new byte[3000]);
		TestSupport.write(new File(data, "share/135790.txt"), "today".getBytes());
		byte[] list = "<fonts><font src=\"a.shx\" dst=\"b.shx\"/></fonts>".getBytes();
		TestSupport.write(new File(data, "fontlist/font101.xml"), list);
		clockAt(12);
		// A mobile network that is not connected starts no check.
		network(ConnectivityManager.TYPE_MOBILE, false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The condition is already true and the timeout is zero, so waitFor returns at once
		// without waiting.
		TestSupport.waitFor(() -> true, 0);
		assertNull(shadowOf(app).getNextStartedService());

		network(ConnectivityManager.TYPE_WIFI, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor(() -> true, 0);
		Intent check = shadowOf(app).getNextStartedService();
		assertEquals(ServiceOdaCad.class.getName(), check.getComponent().getClassName());
		assertEquals(1004, check.getIntExtra(TYPE, 0));
		// The receiver only records the service start, so the service is built from that intent to
		// run the check.
		Robolectric.buildService(ServiceOdaCad.class, check).create().startCommand(0, 1);

		SharedPreferencesUtil push = new SharedPreferencesUtil("pushcheck", app);
		assertTrue(TestSupport.waitFor(() -> shadowOf(nm).getNotification(0) != null
				&& shadowOf(nm).getNotification(1) != null && "101".equals(push.getVersion()), 15000));
		// The title is the app name followed by 1.11, which comes from the name 11_1.11.
		assertEquals(app.getString(R.string.app_name) + "1.11", shadowOf(shadowOf(nm).getNotification(0)).getContentTitle());
		// The font list is copied byte for byte into a hidden file in MiniCAD/font.
		assertArrayEquals(list, Files.readAllBytes(new File(ext, "MiniCAD/font/.font101.xml").toPath()));

		// the drawing-of-the-day notification opens the download form with its code
		TestSupport.bindService();
		Intent form = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		ActivityDownFile down = Robolectric.buildActivity(ActivityDownFile.class, form).setup().get();
		TestSupport.waitFor(() -> true, 0);
		// The hint combines the text of share/135790.txt with the size of the drawing: 3000 bytes
		// is shown as 3K.
		assertEquals("today:3K", ((EditText) down.findViewById(R.id.ID_EDIT_CODE)).getHint().toString());
		down.findViewById(R.id.ID_BTN_DOWN).performClick();
		File got = new File(ext, "MiniCAD/dwg/today.dwg");
		DownFileTest.dialogSaying(got.getPath());
		assertEquals(3000, got.length());
	}

	@Test
	public void fontListVersionStaysWhenItsFileCannotBeSaved() throws Exception {
		TestSupport.write(new File(data, "fontlist/font102.xml"), "<fonts/>".getBytes());
		// A directory with the list file's name makes it impossible to write the list.
		new File(ext, "MiniCAD/font/.font102.xml").mkdirs(); // the list file cannot be written there
		SharedPreferencesUtil push = new SharedPreferencesUtil("pushcheck", app);
		String before = push.getVersion();
		Robolectric.buildService(ServiceOdaCad.class, new Intent().putExtra(TYPE, 1004)).create().startCommand(0, 1);
		// The stored version is expected to stay the same for the full 3 s, so waitFor returns
		// false.
		assertFalse(TestSupport.waitFor(() -> !before.equals(push.getVersion()), 3000));
	}

	private static boolean everydayCheckStarts(ServiceOdaCad service) {
		// onStartCommand is called directly on one service instance, so every call sees the state
		// left by the calls before it.
		service.onStartCommand(new Intent().putExtra(TYPE, 1004), 0, 1);
		return MainApp.getApp().isEverydayChecking();
	}

	@Test
	public void drawingOfTheDayNeedsPushWifiDaytimeAndANewDay() throws Exception {
		TestSupport.write(new File(data, "share/135790.dwg"), new byte[3000]);
		ServiceOdaCad service = Robolectric.buildService(ServiceOdaCad.class).create().get();
		SharedPreferencesUtil push = new SharedPreferencesUtil("pushcheck", app);
		network(ConnectivityManager.TYPE_WIFI, true);
		push.setIsPush(false);
		clockAt(12);
		// With push turned off, no check starts even on Wi-Fi at 12:30.
		assertFalse(everydayCheckStarts(service));
		push.setIsPush(true);
		network(ConnectivityManager.TYPE_WIFI, false); // mobile only
		assertFalse(everydayCheckStarts(service));
		network(ConnectivityManager.TYPE_WIFI, true);
		// 7:30 and 22:30 are both outside the hours in which the drawing check runs.
		for (int hour : new int[] { 7, 22 }) {
			clockAt(hour);
			assertFalse(everydayCheckStarts(service));
		}

		clockAt(12);
		assertTrue(everydayCheckStarts(service));
		assertTrue(TestSupport.waitFor(() -> shadowOf(nm).getNotification(1) != null, 15000));
		// The code saved is the base name of share/135790.dwg.
		assertEquals("135790", push.getNcode());
		assertFalse(everydayCheckStarts(service)); // once a day
		clockAt(20); // checked at 10:30 this morning: the evening stays quiet too
		app.getSharedPreferences("com.melsalio.SQ.oda_config", 0).edit()
				.putLong("draw_update_time", System.currentTimeMillis() - 10 * 3600000L).commit();
		assertFalse(everydayCheckStarts(service));
	}

	@Test
	public void updateNowDownloadsTheApkWithProgressAndOpensTheInstaller() throws Exception {
		byte[] apk = version(11);
		// The intent of the update notification opens UpdateActivity, which asks first; the dialog
		// shows the release notes.
		Intent form = updateCheck();
		final UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, form).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("faster", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity finishes once the download is done and the installer has been started.
		assertTrue(TestSupport.waitFor(() -> update.isFinishing(), 15000));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog(); // the last one shown
		assertFalse(progress.isShowing());
		// The progress maximum and the final progress both equal the apk's byte length.
		assertEquals(apk.length, progress.getMax());
		assertEquals(apk.length, progress.getProgress());
		File file = new File(ext, "MiniCAD/update/update.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		// The installer is opened with ACTION_VIEW on the downloaded file, using the
		// package-archive MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void skippedVersionKeepsLaterChecksQuietUntilANewerOne() throws Exception {
		version(11);
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, updateCheck()).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> true, 0);
		assertTrue(update.isFinishing());
		// Choosing to skip stores the offered version code, 11, as jump_version.
		assertEquals(11, app.getSharedPreferences("com.melsalio.SQ.oda_config", 0).getInt("jump_version", 0));

		// With only version 11 on the server, the skipped version posts no notification.
		assertNull(updateCheck());
		version(12);
		// Once files for version 12 are also on the server, the check posts a notification again.
		assertNotNull(updateCheck());
	}
}
