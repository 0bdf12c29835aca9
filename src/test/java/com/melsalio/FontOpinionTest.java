/*
 * Runs the font download screen and the feedback screen against a StubServer that serves a
 * temporary data directory. setUp mounts external storage, makes the directory and starts the
 * server; tearDown stops it. Fonts are placed on the server under mobilefont/ and arrive in
 * MiniCAD/font on external storage; feedback that is sent is appended to feedback/feedback.txt in
 * the data directory. Background work is awaited by polling TestSupport.waitFor for up to 15 s
 * until the expected toast shows.
 */
package com.melsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melsalio.activitys.ActivityFontDown;
import com.melsalio.activitys.ActivityOpinion;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The font download screen and the feedback screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FontOpinionTest {
	/**
	 * The folder the screen compares against and downloads into.
	 */
	private final File fonts = new File(Environment.getExternalStorageDirectory(), "MiniCAD/font");
	private File data;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// The storage state is set before any screen is built, so that storage counts as mounted
		// when the screens check it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		data = TestSupport.tempDir();
		server = TestSupport.startServer(data);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static boolean toastIs(Context c, int res) {
		// False while no toast has been shown, which lets this serve as a polling condition for
		// waitFor.
		return c.getString(res).equals(ShadowToast.getTextOfLatestToast());
	}

	/** The server holds a.shx, b.shx, c.shx; MiniCAD/font already has a.shx: the screen counts two. */
	private ActivityFontDown fontScreen() throws Exception {
		for (String f : new String[] { "a.shx", "b.shx", "c.shx" }) {
			TestSupport.write(new File(data, "mobilefont/" + f), ("font " + f).getBytes());
		}
		// The local a.shx has different content. The count and the download go by name only, and
		// fontScreenCountsTheMissingFontsAndDownloadsThem shows that this file is not overwritten.
		TestSupport.write(new File(fonts, "a.shx"), "mine".getBytes());
		final ActivityFontDown screen = Robolectric.buildActivity(ActivityFontDown.class).setup().get();
		// The update button becomes enabled once the screen has finished comparing the server list
		// with the local folder.
		assertTrue(TestSupport.waitFor(() -> screen.findViewById(R.id.ID_FONT_UPDATE).isEnabled(), 15000));
		TextView hint = (TextView) screen.findViewById(R.id.ID_FONT_UPDATE_HITI);
		// The hint reads checkfont0, then the count, then checkfont1. Three fonts on the server
		// minus one present locally gives 2.
		assertEquals(screen.getString(R.string.id_fontdown_checkfont0) + 2 + screen.getString(R.string.id_fontdown_checkfont1),
				hint.getText().toString());
		return screen;
	}

	@Test
	public void fontScreenCountsTheMissingFontsAndDownloadsThem() throws Exception {
		final ActivityFontDown screen = fontScreen();
		screen.findViewById(R.id.ID_FONT_UPDATE).performClick();
		// The progress bar shows as soon as the button is clicked, before the download finishes.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar1).getVisibility());
		assertTrue(TestSupport.waitFor(() -> toastIs(screen, R.string.down_over), 15000));
		assertEquals(screen.getString(R.string.font_update_over),
				((TextView) screen.findViewById(R.id.ID_FONT_UPDATE_HITI)).getText().toString());
		assertEquals("font b.shx", new String(Files.readAllBytes(new File(fonts, "b.shx").toPath())));
		assertEquals("font c.shx", new String(Files.readAllBytes(new File(fonts, "c.shx").toPath())));
		// a.shx keeps its local content: only the two missing fonts were fetched.
		assertEquals("mine", new String(Files.readAllBytes(new File(fonts, "a.shx").toPath())));
	}

	@Test
	public void fontDownloadCutOffShowsTheNetworkHint() throws Exception {
		final ActivityFontDown screen = fontScreen();
		// The server is stopped after the count has been made but before the download, so the
		// download itself fails.
		server.stop();
		screen.findViewById(R.id.ID_FONT_UPDATE).performClick();
		assertTrue(TestSupport.waitFor(() -> toastIs(screen, R.string.network_hiti), 15000));
		// After the failure the button is enabled again, and no b.shx is left behind.
		assertTrue(screen.findViewById(R.id.ID_FONT_UPDATE).isEnabled());
		assertFalse(new File(fonts, "b.shx").exists());
	}

	@Test
	public void fontScreenWithoutNetworkShowsTheToast() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, the screen shows the networkerror toast during setup; no polling
		// is needed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityFontDown screen = Robolectric.buildActivity(ActivityFontDown.class).setup().get();
		assertTrue(toastIs(screen, R.string.networkerror));
	}

	@Test
	public void feedbackIsPostedAndStoredThenTheSentToast() throws Exception {
		final ActivityOpinion screen = Robolectric.buildActivity(ActivityOpinion.class).setup().get();
		EditText text = (EditText) screen.findViewById(R.id.ID_OPINION_CONTENT);
		// Non-ASCII characters and an ampersand check that the text reaches the server and is
		// stored unchanged as UTF-8.
		text.setText("图纸打不开 & 闪退");
		screen.findViewById(R.id.ID_BTN_OPINION).performClick();
		// The sending hint shows right away, while the post runs in the background.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ID_SEND_HINT).getVisibility());
		assertTrue(TestSupport.waitFor(() -> toastIs(screen, R.string.id_op_commit), 15000));
		assertEquals("", text.getText().toString());
		// The stored file holds exactly the text followed by a newline.
		assertEquals("图纸打不开 & 闪退\n", new String(Files.readAllBytes(new File(data, "feedback/feedback.txt").toPath()), "UTF-8"));
	}

	@Test
	public void feedbackEmptyTextAndFailedPostShowTheirToasts() throws Exception {
		final ActivityOpinion screen = Robolectric.buildActivity(ActivityOpinion.class).setup().get();
		screen.findViewById(R.id.ID_BTN_OPINION).performClick();
		// Empty text gives the id_op_inad toast at once and sends nothing.
		assertTrue(toastIs(screen, R.string.id_op_inad));

		server.stop();
		EditText text = (EditText) screen.findViewById(R.id.ID_OPINION_CONTENT);
		text.setText("hello");
		screen.findViewById(R.id.ID_BTN_OPINION).performClick();
		assertTrue(TestSupport.waitFor(() -> toastIs(screen, R.string.id_op_nettry), 15000));
		// A failed post keeps the text so it can be sent again.
		assertEquals("hello", text.getText().toString());
	}
}
