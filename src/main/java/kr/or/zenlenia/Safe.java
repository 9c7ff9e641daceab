/*
 * Shows a bundled HTML page in a JavaScript-enabled WebView and keeps every link the user follows
 * inside that same WebView. onCreate attaches WebViewCallback and MyChromeClient, starts loading
 * org_url and opens a progress dialog. The dialog is held in progressDialog, a field shared with
 * the callbacks: each intercepted navigation replaces it with a new dialog, and onPageFinished
 * dismisses it. The back and home buttons stay hidden on the index page, whose history is cleared,
 * and appear on other pages once there is history to go back through.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class Safe extends Activity implements View.OnClickListener{
	private Button back,home;
	private WebView wv;
	private Menu menu;
	private SharedData sd;
	private String org_url,last_url;
	private TextView titleName;
	public MyProgressDialog progressDialog;

	public void onCreate(Bundle savedInstanceState) {
		
		

		super.onCreate(savedInstanceState);
		// Keeps the display awake for as long as this window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.safe);
		
		sd = new SharedData(this);
		
		// Start page, loaded at launch and again by the home button.
		org_url = "file:///android_asset/html/index_firstaid.html";

		titleName = (TextView)findViewById(R.id.titleName);
		back = (Button)findViewById(R.id.backButton);
		home = (Button)findViewById(R.id.homeButton);
		wv = (WebView)findViewById(R.id.WebView01);
		// JavaScript is on so the page scripts run, and their alert() calls reach
		// MyChromeClient.onJsAlert.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewCallback());
		wv.setWebChromeClient(new MyChromeClient());

		wv.loadUrl(org_url);

		// The dialog opens after loadUrl is called, and onPageFinished or the next
		// shouldOverrideUrlLoading call dismisses it.
		progressDialog = MyProgressDialog.show(this, "", "", true, true, null);
		
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		
		menuSetting();
		// Both buttons start hidden because the first page is the index, and onPageFinished sets
		// their visibility after each load.
		back.setVisibility(View.GONE);
		home.setVisibility(View.GONE);

	}


	/**
	 * Back goes through onBackPressed so the button and the hardware key follow one rule. Home
	 * reloads the start page, whose onPageFinished then clears the history.
	 */
	public void onClick(View v) {
		
			switch (v.getId()) {
			case R.id.backButton:
				onBackPressed();
				return;
			case R.id.homeButton:
				wv.loadUrl(org_url);
				break;
			
			}
		
		
	}


	/**
	 * Steps back through WebView history and closes the activity only when no earlier page is
	 * left.
	 */
	public void onBackPressed() {
		
		if(wv.canGoBack())
			wv.goBack();
		else
			finish();
		
	}
	
	
	private void menuSetting() {
		
		menu = new Menu(this, 3);
		
		// The counts come from SharedData as strings and default to "0" when never stored.
		menu.setEventCount(sd.getEventCount());
		menu.setMyCount(sd.getNoticeCount());
		
	}


	protected void onResume(){
		super.onResume();
	}
	
	protected void onPause(){
		super.onPause();
		
	}
	
	
	
	final class WebViewCallback extends WebViewClient {
		/**
		 * Any load error opens a non-cancelable dialog. Its button applies the same
		 * go-back-or-finish rule as onBackPressed.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){

			new AlertDialog.Builder(Safe.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("알림")
			.setMessage("현재 네트웍이 연결되지 않아 페이지를 표시 할 수 없습니다.")
			.setCancelable(false)
			.setPositiveButton("확인",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int whichButton){
					if(wv.canGoBack())
						wv.goBack();
					else
						finish();	
				}
			})
			.show();
		}
		
		
		/**
		 * Every URL is reloaded into this WebView and true is returned, so no outside app handles
		 * the link. The old dialog is dismissed first so dialogs don't pile up.
		 */
		public boolean shouldOverrideUrlLoading(WebView view,String url) {

			if (progressDialog != null) progressDialog.dismiss();

			Log.i("safeweb", "shouldOverrideUrlLoading:" + url);
			
			last_url = url;
			
			// the remote first-aid index is served from the bundled asset instead
			if (url.startsWith("http://app-host.example/apps/index_firstaid.html")) {


					progressDialog = MyProgressDialog.show(Safe.this, "", "", true, true, null);
					// The match is a prefix test, so the remote index URL with a query string
					// added also ends on the plain asset page.
					view.loadUrl("file:///android_asset/html/index_firstaid.html");
					
			}
			else{
					progressDialog = MyProgressDialog.show(Safe.this, "", "", true, true, null);
					view.loadUrl(url);
			}


			// Returning true tells the WebView the navigation is already handled.
			return true;
		}
		
		

		
		public void onPageStarted(WebView view,String url ,Bitmap favicon){
			super.onPageStarted(view,url,favicon);	
			setProgressBarIndeterminateVisibility(true);
		}

		public void onPageFinished(WebView view, String url) {
			
			if (progressDialog != null) progressDialog.dismiss();

			// On the index, whether reached as the asset or the remote URL, history is cleared so
			// Back from it finishes the activity rather than returning to earlier pages.
			if(url.startsWith("file:///android_asset/html/index_firstaid.html") || url.startsWith("http://app-host.example/apps/index_firstaid.html")) {
				
				back.setVisibility(View.GONE);
				home.setVisibility(View.GONE);			
				wv.clearHistory();
				
			}
			else {
				
					// Elsewhere the buttons show only when there is a page to go back to, for
					// example a link opened directly after a history clear.
					if(wv.canGoBack()) {
						
						back.setVisibility(View.VISIBLE);
						home.setVisibility(View.VISIBLE);
						
					}
					else {
							back.setVisibility(View.GONE);
							home.setVisibility(View.GONE);
						
					}
			}
			
			wv.setVisibility(View.VISIBLE);
			
			Log.i("safeweb", "onPageFinished");

		}
		
	}
	
	final class MyChromeClient extends WebChromeClient {
		/**
		 * A page alert becomes a native dialog. Calling result.confirm lets the script continue,
		 * and because the dialog can't be cancelled, OK is the only way on.
		 */
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {        
			new AlertDialog.Builder(Safe.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			})
			.setCancelable(false)
			.create()
			.show();
										
			return true;
		};	
		
		/**
		 * Reads wv.getTitle() instead of the title argument, and blanks any title that starts with
		 * the fixed prefix.
		 */
		public void onReceivedTitle(WebView view, String title) {
			if (wv.getTitle().startsWith("웹페이지를")) {
				titleName.setText("");
			} else {		
				titleName.setText(wv.getTitle());
			}
		}
						
	}
}
