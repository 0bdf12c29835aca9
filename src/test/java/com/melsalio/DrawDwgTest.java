/*
 * Drives ActivityDrawDwg, reached by tapping a drawing in ActivityFileList, and checks what
 * reaches the native renderer by reading the trace it appends to the file named by
 * TEIGHA_STUB_LOG. Drawings are byte strings built by dwg() from a fixed header and NUL-ended
 * names; the tests pass font names and "LAYER:" entries and then look for them in the viewer's
 * menus, the trace and the queued font downloads. setUp notes the log's length so trace() sees
 * only the current test's lines. Service start intents are drained by started() and sorted by
 * their START_SERVICE_TYPE value; ServiceOdaCad is then built and fed those intents by hand.
 */
package com.melsalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.eltalia.android.TeighaDWGJni;
import com.melsalio.activitys.ActivityDrawDwg;
import com.melsalio.activitys.ActivityFileList;
import com.melsalio.data.FileItem;
import com.melsalio.services.ServiceOdaCad;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DrawDwgTest {
	/**
	 * The environment variable must be set: new File(null) throws, and the class then fails to
	 * load.
	 */
	private static final File LOG = new File(System.getenv("TEIGHA_STUB_LOG"));
	private long mark;
	private File root;
	private ActivityFileList list;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = Environment.getExternalStorageDirectory();
		// The log file is shared by every test in the run, so bytes before this offset belong to
		// earlier tests.
		mark = LOG.length();
	}

	/** The renderer's trace since the test began. */
	private String trace() throws Exception {
		RandomAccessFile f = new RandomAccessFile(LOG, "r");
		// Reads from mark to the current end; the int cast means the new part must stay under 2
		// GB. The bytes are decoded with the platform's default charset.
		byte[] b = new byte[(int) (f.length() - mark)];
		f.seek(mark);
		f.readFully(b);
		f.close();
		return new String(b);
	}

	private void waitTrace(final String line) throws Exception {
		// The awaited line is the assertion's message, so a timeout names the missing trace line;
		// polls for up to 5 s.
		assertTrue(line, TestSupport.waitFor(() -> trace().contains(line), 5000));
	}

	private static byte[] dwg(String... names) {
		// Each name ends with a NUL: dwg("a", "b") gives the header, NUL, "a", NUL, "b", NUL;
		// dwg() with no names gives the header followed by two NULs.
		return ("AC1015\0" + String.join("\0", names) + "\0").getBytes();
	}

	/** Puts the drawing in MiniCAD/dwg, taps it in the file list and runs the viewer it starts. */
	private ActivityDrawDwg open(String name, byte[] data) throws Exception {
		// Written before the list is built, so the list's scan can find the file.
		final File file = TestSupport.write(new File(root, "MiniCAD/dwg/" + name), data);
		list = Robolectric.buildActivity(ActivityFileList.class).setup().get();
		final ListView view = (ListView) list.findViewById(R.id.ID_LIST_FILE);
		final int[] row = { -1 };
		assertTrue(TestSupport.waitFor(() -> {
			// Starts at 1 because position 0 is the header row; the list fills in the background,
			// so the search is repeated for up to 10 s until the file's row appears.
			for (int i = 1; i < view.getAdapter().getCount(); i++) {
				if (((FileItem) view.getAdapter().getItem(i)).getPathName().equals(file.getPath())) {
					row[0] = i;
				}
			}
			return row[0] > 0;
		}, 10000));
		// The position doubles as the row id; the list answers the click by starting the viewer,
		// which Robolectric only records.
		view.performItemClick(view.getAdapter().getView(row[0], null, view), row[0], row[0]);
		Intent next = shadowOf(list).getNextStartedActivity();
		// The viewer is built from the recorded intent because Robolectric does not launch
		// activities itself.
		return Robolectric.buildActivity(ActivityDrawDwg.class, next).setup().get();
	}

	/** Waits for render finished (1003): from then on the viewer lets its menu open. */
	private static Menu rendered(final ActivityDrawDwg dwg) throws Exception {
		final Menu menu = shadowOf(dwg).getOptionsMenu();
		// onMenuOpened is polled until it returns true; the same menu object is returned, so later
		// lookups see its rebuilt submenus.
		assertTrue(TestSupport.waitFor(() -> dwg.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu), 10000));
		return menu;
	}

	private static List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/** The services started so far (recorded by the host). */
	private static List<Intent> started() {
		List<Intent> intents = new ArrayList<Intent>();
		Intent i;
		// Each call removes the intent it returns, so draining here hides these intents from any
		// later call.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			intents.add(i);
		}
		return intents;
	}

	private static List<String> fontsQueued(List<Intent> intents) {
		List<String> fonts = new ArrayList<String>();
		for (Intent i : intents) {
			// Intents without the type extra read as 0 and are skipped; only type 1001 carries a
			// font name.
			if (i.getIntExtra("com.melsalio.SQ.START_SERVICE_TYPE", 0) == 1001) {
				fonts.add(i.getStringExtra("com.melsalio.SQ.SERVICE_FONT_FILE"));
			}
		}
		return fonts;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static MotionEvent touch(int action, float... xy) {
		// The arguments are x,y pairs, one per pointer, with ids 0, 1 and so on:
		// touch(ACTION_MOVE, 0, 0, 60, 80) makes two pointers at (0,0) and (60,80).
		PointerProperties[] props = new PointerProperties[xy.length / 2];
		PointerCoords[] coords = new PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void opensWithItsFontListThenTheMenuListsLayersAndLayouts() throws Exception {
		// The font map sends old.shx to new.shx; the drawing names old.shx but the queued download
		// is new.shx, so the map is applied before queueing.
		TestSupport.write(new File(root, "MiniCAD/font/.font100.xml"),
				"<fonts><font src=\"old.shx\" dst=\"new.shx\"/></fonts>".getBytes());
		final ActivityDrawDwg dwg = open("plan.dwg", dwg("old.shx", "LAYER:Walls"));
		final View ring = dwg.findViewById(R.id.tasks_view);
		// The tasks_view ring is hidden once loading is over.
		assertTrue(TestSupport.waitFor(() -> ring.getVisibility() == View.GONE, 5000));
		Menu menu = rendered(dwg);
		// The layer submenu starts with "0" although the drawing names only Walls; the trace below
		// counts 2 layers.
		assertEquals(Arrays.asList("0", "Walls"), titles(menu.findItem(R.id.ID_TOOL_XZTC).getSubMenu()));
		assertEquals(Arrays.asList("Model", "Layout1"), titles(menu.findItem(R.id.ID_TOOL_BJKJ).getSubMenu()));
		assertEquals(Arrays.asList("new.shx"), fontsQueued(started()));
		assertTrue(trace().contains("plan.dwg fonts=1 layers=2 ok"));
	}

	@Test
	public void menuAndTouchReachTheRenderer() throws Exception {
		ActivityDrawDwg dwg = open("plan.dwg", dwg("LAYER:Walls"));
		Menu menu = rendered(dwg);
		View view = dwg.findViewById(R.id.ID_VIEW_RENDER);
		menu.performIdentifierAction(R.id.ID_TOOL_RESET, 0);
		waitTrace("zoomExtents scale=1.000000 offset=0.000000,0.000000 ok");
		Menu layers = menu.findItem(R.id.ID_TOOL_XZTC).getSubMenu();
		// Layer item 1 is Walls; toggled twice it goes off and then back on, and it shows in the
		// trace as layer 2.
		layers.performIdentifierAction(1, 0);
		waitTrace("setLayerCheck 2 1 off");
		layers.performIdentifierAction(1, 0);
		waitTrace("setLayerCheck 2 0 on");

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 50));
		// A one-finger drag from (10,10) to (30,50) moves the view by the difference, 20 by 40.
		waitTrace("dolly 20.000000 40.000000");
		// Pointer index 1 goes down at (30,40) while pointer 0 stays at (0,0), a spread of 50;
		// moving it to (60,80) makes a spread of 100, so the zoom factor is 100 / 50 = 2.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 60, 80));
		waitTrace("zoom 2.000000");

		menu.performIdentifierAction(R.id.ID_TOOL_FXTZ, 0);
		// The share entry starts a chooser whose wrapped SEND intent carries the drawing's file
		// URI as its stream.
		Intent send = shadowOf(dwg).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(root, "MiniCAD/dwg/plan.dwg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// The host's part: a real surface has a frame, Robolectric's fake holder has none.
		Field holder = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
		// Swaps the private fakeSurfaceHolder inside Robolectric's SurfaceView shadow by
		// reflection, so the field name must match the Robolectric in use; the renderer rebuilt
		// after the layout change then gets 320 by 480.
		holder.setAccessible(true);
		holder.set(Shadow.extract(view), new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, 320, 480);
			}
		});
		// Layout item 1 is Layout1, after Model at index 0.
		menu.findItem(R.id.ID_TOOL_BJKJ).getSubMenu().performIdentifierAction(1, 0);
		waitTrace("setLayout Layout1 current=Layout1 ok");
		waitTrace("createRenderer 320 480 layout=Layout1 ok");
	}

	@Test
	public void renderFailureOrNotADrawingEndsInItsDialog() throws Exception {
		TestSupport.write(new File(root, "MiniCAD/dwg/notes.dwg"), "hello".getBytes());
		// A drawing with no names still renders, so the menu opens; the render-failed broadcast
		// (1002) then comes from the test, not from the renderer.
		final ActivityDrawDwg dwg = open("plan.dwg", dwg());
		rendered(dwg);
		dwg.sendBroadcast(new Intent("com.melsalio.SQ.BROADCAST_MESSAGE")
				.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE", 1002));
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
		final AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.render_fail), shadowOf(failed).getMessage());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Pressing OK on the failure dialog finishes the viewer.
		assertTrue(TestSupport.waitFor(() -> dwg.isFinishing(), 1000));

		final ActivityDrawDwg notes = open("notes.dwg", "hello".getBytes());
		// getLatestAlertDialog would still return the first dialog, so the wait is for a different
		// one.
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed, 5000));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.file_open_fail), shadowOf(dialog).getMessage());
		// The progress layout is hidden once the open has failed.
		assertEquals(View.GONE, notes.findViewById(R.id.ID_LAYOUT_PRGRSS).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> notes.isFinishing(), 1000));
		// The renderer was handed notes.dwg and logged its failure.
		assertTrue(trace().contains("notes.dwg fail"));

		File txt = TestSupport.write(new File(root, "Download/notes.txt"), "hello".getBytes());
		// A .txt path handed straight to the viewer is turned away with a toast and the file list
		// is started instead.
		ActivityDrawDwg other = Robolectric.buildActivity(ActivityDrawDwg.class,
				new Intent().putExtra("com.melsalio.SQ.DWG_FILE", txt.getPath())).setup().get();
		assertEquals(string(R.string.id_openFileType), ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityFileList.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		// waitFor returns false only after its full second, so this checks that no trace line
		// names the text file within that time.
		assertFalse(TestSupport.waitFor(() -> trace().contains("notes.txt"), 1000)); // not opened
	}

	@Test
	public void layerStateIsKeptWhenTheMenuIsRebuilt() throws Exception {
		ActivityDrawDwg dwg = open("plan.dwg", dwg("LAYER:Walls", "LAYER:Doors"));
		rendered(dwg).findItem(R.id.ID_TOOL_XZTC).getSubMenu().performIdentifierAction(1, 0);
		waitTrace("setLayerCheck 2 1 off");
		// Rebuilding the menu must keep the layers' on/off state: Walls was switched off, so the
		// next tap on it switches it on.
		dwg.invalidateOptionsMenu();
		Menu layers = rendered(dwg).findItem(R.id.ID_TOOL_XZTC).getSubMenu();
		assertEquals(Arrays.asList("0", "Walls", "Doors"), titles(layers));
		layers.performIdentifierAction(1, 0);
		waitTrace("setLayerCheck 2 0 on");
		// Doors is menu item 2 and appears as layer 3 in the trace.
		layers.performIdentifierAction(2, 0);
		waitTrace("setLayerCheck 3 1 off");
	}

	@Test
	public void fontsTheRendererAsksForAreDownloadedAndAnnounced() throws Exception {
		File data = TestSupport.tempDir();
		byte[] font = "shape font".getBytes();
		TestSupport.write(new File(data, "fonts/myfont.shx"), font);
		StubServer server = TestSupport.startServer(data);
		try {
			// The drawing names three fonts, but only myfont.shx is queued for download.
			rendered(open("plan.dwg", dwg("myfont.shx", "hztxt.shx", "txt.shx")));
			// The viewer cleans the queue (1003), the renderer queues its font (1001), the open starts it (1002).
			List<Intent> intents = started();
			assertEquals(Arrays.asList("myfont.shx"), fontsQueued(intents));
			// The last intent started is type 1002, which comes after the font requests.
			assertEquals(1002, intents.get(intents.size() - 1).getIntExtra("com.melsalio.SQ.START_SERVICE_TYPE", 0));
			ServiceOdaCad service = Robolectric.buildService(ServiceOdaCad.class).create().get();
			// Robolectric does not run started services, so the recorded intents are replayed into
			// a service built here, in the order they were started.
			for (Intent intent : intents) {
				service.onStartCommand(intent, 0, 1);
			}
			final File file = new File(root, "MiniCAD/font/myfont.shx");
			// The download runs in the background, so the test polls up to 10 s for the
			// font_updated toast before reading the file.
			assertTrue(TestSupport.waitFor(() -> string(R.string.font_updated).equals(ShadowToast.getTextOfLatestToast()), 10000));
			assertArrayEquals(font, Files.readAllBytes(file.toPath()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void fontQueueSkipsReplacedFontsAndDuplicates() throws Exception {
		for (String font : new String[] { "TXT.SHX", "romans.shx", "hzfs.shx", "big.ttc", "a.shx" }) {
			// Feeds font names straight to the static callback; of these five only a.shx is
			// queued, and the other four are left out.
			TeighaDWGJni.onPushFontFile(font);
		}
		List<Intent> intents = started();
		assertEquals(Arrays.asList("a.shx"), fontsQueued(intents));
		ServiceOdaCad service = Robolectric.buildService(ServiceOdaCad.class).create().get();
		// The service's private queue is read by reflection.
		Field queue = ServiceOdaCad.class.getDeclaredField("mFontFileList");
		queue.setAccessible(true);
		// Each intent is a copy of the queued 1001 intent with another font name; A.SHX after
		// a.shx is dropped, so names are compared without regard to case, and b.shx follows a.shx
		// in order.
		for (String font : new String[] { "a.shx", "A.SHX", "b.shx" }) {
			service.onStartCommand(new Intent(intents.get(0)).putExtra("com.melsalio.SQ.SERVICE_FONT_FILE", font), 0, 1);
		}
		assertEquals(Arrays.asList("a.shx", "b.shx"), queue.get(service));
		// A type 1003 start empties the queue.
		service.onStartCommand(new Intent().putExtra("com.melsalio.SQ.START_SERVICE_TYPE", 1003), 0, 1);
		assertEquals(0, ((List<?>) queue.get(service)).size());
	}

	@Test
	public void tianzhengEntryConvertsToT3AndTheFileListShowsIt() throws Exception {
		File data = TestSupport.tempDir();
		StubServer server = TestSupport.startServer(data);
		try {
			// A drawing naming _ArchTick makes the conversion item visible and shows the
			// tianzheng_hiti toast.
			byte[] drawing = dwg("_ArchTick", "LAYER:Walls");
			final Menu menu = rendered(open("plan.dwg", drawing));
			assertTrue(TestSupport.waitFor(() -> menu.findItem(R.id.ID_TOOL_TZZH).isVisible(), 5000));
			assertEquals(string(R.string.tianzheng_hiti), ShadowToast.getTextOfLatestToast());
			menu.performIdentifierAction(R.id.ID_TOOL_TZZH, 0);
			assertEquals(string(R.string.tianzheng_converting), ShadowToast.getTextOfLatestToast());
			// The upload is stored, then a java.util.Timer polls after 15 s of wall time (no host
			// scheduler drives it), downloads the conversion and announces it (1005).
			final ListView view = (ListView) list.findViewById(R.id.ID_LIST_FILE);
			// list is the file list built by open(); 3 rows are the header, plan.dwg and
			// plan_t3.dwg. The 25 s wait leaves room for the 15 s poll and the download after it.
			assertTrue(TestSupport.waitFor(() -> view.getAdapter().getCount() == 3, 25000));
			// Row 1 is the newest file, the converted plan_t3.dwg saved beside the original.
			File t3 = new File(((FileItem) view.getAdapter().getItem(1)).getPathName());
			assertEquals(new File(root, "MiniCAD/dwg/plan_t3.dwg"), t3);
			// The converted file holds the same bytes as the drawing sent.
			assertArrayEquals(drawing, Files.readAllBytes(t3.toPath()));
			assertEquals(string(R.string.convert_success) + "plan_t3.dwg", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	@Test
	public void conversionNeedsADrawingNotYetT3AndNetwork() throws Exception {
		TestSupport.write(new File(root, "MiniCAD/dwg/plan.dwg"), dwg());
		final Menu t3 = rendered(open("plan_t3.dwg", dwg()));
		// For plan_t3.dwg the conversion item stays hidden throughout the 1 s wait.
		assertFalse(TestSupport.waitFor(() -> t3.findItem(R.id.ID_TOOL_TZZH).isVisible(), 1000));
		final ActivityDrawDwg dwg = open("plan.dwg", dwg());
		final Menu menu = rendered(dwg);
		assertTrue(TestSupport.waitFor(() -> menu.findItem(R.id.ID_TOOL_TZZH).isVisible(), 5000));
		// With no active network, choosing the conversion only shows the network_abnormal toast.
		shadowOf((ConnectivityManager) dwg.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu.performIdentifierAction(R.id.ID_TOOL_TZZH, 0);
		assertEquals(string(R.string.network_abnormal), ShadowToast.getTextOfLatestToast());
	}
}
