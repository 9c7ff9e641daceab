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
	
	public boolean appInstall(){
		PackageManager pm = mContext.getPackageManager();
		boolean bool = false;
		try{
			pm.getApplicationInfo(url, PackageManager.GET_META_DATA);
			bool = true;
		}catch (Exception e) {
			bool = false;
		}
		return bool;
	}
}
