/*
 * Drives a push message from the broadcast receiver through to the posted notification. push()
 * sends a RECEIVE intent carrying a msg extra to GCMBroadcastReceiver, checks that it started
 * GCMIntentService, runs that service once, and returns notification 0 from the
 * NotificationManager. The tests read the notification's title, text and content intent. They also
 * read the static WebActivity.badgeCount, which is shared across tests, so each test records the
 * value first and compares only the change.
 */
package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** The push client delivers a message: the manifest's receiver hands it to GCMIntentService. */
	private static Notification push(String msg) {
		Context app = RuntimeEnvironment.getApplication();
		// The msg extra carries the JSON payload with title, msg, img and url keys; a string that
		// is not JSON is passed through the same way.
		new GCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg));
		Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), delivered.getComponent().getClassName());
		// handleIntent runs the service's work on the calling thread, so the notification already
		// exists when the next lines read it.
		Robolectric.buildIntentService(GCMIntentService.class, delivered).create().handleIntent().destroy();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only id 0 is read; it comes back null when nothing was posted, which the second test
		// relies on.
		return shadowOf(nm).getNotification(0);
	}

	private static Intent opens(Notification n) {
		// getSavedIntent yields the Intent wrapped in the PendingIntent, that is, which activity a
		// tap would open and with which url.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void messagesOpenTheSiteOrTheOutsideViewer() {
		int badge = WebActivity.badgeCount;
		Notification site = push("{\"title\":\"새 답변\",\"msg\":\"전문의 답변이 등록되었습니다\",\"img\":\"\",\"url\":\"http://medapp.example/m2014/expert.php\"}");
		assertEquals("새 답변", site.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("전문의 답변이 등록되었습니다", site.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(WebActivity.class.getName(), opens(site).getComponent().getClassName());
		assertEquals("http://medapp.example/m2014/expert.php", opens(site).getStringExtra("url"));
		// The badge grows by exactly one for a message that was shown.
		assertEquals(badge + 1, WebActivity.badgeCount);
		// Any wake lock taken while handling the message must be released once handling ends.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		Notification outside = push("{\"title\":\"이벤트\",\"msg\":\"할인\",\"img\":\"\",\"url\":\"http://shop.example.org/sale\"}");
		// A url on another host opens WebActivity2 instead of WebActivity.
		assertEquals(WebActivity2.class.getName(), opens(outside).getComponent().getClassName());
		assertEquals("http://shop.example.org/sale", opens(outside).getStringExtra("url"));

		// Starting WebActivity with the notification's own intent must load that url into the
		// static webview.
		Robolectric.buildActivity(WebActivity.class, opens(site)).setup();
		assertEquals("http://medapp.example/m2014/expert.php", shadowOf(WebActivity.webview).getLastLoadedUrl());
	}

	@Test
	public void messageThatIsNotJsonShowsNothing() {
		int badge = WebActivity.badgeCount;
		// A message that is not JSON posts no notification and leaves the badge unchanged.
		assertEquals(null, push("plain text"));
		assertEquals(badge, WebActivity.badgeCount);
	}
}
