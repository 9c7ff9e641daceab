/*
 * Checks the bottom tab bar through the launcher activity Main on Robolectric. The tab for the
 * current screen must be shown pressed and disabled, and each other tab must open its own screen.
 * The my-page counter in the bar may appear only for a logged-in user. Each test builds a fresh
 * Main, and the login test writes the flag through SharedData before each Menu is made, so the two
 * Menu calls see different login states.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void ownTabIsPressedAndOthersOpenTheirScreens() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View own = main.findViewById(R.id.TabMenuButton01);
		assertFalse(own.isEnabled());
		// getCreatedFromResId compares the drawable resource each background was inflated from,
		// not its pixels: Main's own tab must carry the pressed image and tab 2 the default one.
		assertEquals(R.drawable.tab_menu1_pressed, shadowOf(own.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.tab_menu2_default, shadowOf(main.findViewById(R.id.TabMenuButton02).getBackground()).getCreatedFromResId());

		// tabs[i] and screens[i] are paired by index, so both arrays must keep the same length and
		// order.
		int[] tabs = { R.id.TabMenuButton02, R.id.TabMenuButton03, R.id.TabMenuButton04, R.id.TabMenuButton05 };
		Class<?>[] screens = { Expert.class, Safe.class, Event.class, Mypage.class };
		for (int i = 0; i < tabs.length; i++) {
			// Each click is checked against the next started activity, and reading it also removes
			// it from the queue, so one click is matched to exactly one intent.
			main.findViewById(tabs[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void myCountShownOnlyWhenLoggedIn() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TextView myCount = (TextView) main.findViewById(R.id.myCount);
		new SharedData(main).setLogin(false);
		// While logged out, the counter must stay hidden even though a value is passed in.
		new Menu(main, 1).setMyCount("4");
		assertEquals(View.GONE, myCount.getVisibility());

		new SharedData(main).setLogin(true);
		// The same call after login must show the view and put the given text into it.
		new Menu(main, 1).setMyCount("4");
		assertEquals(View.VISIBLE, myCount.getVisibility());
		assertEquals("4", myCount.getText().toString());
	}
}
