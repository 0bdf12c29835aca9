/*
 * Runs the app on the Robolectric host, starting from its launcher intent, through each screen a
 * user reaches, and saves a numbered screenshot of each. A temporary data folder served by a local
 * server supplies the drawing, its name and a font file. Where a screen loads data, the tour waits
 * for it before the shot. next builds whichever activity the last screen started, click taps a
 * named row, and shot draws and saves the window.
 */
package com.melsalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.activitys.ActivityDownFile;
import com.melsalio.activitys.ActivityFileList;
import com.melsalio.activitys.CaptureActivity;
import com.melsalio.activitys.SplashActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * The README's start command (mvn -B test -Dtest=AppTour): starts the server stand-in, starts the app
 * from its launcher, follows it through the screens a user reaches and writes a screenshot of each
 * under target/screens/. Named so that the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppTour {
	/**
	 * Numbers the screenshots in the order they are taken.
	 */
	private int count = 0;

	@Test
	public void tour() throws Exception {
		File data = TestSupport.tempDir();
		// The later checks expect "tower" in the drawing-of-the-day hint and a saved tower.dwg
		// after entering 123456; both rest on this text file.
		TestSupport.write(new File(data, "share/123456.dwg"), "AC1015 tour drawing".getBytes("US-ASCII"));
		TestSupport.write(new File(data, "share/123456.txt"), "tower\n".getBytes("US-ASCII"));
		TestSupport.write(new File(data, "mobilefont/hztxt.shx"), "AutoCAD-86 shapes 1.0".getBytes("US-ASCII"));
		StubServer server = TestSupport.startServer(data);
		try {
			// Storage is marked mounted so the app's external paths can be used; the picture saved
			// here is the one opened from the explorer at the end.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			File root = Environment.getExternalStorageDirectory();
			Bitmap picture = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
			new Canvas(picture).drawColor(Color.rgb(40, 90, 160));
			save(picture, new File(root, "Pictures/tour.png"));

			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.melsalio");
			final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
			shot(splash, "splash");
			// The splash closes itself, and its next started activity must be the file list.
			assertTrue(TestSupport.waitFor(() -> splash.isFinishing(), 10000));

			ActivityFileList list = (ActivityFileList) next(splash);
			final ListView files = (ListView) list.findViewById(R.id.ID_LIST_FILE);
			// Both entries must be listed; row 1 is tapped later to open the drawing viewer.
			assertTrue(TestSupport.waitFor(() -> files.getAdapter().getCount() == 2, 10000));
			shot(list, "file-list");

			list.findViewById(R.id.ID_DOWN_BTN).performClick();
			shot(list, "sliding-menu");
			list.findViewById(R.id.ID_S_MENU_FILE).performClick();

			list.findViewById(R.id.ID_TV_TITLE).performClick();
			// Idling lets the popup appear; its root view is then drawn over the window, and the
			// popup is dismissed before the menu is used again.
			shadowOf(Looper.getMainLooper()).idle();
			shot(list, "title-popup", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
					.getContentView().getRootView());
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

			list.findViewById(R.id.ID_S_MENU_OPEN).performClick();
			Activity explorer = next(list);
			shot(explorer, "file-explorer");

			TestSupport.bindService();
			list.findViewById(R.id.ID_S_ED_DRAW).performClick();
			// Each menu tap is followed by next(list), since every next call consumes the one
			// intent the list started.
			final ActivityDownFile day = (ActivityDownFile) next(list);
			final EditText dayCode = (EditText) day.findViewById(R.id.ID_EDIT_CODE);
			assertTrue(TestSupport.waitFor(() -> String.valueOf(dayCode.getHint()).startsWith("tower"), 10000));
			shot(day, "drawing-of-the-day");

			list.findViewById(R.id.ID_S_MENU_FONT).performClick();
			final Activity fonts = next(list);
			// The shot waits until the update button is enabled.
			assertTrue(TestSupport.waitFor(() -> fonts.findViewById(R.id.ID_FONT_UPDATE).isEnabled(), 10000));
			shot(fonts, "font-download");

			list.findViewById(R.id.ID_S_MENU_FEEDBACK).performClick();
			Activity feedback = next(list);
			((EditText) feedback.findViewById(R.id.ID_OPINION_CONTENT)).setText("Nice viewer.");
			shot(feedback, "feedback");

			// the phone is on silent: no beep (Robolectric's media player plays only sources it is told about)
			((AudioManager) list.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
			list.findViewById(R.id.ID_S_MENU_SCAN).performClick();
			CaptureActivity scan = (CaptureActivity) next(list);
			shot(scan, "scan");
			// the host's camera: a blank preview frame, so that the scan screen's buttons work
			String head = "P5\n64 64\n255\n";
			// Arrays.copyOf pads the header with 64 by 64 zero bytes, so the file holds one blank
			// byte per pixel.
			File frame = TestSupport.write(new File(data, "frame.pgm"), Arrays.copyOf(head.getBytes(), head.length() + 64 * 64));
			System.setProperty("com.zxing.library.camera.preview", frame.getPath());
			// surfaceCreated is called by hand because the host has no real surface to call it;
			// the frame path is set just before.
			scan.surfaceCreated(null);
			scan.findViewById(R.id.ID_NAVIGATION_EXTRACTION).performClick();
			final ActivityDownFile down = (ActivityDownFile) next(scan);
			((EditText) down.findViewById(R.id.ID_EDIT_CODE)).setText("123456");
			down.findViewById(R.id.ID_BTN_DOWN).performClick();
			final File got = new File(root, "MiniCAD/dwg/tower.dwg");
			// The download counts as done once the file has content, and the shot follows.
			assertTrue(TestSupport.waitFor(() -> got.length() > 0, 10000));
			shot(down, "download-by-code");

			// The file list is still alive behind the other screens, so its second row is tapped
			// and the list starts the viewer.
			files.performItemClick(files.getChildAt(1), 1, 1);
			Activity drawing = next(list);
			shot(drawing, "drawing-viewer");

			// The explorer from earlier is reused: it enters Pictures, then opens the picture
			// saved at the start.
			ListView entries = ((ListActivity) explorer).getListView();
			click(entries, "Pictures");
			click(entries, "tour.png");
			shot(next(explorer), "picture-viewer");
		} finally {
			server.stop();
		}
	}

	/** Builds the activity the given one asked to start, as the host does. */
	private static Activity next(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each call must match one start.
		// Building with setup takes the activity through create, start and resume.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Taps the list row named so. */
	private static void click(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter, so rows off screen are found too; if no
			// row matches, the test fails.
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Draws the activity's window, then other windows (a popup) at their place, into target/screens/NN-name.png. */
	private void shot(Activity activity, String name, View... windows) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		// A window never laid out has width 0, so it is measured and laid out at 480 by 800
		// pixels, the configured screen at mdpi.
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (View window : windows) {
			int[] at = new int[2];
			window.getLocationOnScreen(at);
			// Each extra window is drawn at its screen position, then the canvas is moved back for
			// the next one.
			canvas.translate(at[0], at[1]);
			window.draw(canvas);
			canvas.translate(-at[0], -at[1]);
		}
		// The prefix comes from ++count, so the first shot is 01-splash.png and the second
		// 02-file-list.png.
		File file = save(bitmap, new File(String.format("target/screens/%02d-%s.png", ++count, name)));
		assertTrue(file.length() > 0);
	}

	private static File save(Bitmap bitmap, File file) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return TestSupport.write(file, png.toByteArray());
	}
}
