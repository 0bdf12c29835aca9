/*
 * Runs the launch path from SplashActivity into ActivityFileList and checks the file list it
 * shows: its order, size labels, row taps by file type, refresh by button or pull, the title
 * popup's sorting and favourites, the long-press menu, the back key and the sliding menu. Files
 * are made on external storage with fixed times near NOW and recorded in the SharedPreferences
 * file "files", keyed by path with the file name as value; favourites are read back from
 * "collect". Position 0 of the list is a header row, so names() and the taps count rows from 1.
 * The helpers only drive views and read what Robolectric recorded: started activities, toasts,
 * dialogs and popups.
 */
package com.melsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.activitys.ActivityDownFile;
import com.melsalio.activitys.ActivityDrawDwg;
import com.melsalio.activitys.ActivityFileExplorer;
import com.melsalio.activitys.ActivityFileList;
import com.melsalio.activitys.ActivityFontDown;
import com.melsalio.activitys.ActivityOpinion;
import com.melsalio.activitys.ActivityPicture;
import com.melsalio.activitys.CaptureActivity;
import com.melsalio.activitys.SplashActivity;
import com.melsalio.data.FileItem;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
	/**
	 * A fixed time in milliseconds; files get times at offsets from it, such as NOW - 1000, so
	 * their order by time is fixed.
	 */
	static final long NOW = 1700000000000L;

	/** Launches the app and opens the file list the splash screen asks for. */
	static ActivityFileList start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.melsalio");
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// The splash screen must finish and record the file list's intent; the list is then built
		// from that intent.
		assertTrue(TestSupport.waitFor(() -> splash.isFinishing(), 10000));
		ActivityFileList list = Robolectric.buildActivity(ActivityFileList.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		// The refresh button is visible again once the list's scan is over, and other tests wait
		// for it the same way.
		TestSupport.waitFor(() -> list.findViewById(R.id.ID_REF_BTN).isShown(), 10000);
		return list;
	}

	static File file(String path, int size, long time) throws Exception {
		// The file holds zero bytes of the given size; its time is set after writing, because
		// writing sets it to the current time.
		File f = TestSupport.write(new File(Environment.getExternalStorageDirectory(), path), new byte[size]);
		f.setLastModified(time);
		return f;
	}

	static void record(String name, File... files) {
		// Keys are full paths and values file names; commit() writes at once, so an activity built
		// afterwards reads the records.
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences(name, 0).edit();
		for (File f : files) {
			e.putString(f.getPath(), f.getName());
		}
		e.commit();
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	static String names(ListView lv) throws Exception {
		TestSupport.waitFor(() -> true, 0);
		String s = "";
		// Skips the header at position 0 and joins names with spaces; only a header gives "".
		for (int i = 1; i < lv.getCount(); i++) {
			s += ((FileItem) lv.getItemAtPosition(i)).getFileName() + " ";
		}
		return s.trim();
	}

	static Intent tap(ListView lv, int pos) {
		// getChildAt takes an on-screen index, so the first visible position is subtracted; the
		// result is null when the tap starts no activity.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
		return shadowOf((Activity) lv.getContext()).getNextStartedActivity();
	}

	/** Long-presses a row and picks an entry of its context menu. */
	static void menu(ListView lv, int pos, int entry) {
		// The long press opens a list dialog; in these tests entry 0 renames (or removes a
		// favourite), 1 deletes and 2 adds to favourites.
		lv.getChildAt(pos - lv.getFirstVisiblePosition()).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
	}

	static void rename(String name) throws Exception {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.file_name)).setText(name);
		// Sets the name field, then confirms it with ok().
		ok();
	}

	static void ok() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the positive button, queued main-thread work gets one pass so the list can update.
		TestSupport.waitFor(() -> true, 0);
	}

	@Test
	public void recentListIsNewestFirstAndTapOpensTheRowByType() throws Exception {
		File dwg = file("MiniCAD/dwg/a.dwg", 10, NOW - 3000);
		File png = file("Download/b.png", 10, NOW);
		File txt = file("Download/c.txt", 10, NOW - 1000);
		File gone = new File(dwg.getParent(), "gone.dwg");
		// gone.dwg is recorded but never created.
		record("files", dwg, png, txt, gone);
		ActivityFileList list = start();
		ListView lv = (ListView) list.findViewById(R.id.ID_LIST_FILE);
		// Newest first: b.png at NOW, c.txt at NOW - 1000, a.dwg at NOW - 3000, and the missing
		// gone.dwg last.
		assertEquals("b c a gone", names(lv));

		// A picture opens ActivityPicture, another file type gets ACTION_VIEW on its file URI, and
		// a drawing opens the viewer.
		Intent i = tap(lv, 1);
		assertEquals(ActivityPicture.class.getName(), i.getComponent().getClassName());
		assertEquals(png.getPath(), i.getStringExtra("com.melsalio.SQ.PIC_FILE"));
		i = tap(lv, 2);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.fromFile(txt), i.getData());
		i = tap(lv, 3);
		assertEquals(ActivityDrawDwg.class.getName(), i.getComponent().getClassName());
		assertEquals(dwg.getPath(), i.getStringExtra("com.melsalio.SQ.DWG_FILE"));
		// Tapping the missing file starts nothing and shows id_downfile_fillnull followed by its
		// path.
		assertEquals(null, tap(lv, 4));
		assertEquals(list.getString(R.string.id_downfile_fillnull) + gone.getPath(), ShadowToast.getTextOfLatestToast());

		// Child 3 is the row for a.dwg, since the list shows its header at child 0; its share
		// button starts a chooser around a SEND intent.
		lv.getChildAt(3).findViewById(R.id.ID_SHARE).performClick();
		i = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(dwg), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sizeLabelsRoundDownToKbMbGb() throws Exception {
		// 1048576 bytes is exactly 1024 KiB and shows as "1024kb", while 1572864, 1.5 MiB, shows
		// as "1Mb"; the label moves to Mb only above 1 MiB and drops the fraction.
		File kb = file("MiniCAD/dwg/k.dwg", 1048576, NOW);
		File mb = file("MiniCAD/dwg/m.dwg", 1572864, NOW - 1000);
		// 1000 bytes is under 1 KiB and rounds down to "0kb".
		File small = file("MiniCAD/dwg/s.dwg", 1000, NOW - 2000);
		File gb = file("MiniCAD/dwg/g.dwg", 0, NOW - 3000);
		RandomAccessFile raf = new RandomAccessFile(gb, "rw");
		// 3L << 30 is 3 GiB, labelled "3Gb"; setLength grows the file without writing that data
		// from Java, and changes its time, so the time is set again.
		raf.setLength(3L << 30);
		raf.close();
		gb.setLastModified(NOW - 3000);
		record("files", kb, mb, small, gb);
		ListView lv = (ListView) start().findViewById(R.id.ID_LIST_FILE);
		// Labels in row order, newest first: k, m, s, g.
		String[] labels = { "1024kb", "1Mb", "0kb", "3Gb" };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) lv.getChildAt(i + 1).findViewById(R.id.ID_IMG_SIZE)).getText().toString());
		}
	}

	@Test
	public void refreshButtonAndPullScanAllStorage() throws Exception {
		final ActivityFileList list = start();
		final ListView lv = (ListView) list.findViewById(R.id.ID_LIST_FILE);
		// Before any refresh the list holds only "simple".
		assertEquals("simple", names(lv));
		File x = file("Download/x.dwg", 10, NOW);
		list.findViewById(R.id.ID_REF_BTN).performClick();
		// The progress bar shows while the scan runs; x.dwg in Download is then listed and
		// recorded in "files".
		assertEquals(View.VISIBLE, list.findViewById(R.id.ID_REF_PRGRSSBAR).getVisibility());
		assertTrue(TestSupport.waitFor(() -> list.findViewById(R.id.ID_REF_BTN).isShown(), 10000));
		assertEquals("x simple", names(lv));
		assertTrue(prefs("files").contains(x.getPath()));

		// A .DXF file in upper case, two folders deep, is also found by the pull scan; 4 rows are
		// the header and three files.
		File y = file("Other/deep/y.DXF", 10, NOW);
		pull(lv);
		assertEquals(View.VISIBLE, list.findViewById(R.id.ID_REF_PRGRSSBAR).getVisibility());
		assertTrue(TestSupport.waitFor(() -> lv.getCount() == 4 && list.findViewById(R.id.ID_REF_BTN).isShown(), 10000));
		assertEquals("y x simple", names(lv));
		assertTrue(prefs("files").contains(y.getPath()));

		file("Download/z.dwg", 10, NOW);
		// Every AsyncTask now runs on its own thread and is joined, so a scan's background work
		// finishes inside execute(); the check after it shows the list's data is unchanged until
		// the main thread hands it over.
		ShadowPausedAsyncTask.overrideExecutor(r -> { // a scan runs to its end before the main thread goes on
			Thread t = new Thread(r);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// the list's data has not changed behind it (ListView's layout throws on that)
			assertEquals(lv.getCount(), lv.getAdapter().getCount());
		});
		list.findViewById(R.id.ID_REF_BTN).performClick();
		assertTrue(TestSupport.waitFor(() -> list.findViewById(R.id.ID_REF_BTN).isShown(), 10000));
		assertEquals("z y x simple", names(lv));
	}

	@Test
	public void titlePopupSortsByNameAndTimeAndShowsFavourites() throws Exception {
		File a = file("MiniCAD/dwg/a.dwg", 10, NOW - 2000);
		File b = file("MiniCAD/dwg/B.dwg", 10, NOW - 1000);
		File c = file("MiniCAD/dwg/c.dwg", 10, NOW);
		record("files", a, b, c);
		ActivityFileList list = start();
		ListView lv = (ListView) list.findViewById(R.id.ID_LIST_FILE);
		TextView title = (TextView) list.findViewById(R.id.ID_TV_TITLE);
		// By time, newest first: c, B, a.
		assertEquals("c B a", names(lv));
		View popup = popup(list);
		popup.findViewById(R.id.ID_SORT_NAME).performClick();
		// By name the order is "a B c", so case is ignored; a plain string order would put "B"
		// before "a".
		assertEquals("a B c", names(lv));
		// Choosing a sort closes the popup.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		popup(list).findViewById(R.id.ID_COLLECT_FILE).performClick();
		// With no favourites yet, the favourites entry shows id_abrower_fillnull and a space.
		assertEquals(list.getString(R.string.id_abrower_fillnull) + " ", ShadowToast.getTextOfLatestToast());
		// Entry 2 on row 2, B.dwg, adds it to "collect" and shows its name with
		// id_abrower_succcoll.
		menu(lv, 2, 2);
		assertEquals("B" + list.getString(R.string.id_abrower_succcoll) + " ", ShadowToast.getTextOfLatestToast());
		assertEquals("B", prefs("collect").getString(b.getPath(), null));
		popup(list).findViewById(R.id.ID_COLLECT_FILE).performClick();
		assertEquals(list.getString(R.string.file_collects), title.getText().toString());
		assertEquals("B", names(lv));
		list.findViewById(R.id.ID_REF_BTN).performClick();
		// In the favourites view the refresh button only shows id_reFileCol, and a pull starts no
		// scan.
		assertEquals(list.getString(R.string.id_reFileCol), ShadowToast.getTextOfLatestToast());
		pull(lv); // no pulling in the favourites either
		assertEquals(View.GONE, list.findViewById(R.id.ID_REF_PRGRSSBAR).getVisibility());
		// Entry 0 in the favourites view removes the file from "collect" after OK; the list goes
		// empty but keeps the favourites title.
		menu(lv, 1, 0); // removing the last favourite empties the favourites list
		ok();
		assertTrue(prefs("collect").getAll().isEmpty());
		assertEquals("", names(lv));
		assertEquals(1, lv.getChildCount()); // only the header row stays on screen
		assertEquals(list.getString(R.string.file_collects), title.getText().toString());

		popup(list).findViewById(R.id.ID_SORT_TIME).performClick();
		// Sorting by time leaves the favourites and restores the file list title; the file list
		// entry then shows all three recorded files.
		assertEquals(list.getString(R.string.file_list), title.getText().toString());
		assertEquals("c B a", names(lv));
		popup(list).findViewById(R.id.ID_FILE_LISTS).performClick();
		assertEquals(3, lv.getCount() - 1);
	}

	/** Drags the list down by far more than the pull distance. */
	static void pull(ListView lv) {
		long t = SystemClock.uptimeMillis();
		// 300 dp, converted to pixels by the screen density, from y = 10 downward, with event
		// times 50 ms apart.
		float y = 300 * lv.getResources().getDisplayMetrics().density;
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y, 0));
	}

	static View popup(Activity list) {
		// A tap on the title opens the popup; its content view is returned so a test can click its
		// entries.
		list.findViewById(R.id.ID_TV_TITLE).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void contextMenuRenamesDeletesAndProtectsTheSample() throws Exception {
		File sample = file("MiniCAD/dwg/simple.dwg", 10, NOW - 2000);
		File b = file("MiniCAD/dwg/b.dwg", 10, NOW - 1000);
		File a = file("MiniCAD/dwg/a.dwg", 10, NOW);
		ActivityFileList list = start();
		ListView lv = (ListView) list.findViewById(R.id.ID_LIST_FILE);
		assertEquals("a b simple", names(lv));
		String hint = list.getString(R.string.id_filelist_simple);
		// simple.dwg cannot be renamed (0) or deleted (1): both show id_filelist_simple and the
		// file stays.
		menu(lv, 3, 0);
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes the second check see a new toast, not the first one.
		ShadowToast.reset();
		menu(lv, 3, 1);
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertTrue(sample.exists());

		menu(lv, 1, 0);
		// A name of only a space counts as empty.
		rename(" ");
		assertEquals(list.getString(R.string.file_namecannotempty), ShadowToast.getTextOfLatestToast());
		menu(lv, 1, 0);
		// "b" would become b.dwg, which already exists, so the rename is refused and a.dwg stays.
		rename("b");
		assertEquals(list.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(a.exists());
		menu(lv, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(prefs("files").contains(a.getPath())); // refused or cancelled: the record stays
		menu(lv, 1, 0);
		rename("new");
		// The rename keeps the .dwg extension, and the record in "files" moves from the old path
		// to the new one.
		File renamed = new File(a.getParent(), "new.dwg");
		assertTrue(renamed.exists() && !a.exists());
		assertEquals("new b simple", names(lv));
		assertTrue(prefs("files").contains(renamed.getPath()));
		assertFalse(prefs("files").contains(a.getPath()));

		// b.dwg is made a favourite first, so the delete has to remove it from both "files" and
		// "collect".
		menu(lv, 2, 2);
		menu(lv, 2, 1);
		ok();
		assertFalse(b.exists());
		assertEquals("new simple", names(lv));
		assertFalse(prefs("files").contains(b.getPath()));
		assertFalse(prefs("collect").contains(b.getPath()));
	}

	@Test
	public void firstBackShowsTheExitHint() throws Exception {
		ActivityFileList list = start();
		// One back press only shows out_hint and a space; the activity does not finish.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(list.getString(R.string.out_hint) + " ", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
	}

	@Test
	public void slidingMenuOpensEachScreen() throws Exception {
		ActivityFileList list = start();
		View entries = list.findViewById(R.id.ID_S_MENU_OPEN);
		// The down button opens the sliding menu, so its entries are on screen.
		list.findViewById(R.id.ID_DOWN_BTN).performClick();
		assertTrue(entries.isShown());
		assertEquals(ActivityFileExplorer.class.getName(), click(list, R.id.ID_S_MENU_OPEN).getComponent().getClassName());
		Intent i = click(list, R.id.ID_S_MENU_SCAN);
		assertEquals(CaptureActivity.class.getName(), i.getComponent().getClassName());
		// Both scan entries open CaptureActivity, told apart by the SCAN extra "1" or "2".
		assertEquals("1", i.getStringExtra("SCAN"));
		assertEquals("2", click(list, R.id.ID_S_CS_DRAW).getStringExtra("SCAN"));
		i = click(list, R.id.ID_S_ED_DRAW);
		assertEquals(ActivityDownFile.class.getName(), i.getComponent().getClassName());
		// The drawing-of-the-day entry opens ActivityDownFile with CODESTATE set.
		assertTrue(i.getBooleanExtra("com.melsalio.CODESTATE", false));
		assertEquals(ActivityFontDown.class.getName(), click(list, R.id.ID_S_MENU_FONT).getComponent().getClassName());
		assertEquals(ActivityOpinion.class.getName(), click(list, R.id.ID_S_MENU_FEEDBACK).getComponent().getClassName());
		// The file entry closes the sliding menu.
		list.findViewById(R.id.ID_S_MENU_FILE).performClick();
		assertFalse(entries.isShown());
	}

	static Intent click(Activity a, int id) {
		// Returns the intent the click started, or null if it started none.
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}
}
