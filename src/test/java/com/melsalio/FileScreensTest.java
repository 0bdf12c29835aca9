/*
 * Drives the file screens through Robolectric: the explorer opened from the file list's sliding
 * menu, the picture viewer opened from the explorer, and the file add screen opened from the
 * transfer screen. Each screen is built from the intent that the previous screen's click recorded,
 * because a click in Robolectric only records the start. The helpers names() and open() read rows
 * by file name and tap them; open() returns the intent that the tap started, or null. The
 * assertions check results through the latest toast, the recorded started activity and the shared
 * IConstants.REQUEST_DATA list.
 */
package com.melsalio;

import static com.melsalio.FileListTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.activitys.ActivityDrawDwg;
import com.melsalio.activitys.ActivityFileExplorer;
import com.melsalio.activitys.ActivityFileList;
import com.melsalio.activitys.ActivityPicture;
import com.melsalio.activitys.FileAddActivity;
import com.melsalio.activitys.FileTransferActivity;
import com.melsalio.data.FileItem;
import com.polites.android.GestureImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileScreensTest {

	/** The explorer, opened from the file list's sliding menu. */
	static ActivityFileExplorer explorer() throws Exception {
		// The menu click does not bring the explorer up by itself; the intent it recorded is read
		// back from the list activity's shadow and handed to buildActivity.
		ActivityFileList list = FileListTest.start();
		list.findViewById(R.id.ID_S_MENU_OPEN).performClick();
		return Robolectric.buildActivity(ActivityFileExplorer.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
	}

	static String names(ListView lv) throws Exception {
		// The condition is already true and the timeout is zero, so no time is spent waiting; the
		// call is made for whatever waitFor does before its first check, ahead of reading the
		// rows.
		TestSupport.waitFor(() -> true, 0);
		String s = "";
		for (int i = 0; i < lv.getCount(); i++) {
			// Names are joined with single spaces; open() splits on the same separator, so a name
			// containing a space would not be found there.
			s += ((FileItem) lv.getItemAtPosition(i)).getFileName() + " ";
		}
		// An empty list gives "" here; otherwise trim drops the trailing space left by the last
		// append.
		return s.trim();
	}

	/** Taps the row of that name; returns what it started. */
	static Intent open(Activity a, ListView lv, String name) throws Exception {
		// The position is looked up in the space-separated names, and the same number is used as
		// the child index. This works only while the row is laid out and the first visible row is
		// position 0, which holds for the short lists in these tests.
		int i = Arrays.asList(names(lv).split(" ")).indexOf(name);
		lv.performItemClick(lv.getChildAt(i), i, i);
		// Null when the tap started nothing, as happens when a folder is entered or a toast is
		// shown instead.
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The external storage root, which the explorer shows first and returns to on "up".
	 */
	static String path() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	@Test
	public void explorerBrowsesFoldersAndOpensFilesByType() throws Exception {
		File dwg = file("Download/d.dwg", 10, 0);
		File png = file("Download/p.png", 10, 0);
		File txt = file("Download/t.txt", 10, 0);
		File gone = file("Download/u.txt", 10, 0);
		file("a.txt", 10, 0);
		ActivityFileExplorer ex = explorer();
		ListView lv = ex.getListView();
		TextView at = (TextView) ex.findViewById(R.id.current_path_view);
		assertEquals(path(), at.getText().toString());
		// MiniCAD is listed although this test does not create it; the expected order is Download,
		// MiniCAD, a.txt.
		assertEquals("Download MiniCAD a.txt", names(lv));
		// Entering a folder starts no activity; the list and the path line change in place.
		assertEquals(null, open(ex, lv, "Download"));
		assertEquals(dwg.getParent(), at.getText().toString());
		assertEquals("d.dwg p.png t.txt u.txt", names(lv));

		// The extension decides the target: .dwg goes to ActivityDrawDwg with the DWG_FILE extra,
		// .png goes to ActivityPicture with the PIC_FILE extra, and any other file gets a plain
		// ACTION_VIEW on its file URI.
		Intent i = open(ex, lv, "d.dwg");
		assertEquals(ActivityDrawDwg.class.getName(), i.getComponent().getClassName());
		assertEquals(dwg.getPath(), i.getStringExtra("com.melsalio.SQ.DWG_FILE"));
		i = open(ex, lv, "p.png");
		assertEquals(ActivityPicture.class.getName(), i.getComponent().getClassName());
		assertEquals(png.getPath(), i.getStringExtra("com.melsalio.SQ.PIC_FILE"));
		i = open(ex, lv, "t.txt");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.fromFile(txt), i.getData());
		// no app views text (the host's filter match skips the viewer's .dwg path pattern)
		shadowOf(ex.getPackageManager()).removeActivity(new ComponentName(ex, ActivityDrawDwg.class));
		// With checkActivities on, startActivity throws when no activity resolves the intent, so
		// the explorer's no-viewer branch runs and shows the id_openFileType toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(null, open(ex, lv, "t.txt"));
		assertEquals(ex.getString(R.string.id_openFileType), ShadowToast.getTextOfLatestToast());
		// The row for u.txt stays in the already loaded list; tapping it finds no file and shows
		// id_downfile_fillnull followed by the path.
		gone.delete();
		assertEquals(null, open(ex, lv, "u.txt"));
		assertEquals(ex.getString(R.string.id_downfile_fillnull) + gone.getPath(), ShadowToast.getTextOfLatestToast());

		ex.findViewById(R.id.path_pane_up_level).performClick();
		assertEquals(path(), at.getText().toString());
		ex.findViewById(R.id.back_home).performClick();
		assertTrue(ex.isFinishing());
	}

	/**
	 * Builds one MotionEvent with a pointer for each x,y pair, using ids 0, 1 and so on. For
	 * example, touch(ACTION_MOVE, 50, 100, 250, 100) gives pointer 0 at (50,100) and pointer 1 at
	 * (250,100). An odd trailing value is dropped by the integer division.
	 */
	static MotionEvent touch(int action, float... xy) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// Down time, event time, meta state, button state, device id, edge flags, source and flags
		// are all 0; both precisions are 1.
		return MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Matrix values are in row-major order: index 0 is the x scale, 2 the x translation, 4 the y
	 * scale and 5 the y translation.
	 */
	static float[] matrix(GestureImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m;
	}

	@Test
	public void pictureShowsZoomsTogglesTheBarResetsAndShares() throws Exception {
		File png = new File(path(), "Download/p.png");
		png.getParentFile().mkdirs();
		// A 40×20 RGB image, written through the JVM's ImageIO, because the test runs outside a
		// device.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		ActivityFileExplorer ex = explorer();
		open(ex, ex.getListView(), "Download");
		ActivityPicture pic = Robolectric.buildActivity(ActivityPicture.class,
				open(ex, ex.getListView(), "p.png")).setup().get();
		GestureImageView view = (GestureImageView) pic.findViewById(R.id.dmImageView);
		assertEquals(40, view.getDrawable().getIntrinsicWidth());
		float[] fit = matrix(view);
		// The fitted scale makes the 40-pixel width fill the view to within one pixel. For
		// example, a 480-pixel view needs a scale of 12.
		assertEquals(view.getWidth(), fit[0] * 40, 1);

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 130));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 130));
		// A one-finger drag from (100,100) to (150,130) moves the image by exactly (+50, +30), and
		// the scale stays the same.
		assertEquals(fit[2] + 50, matrix(view)[2], 0.01);
		assertEquals(fit[5] + 30, matrix(view)[5], 0.01);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The pointer index goes in bits 8 and up of the action, so 1 << 8 marks the second finger
		// going down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 100, 100, 200, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		// The fingers move from 100 px apart (100 to 200) to 200 px apart (50 to 250). The
		// distance doubles, and so does the scale.
		assertEquals(fit[0] * 2, matrix(view)[0], 0.01);
		// The bar is still shown after drags and pinches; the next step shows that a plain tap
		// hides it.
		assertTrue(pic.getActionBar().isShowing());

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		// A down and an up at the same point count as a tap, which hides the action bar.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		assertFalse(pic.getActionBar().isShowing());
		pic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the bar slides in
		assertTrue(pic.getActionBar().isShowing());

		shadowOf(pic).clickMenuItem(R.id.ID_TOOL_RESET1);
		// Reset brings back exactly the fitted matrix, undoing both the drag and the pinch.
		assertTrue(Arrays.equals(fit, matrix(view)));
		shadowOf(pic).clickMenuItem(R.id.ID_TOOL_FXTZ1);
		// The share item starts a chooser; the ACTION_SEND intent is carried inside it as
		// EXTRA_INTENT, with the PNG's file URI as the stream.
		Intent send = shadowOf(pic).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));

		pic = Robolectric.buildActivity(ActivityPicture.class, new Intent()
				.putExtra("com.melsalio.SQ.PIC_FILE", path() + "/Download/t.txt")).setup().get();
		assertEquals(pic.getString(R.string.id_openFileType), ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityFileList.class.getName(),
				shadowOf(pic).getNextStartedActivity().getComponent().getClassName());
		shadowOf(pic).clickMenuItem(R.id.ID_TOOL_RESET1); // nothing shown, nothing to reset
	}

	/** The file add screen, opened from the transfer screen's add button. */
	static FileAddActivity fileAdd(File... recent) throws Exception {
		// The recorded files become the add list's rows; two files give two rows.
		FileListTest.record("files", recent);
		TestSupport.bindService();
		// The transfer screen's add button is what opens the add screen; the add screen is built
		// from the intent it recorded.
		FileTransferActivity tr = Robolectric.buildActivity(FileTransferActivity.class,
				new Intent().putExtra("xml", "AB12CD")).setup().get();
		tr.findViewById(R.id.ID_FILE_TRANSTER_ADD).performClick();
		return Robolectric.buildActivity(FileAddActivity.class,
				shadowOf(tr).getNextStartedActivity()).setup().get();
	}

	@Test
	public void fileAddAddsTheChosenPathAndCloses() throws Exception {
		File a = file("MiniCAD/dwg/a.dwg", 10, 0);
		FileAddActivity add = fileAdd(a, file("Download/b.png", 10, 0));
		ListView lv = (ListView) add.findViewById(R.id.file_add_list);
		assertEquals(2, lv.getCount());
		add.findViewById(R.id.file_add_ok).performClick();
		// Pressing OK with no row chosen only shows on_file_selector; the screen stays open.
		assertEquals(add.getString(R.string.on_file_selector), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// Rows are named without their extension, so a.dwg is tapped as "a".
		open(add, lv, "a");
		add.findViewById(R.id.file_add_ok).performClick();
		assertEquals(Arrays.asList(a.getPath()), IConstants.REQUEST_DATA);
		assertTrue(add.isFinishing());
	}

	@Test
	public void fileAddSelectsAllOrNoneAndAddsEachPathOnce() throws Exception {
		File a = file("MiniCAD/dwg/a.dwg", 10, 0);
		File b = file("Download/b.png", 10, 0);
		FileAddActivity add = fileAdd(a, b);
		// The path is put in the shared list in advance, to show that adding a again does not
		// create a second entry.
		IConstants.REQUEST_DATA.add(a.getPath());
		ListView lv = (ListView) add.findViewById(R.id.file_add_list);
		add.findViewById(R.id.file_all_select).performClick();
		// The second "select all" click undoes the first, so nothing is chosen and OK shows the
		// toast again.
		add.findViewById(R.id.file_all_select).performClick();
		add.findViewById(R.id.file_add_ok).performClick();
		assertEquals(add.getString(R.string.on_file_selector), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		lv.getChildAt(0).findViewById(R.id.ID_FILE_CHEACK).performClick();
		assertTrue(((FileItem) lv.getItemAtPosition(0)).ismChecked());
		// With one row already checked, "select all" checks every row instead of clearing them.
		add.findViewById(R.id.file_all_select).performClick();
		add.findViewById(R.id.file_add_ok).performClick();
		// Two entries: a from before, not added twice, and b, which was just added.
		assertEquals(2, IConstants.REQUEST_DATA.size());
		assertTrue(IConstants.REQUEST_DATA.contains(b.getPath()));
		assertTrue(add.isFinishing());
	}
}
