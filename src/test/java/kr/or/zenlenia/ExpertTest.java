/*
 * Robolectric tests for the Expert screen. The index carries the member id when logged in, and
 * writing needs login and opens ExpertWrite with the member id in its url. A reply posted through
 * the service reloads the viewed page and shows a toast, while failures show an alert. The home
 * button reloads the index and the back button finishes the screen.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
public class ExpertTest {

	@Before
	public void setUp() throws Exception {
		Device.start();
	}

	@Test
	public void indexCarriesTheMemberAndWritingNeedsLogin() {
		Device.login(null);
		Expert expert = Robolectric.buildActivity(Expert.class).setup().get();
		// While logged out, the index loads with no user_id parameter.
		assertEquals("http://service.example/apps/expert/index.php", Device.loaded(expert));
		Device.link(expert, "http://service.example/apps/expert/write_json.php?expert_idx=1");
		assertEquals("로그인이 필요합니다.\n로그인 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Device.login("kim");
		expert = Robolectric.buildActivity(Expert.class).setup().get();
		assertEquals("http://service.example/apps/expert/index.php?user_id=kim", Device.loaded(expert));
		Device.link(expert, "http://service.example/apps/expert/write_json.php?expert_idx=1");
		// Logged in, the write link opens a separate ExpertWrite screen instead of loading in the
		// page.
		Intent write = shadowOf(expert).getNextStartedActivity();
		assertEquals(ExpertWrite.class.getName(), write.getComponent().getClassName());
		assertEquals("http://service.example/apps/expert/write_json.php?expert_idx=1&user_id=kim", write.getStringExtra("url"));
	}

	@Test
	public void replyIsSavedAndBackAndHomeNavigate() throws Exception {
		Device.login("lee");
		Expert expert = Robolectric.buildActivity(Expert.class).setup().get();
		Device.link(expert, "http://service.example/apps/expert/view.php?idx=1");
		assertEquals("http://service.example/apps/expert/view.php?idx=1&user_id=lee", Device.loaded(expert));
		// The reply is sent to the service, not loaded. On success the page being viewed is loaded
		// again.
		Device.link(expert, "http://service.example/apps/conf/nboard_query_get.php?tname=nboard_expert&idx=1&content=thanks");
		Device.answered(expert.progressDialog);
		assertEquals("http://service.example/apps/expert/view.php?idx=1&user_id=lee", Device.loaded(expert));
		assertEquals("저장 되었습니다", ShadowToast.getTextOfLatestToast());
		Device.offline = true;
		Device.link(expert, "http://service.example/apps/conf/nboard_query_get.php?tname=nboard_expert&idx=1&content=again");
		Device.answered(expert.progressDialog);
		// Offline, the toast count stays at one and an alert with an empty message is shown.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Device.offline = false;
		Device.link(expert, "http://service.example/apps/conf/nboard_query_get.php?tname=nboard_expert&idx=999&content=x");
		Device.answered(expert.progressDialog);
		// A missing post index produces the service's message in an alert.
		assertEquals("없는 글입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		expert.findViewById(R.id.homeButton).performClick();
		// Home reloads the index with the member id.
		assertEquals("http://service.example/apps/expert/index.php?user_id=lee", Device.loaded(expert));
		expert.findViewById(R.id.backButton).performClick();
		// Back finishes the screen.
		assertTrue(expert.isFinishing());
	}
}
