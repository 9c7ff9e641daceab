/*
 * Robolectric tests for the event screens. The start page depends on the intent extras. Links that
 * need a member prompt for login when logged out and get the user id appended when logged in.
 * Process links call the service off the main thread and report with a toast or an alert, and the
 * buy process opens the payment page outside the app. MypageWeb is checked to route the same links
 * the same way.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

	@Before
	public void setUp() throws Exception {
		Device.start();
	}

	/**
	 * Message of the most recent alert dialog, used to see which prompt or error appeared.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void eventListDetailsAndBookmark() throws Exception {
		Device.login(null);
		Event event = Robolectric.buildActivity(Event.class, new Intent().putExtra("from", "menu")).setup().get();
		// Opened from the menu with no url extra, Event shows the event list.
		assertEquals("http://clinic.example/apps/event/hospital_event_list.php", Device.loaded(event));
		Device.link(event, "http://clinic.example/apps/event/buy_ok.php?event_idx=1");
		// While logged out, a buy link is not loaded and the login prompt appears instead.
		assertEquals("로그인이 필요합니다.\n로그인 하시겠습니까?", alert());

		Device.login("lee");
		// A url extra replaces the default start page and is loaded unchanged.
		event = Robolectric.buildActivity(Event.class, new Intent().putExtra("url", "http://clinic.example/apps/event/hospital_event_list.php?page=2")).setup().get();
		assertEquals("http://clinic.example/apps/event/hospital_event_list.php?page=2", Device.loaded(event));
		Device.link(event, "http://clinic.example/apps/hospital/hospital_detail_info.php?hp_idx=1");
		// The link already has a query, so the member id is added after an ampersand.
		assertEquals("http://clinic.example/apps/hospital/hospital_detail_info.php?hp_idx=1&user_id=lee", Device.loaded(event));
		Device.link(event, "http://clinic.example/apps/event/myevent_process.php?event_idx=1");
		// answered also checks that the request was not made on the main thread.
		Device.answered(event.progressDialog);
		assertEquals("처리 되었습니다.", ShadowToast.getTextOfLatestToast());
		Device.offline = true;
		Device.link(event, "http://clinic.example/apps/event/myevent_process.php?event_idx=2");
		Device.answered(event.progressDialog);
		// Offline, the failed request adds no toast: the count stays at the one from the success
		// above, and an alert with an empty message appears instead.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("", alert());
		Device.offline = false;
		Device.link(event, "http://clinic.example/apps/event/buy_ok.php?event_idx=1");
		// Back online and logged in, the buy link that prompted earlier now loads with the member
		// id.
		assertEquals("http://clinic.example/apps/event/buy_ok.php?event_idx=1&user_id=lee", Device.loaded(event));
	}

	@Test
	public void buyProcessOpensThePaymentPage() throws Exception {
		Device.login("lee");
		Event event = Robolectric.buildActivity(Event.class).setup().get();
		Device.link(event, "http://clinic.example/apps/event/myevent_buy_process.php?event_idx=2");
		Device.answered(event.progressDialog);
		// The payment page leaves the app as an ACTION_VIEW intent.
		Intent pay = shadowOf(event).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pay.getAction());
		// The payment page is opened over https, carrying the member id and the event index from
		// the link.
		assertEquals("https://clinic.example/apps/INIpayMobile/INIpayMobile.html?user_id=lee&event_idx=2", pay.getDataString());
		Device.link(event, "http://clinic.example/apps/event/myevent_buy_process.php?event_idx=77");
		Device.answered(event.progressDialog);
		// An unknown event index yields the service's error message in an alert rather than a
		// payment intent.
		assertEquals("없는 이벤트입니다.", alert());
	}

	@Test
	public void myMenuPagesRouteLikeEvents() throws Exception {
		Device.login("kim");
		MypageWeb page = Robolectric.buildActivity(MypageWeb.class,
				new Intent().putExtra("url", "http://health-info.example/apps/mymenu/mymenu_myevent_list.php?mode=modi&user_id=kim")).setup().get();
		Device.link(page, "http://clinic-app.example/apps/event/hospital_event_list.php?page=1");
		// A list link from MypageWeb gets the member id appended just as it does in Event.
		assertEquals("http://clinic-app.example/apps/event/hospital_event_list.php?page=1&user_id=kim", Device.loaded(page));
		Device.link(page, "http://clinic-app.example/apps/hospital/myhospital_process.php?hp_idx=1");
		Device.answered(page.progressDialog);
		assertEquals("처리 되었습니다.", ShadowToast.getTextOfLatestToast());
		Device.link(page, "http://clinic-app.example/apps/event/myevent_buy_process.php?event_idx=1");
		Device.answered(page.progressDialog);
		assertEquals("https://clinic-app.example/apps/INIpayMobile/INIpayMobile.html?user_id=kim&event_idx=1",
				shadowOf(page).getNextStartedActivity().getDataString());
	}
}
