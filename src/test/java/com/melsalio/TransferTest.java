/*
 * Checks FileTransferActivity against the server from TestSupport, which serves a temporary data
 * folder. setUp puts one shared drawing under the code K7Q2MX, with its display name in a .txt
 * beside it, and binds ServiceOdaCad. Each test then lists the PC's codes in transfer/ABC123.txt
 * before starting the server. open starts the screen with a code, text reads a label from the
 * screen or from a freshly built row, and linked checks the link hint and the row count. One test
 * downloads, uploads and reopens the screen; the other checks an unknown code and errors on single
 * rows.
 */
package com.melsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.activitys.FileAddActivity;
import com.melsalio.activitys.FileTransferActivity;
import com.melsalio.utils.SaxCreateXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** FileTransferActivity, started with a scanned 6-character code. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private File data;
	private File dwg;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dwg = new File(Environment.getExternalStorageDirectory(), "MiniCAD/dwg");
		data = TestSupport.tempDir();
		// The PC file K7Q2MX: this is its content, and the .txt holds the name the row shows,
		// plan, which appears as plan.dwg.
		TestSupport.write(new File(data, "share/K7Q2MX.dwg"), "AC1015 plan".getBytes());
		TestSupport.write(new File(data, "share/K7Q2MX.txt"), "plan".getBytes());
		// Lets the activity's bindService reach a created ServiceOdaCad, which carries out the
		// downloads.
		TestSupport.bindService();
	}

	private static ActivityController<FileTransferActivity> open(String code) {
		// setup creates, starts and resumes the screen with the code in the xml extra, the same
		// extra the scan screen passes.
		return Robolectric.buildActivity(FileTransferActivity.class, new Intent().putExtra("xml", code)).setup();
	}

	private static String text(FileTransferActivity t, int row, int id) {
		ListView list = (ListView) t.findViewById(R.id.ID_FILE_TRANSTER_LIST);
		// A negative row reads a view of the screen itself. Otherwise the adapter builds the row
		// anew with no recycled view, so the row shows the adapter's current state.
		View view = row < 0 ? t.findViewById(id) : list.getAdapter().getView(row, null, list).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static boolean linked(FileTransferActivity t, int rows) {
		// True once the hint says the code is linked and the list holds exactly rows entries.
		return text(t, -1, R.id.ID_FILE_TRANSTER_HITI).equals(t.getString(R.string.id_filetran_link))
				&& ((ListView) t.findViewById(R.id.ID_FILE_TRANSTER_LIST)).getAdapter().getCount() == rows;
	}

	@Test
	public void linksDownloadsPcFilesAndUploadsChosenLocalFiles() throws Exception {
		// Code ABC123 lists one PC file, K7Q2MX; the file holds one code per line.
		TestSupport.write(new File(data, "transfer/ABC123.txt"), "K7Q2MX\n".getBytes());
		File mine = TestSupport.write(new File(dwg, "mine.dwg"), "AC1015 mine".getBytes());
		// Records mine.dwg in the files preferences under its path, so the add screen has a local
		// file to select.
		app.getSharedPreferences("files", Context.MODE_PRIVATE).edit().putString(mine.getPath(), "mine").commit();
		StubServer server = TestSupport.startServer(data);
		try {
			ActivityController<FileTransferActivity> c = open("ABC123");
			final FileTransferActivity t = c.get();
			// One row: the PC's file, shown under the name taken from its .txt.
			assertTrue(TestSupport.waitFor(() -> linked(t, 1), 10000));
			assertEquals("plan.dwg", text(t, 0, R.id.ID_TXT_FILE));

			// the PC's file, downloaded by its code through ServiceOdaCad
			ListView list = (ListView) t.findViewById(R.id.ID_FILE_TRANSTER_LIST);
			list.getAdapter().getView(0, null, list).findViewById(R.id.ID_FILE_YUN_DL).performClick();
			final String done = t.getString(R.string.id_filetran_setdown);
			// The row's hint turns to the done text once the download has finished.
			assertTrue(TestSupport.waitFor(() -> done.equals(text(t, 0, R.id.ID_TXT_HITI)), 10000));
			assertEquals("AC1015 plan", new String(java.nio.file.Files.readAllBytes(new File(dwg, "plan.dwg").toPath())));

			// a local file chosen in FileAddActivity is sent under the code
			t.findViewById(R.id.ID_FILE_TRANSTER_ADD).performClick();
			Intent add = shadowOf(t).getNextStartedActivity();
			assertEquals(FileAddActivity.class.getName(), add.getComponent().getClassName());
			// Pausing here and resuming after the add screen finishes mirrors going to it and
			// coming back; the new row is present right after the resume.
			c.pause();
			FileAddActivity a = Robolectric.buildActivity(FileAddActivity.class, add).setup().get();
			a.findViewById(R.id.file_all_select).performClick();
			a.findViewById(R.id.file_add_ok).performClick();
			assertTrue(a.isFinishing());
			c.resume();
			assertEquals("mine.dwg", text(t, 1, R.id.ID_TXT_FILE));
			assertTrue(TestSupport.waitFor(() -> done.equals(text(t, 1, R.id.ID_TXT_HITI)), 10000));
			// The upload lands in the server's folder for the code and keeps the local file's
			// name.
			assertEquals("AC1015 mine", new String(java.nio.file.Files.readAllBytes(new File(data, "transfer/ABC123/mine.dwg").toPath())));

			// the choice is kept in document.xml: the next start lists it again
			final FileTransferActivity again = open("ABC123").get();
			assertTrue(TestSupport.waitFor(() -> linked(again, 2), 10000));
			assertEquals("mine.dwg", text(again, 1, R.id.ID_TXT_FILE));
		} finally {
			server.stop();
		}
	}

	@Test
	public void unknownCodeFailsToLinkAndRowsShowTheirOwnErrors() throws Exception {
		// ABC123 now lists a second code, GONE01, for which the data folder holds no files.
		TestSupport.write(new File(data, "transfer/ABC123.txt"), "K7Q2MX\nGONE01\n".getBytes());
		// a file chosen earlier that has since been deleted
		new SaxCreateXml().createXml(app, new ArrayList<String>(Arrays.asList(new File(dwg, "gone.dwg").getPath())));
		StubServer server = TestSupport.startServer(data);
		try {
			// No transfer file exists for ZZZ999, so linking fails.
			final FileTransferActivity wrong = open("ZZZ999").get();
			final String fail = wrong.getString(R.string.id_filetran_linkfa);
			assertTrue(TestSupport.waitFor(() -> fail.equals(text(wrong, -1, R.id.ID_FILE_TRANSTER_HITI)), 10000));

			final FileTransferActivity t = open("ABC123").get();
			// Three rows: the two PC codes, then the deleted local file kept in document.xml.
			assertTrue(TestSupport.waitFor(() -> linked(t, 3), 10000));
			ListView list = (ListView) t.findViewById(R.id.ID_FILE_TRANSTER_LIST);
			// Downloading GONE01 fails. Row 2's upload of the missing file fails on its own, with
			// no click. The longer wait covers both.
			list.getAdapter().getView(1, null, list).findViewById(R.id.ID_FILE_YUN_DL).performClick();
			final String downError = t.getString(R.string.id_filetran_downerror);
			final String sendError = t.getString(R.string.id_filetran_seterror);
			assertTrue(TestSupport.waitFor(() -> downError.equals(text(t, 1, R.id.ID_TXT_HITI))
					&& sendError.equals(text(t, 2, R.id.ID_TXT_HITI)), 15000));
			// Row 0 was neither downloaded nor sent, so its hint stays empty.
			assertEquals("", text(t, 0, R.id.ID_TXT_HITI));
			// After a failed download, the row's download button is still shown.
			assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.ID_FILE_YUN_DL).getVisibility());
		} finally {
			server.stop();
		}
	}
}
