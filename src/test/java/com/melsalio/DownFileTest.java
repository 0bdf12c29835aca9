/*
 * Tests downloading a shared drawing by its code through ActivityDownFile, against a local HTTP
 * server that serves a temporary directory. Each test puts a drawing and its display name under
 * share/ in that directory with share(), opens the activity with open() so its bound service
 * connects, presses the download button, then polls with TestSupport.waitFor for a dialog, toast,
 * hint or file under MiniCAD/dwg. setUp mounts external storage, starts the server and binds the
 * service before every test, and tearDown stops the server. queue() lets a test hold and then
 * release the downloads' AsyncTask queue.
 */
package com.melsalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.melsalio.activitys.ActivityDownFile;
import com.melsalio.activitys.ActivityDrawDwg;
import com.melsalio.activitys.ActivityFileList;
import com.melsalio.data.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Download by code (ActivityDownFile, bound ServiceOdaCad) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownFileTest {
	/**
	 * Directory the server serves; share() writes each drawing and its name file into it.
	 */
	private File data;
	/**
	 * Local folder where finished downloads are expected; the assertions read files from here.
	 */
	private File dwg;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dwg = new File(Environment.getExternalStorageDirectory(), "MiniCAD/dwg");
		data = TestSupport.tempDir();
		// The server and the service binding are set up before any activity is built, so the first
		// click in a test already has both.
		server = TestSupport.startServer(data);
		TestSupport.bindService();
	}

	@After
	public void tearDown() {
		// Runs after every test, also a failed one, so each test's setUp starts its own server
		// over its own directory.
		server.stop();
	}

	/** A drawing on the server under code, named in code.txt. */
	private byte[] share(String code, String name, int size) throws Exception {
		byte[] b = new byte[size];
		// Seeding with the size makes the bytes repeat for a given size, and the array is returned
		// so a test can compare it with the downloaded file.
		new Random(size).nextBytes(b);
		TestSupport.write(new File(data, "share/" + code + ".dwg"), b);
		// The display name is stored as GB2312 bytes; ASCII names such as "plan" encode to the
		// same bytes.
		TestSupport.write(new File(data, "share/" + code + ".txt"), name.getBytes("GB2312"));
		return b;
	}

	/** The service binds when the looper runs. */
	private static ActivityDownFile open(Intent intent) throws Exception {
		ActivityDownFile down = Robolectric.buildActivity(ActivityDownFile.class, intent).setup().get();
		// A condition that is already true with no timeout returns at once; the call only gives
		// queued main-thread work, here the service binding, one pass.
		TestSupport.waitFor(() -> true, 0);
		return down;
	}

	static AlertDialog dialogSaying(String text) throws Exception {
		// Matches by substring, so a test can look for a full file path inside a longer message;
		// waits up to 15 s and returns the dialog for its buttons.
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text), 15000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Holds AsyncTask's serial queue (the downloads' queue) until the gate opens. */
	private static AsyncTask<Void, Void, Void> queue(final CountDownLatch gate) {
		// Plain execute() puts this task on AsyncTask's serial executor, so every task execute()d
		// after it waits until this one returns.
		return new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				try {
					// Blocks until the gate is counted down; an interrupt also ends the wait,
					// because the exception is swallowed and the task returns.
					gate.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
	}

	private static View row(ListView rows) {
		// Builds a fresh view for row 0 from the adapter's current data on each call rather than
		// reusing a child, so a check after a click sees the updated row.
		return rows.getAdapter().getView(0, null, rows);
	}

	@Test
	public void codeDownloadsWithPauseAndContinueThenTopsTheFileList() throws Exception {
		// 300000 bytes is about 292.97 KiB; the hint checked at the end expects "293K".
		byte[] b = share("123456", "plan", 300000);
		// The file list is built before the download so it already exists when the download
		// completes, and its first entry can be checked at the end.
		ActivityFileList list = Robolectric.buildActivity(ActivityFileList.class).setup().get();
		ActivityDownFile down = open(new Intent().putExtra("com.melsalio.CODETIQU", true));
		EditText edit = (EditText) down.findViewById(R.id.ID_EDIT_CODE);
		edit.setText("123456");
		final ListView rows = (ListView) down.findViewById(R.id.ID_LIST_DOWN);

		CountDownLatch gate = new CountDownLatch(1);
		// With the queue held the download cannot run, so the row stays in the list while pause
		// and start are toggled.
		queue(gate);
		down.findViewById(R.id.ID_BTN_DOWN).performClick();
		assertEquals(1, rows.getAdapter().getCount());
		// Each pass pauses, lets pending work run, and starts again; the absent plan1.dwg checked
		// below shows these restarts did not make a second copy.
		for (int i = 0; i < 5; i++) { // 5: the service's task limit
			row(rows).findViewById(R.id.ID_BTN_PAUSE).performClick();
			assertEquals(View.VISIBLE, row(rows).findViewById(R.id.ID_BTN_START).getVisibility());
			TestSupport.waitFor(() -> true, 0);
			row(rows).findViewById(R.id.ID_BTN_START).performClick();
			assertEquals(View.VISIBLE, row(rows).findViewById(R.id.ID_BTN_PAUSE).getVisibility());
		}
		// Releases the held task, so the queued download runs next.
		gate.countDown();

		assertTrue(TestSupport.waitFor(() -> rows.getAdapter().getCount() == 0, 15000));
		// The gate is already open, so this task returns at once; as the serial executor runs it
		// after the earlier download, its FINISHED status means the download has ended too.
		final AsyncTask<Void, Void, Void> last = queue(gate);
		assertTrue(TestSupport.waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED, 15000));
		// The toast is the file name, then download_ok, then a trailing space.
		assertEquals("plan.dwg" + down.getString(R.string.download_ok) + " ", ShadowToast.getTextOfLatestToast());
		assertEquals("plan.dwg : 293K", edit.getHint().toString());
		assertArrayEquals(b, Files.readAllBytes(new File(dwg, "plan.dwg").toPath()));
		assertFalse(new File(dwg, "plan1.dwg").exists());
		ListView files = (ListView) list.findViewById(R.id.ID_LIST_FILE);
		// The list's adapter wraps the file adapter with a header row; unwrapping lets index 0 be
		// the newest file, the one just downloaded.
		FileItem top = (FileItem) ((HeaderViewListAdapter) files.getAdapter()).getWrappedAdapter().getItem(0);
		assertEquals(new File(dwg, "plan.dwg").getPath(), top.getPathName());
	}

	@Test
	public void interruptedDownloadResumesFromItsPart() throws Exception {
		byte[] b = share("654321", "part", 100000);
		// A 40000-byte partial file of 'x' bytes, named after the code with a .sdl suffix, sits in
		// the download folder before the download starts.
		byte[] head = new byte[40000];
		Arrays.fill(head, (byte) 'x');
		TestSupport.write(new File(dwg, "654321.dwg.sdl"), head);
		ActivityDownFile down = open(new Intent());
		((EditText) down.findViewById(R.id.ID_EDIT_CODE)).setText("654321");
		down.findViewById(R.id.ID_BTN_DOWN).performClick();

		final File got = new File(dwg, "part.dwg");
		assertTrue(TestSupport.waitFor(() -> got.exists(), 15000));
		// Expected result: bytes 0 to 39999 come from the part file and 40000 to 99999 from the
		// server's copy, which shows the download went on from offset 40000 instead of starting
		// over.
		System.arraycopy(head, 0, b, 0, head.length);
		assertArrayEquals(b, Files.readAllBytes(got.toPath()));
	}

	@Test
	public void emptyCodeShowsTheHintAndUnknownCodeTheWrongCodeMessage() throws Exception {
		ActivityDownFile down = open(new Intent());
		// With the code field empty, the click shows the down_file_hiti dialog.
		down.findViewById(R.id.ID_BTN_DOWN).performClick();
		dialogSaying(down.getString(R.string.down_file_hiti));

		((EditText) down.findViewById(R.id.ID_EDIT_CODE)).setText("999999");
		down.findViewById(R.id.ID_BTN_DOWN).performClick();
		dialogSaying(down.getString(R.string.code_error));
	}

	@Test
	public void drawingOfTheDayFromTheMenuFillsTheHintAndOpensTheDrawing() throws Exception {
		share("777777", "daily", 5000);
		ActivityFileList list = Robolectric.buildActivity(ActivityFileList.class).setup().get();
		// The menu entry for the drawing of the day starts ActivityDownFile, and the test builds
		// it from the recorded intent.
		list.findViewById(R.id.ID_S_ED_DRAW).performClick();
		final ActivityDownFile down = open(shadowOf(list).getNextStartedActivity());
		final EditText edit = (EditText) down.findViewById(R.id.ID_EDIT_CODE);
		// The hint is filled in asynchronously: 5000 bytes is about 4.88 KiB and shows as
		// "daily:5K", with no spaces, unlike the "plan.dwg : 293K" form after a code download.
		assertTrue(TestSupport.waitFor(() -> "daily:5K".equals(String.valueOf(edit.getHint())), 15000));

		down.findViewById(R.id.ID_BTN_DOWN).performClick();
		String path = new File(dwg, "daily.dwg").getPath();
		// The success dialog names the saved path; its positive button starts ActivityDrawDwg on
		// that file and finishes this activity.
		dialogSaying(path).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true, 0);
		Intent draw = shadowOf(down).getNextStartedActivity();
		assertEquals(ActivityDrawDwg.class.getName(), draw.getComponent().getClassName());
		assertEquals(path, draw.getStringExtra("com.melsalio.SQ.DWG_FILE"));
		assertTrue(down.isFinishing());
	}

	@Test
	public void scanFormDownloadsItsCode() throws Exception {
		share("246810", "scanned", 2000);
		// The scanned code comes in EVERYDAY_CODE and appears as the field's hint; the field stays
		// empty and the click still downloads that code.
		ActivityDownFile down = open(new Intent().putExtra("com.melsalio.CODESCAN", true)
				.putExtra("com.melsalio.EVERYDAY_CODE", "246810"));
		assertEquals("246810", ((EditText) down.findViewById(R.id.ID_EDIT_CODE)).getHint().toString());
		down.findViewById(R.id.ID_BTN_DOWN).performClick();
		dialogSaying(new File(dwg, "scanned.dwg").getPath());
		assertEquals(2000, new File(dwg, "scanned.dwg").length());
	}
}
