/*
 * Keeps the registration id from the latest C2DM registration broadcast in a static field that
 * other code reads. Other actions, and registrations without an id, leave the previous value
 * untouched.
 */
package kr.or.zenlenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// C2DM 등록 결과를 받아 registration_id 에 보관한다
public class C2DMReceiver extends BroadcastReceiver {

	/**
	 * Stays null until the first registration broadcast that carries an id arrives.
	 */
	public static String registration_id = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())
				&& intent.getStringExtra("registration_id") != null) {
			registration_id = intent.getStringExtra("registration_id");
		}
	}
}
