/*
 * Robolectric tests for the launcher screen Main. They read the MyDoctorApp preferences directly
 * to check first-launch setup and auto-login. They also check that after three seconds Main starts
 * WebActivity and finishes, that each menu and social button opens MainWeb with its URL while
 * menuButton9 opens Expert, and that back asks for confirmation before closing.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private SharedPreferences prefs() {
		// Opens the preferences file the assertions read, in private mode 0.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyDoctorApp", 0);
	}

	@Test
	public void firstLaunchShowsNoticeThenHandsOverToWebActivity() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// The first launch shows the notice about push and auto-login settings.
		assertEquals("푸쉬알림과 자동로그인 기능은\n마이메뉴에서 설정 하실 수 있습니다.", shadowOf(notice).getMessage().toString());
		// After the first launch, isFirst is set, auto-login is on by default and the member is
		// not logged in.
		assertTrue(prefs().getBoolean("isFirst", false));
		assertTrue(prefs().getBoolean("autoLogin", false));
		assertFalse(prefs().getBoolean("isLogin", true));

		// Advances the clock three seconds so the delayed hand-over to WebActivity runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void loggedInOnlyWithAutoLoginAndStoredIdAndPassword() {
		// isFirst is set so no notice appears. autoLogin is left unset here, and the assertion
		// below shows Main treats an absent flag as on.
		prefs().edit().putBoolean("isFirst", true).putString("UserId", "kim").putString("UserPassword", "pw").commit();
		Robolectric.buildActivity(Main.class).setup();
		assertTrue(prefs().getBoolean("isLogin", false));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// Turning auto-login off is enough to leave the member logged out despite a stored id and
		// password.
		prefs().edit().putBoolean("autoLogin", false).commit();
		Robolectric.buildActivity(Main.class).setup();
		assertFalse(prefs().getBoolean("isLogin", true));

		// With an empty stored password, auto-login does not log in.
		prefs().edit().putBoolean("autoLogin", true).putString("UserPassword", "").commit();
		Robolectric.buildActivity(Main.class).setup();
		assertFalse(prefs().getBoolean("isLogin", true));
	}

	@Test
	public void menuButtonsOpenTheirPages() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// ids and urls are parallel arrays: the button at index i must open MainWeb with urls[i].
		int[] ids = { R.id.menuButton1, R.id.menuButton2, R.id.menuButton3, R.id.menuButton4, R.id.menuButton5,
				R.id.menuButton6, R.id.menuButton7, R.id.menuButton8, R.id.menuButton10,
				R.id.snsButton1, R.id.snsButton2, R.id.snsButton3 };
		String[] urls = { "http://app.example/apps/index2.html", "file:///android_asset/html/diagnosis.html",
				"http://app.example/apps/index3.html", "http://app.example/apps/index_tech.html",
				"http://app.example/apps/meditalk/index.php", "http://app.example/apps/mediinfo/index.php",
				"http://app.example/apps/hospital_search/index.html", "http://app.example/apps/index1.html",
				"file:///android_asset/html/game.html", "http://mobile.twitter.com/sample_user",
				"http://m.blog.naver.com/sample_user", "http://me2day.net/n/sample_user" };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(MainWeb.class.getName(), started.getComponent().getClassName());
			assertEquals(urls[i], started.getStringExtra("url"));
		}
		// menuButton9 is the exception and opens Expert instead of MainWeb.
		main.findViewById(R.id.menuButton9).performClick();
		assertEquals(Expert.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static void pressBack(Main main) {
		// Sends the whole key press, down then up.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAsksBeforeClosing() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		pressBack(main);
		assertFalse(main.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("종료하시겠습니까?", shadowOf(dialog).getMessage().toString());
		// The negative button closes the dialog and keeps Main open.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the work the click posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());

		pressBack(main);
		// The positive button on a second back press finishes Main.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
