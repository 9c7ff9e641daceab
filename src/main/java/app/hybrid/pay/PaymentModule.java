/*
 * Tells whether the app whose package name is held in url is installed, by asking the package
 * manager for its application info.
 */
package app.hybrid.pay;

import android.content.Context;
import android.content.pm.PackageManager;

public class PaymentModule {
	
	Context mContext;
	String url;
	public PaymentModule(Context con, String url){
		this.url = url;
		mContext = con;
	}
	public PaymentModule(){
		
	}
	
	/**
	 * Any lookup failure counts as not installed, and an instance made with the no-arg constructor
	 * has no context to ask.
	 */
	public boolean appInstall(){
		PackageManager pm = mContext.getPackageManager();
		boolean installed = false;
		try{
			pm.getApplicationInfo(url, PackageManager.GET_META_DATA);
			installed = true;
		}catch (Exception e) {
			installed = false;
		}
		return installed;
	}
}
