/*
 * Hosts a WebView that opens the page named by the launching intent's "url" extra and routes each
 * link the page follows. Dial and SMS links go to system apps, and some portal paths open other
 * activities. Login-gated actions ask for login first and resume in onActivityResult by request
 * code, while action URLs are sent off-thread by replySend. The shared fields last_url and
 * medi_view_url carry the tapped URL across the login round trip and name the page to reload after
 * a post or action. A progress dialog is shown before each load and dismissed when the page
 * finishes or a reply arrives.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class MainWeb extends Activity implements View.OnClickListener{
	
	private WebView wv;
	/**
	 * URL most recently passed to shouldOverrideUrlLoading, reused after login to reopen the write
	 * or modify screen or to resend the action request.
	 */
	private String last_url = "";
	private TextView titleName;
	private Button back, home;
	private Menu menu;
	private SharedData sd;
	private String init_url;
	
	public MyProgressDialog progressDialog;
	/**
	 * Page reloaded after a successful action or after returning from the write or modify screens;
	 * it holds the last view URL, with "&user_id=" appended when logged in.
	 */
	private String medi_view_url = "";
	
	private Location location=null;
	
	/**
	 * Kept so its listener can be removed in onStop and before a new LoadGPS replaces it in
	 * onPageFinished.
	 */
	private LoadGPS loadGPS=null; 
	/**
	 * Result code and message of the last replySend response, written on the worker thread and
	 * read by replyHandler.
	 */
	private String rCode = "";
	private String rMsg = "";
	
    /**
     * Runs once per replySend request. The code "00" shows a toast and reloads medi_view_url, and
     * any other code shows rMsg in a dialog, including an empty code left by a failed request.
     */
    final Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {  
        	if(progressDialog != null)  progressDialog.dismiss();
        	
        	if(rCode.equals("00")) {
        		Toast.makeText(MainWeb.this, "처리 되었습니다", Toast.LENGTH_SHORT).show();
        		wv.loadUrl( medi_view_url);
        	} else {
        		new AlertDialog.Builder(MainWeb.this)
        		.setMessage(rMsg) 
        		.setCancelable(false)
        		.setPositiveButton("닫기", null)
        		.show();
        	}
        }
    }; 
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// Keeps the screen on while this activity is in front.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.main_web);
		sd = new SharedData(this);
		
		// 호출하는 쪽에서 "url" 키로 URL을 넘겨준다.
		Bundle extras = getIntent().getExtras();
	    // A missing extras bundle throws here, and the exception is logged before finish is
	    // requested.
	    try {
	    	init_url = extras.getString("url");
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	finish();
	    }
		
		titleName = (TextView) this.findViewById(R.id.titleName);		
		back = (Button) this.findViewById(R.id.backButton);
		home = (Button) this.findViewById(R.id.homeButton);		

		wv = (WebView) this.findViewById(R.id.WebView01);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// Both clients are set before loadUrl so that links, titles and alerts of the first page
		// already go through them.
		wv.setWebViewClient(new WebViewCallback()); 
		wv.setWebChromeClient(new MyChromeClient()); 
		
		wv.loadUrl(init_url);
		// The dialog is dismissed by onPageFinished, or by the next shouldOverrideUrlLoading call.
		this.progressDialog  = MyProgressDialog.show(this, "", "", true, true, null); 
			
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		
		menuSetting();
		
		// Home starts hidden; onPageFinished shows it only while there is history to go back to.
		home.setVisibility(View.GONE);
	}
	
    @Override
    public void onClick(View v) {
    	
    	switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;  
		case R.id.homeButton:
			finish();
			break;
    	}
    }
    
    /**
     * Steps back through WebView history first and leaves the activity only when no history
     * remains.
     */
    @Override
    public void onBackPressed() {
		if (wv.canGoBack()) {
			wv.goBack();
		} else {
			finish();
		}
    }

    /**
     * Builds the menu with the event and notice counts stored in SharedData.
     */
    private void menuSetting() {
    	menu = new Menu(this,0);
    	menu.setEventCount(sd.getEventCount());
    	menu.setMyCount(sd.getNoticeCount());
    }
       
    final class WebViewCallback extends WebViewClient {
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent;
            // Any dialog from the previous load is dismissed before a branch may show a new one.
            if(progressDialog != null)  progressDialog.dismiss();
            
            Log.i("fred", "shouldOverrideUrlLoading:" + url);
            // Saved before branching so that a login started by a branch can resume with this URL.
            last_url = url;
            
            if (url.startsWith("tel:")) {
				 intent  = new Intent(Intent.ACTION_DIAL,Uri.parse(url)); 
				 startActivity(intent); 
			 } else if(url.startsWith("sms:")) {
				 // The compose intent uses the smsto: scheme, so "sms:X" becomes "smsto:X".
				 intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url.replace("sms:", "smsto:")));
				 intent.putExtra("sms_body", "");
				 startActivity(intent);
			 } else if(url.startsWith("http://portal.example/apps/event/") || url.startsWith("http://www.portal.example/apps/event/")) {
				 intent  = new Intent(MainWeb.this, Event.class);
				 intent.putExtra("url", url);
				 startActivity(intent);
			 } else if(url.startsWith("http://portal.example/apps/expert/index.php")) {
				 intent  = new Intent(MainWeb.this, Expert.class);
				 startActivity(intent);
			 } else if(url.startsWith("http://portal.example/apps/meditalk/write_json.php?mode=reply&tname=nboard_medical_talk")) {
				 // Writing a reply needs login; otherwise the login prompt uses request code
				 // 90005, and onActivityResult reopens MediTalk with last_url. Write and modify
				 // both use 90015, so returning reloads medi_view_url.
				 if(sd.isLogin()) {
					 intent  = new Intent(MainWeb.this, MediTalk.class);
					 intent.putExtra("url", url);
					 startActivityForResult(intent, 90015);
				 } else {
					 Utils.LoginConfirm(MainWeb.this, 90005); //로그인 창을 불러오는 함수
				 }
			 } else if(url.startsWith("http://portal.example/apps/meditalk/modify_json.php")) {
				 if(sd.isLogin()) {
					 intent  = new Intent(MainWeb.this, MediTalkModify.class);
					 intent.putExtra("url", url);
					 startActivityForResult(intent, 90015);
				 } else {
					 Utils.LoginConfirm(MainWeb.this, 90006);
				 }
			 } else if(url.startsWith("http://portal.example/apps/meditalk/group_list.php")) {
				 // The user id is appended only when logged in. Storing the URL in medi_view_url
				 // makes it the page reloaded after a post or action.
				 if(sd.isLogin())  medi_view_url = url + "&user_id="  + sd.getUserId();
				 else medi_view_url = url;
				 
				 progressDialog  = MyProgressDialog.show(MainWeb.this, "", "", true, true, null); 
				 view.loadUrl( medi_view_url);
			 } else if(url.startsWith("http://portal.example/apps/meditalk/view.php")) {
				 if(sd.isLogin())  medi_view_url = url + "&user_id="  + sd.getUserId();
				 else medi_view_url = url;
				 
				 progressDialog  = MyProgressDialog.show(MainWeb.this, "", "", true, true, null); 
				 view.loadUrl( medi_view_url);
			 } else if(url.startsWith("http://portal.example/apps/hospital_search/index.html")) {
				 // 위치정보 가져오는 로직
				 Log.i("fred", "loadGps");
			 	 // Starts a location lookup before loading the hospital search page;
			 	 // onPageFinished repeats it after removing this listener.
			 	 loadGPS=new LoadGPS(MainWeb.this);
				 location=loadGPS.getLocation(); 
				 
				 progressDialog  = MyProgressDialog.show(MainWeb.this, "", "", true, true, null); 
				 view.loadUrl(url);
			 } else if(url.startsWith("http://portal.example/apps/hospital_search/search_list_json.php")) {
				 // 검색 목록 요청은 로드하지 않는다
			 } else if(url.startsWith("http://portal.example/apps/mediinfo/view.php")
					 || url.startsWith("http://portal.example/apps/hospital/hospital_detail_info.php")) {
				 if(sd.isLogin())  medi_view_url = url + "&user_id="  + sd.getUserId();
				 else medi_view_url = url;
				 
				 progressDialog  = MyProgressDialog.show(MainWeb.this, "", "", true, true, null); 
				 view.loadUrl( medi_view_url);
			 } else if(url.startsWith("http://portal.example/apps/conf/nboard_query_get.php")) {
				 // 답글 하기
				 Log.i("fred","shouldOverrideUrlLoading..MEDIINFO_REPLY_URL:" + url);
				 // Action URLs are fetched by replySend rather than loaded, and replyHandler shows
				 // the outcome. Without login, code 90007 leads onActivityResult to append the id
				 // to last_url and send it then.
				 if(sd.isLogin()) {
					 url = url + "&user_id=" + sd.getUserId();
					 progressDialog  = MyProgressDialog.show(MainWeb.this, "", "", true, true, null); 
					 replySend(url);
				 } else {
					 Utils.LoginConfirm(MainWeb.this, 90007);
				 }
			 } else if(url.startsWith("http://portal.example/apps/hospital/myhospital_process.php")) {
				 if(sd.isLogin()) {
					 url = url + "&user_id=" + sd.getUserId();
					 progressDialog = MyProgressDialog.show(MainWeb.this, "", "", true, true, null);
					 replySend(url);
				 } else {
					 Utils.LoginConfirm(MainWeb.this, 90012);
				 }
			 } else {
				 progressDialog  = MyProgressDialog.show(MainWeb.this, "", "", true, true, null); 
				 view.loadUrl(url);
			 }
			 // True tells the WebView that this method has handled the navigation.
			 return true; 
        } 

		@Override
		public void onPageFinished(WebView view, String url) {
			 /*
			  *  1. 의료정보  사용자 위치별 병원검색
			  */
			 if(url.startsWith("http://portal.example/apps/hospital_search/index.html")) {
				 Log.i("fred","loadGps");
				 
				 // The earlier listener is removed before loadGPS is replaced, so only one stays
				 // registered.
				 if(loadGPS != null) loadGPS.removeListener();
			 	 loadGPS=new LoadGPS(MainWeb.this);
				 location=loadGPS.getLocation();
			 }
			 
			 if(progressDialog != null) progressDialog.dismiss();  
			 
			 // Home is shown only while the WebView has history to go back to.
			 if (wv.canGoBack()) { 	
				 home.setVisibility(View.VISIBLE); 	
			 } else { 
				 home.setVisibility(View.GONE);
			 }
			 
			 Log.i("fred","onPageFinished:" + url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("fred","onPageStarted:" + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error shows a blocking dialog. Its button steps back in history, or closes
			// the activity when there is none.
			new AlertDialog.Builder(MainWeb.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("알림") 		
			.setMessage("현재 네트웍이 연결되지 않아 페이지를 표시 할 수 없습니다.")
			.setCancelable(false)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {							 
				 public void onClick(DialogInterface dialog, int whichButton) {
					 if (wv.canGoBack()) {
						 wv.goBack(); 
					 } else {							 				
						 finish();
					 }
				 }
			 }).show();
		}

    }
    
    final class MyChromeClient extends WebChromeClient {
    	 @Override       
    	 public boolean onJsAlert(WebView view, String url, String message,final JsResult result)  {        
    		 // The dialog cannot be cancelled, so its button is the only way to close it and
    		 // result.confirm() always runs. That releases the page's script, and returning true
    		 // tells the WebView that the alert was handled.
    		 new AlertDialog.Builder(MainWeb.this)
             .setMessage(message)
             .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which)  {
					 result.confirm();
				 }
			 })
             .setCancelable(false)
             .create()
             .show();                
    		 return true;       
    	 }     
    	 @Override     
    	 public void onReceivedTitle(WebView view, String title) {      
    		 // A title beginning with "웹페이지를" clears the header text; any other title is shown as
    		 // it is.
    		 if(wv.getTitle().startsWith("웹페이지를")) {
    			 titleName.setText("");
    		 } else {
    			 titleName.setText(wv.getTitle());
    		 }
    	 }
    }

	@Override
	protected void onStop() {
		// Stops location updates once the activity is no longer visible.
		super.onStop();
		
		if(loadGPS != null) {
			loadGPS.removeListener();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request codes match those passed to LoginConfirm and startActivityForResult. The login
    	// cases act only if the user is now logged in, so a cancelled login does nothing.
    	switch (requestCode) {       
    		case 90005:
    			if (sd.isLogin()) {
    				Intent i = new Intent(this, MediTalk.class);
    				i.putExtra("url", last_url);
    				startActivityForResult(i, 90015);
    			}           	                		
    			break;
    		case 90015:
    			// Reloads medi_view_url after any return from the write or modify screen, whatever
    			// the result code.
    			wv.loadUrl(medi_view_url);
    			break;
    		case 90006:
    			if (sd.isLogin()) {
    				Intent i = new Intent(this, MediTalkModify.class);
    				i.putExtra("url", last_url);
    				startActivityForResult(i, 90015);
    			}           	                		
    			break;
    		case 90007:
    			if (sd.isLogin()) {
    				// last_url still holds the action URL saved before login, without the id, so
    				// the id is appended here.
    				last_url = last_url + "&user_id=" + sd.getUserId();
					progressDialog  = MyProgressDialog.show(MainWeb.this, "", "", true, true, null); 
					replySend(last_url);
    			}           	                		
    			break;
    		case 90012:
    			if(sd.isLogin()) {
    				last_url = last_url + "&user_id=" + sd.getUserId();
					progressDialog = MyProgressDialog.show(MainWeb.this, "", "", true, true, null);
					replySend(last_url);
    			}
    			break;
    	}         
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    }
    
    /**
     * Fetches the URL on a new thread and reads r_code and r_msg from the JSON reply. It always
     * posts to replyHandler, even on failure, so the caller's progress dialog gets dismissed.
     */
    public void replySend(final String request_url) {
    	new Thread(null, new Runnable() {
    		public void run() {
    			// Cleared first so that values from an earlier request cannot carry into this
    			// result.
    			rCode = "";
    			rMsg = "";
    			try {
    				String jString = Utils.httpGetData(request_url);
    				Log.i("fred","URL:" + request_url);
    				Log.i("fred","MEDIINFO_REPLY:" + jString);
    				JSONObject jsonObject = new JSONObject(jString);

    				rCode = jsonObject.getString("r_code");
    				rMsg = jsonObject.getString("r_msg");
    			} catch (JSONException je) {
    				Log.i("fred", "Failed in parsing JSON", je);
    			} catch (Exception e) {
    				Log.i("fred", "Failed in parsing JSON", e);
    			}

    			Message msg = replyHandler.obtainMessage();	    	
    			replyHandler.sendMessage(msg);
    		}
    	}, "MagenttoBackground").start();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override   
    protected void onPause()    {
    	super.onPause();
    }
}
