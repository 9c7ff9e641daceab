/*
 * Test helper that sets up the simulated device. start brings up the service, routes every HTTP
 * request through a ProxySelector that can simulate being offline and records requests made on the
 * main thread, registers a media content provider, grants phone-state and fine-location
 * permissions, and fixes the device id. link feeds a URL to the screen's WebViewClient, loaded and
 * answered drain the main looper, and waitUntil polls until background work has reported back.
 * start must run before each test.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ServiceStandIn;

/** Plays the device's part for the tests: the service stand-in, granted permissions, a phone id, and waiting for background work. */
final class Device {

	/**
	 * Device id reported by the shadowed TelephonyManager.
	 */
	static final String PHONE_ID = "356938035643809";

	/** The device's gallery: the media store answers with the one photo the user picked. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so pickPhoto can set it before Robolectric builds the provider. Every query and
		 * openFile call serves this one file.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with only the DATA column, which is where code reading the media store looks
			// up a picked image's file path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opened read-only, so the provider serves the picked file but never changes it.
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The user picks a photo in the gallery: a copy of a stand-in expert photo; returns its media uri. */
	static Uri pickPhoto() throws Exception {
		// A fresh temporary copy, so the app can do anything to it without touching the file under
		// stubs.
		File photo = File.createTempFile("photo", ".png");
		Files.copy(new File("stubs/service/expert1.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Gallery.path = photo.getPath();
		// Gallery ignores the rest of the uri. Only the media authority matters, because that is
		// the one registered in start.
		return Uri.parse("content://media/external/images/media/1");
	}

	/** The device's network: while offline every request fails as with no connection. */
	static boolean offline;
	/** The last request the app made on the main thread since the last link. */
	static String onMainThread;

	static void start() throws Exception {
		ServiceStandIn.start();
		offline = false;
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// The selector is consulted for every connection the app opens, so this records
				// whether the main thread opened it.
				if (Looper.getMainLooper().isCurrentThread()) onMainThread = uri.toString();
				// An unresolved host in a reserved domain can never be reached, so while offline
				// every connection fails as it would on a device without network.
				return Collections.singletonList(offline ? new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("offline.invalid", 80)) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// Registers Gallery under the media authority so content uris like the one from pickPhoto
		// resolve to it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_PHONE_STATE, permission.ACCESS_FINE_LOCATION);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(PHONE_ID);
	}

	/** Logs the member in as the login screen leaves it, or logs out. */
	static void login(String userId) {
		// Any activity serves as the Context that SharedData needs to write the values Login
		// writes on success.
		SharedData sd = new SharedData(Robolectric.buildActivity(Activity.class).get());
		sd.setUserId(userId == null ? "" : userId);
		// A null id means logged out: the id is cleared and the login flag is set to false.
		sd.setLogin(userId != null);
	}

	/** Plays the web engine: a page's link handed to the screen's own WebViewClient. */
	static boolean link(Activity screen, String url) {
		WebView page = (WebView) screen.findViewById(R.id.WebView01);
		// Cleared so that answered can tell whether this link caused a request on the main thread.
		onMainThread = null;
		// Returns true when the screen's client handled the URL itself instead of letting the page
		// load it.
		return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	/** Waits for the answer to the request a link sent: asked off the main thread, it comes back through the main looper and closes the progress dialog. */
	static void answered(Dialog progress) throws InterruptedException {
		waitUntil(() -> !progress.isShowing());
		// A non-null value names the URL that was requested on the main thread after the link.
		assertEquals("request made on the main thread", null, onMainThread);
	}

	static String loaded(Activity screen) {
		// Runs queued main-thread work first, so loads posted by handlers or callbacks are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView) screen.findViewById(R.id.WebView01)).getLastLoadedUrl();
	}

	/** Runs the main looper until the background work the condition waits for has come back. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds with 20 ms sleeps, about five seconds, before the test fails.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("background work did not finish");
	}
}
