/*
 * Checks whether any data network is connected and shows an error dialog whose OK button retries
 * that check until a connection appears. networkCheck asks ConnectivityManager about the mobile,
 * Wi-Fi and WiMAX networks, and its result is kept in netchk. Both networkError overloads share
 * one dialog pattern and differ only in what happens once the retry succeeds. One opens
 * WebActivity in place of the given activity, and the other loads the url into an existing
 * WebView.
 */
package co.kr.ixtero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import kr.or.zenlenia.WebActivity;

public class NetActivity extends Activity {

	Context mContext;
	boolean netchk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);   
		
		// A cached result; each OK press in the dialogs below refreshes it.
		netchk = networkCheck(); 
	}  
	
	public boolean networkCheck() { 
		boolean isCheck = false;  
		
		ConnectivityManager manager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);   
		// getNetworkInfo returns null for a network type the device lacks, so each result is
		// null-checked before isConnected is called.
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 

		NetworkInfo lte_4g = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);   //롱텀 
	
		boolean blte_4g = false;
		if(lte_4g != null){  // 롱텀 단말기 사용
			blte_4g = lte_4g.isConnected(); 
		}
			
	
		// True if any one of mobile, Wi-Fi or WiMAX is connected. For example, Wi-Fi off with
		// mobile data connected still gives true.
		if((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected()) || blte_4g ){   
			isCheck = true; 
		}

		return isCheck; 
	}
	
	
	public void networkError(Context con,Activity act,String url){  
		//AlertDialog 하나를 실행 
		AlertDialog.Builder ad = new AlertDialog.Builder(con);    
		ad.setTitle("error"); 
		ad.setMessage("네트워크 연결을 확인하십시오");   
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 
				
			}
		}); 
		 
		final AlertDialog alog = ad.create();    
		
		alog.show();   
		
		// The button exists only after show(). Replacing its click listener here stops the dialog
		// from closing by itself, so it stays up until a retry finds a connection.
		Button alertButton = alog.getButton(DialogInterface.BUTTON_POSITIVE);  
		alertButton.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {  
				netchk = networkCheck();
				Log.d("summary", ""+netchk);
				if(netchk){
	
					// On success the given activity is replaced: WebActivity opens with the url
					// extra, the dialog closes and act is finished.
					Intent intent = new Intent(act,WebActivity.class); 
			    	intent.putExtra("url", url);
			    	act.startActivity(intent);  
			    	alog.dismiss();
			    	act.finish();  
				} 
			}
		});
		
	}  
	
	public void networkError(Context con,WebView webview,String url){  
		//AlertDialog 하나를 실행 
		AlertDialog.Builder ad = new AlertDialog.Builder(con);    
		ad.setTitle("error"); 
		ad.setMessage("네트워크 연결을 확인하십시오");   
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 
				
			}
		}); 
		 
		final AlertDialog alog = ad.create();    
		
		alog.show();    
	
		Button alertButton = alog.getButton(DialogInterface.BUTTON_POSITIVE);  
	 
		alertButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {  
				netchk = networkCheck();
				Log.d("summary", ""+netchk);
				// Only a successful check closes the dialog; otherwise it stays open for another
				// try.
				if(netchk){
					
					webview.loadUrl(url);  
					alog.dismiss();  
				}   
				else{
					
					webview.loadUrl(null); 
				}
				
			}
		});   
		
	}  
}
