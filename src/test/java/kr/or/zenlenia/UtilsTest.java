/*
 * Tests two helpers, the multipart upload in Utils and LoadGPS. The upload test sends two
 * temporary files with form fields through requestUploadPost and reads back the newest post
 * recorded by ServiceStandIn, checking the subject and the content of the second file. A host that
 * cannot be resolved must make the same call return null. The location test sets last known fixes,
 * checks that LoadGPS reports the newest one and then follows a new fix, and checks that
 * removeListener unregisters.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void uploadNumbersItsFilesAndFailsToNull() throws Exception {
		Device.start();
		ServiceStandIn service = ServiceStandIn.start();
		ArrayList<File> files = new ArrayList<File>();
		for (String text : new String[] { "first", "second" }) {
			// Each file holds its own text, so the order kept in post.files can be checked by
			// content.
			File f = File.createTempFile("part", ".txt");
			Files.write(f.toPath(), text.getBytes("UTF-8"));
			files.add(f);
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mode", "write"));
		params.add(new BasicNameValuePair("tname", "nboard_medical_talk"));
		params.add(new BasicNameValuePair("user_id", "kim"));
		params.add(new BasicNameValuePair("subject", "두 파일"));
		Utils.requestUploadPost("http://medapp.example/apps/conf/nboard_query.php", params, files, "userfile", 1);
		// The newest entry in posts is the one this call produced.
		ServiceStandIn.Post post = service.posts.get(service.posts.size() - 1);
		assertEquals("두 파일", post.subject);
		// post.files holds keys into service.files, and index 1 must map to the second file, so
		// files keep the order in which they were passed.
		assertEquals("second", new String(service.files.get(post.files.get(1)), "UTF-8"));

		// The .invalid domain is reserved and never resolves; the failure must come back as null,
		// not as an exception.
		assertNull(Utils.requestUploadPost("http://nowhere.invalid/apps/conf/nboard_query.php", params, files, "userfile", 1));
	}

	@Test
	public void locationIsTheNewestFix() throws Exception {
		Device.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setTime(1000);
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setTime(2000);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		LoadGPS loadGPS = new LoadGPS(activity);
		// The GPS fix has time 1000 and the network fix 2000; getLocation must return the later
		// one whatever its provider.
		assertEquals(2000, loadGPS.getLocation().getTime());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(3000);
		// simulateLocation notifies the registered listeners, and idling the main looper runs that
		// callback before the location is read again, so the newer 3000 fix wins.
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3000, loadGPS.getLocation().getTime());
		loadGPS.removeListener();
		// After removeListener no location listener may remain registered.
		assertEquals(0, shadowOf(lm).getRequestLocationUpdateListeners().size());
	}
}
