/*
 * Tests the WebViewClient and WebChromeClient that WebActivity's webview is given. It checks which
 * links leave for the dialer, the store, another app or WebActivity2 and which stay, and the
 * phone_id added to mypage. It also covers the JavaScript alert and confirm dialogs, the progress
 * bar, and the dialog shown on back without a network. setUp resets the static WebActivity.url and
 * WebActivity2.action_boolean, builds WebActivity and keeps its client. follow() requires that the
 * client handles a url itself and returns the intent it started.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import app.hybrid.webview.setup.WebViewSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewSetupTest {

	/**
	 * Both fields are rebuilt in setUp before every test.
	 */
	private WebActivity activity;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception {
		Device.start();
		WebActivity.url = "";
		WebActivity2.action_boolean = false;
		activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		client = shadowOf(WebActivity.webview).getWebViewClient();
	}

	private Intent follow(String url) {
		// true means the client took the link and the webview does not load it.
		assertTrue(client.shouldOverrideUrlLoading(WebActivity.webview, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void linksLeaveForDialerStoreAppOrOutsideViewer() {
		Intent dial = follow("tel:0212345678");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
		assertEquals("market://details?id=com.example.pay", follow("market://details?id=com.example.pay").getDataString());

		String intentUrl = "intent://pay?order=7#Intent;scheme=paypage;package=com.example.pay;end";
		// While the package named in the Intent fragment is not installed, an intent link leads to
		// the store details page for that package.
		assertEquals("market://details?id=com.example.pay", follow(intentUrl).getDataString());
		PackageInfo pay = new PackageInfo();
		pay.packageName = "com.example.pay";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pay);
		Intent app = follow(intentUrl);
		assertEquals("paypage://pay?order=7", app.getDataString());
		assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));

		Intent outside = follow("http://news.example.org/article/1");
		assertEquals(WebActivity2.class.getName(), outside.getComponent().getClassName());
		assertEquals("http://news.example.org/article/1", outside.getStringExtra("url"));
	}

	@Test
	public void sitePagesStayAndMypageGetsPhoneId() {
		// A site page returns false, so the webview loads it itself and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(WebActivity.webview, "http://app-host.example/m2014/board.php"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		// mypage is taken over and reloaded with phone_id added, joined with ? when there is no
		// query and with & when there is one, as the ?tab=2 case shows.
		assertTrue(client.shouldOverrideUrlLoading(WebActivity.webview, "http://app-host.example/m2014/mypage/mypage.html"));
		assertEquals("http://app-host.example/m2014/mypage/mypage.html?phone_id=" + Device.PHONE_ID,
				shadowOf(WebActivity.webview).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(WebActivity.webview, "http://app-host.example/m2014/mypage/mypage.html?tab=2");
		assertEquals("http://app-host.example/m2014/mypage/mypage.html?tab=2&phone_id=" + Device.PHONE_ID,
				shadowOf(WebActivity.webview).getLastLoadedUrl());
	}

	@Test
	public void scriptDialogsAnswerThePage() {
		final Boolean[] answer = new Boolean[1];
		// The JsResult records getResult through its listener, so the test can see whether the
		// page's alert was confirmed.
		JsResult alert = new JsResult(r -> answer[0] = r.getResult());
		shadowOf(WebActivity.webview).getWebChromeClient().onJsAlert(WebActivity.webview, "", "저장되었습니다", alert);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("저장되었습니다", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work queued by the click before the answer is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answer[0]);

		JsResult confirm = new JsResult(null);
		shadowOf(WebActivity.webview).getWebChromeClient().onJsConfirm(WebActivity.webview, "", "삭제할까요?", confirm);
		// Pressing the negative button on a confirm must cancel the JsResult, which is read
		// through its shadow.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((org.robolectric.shadows.ShadowJsResult) org.robolectric.shadow.api.Shadow.extract(confirm)).wasCancelled());
	}

	@Test
	public void progressBarShowsWhileLoadingAfterTheIntro() {
		View bar = activity.findViewById(R.id.progressBar1);
		// While aniBoolean is true the bar stays hidden on page start; with it false the bar
		// shows, and onPageFinished hides it again and leaves WebViewSetup.index_bool false.
		WebActivity.aniBoolean = true;
		client.onPageStarted(WebActivity.webview, "http://app-host.example/m2014/a.php", null);
		assertEquals(View.GONE, bar.getVisibility());
		WebActivity.aniBoolean = false;
		client.onPageStarted(WebActivity.webview, "http://app-host.example/m2014/a.php", null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		client.onPageFinished(WebActivity.webview, "http://app-host.example/m2014/a.php");
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(WebViewSetup.index_bool);
	}

	@Test
	public void backWithoutNetworkShowsTheErrorDialog() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both the mobile and the wifi network info models a device with no connection,
		// so back shows the error dialog instead of the exit toast and the activity stays open.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("네트워크 연결을 확인하십시오", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(activity.isFinishing());
	}
}
