/*
 * Exercises the Mypage screen against the network service the app talks to. It covers counters
 * stored in SharedData, the version label, links that open web pages, member-only links that go
 * through a login confirmation, and the push and auto-login toggles. open() builds the activity
 * and waits until its progressDialog field is null, and every test relies on that before touching
 * views. Member links follow a fixed sequence: click, confirm the dialog, expect Login started for
 * a result, log in, feed RESULT_OK back, then expect MypageWeb with the user's URL.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MypageTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test so that each starts from Device's starting state.
		Device.start();
	}

	private static Mypage open() throws Exception {
		Mypage page = Robolectric.buildActivity(Mypage.class).setup().get();
		// The page is treated as ready only once its loading dialog has been cleared to null,
		// which keeps later clicks from racing the first load.
		Device.waitUntil(() -> page.progressDialog == null);
		return page;
	}

	@Test
	public void countsVersionAndItems() throws Exception {
		Device.login(null);
		SharedData sd = new SharedData(Robolectric.buildActivity(Activity.class).get());
		// The counts are written through SharedData before the page opens, so the page finds them
		// when it is created.
		sd.setExpertCount("3");
		sd.setNoticeCount("5");
		Mypage page = open();
		// The expert count stays hidden at this point; the last line checks that it becomes
		// visible once a user is logged in.
		assertEquals(View.GONE, page.findViewById(R.id.expertCount).getVisibility());
		assertEquals("5", ((Button) page.findViewById(R.id.notiCount)).getText().toString());
		assertEquals("Ver 1.0", ((TextView) page.findViewById(R.id.versionCode)).getText().toString());

		// Links that need no login, paired by index with urls; each one is checked by the url
		// extra of the activity it starts.
		int[] open = { R.id.mymenu21, R.id.mymenu22, R.id.mymenu23, R.id.mymenu24 };
		String[] urls = { "http://health-info.example/apps/mymenu/mymenu_notice.php", "http://health-info.example/apps/mymenu/mymenu_inquiry.php?user_id=",
				"file:///android_asset/html/service.html", "file:///android_asset/html/company.html" };
		for (int i = 0; i < open.length; i++) {
			page.findViewById(open[i]).performClick();
			assertEquals(urls[i], shadowOf(page).getNextStartedActivity().getStringExtra("url"));
		}

		int[] member = { R.id.mymenu11, R.id.mymenu12, R.id.mymenu13, R.id.mymenu14 };
		String[] memberUrls = { "http://health-info.example/apps/member/person_register.php?mode=modi&user_id=kim",
				"http://health-info.example/apps/mymenu/mymenu_expert.php?user_id=kim",
				"http://health-info.example/apps/mymenu/mymenu_myhospital_list.php?mode=modi&user_id=kim",
				"http://health-info.example/apps/mymenu/mymenu_myevent_list.php?mode=modi&user_id=kim" };
		for (int i = 0; i < member.length; i++) {
			// Each pass starts logged out again, because the previous pass ended logged in as kim
			// and the confirmation dialog is expected every time.
			Device.login(null);
			page.findViewById(member[i]).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits on a condition that is already true, giving work queued by the dialog click a
			// chance to run before the started activity is read.
			Device.waitUntil(() -> true);
			ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
			assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
			// The user is logged in before the result is delivered, so the page builds the member
			// URL with user_id=kim.
			Device.login("kim");
			shadowOf(page).receiveResult(login.intent, Activity.RESULT_OK, null);
			Intent opened = shadowOf(page).getNextStartedActivity();
			assertEquals(MypageWeb.class.getName(), opened.getComponent().getClassName());
			assertEquals(memberUrls[i], opened.getStringExtra("url"));
		}
		// A freshly opened page now shows the expert count, because kim is still logged in.
		assertEquals(View.VISIBLE, open().findViewById(R.id.expertCount).getVisibility());
	}

	@Test
	public void pushFlagIsReadAndSavedAtTheService() throws Exception {
		// Registers this phone's device with the service and then sets its push flag to 1 there,
		// so the toggle must open checked.
		List<NameValuePair> device = new ArrayList<NameValuePair>();
		device.add(new BasicNameValuePair("phone_id", Device.PHONE_ID));
		device.add(new BasicNameValuePair("device_id", "reg-mypage"));
		Utils.requestPostString("http://app.example/apps/member/json_device_save.php", device);
		String read = "http://health-info.example/apps/member/json_push_read.php?os=android&app_name=mydr&phone_id=" + Device.PHONE_ID;
		// The save URL is derived from the read URL by swapping the script name:
		// json_push_read.php?...&phone_id=X becomes json_push_save.php?...&phone_id=X&push_flag=1.
		Utils.httpGetData(read.replace("json_push_read", "json_push_save") + "&push_flag=1");

		Mypage page = open();
		ToggleButton push = (ToggleButton) page.findViewById(R.id.pushFlag);
		// The toggle is filled from the service asynchronously, so the test waits for it to be
		// checked before clicking.
		Device.waitUntil(push::isChecked);
		push.performClick();
		// One click turns the flag off; after the saved toast, the service's stored value is read
		// back and must be "0", and SharedData's push flag must be false as well.
		Device.waitUntil(() -> "저장 되었습니다".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Utils.httpGetData(read).contains("\"push_flag\":\"0\""));
		assertFalse(new SharedData(page).isPush());

		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// With the device id replaced, the next save is expected to end in the failure toast
		// instead.
		shadowOf(tm).setDeviceId("000000000000000");
		push.performClick();
		Device.waitUntil(() -> "저장 실패".equals(ShadowToast.getTextOfLatestToast()));

		ToggleButton auto = (ToggleButton) page.findViewById(R.id.autoLoginFlag);
		// The auto-login toggle opens checked, and the change is asserted right after the click
		// with no wait, as a SharedData value.
		assertTrue(auto.isChecked());
		auto.performClick();
		assertFalse(new SharedData(page).isAutoLogin());
	}
}
