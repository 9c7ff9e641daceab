package kr.or.zenlenia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.ServiceStandIn;

/** Plays the device's part for the tests: the service stand-in, granted permissions, a phone id, and waiting for background work. */
final class Device {

	static final String PHONE_ID = "356938035643809";

	static void start() throws Exception {
		ServiceStandIn.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_PHONE_STATE, permission.ACCESS_FINE_LOCATION);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(PHONE_ID);
	}

	/** Logs the member in as the login screen leaves it, or logs out. */
	static void login(String userId) {
		SharedData sd = new SharedData(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get());
		sd.setUserId(userId == null ? "" : userId);
		sd.setLogin(userId != null);
	}

	/** Plays the web engine: a page's link handed to the screen's own WebViewClient. */
	static boolean link(android.app.Activity screen, String url) {
		android.webkit.WebView page = (android.webkit.WebView) screen.findViewById(R.id.WebView01);
		return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	static String loaded(android.app.Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((android.webkit.WebView) screen.findViewById(R.id.WebView01)).getLastLoadedUrl();
	}

	/** Runs the main looper until the background work the condition waits for has come back. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("background work did not finish");
	}
}
