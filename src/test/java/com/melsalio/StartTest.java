/*
 * Launches the app as the launcher would and follows its first start. The splash screen starts
 * ServiceOdaCad with a start type, copies a sample drawing and two fonts into MiniCAD on the
 * mounted storage, and then finishes. It starts the file list, which is checked to show the
 * sample.
 */
package com.melsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.activitys.ActivityFileList;
import com.melsalio.activitys.SplashActivity;
import com.melsalio.services.ServiceOdaCad;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherCopiesSampleAndFontsThenListsTheSample() throws Exception {
		// The copied files checked below are read from this storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.melsalio");
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceOdaCad.class.getName(), service.getComponent().getClassName());
		// 1005 is the start type the splash screen is expected to send; 0 is the default when the
		// extra is missing.
		assertEquals(1005, service.getIntExtra("com.melsalio.SQ.START_SERVICE_TYPE", 0));

		// The copying goes on while waitFor idles the main looper; the splash screen finishes once
		// it has started the file list.
		assertTrue(TestSupport.waitFor(() -> splash.isFinishing(), 10000));
		File root = Environment.getExternalStorageDirectory();
		assertTrue(new File(root, "MiniCAD/dwg/simple.dwg").length() > 0);
		assertTrue(new File(root, "MiniCAD/font/txt.shx").length() > 0);
		assertTrue(new File(root, "MiniCAD/font/gbcbig.shx").length() > 0);

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityFileList.class.getName(), next.getComponent().getClassName());
		final ActivityFileList list = Robolectric.buildActivity(ActivityFileList.class, next).setup().get();
		final ListView view = (ListView) list.findViewById(R.id.ID_LIST_FILE);
		// The list fills asynchronously. Its count of two includes one row before the sample, so
		// the sample is read at position 1.
		assertTrue(TestSupport.waitFor(() -> view.getAdapter().getCount() == 2, 10000));
		View row = view.getAdapter().getView(1, null, view);
		assertEquals("simple", ((TextView) row.findViewById(R.id.ID_IMG_TITLE)).getText().toString());
	}
}
