/*
 * Launches Main as the launcher would on Robolectric and prints what the screens show instead of
 * asserting anything. It prints the three counters once they are filled, which activity Main
 * starts after three seconds of main-looper time, whether Main is finishing by then, and the URL
 * that WebActivity loads from that intent.
 */
package kr.or.zenlenia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a user does (launcher activity Main) on Robolectric and prints what its screens show. Not a test: run with -Dtest=StartApp. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Device.start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		final TextView talk = (TextView) main.findViewById(R.id.mediCount);
		// The counters are filled asynchronously, so printing waits until the talk count has text.
		Device.waitUntil(() -> talk.getText().length() > 0);
		System.out.println("Main: talk " + talk.getText() + ", info " + ((TextView) main.findViewById(R.id.infoCount)).getText()
				+ ", events " + ((TextView) main.findViewById(R.id.eventCount)).getText());
		// Advancing the main looper by three seconds of virtual time runs delayed posts, so the
		// activity that follows the intro gets started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("after the intro: " + next.getComponent().getShortClassName() + " started, Main finishing: " + main.isFinishing());
		// The started intent is handed to WebActivity unchanged, so it loads whatever url the
		// intent carries.
		Robolectric.buildActivity(WebActivity.class, next).setup();
		System.out.println("WebActivity loads " + shadowOf(WebActivity.webview).getLastLoadedUrl());
	}
}
