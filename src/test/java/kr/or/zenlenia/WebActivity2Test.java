/*
 * Checks WebActivity2, the viewer for outside pages, and its bar of image buttons. open() first
 * builds WebActivity so that its static webview exists for home and settings to reload, then opens
 * WebActivity2 with a url and a mainBool extra. Back, forward and reload act on WebActivity2's
 * static webview, and close finishes it. Home and settings load site pages in WebActivity's
 * webview when mainBool is "true"; when it is "false", settings starts WebActivity with the target
 * placed in its static url.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivity2Test {

	private WebActivity2 open(String mainBool) {
		WebActivity.url = "";
		Robolectric.buildActivity(WebActivity.class).setup();
		return Robolectric.buildActivity(WebActivity2.class,
				new Intent().putExtra("url", "http://news.example.org/a").putExtra("mainBool", mainBool)).setup().get();
	}

	@Test
	public void barButtonsDriveThePage() {
		WebActivity2 outside = open("true");
		ShadowWebView page = shadowOf(WebActivity2.webview);
		assertEquals("http://news.example.org/a", page.getLastLoadedUrl());
		// Two history entries give back and forward somewhere to go; only the number of calls is
		// checked.
		page.pushEntryToHistory("http://news.example.org/a");
		page.pushEntryToHistory("http://news.example.org/b");
		outside.findViewById(R.id.imageView5).performClick();
		assertEquals(1, page.getGoBackInvocations());
		outside.findViewById(R.id.imageView6).performClick();
		assertEquals(1, page.getGoForwardInvocations());
		outside.findViewById(R.id.imageView7).performClick();
		assertEquals(1, page.getReloadInvocations());
		outside.findViewById(R.id.imageView4).performClick();
		assertTrue(outside.isFinishing());
	}

	@Test
	public void homeAndSettingReturnToTheSite() {
		WebActivity2 fromSite = open("true");
		// The reference is kept because the next open() builds a new WebActivity and replaces
		// WebActivity.webview.
		WebView home = WebActivity.webview;
		fromSite.findViewById(R.id.imageView2).performClick();
		assertEquals("http://app-host.example/m2014/index.php", shadowOf(home).getLastLoadedUrl());
		assertTrue(fromSite.isFinishing());

		fromSite = open("true");
		fromSite.findViewById(R.id.imageView3).performClick();
		assertEquals("http://portal.example/m2014/mypage/mypage.html", shadowOf(WebActivity.webview).getLastLoadedUrl());

		// With mainBool "false", settings must start WebActivity itself, handing the page over
		// through the static url, and then finish.
		WebActivity2 fromPush = open("false");
		fromPush.findViewById(R.id.imageView3).performClick();
		Intent back = shadowOf(fromPush).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("http://portal.example/m2014/mypage/mypage.html", WebActivity.url);
		assertTrue(fromPush.isFinishing());
	}
}
