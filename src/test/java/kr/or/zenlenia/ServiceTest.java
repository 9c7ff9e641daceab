/*
 * Runs the app's screens against the network service and compares what they show with what the
 * service holds. setUp calls Device.start and writes the isFirst flag before each test. get()
 * fetches a URL through Utils.httpGetData and parses it as JSON, so the service's own state can be
 * read back. The tests cover Main's counters, storing the push registration id, the login flow
 * started from a page link, push registration at the service, and a file upload started from a
 * page.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import app.hybrid.util.GalleryFile;

import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	@Before
	public void setUp() throws Exception {
		Device.start();
		// Written with commit, which is synchronous, so the flag is stored before the first
		// activity of the test reads the preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyDoctorApp", 0).edit().putBoolean("isFirst", true).commit();
	}

	private static JSONObject get(String url) throws Exception {
		return new JSONObject(Utils.httpGetData(url));
	}

	@Test
	public void countsFollowTheService() throws Exception {
		// The talk count is read from the service first, so the assertion follows whatever the
		// service holds instead of a fixed number.
		int talk = get("http://app.example/apps/member/json_new_alert.php?user_id=").getInt("medi_talk_count");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TextView mediCount = (TextView) main.findViewById(R.id.mediCount);
		// Main fills its counters asynchronously, so the test waits for text to appear.
		Device.waitUntil(() -> mediCount.getText().length() > 0);
		SharedData sd = new SharedData(main);
		assertEquals(String.valueOf(talk), mediCount.getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.infoCount)).getText().toString());
		assertEquals("2", ((TextView) main.findViewById(R.id.eventCount)).getText().toString());
		assertEquals("1", sd.getNoticeCount());
		assertEquals("0", sd.getMyEventCount());

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String[] kv : new String[][] { { "mode", "write" }, { "tname", "nboard_medical_talk" }, { "user_id", "lee" }, { "subject", "new" } })
			params.add(new BasicNameValuePair(kv[0], kv[1]));
		// Posting one board entry with no files must raise the service's talk count by one; for
		// example 3 becomes 4.
		Utils.requestUploadPost("http://medinfo.example/apps/conf/nboard_query.php", params, new ArrayList<File>(), "userfile", 1);
		// The old view is cleared, and the second Main stores the refreshed count in SharedData,
		// which is what the wait below watches.
		mediCount.setText("");
		Robolectric.buildActivity(Main.class).setup();
		// Waits until the stored count differs from the first reading, then requires exactly one
		// more.
		Device.waitUntil(() -> !sd.getMediTalkCount().equals(String.valueOf(talk)));
		assertEquals(String.valueOf(talk + 1), sd.getMediTalkCount());
	}

	@Test
	public void deviceIdIsStoredOnlyWhenTheServiceAcceptsIt() throws Exception {
		SharedData sd = new SharedData(Robolectric.buildActivity(Main.class).setup().get());
		// The static registration_id is set before defaultConfigSave runs; afterwards the stored
		// id is expected to remain blank.
		C2DMReceiver.registration_id = "";
		Robolectric.buildActivity(Main.class).setup().get().defaultConfigSave();
		Device.waitUntil(() -> true);
		assertEquals("", sd.getRegId());

		// A REGISTRATION broadcast supplies an id, and the next Main is expected to store it, so
		// the test waits until SharedData holds it.
		new C2DMReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-main-1"));
		Robolectric.buildActivity(Main.class).setup();
		Device.waitUntil(() -> sd.getRegId().equals("reg-main-1"));
		// registration_id is static, so it is set to null here to keep it from carrying into other
		// tests.
		C2DMReceiver.registration_id = null;
	}

	@Test
	public void loginThenTheCallerCarriesOn() throws Exception {
		ActivityController<MainWeb> web = Robolectric.buildActivity(MainWeb.class,
				new Intent().putExtra("url", "http://app.example/apps/meditalk/index.php")).setup();
		String write = "http://portal.example/apps/meditalk/write_json.php?mode=reply&tname=nboard_medical_talk&idx=1&page=1";
		WebView wv = (WebView) web.get().findViewById(R.id.WebView01);
		// A reply link on a talk page needs login: the client shows a confirmation dialog, and
		// confirming it starts Login for a result.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, write);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitUntil(() -> true);
		Intent toLogin = shadowOf(web.get()).getNextStartedActivityForResult().intent;
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());

		Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.userId)).setText("kim");
		((EditText) login.findViewById(R.id.userPass)).setText("wrong");
		// A wrong password comes first; the test waits for the error dialog and checks that no
		// login was stored.
		login.findViewById(R.id.loginSubmit).performClick();
		Device.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "아이디 또는 비밀번호가 맞지 않습니다.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(new SharedData(login).isLogin());

		((EditText) login.findViewById(R.id.userPass)).setText("pw1234");
		login.findViewById(R.id.loginSubmit).performClick();
		// With the right password Login finishes itself and stores the user name returned by the
		// service.
		Device.waitUntil(login::isFinishing);
		SharedData sd = new SharedData(login);
		assertTrue(sd.isLogin());
		assertEquals("김민수", sd.getUserName());

		// Delivering RESULT_OK to MainWeb makes it carry on to the link the user first followed,
		// opening MediTalk with the same url.
		shadowOf(web.get()).receiveResult(toLogin, android.app.Activity.RESULT_OK, null);
		Intent talk = shadowOf(web.get()).getNextStartedActivity();
		assertEquals(MediTalk.class.getName(), talk.getComponent().getClassName());
		assertEquals(write, talk.getStringExtra("url"));
	}

	@Test
	public void pushRegistrationIsKnownToTheService() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is set before the service handles the registration, so the registration is
		// tied to that phone_id; the service must then report push_flag 1 for that phone and 0 for
		// an unknown one.
		shadowOf(tm).setDeviceId("356938035640001");
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-reg-7");
		registration.setClassName(RuntimeEnvironment.getApplication(), GCMIntentService.class.getName());
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		assertEquals("1", get("http://health-info.example/apps/member/json_push_read.php?os=android&app_name=mydr&phone_id=356938035640001")
				.getString("push_flag"));
		assertEquals("0", get("http://health-info.example/apps/member/json_push_read.php?os=android&app_name=mydr&phone_id=unknown")
				.getString("push_flag"));
	}

	@Test
	public void pageUploadHandsTheAnswerToThePage() throws Exception {
		// The static url outlives each activity, so it is cleared before the build.
		WebActivity.url = "";
		WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		// The page's fileselect interface is a GalleryFile; calling galleryFile starts a chooser
		// for a result, which is answered with the Uri of a picked photo.
		GalleryFile gf = (GalleryFile) shadowOf(WebActivity.webview).getJavascriptInterface("fileselect");
		gf.galleryFile();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Device.pickPhoto()));
		ShadowWebView page = shadowOf(WebActivity.webview);
		// The upload's answer reaches the page as a javascript:fileUploadResult(...) URL; the
		// regex keeps only the argument, for example javascript:fileUploadResult({"r_code":"00"})
		// becomes {"r_code":"00"}.
		Device.waitUntil(() -> page.getLastLoadedUrl().startsWith("javascript:fileUploadResult("));
		String answer = page.getLastLoadedUrl().replaceAll("^javascript:fileUploadResult\\((.*)\\)$", "$1");
		JSONObject json = new JSONObject(answer);
		assertEquals("00", json.getString("r_code"));
		// The part of file_url after /files/ is the key under which ServiceStandIn kept the bytes,
		// and they must equal the picked photo's file.
		String kept = json.getString("file_url").replaceAll(".*/files/", "");
		assertArrayEquals(Files.readAllBytes(new File(Device.Gallery.path).toPath()), ServiceStandIn.start().files.get(kept));
	}
}
