/*
 * Robolectric shadow of ContextImpl that applies the service-intent check only when the app's
 * target SDK is Lollipop or later. Implicit service intents from an app targeting an older SDK are
 * therefore let through.
 */
package kr.or.zenlenia;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** The device's rule: implicit service intents are refused only from target SDK 21 on (the app targets 10). */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntentShadow extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		// For older targets the check is skipped entirely and the intent is accepted.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
