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
