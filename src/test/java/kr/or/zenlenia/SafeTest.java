/*
 * Checks the first-aid screen Safe. It must start on a page bundled in the app's assets, load
 * followed links in the same WebView, and send a link to the site's first-aid index back to the
 * bundled page. It also checks that the home button returns to that page and that back finishes
 * the screen when there is no history.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeTest {

	@Test
	public void firstAidIsTheBundledPage() throws Exception {
		Safe safe = Robolectric.buildActivity(Safe.class).setup().get();
		String asset = "file:///android_asset/html/index_firstaid.html";
		assertEquals(asset, Device.loaded(safe));
		// Confirms that the asset exists and carries the first-aid title, so the loaded URL points
		// at real content.
		assertTrue(new String(safe.getAssets().open("html/index_firstaid.html").readAllBytes(), "UTF-8").contains("<title>응급처치</title>"));

		Device.link(safe, "http://app-host.example/apps/firstaid/burn.html");
		assertEquals("http://app-host.example/apps/firstaid/burn.html", Device.loaded(safe));
		// The dialog opened for the first link is kept so the test can check that it is dismissed
		// when the index link is redirected to the asset.
		MyProgressDialog loading = safe.progressDialog;
		Device.link(safe, "http://app-host.example/apps/index_firstaid.html");
		assertEquals(asset, Device.loaded(safe));
		assertFalse(loading.isShowing());

		android.webkit.WebView page = (android.webkit.WebView) safe.findViewById(R.id.WebView01);
		// canGoBack is set before onPageFinished, so the home button is shown; with it false
		// later, back has no history and finishes the activity.
		shadowOf(page).setCanGoBack(true);
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://app-host.example/apps/firstaid/burn.html");
		assertEquals(View.VISIBLE, safe.findViewById(R.id.homeButton).getVisibility());
		safe.findViewById(R.id.homeButton).performClick();
		assertEquals(asset, Device.loaded(safe));
		shadowOf(page).setCanGoBack(false);
		safe.findViewById(R.id.backButton).performClick();
		assertTrue(safe.isFinishing());
	}
}
