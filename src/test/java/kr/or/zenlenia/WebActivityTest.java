/*
 * Checks WebActivity on start: it must load the site's home page into its static webview and
 * register the fileselect JavaScript interface as a GalleryFile. The back key must be pressed
 * twice, since the first press only shows the exit toast and keeps the activity, while the second
 * finishes it.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import app.hybrid.util.GalleryFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Test
	public void loadsHomeAndBackTwiceExits() {
		// The static url outlives each activity and another test may have set it, so it is cleared
		// first.
		WebActivity.url = "";
		WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		assertEquals("http://app-host.example/m2014/index.php", shadowOf(WebActivity.webview).getLastLoadedUrl());
		assertTrue(shadowOf(WebActivity.webview).getJavascriptInterface("fileselect") instanceof GalleryFile);

		// Two presses in a row with no time passing between them.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("'뒤로가기' 한 번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
