/*
 * Reads the phone's line number and device ID from the telephony service into static fields, so
 * any class can reach them after one instance is built with a Context.
 */
package app.hybird.variable;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Variable {

	public static TelephonyManager tpm;
	public static String myNumber;
	public static String deviceId;
	
	
	/**
	 * Every call overwrites the shared statics, so the last Context-built instance decides what
	 * all readers see.
	 */
	public Variable(Context context){
		tpm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		myNumber = tpm.getLine1Number();
		deviceId = tpm.getDeviceId();
	}
	
	/**
	 * Leaves the statics as they are, which stays null until a Context-built instance has run.
	 */
	public  Variable(){
		
	}
}
