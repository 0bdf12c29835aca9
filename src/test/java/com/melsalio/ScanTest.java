/*
 * Drives the scan screen under Robolectric. showCode writes a greyscale PGM frame to the file
 * named by CameraManager.PREVIEW_PROPERTY. fromMenu opens the file list's sliding menu, starts
 * CaptureActivity from the clicked entry and creates its preview surface. The tests then idle the
 * main looper until the decoded frame has its effect. One test checks that a code is refused in
 * VIP mode, and another calls handleDecode directly while the frames are blank, to see which
 * screen each kind of text starts. Every test writes its frame before calling fromMenu.
 */
package com.melsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melsalio.activitys.ActivityBrowser;
import com.melsalio.activitys.ActivityDownFile;
import com.melsalio.activitys.ActivityFileList;
import com.melsalio.activitys.CaptureActivity;
import com.melsalio.activitys.FileTransferActivity;
import com.melsalio.utils.SharedPreferencesUtil;
import com.zxing.library.camera.CameraManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The scan screen from the sliding menu, the camera frames decoded, and handleDecode's routes. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	/**
	 * The six characters after this link's 26-character prefix, K7Q2MX, are the code the download
	 * screen is expected to receive.
	 */
	private static final String DRAWING_LINK = "http://share.cadvendor.ex/K7Q2MX.dwg"; // code at 26-32
	/**
	 * File the camera reads its frames from, placed in a new temporary folder for each test.
	 */
	private File preview;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Answers every data source with a default MediaInfo, so the media player accepts whatever
		// sound the scan screen plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the device plays raw/beep
		preview = new File(TestSupport.tempDir(), "preview.pgm");
		// Set before any activity is built, so the scan screen's CameraManager takes its frames
		// from this file.
		System.setProperty(CameraManager.PREVIEW_PROPERTY, preview.getPath());
	}

	/** Puts a camera frame showing a QR code of text (null: an empty frame), replacing the file atomically. */
	private void showCode(String text) throws Exception {
		// The QR image and the frame are both 240 by 240 pixels, with one byte per pixel.
		int side = 240;
		// A new BitMatrix has every bit clear, so a null text gives an all-white frame with
		// nothing to decode.
		BitMatrix m = text == null ? new BitMatrix(side) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Binary PGM header: magic P5, then width and height, then a maximum grey of 255, so each
		// byte that follows is one pixel.
		out.write(("P5\n" + side + " " + side + "\n255\n").getBytes("US-ASCII"));
		// Pixels go row by row, as PGM stores them: a set module becomes black (0) and a clear one
		// becomes white (255).
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				out.write(m.get(x, y) ? 0 : 255);
			}
		}
		// The frame is written beside the target first, so the move stays within one folder and a
		// reader never sees a half-written frame.
		File tmp = TestSupport.write(new File(preview.getPath() + ".tmp"), out.toByteArray());
		Files.move(tmp.toPath(), preview.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	/** Opens the file list's sliding menu and clicks an entry; returns the scan screen it starts, its surface created. */
	private CaptureActivity fromMenu(int entry) {
		ActivityFileList list = Robolectric.buildActivity(ActivityFileList.class).setup().get();
		// Opens the sliding menu so that its entries can be clicked.
		list.findViewById(R.id.ID_DOWN_BTN).performClick();
		list.findViewById(entry).performClick();
		// Takes the intent that the menu click recorded; any extras the scan screen reads travel
		// with it.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		// Robolectric's fake holder only records callbacks, so surfaceCreated is called by hand on
		// each one, as a device would once the preview surface exists.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return scan;
	}

	private static String hint(CaptureActivity scan) {
		return ((TextView) scan.findViewById(R.id.ID_SCAN_HINT)).getText().toString();
	}

	@Test
	public void cameraFrameWithDrawingLinkOpensDownloadScreenWithItsCode() throws Exception {
		showCode(DRAWING_LINK);
		final CaptureActivity scan = fromMenu(R.id.ID_S_MENU_SCAN);
		// Decoding goes on while waitFor idles the main looper; the scan screen finishes after it
		// starts the next screen.
		assertTrue(TestSupport.waitFor(() -> scan.isFinishing(), 10000));
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals(ActivityDownFile.class.getName(), next.getComponent().getClassName());
		// CODESCAN is set here, unlike the extraction button's CODETIQU flag in the last test.
		assertTrue(next.getBooleanExtra("com.melsalio.CODESCAN", false));
		assertEquals("K7Q2MX", next.getStringExtra("com.melsalio.EVERYDAY_CODE"));
	}

	@Test
	public void vipModeRefusesACodeWhoseFirstNineDigitsDoNotSumTo52() throws Exception {
		showCode("123456789012"); // sum 45
		final CaptureActivity scan = fromMenu(R.id.ID_S_MENU_SCAN);
		// Switches the screen to VIP mode, where the digit-sum rule applies.
		scan.findViewById(R.id.ID_NAVIGATION_VIP_SCAN).performClick();
		final String fail = scan.getString(R.string.scan_fail);
		assertTrue(TestSupport.waitFor(() -> hint(scan).equals(fail), 10000));
		// A refused code leaves the isVip preference false.
		assertFalse(new SharedPreferencesUtil("isVip", scan).getIsVip());

		// the refused scan keeps scanning: the next frame is read and refused again
		((TextView) scan.findViewById(R.id.ID_SCAN_HINT)).setText("");
		// The hint was cleared just above, so seeing the failure text again proves that another
		// frame from the same file was decoded.
		assertTrue(TestSupport.waitFor(() -> hint(scan).equals(fail), 10000));
		assertFalse(scan.isFinishing());
	}

	@Test
	public void decodedTextsAreRoutedByKind() throws Exception {
		// Frames stay blank, so only the handleDecode calls below produce results.
		showCode(null);
		// The drawing entry of the menu opens the scan screen with its own hint and no VIP tab.
		CaptureActivity scan = fromMenu(R.id.ID_S_CS_DRAW);
		assertEquals(scan.getString(R.string.scan_cs_hiti), hint(scan));
		assertEquals(View.GONE, scan.findViewById(R.id.ID_NAVIGATION_VIP_SCAN).getVisibility());

		// neither a drawing link (too short for its code), a 6-character code nor an http:// link:
		// the error hint, no screen
		for (String text : new String[] { "https://cadvendor.example/", "A1B2C3D", "plan.dwg" }) {
			// Each Result carries only the text and the format, and the second argument is null.
			// The https link is exactly 26 characters long, so nothing follows a drawing link's
			// prefix. A1B2C3D has seven characters, not six.
			scan.handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
			assertEquals(scan.getString(R.string.scan_download_error_hiti), hint(scan));
			// Null means that this text started no activity.
			assertNull(shadowOf(scan).getNextStartedActivity());
		}
		assertFalse(scan.isFinishing());

		// A six-character code goes to the transfer screen under the xml extra, and the scan
		// screen finishes.
		scan.handleDecode(new Result("A1B2C3", null, null, BarcodeFormat.QR_CODE), null);
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals(FileTransferActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("A1B2C3", next.getStringExtra("xml"));
		assertTrue(scan.isFinishing());

		// a drawing link is an http:// link too: the drawing rule comes first
		scan.handleDecode(new Result(DRAWING_LINK, null, null, BarcodeFormat.QR_CODE), null);
		// handleDecode still routes text once the activity is finishing, so the later texts are
		// checked on the same screen.
		assertEquals(ActivityDownFile.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());

		scan.handleDecode(new Result("http://cadvendor.example/", null, null, BarcodeFormat.QR_CODE), null);
		next = shadowOf(scan).getNextStartedActivity();
		assertEquals(ActivityBrowser.class.getName(), next.getComponent().getClassName());
		// The whole link is passed on, unchanged, under URL.
		assertEquals("http://cadvendor.example/", next.getStringExtra("URL"));
	}

	@Test
	public void extractionButtonOpensDownloadScreenForACode() throws Exception {
		showCode(null);
		CaptureActivity scan = fromMenu(R.id.ID_S_MENU_SCAN);
		// The extraction button opens the download screen with CODETIQU set, without any decoded
		// text.
		scan.findViewById(R.id.ID_NAVIGATION_EXTRACTION).performClick();
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals(ActivityDownFile.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("com.melsalio.CODETIQU", false));
	}
}
