/*
 * Robolectric tests for MainWeb, opened on a start page while logged out. They cover links that
 * leave the page (dial, SMS, and the Event and Expert screens), login-gated talk editing, and
 * appending the member id to view pages. They also cover location updates for hospital search,
 * replies and my-hospital requests through the service, and the title bar following the page
 * title.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainWebTest {

	/**
	 * Kept so a test can drive the activity through pause and stop.
	 */
	private ActivityController<MainWeb> controller;
	private MainWeb web;

	@Before
	public void setUp() throws Exception {
		Device.start();
		Device.login(null);
		controller = Robolectric.buildActivity(MainWeb.class, new Intent().putExtra("url", "http://app.example/apps/index2.html")).setup();
		web = controller.get();
	}

	private Intent next() {
		return shadowOf(web).getNextStartedActivity();
	}

	@Test
	public void phoneEventAndExpertLinksLeaveThePage() {
		assertEquals("http://app.example/apps/index2.html", Device.loaded(web));
		Device.link(web, "tel:0212345678");
		// A tel: link opens the dialer instead of loading.
		assertEquals(Intent.ACTION_DIAL, next().getAction());
		Device.link(web, "sms:01012345678");
		// An sms: link becomes an smsto: uri with the same number.
		assertEquals("smsto:01012345678", next().getDataString());
		Device.link(web, "http://portal.example/apps/event/event_view.php?event_idx=1");
		Intent event = next();
		assertEquals(Event.class.getName(), event.getComponent().getClassName());
		// Event links open the Event screen with the link, unchanged, as its url extra.
		assertEquals("http://portal.example/apps/event/event_view.php?event_idx=1", event.getStringExtra("url"));
		Device.link(web, "http://portal.example/apps/expert/index.php");
		assertEquals(Expert.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void talkWritingNeedsLogin() {
		String modify = "http://portal.example/apps/meditalk/modify_json.php?tname=nboard_medical_talk&idx=1&page=1";
		Device.link(web, modify);
		// While logged out, the modify link prompts for login and starts nothing.
		assertEquals("로그인이 필요합니다.\n로그인 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, next());

		Device.login("kim");
		Device.link(web, modify);
		Intent talk = next();
		assertEquals(MediTalkModify.class.getName(), talk.getComponent().getClassName());
		// Logged in, MediTalkModify gets the link unchanged, with no member id added.
		assertEquals(modify, talk.getStringExtra("url"));
	}

	@Test
	public void viewPagesCarryTheMember() {
		Device.link(web, "http://portal.example/apps/meditalk/view.php?idx=1");
		// While logged out, view pages load unchanged.
		assertEquals("http://portal.example/apps/meditalk/view.php?idx=1", Device.loaded(web));
		Device.login("kim");
		Device.link(web, "http://portal.example/apps/mediinfo/view.php?idx=3");
		assertEquals("http://portal.example/apps/mediinfo/view.php?idx=3&user_id=kim", Device.loaded(web));
		Device.link(web, "http://portal.example/apps/other.php");
		// Pages other than the view pages load without the member id.
		assertEquals("http://portal.example/apps/other.php", Device.loaded(web));
	}

	@Test
	public void hospitalSearchListensForTheLocation() {
		LocationManager lm = (LocationManager) web.getSystemService(Context.LOCATION_SERVICE);
		Device.link(web, "http://portal.example/apps/hospital_search/index.html");
		assertEquals("http://portal.example/apps/hospital_search/index.html", Device.loaded(web));
		// The hospital search page registers a location listener while it is shown.
		assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
		controller.pause().stop();
		// Pausing and stopping the activity unregisters every listener.
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void replyAndMyHospitalGoThroughTheService() throws Exception {
		Device.login("kim");
		Device.link(web, "http://portal.example/apps/meditalk/view.php?idx=2");
		Device.link(web, "http://portal.example/apps/conf/nboard_query_get.php?tname=nboard_medical_talk&idx=2&content=good");
		Device.answered(web.progressDialog);
		// A successful reply reloads the viewed page with the member id and shows a toast.
		assertEquals("http://portal.example/apps/meditalk/view.php?idx=2&user_id=kim", Device.loaded(web));
		assertEquals("처리 되었습니다", ShadowToast.getTextOfLatestToast());

		Device.link(web, "http://portal.example/apps/hospital/myhospital_process.php?hp_idx=2");
		Device.answered(web.progressDialog);
		// Adding the same hospital twice makes the second request show the service's already-added
		// message in an alert.
		Device.link(web, "http://portal.example/apps/hospital/myhospital_process.php?hp_idx=2");
		Device.answered(web.progressDialog);
		assertEquals("이미 관심병원에 있습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void titleFollowsThePage() {
		android.webkit.WebView page = (android.webkit.WebView) web.findViewById(R.id.WebView01);
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "건강정보");
		// The title view shows whatever title the WebView reports after the chrome client is told
		// of a new title.
		assertEquals(page.getTitle(), ((TextView) web.findViewById(R.id.titleName)).getText().toString());
	}
}
