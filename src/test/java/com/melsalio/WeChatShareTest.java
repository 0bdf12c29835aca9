/*
 * Opens the file list's sliding menu and clicks its share entry twice. The first click comes while
 * no com.tencent.mm package is installed and only shows a toast. The second comes after that
 * package is installed and starts a share intent aimed at it, carrying the share title and a
 * description that ends in the app page link.
 */
package com.melsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.melsalio.activitys.ActivityFileList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The sliding menu's WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class WeChatShareTest {

	@Test
	public void sharesAppPageThroughWechatOnlyWhenInstalled() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityFileList list = Robolectric.buildActivity(ActivityFileList.class).setup().get();
		list.findViewById(R.id.ID_DOWN_BTN).performClick();
		list.findViewById(R.id.ID_S_MENU_WEBCHAT).performClick();
		// The toast's text is the string with a space appended.
		assertEquals(list.getString(R.string.wx_share_isinstall) + " ", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Installing a PackageInfo for com.tencent.mm in the shadow package manager is what lets
		// the second click go ahead.
		shadowOf(list.getPackageManager()).installPackage(wechat);
		list.findViewById(R.id.ID_S_MENU_WEBCHAT).performClick();
		Intent sent = shadowOf(list).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals(list.getString(R.string.wx_share_title), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(list.getString(R.string.wx_share_description)));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.cadshare.example/app.html"));
	}
}
