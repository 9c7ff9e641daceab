/*
 * Secondary WebView screen opened with "url" and "mainBool" string extras, configured like
 * WebActivity and showing two toolbar layouts whose click handlers navigate its own view. mainBool
 * says a WebActivity is still beneath: home and settings then load straight into WebActivity's
 * static webview and finish; otherwise they set WebActivity.url and start a new WebActivity. The
 * back key walks this view's history and finishes at its first entry.
 */
package kr.or.zenlenia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.hybrid.util.GalleryFile;
import app.hybrid.webview.setup.WebViewSetup;

import co.kr.ixtero.NetActivity;

public class WebActivity2 extends NetActivity{
	private static final int FILECHOOSER_RESULTCODE = 1;
	public static Uri mImageCaptureUri;
	private ValueCallback<Uri> uploadMessage = null;

	GalleryFile gf;
	LinearLayout ll;
	FrameLayout frame;

	public static WebView webview;
	public static boolean action_boolean = false;
	public static boolean autologin = false;
	WebViewSetup ws;
	WebSettings set;
	private boolean netchk;
	public static Context mContext;
	public MyProgressDialog progressDialog;
	int galleryCode = 100;
	int cameraCode = 200;
    /**
     * An instance field here, separate from the static WebActivity.url.
     */
    String url = "";
	int clicksu = 1;	
	boolean backPressedOnce = false;	
	int count = 0;
	boolean mainBool;

	String absolutePath;

	String regId;
	String SENDER_ID;

	LinearLayout linear;
	LinearLayout linear2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		frame = (FrameLayout) findViewById(R.id.frame);
		// The splash frame is hidden at once, with no fade.
		frame.setVisibility(View.GONE);

		Intent intent = getIntent();
		// The starting intent must carry extras, or getExtras returns null and this line throws.
		// mainBool is parsed from a string, so only "true" in any letter case gives true.
		url = intent.getExtras().getString("url");
		mainBool = Boolean.parseBoolean(intent.getExtras().getString("mainBool"));

		netchk = networkCheck();

		webview = (WebView) findViewById(R.id.webView1);
		mContext = this;

		set = webview.getSettings();
		ws = new WebViewSetup(webview, mContext, set);
		ws.webviewSetup();
		ws.WebChromeSetup();
		ws.webViewClientSetup(this,this.getIntent());			
		webview.loadUrl(url);			

		gf = new GalleryFile(this, galleryCode, mContext, file_arr);
		webview.addJavascriptInterface(gf, "fileselect");

		linear = (LinearLayout) findViewById(R.id.linear);
		linear2 = (LinearLayout) findViewById(R.id.linear2);

		linear.setVisibility(View.VISIBLE);
		linear2.setVisibility(View.VISIBLE);
		webview.setVisibility(View.VISIBLE);
	}

	final String [] file_arr = {"이미지첨부", "사진찍기" };


	@Override
	public void onStart() {
		super.onStart();
		action_boolean = true;
	}

	public void goHome(View v){
		if(mainBool){
			// Relies on WebActivity.webview still pointing at the live main screen beneath this
			// one.
			WebActivity.url = getResources().getString(R.string.index_php);
			WebActivity.webview.loadUrl(WebActivity.url);
			action_boolean = false;
			finish();
		}else{
			action_boolean = false;
			Intent intent = new Intent(this, WebActivity.class);
			// Set before startActivity so the new WebActivity, finding no "url" extra, loads this
			// page.
			WebActivity.url = getResources().getString(R.string.index_php);
			startActivity(intent);
			finish();
		}
	}

	public void goBack(View v){
		webview.goBack();
	}

	public void goNext(View v){
		webview.goForward();
	}

	public void viewRefresh(View v){
		webview.reload();
	}

	public void goSetting(View v){
		if(mainBool){
			action_boolean = false;
			WebActivity.webview.loadUrl("http://portal.example/m2014/mypage/mypage.html");
			finish();
		}else{
			action_boolean = false;
			Intent intent = new Intent(this, WebActivity.class);
			WebActivity.url = "http://portal.example/m2014/mypage/mypage.html";
			startActivity(intent);
			finish();
		}
	}

	public void menuClose(View v){
		action_boolean = false;
		finish();
	}

	/**
	 * Every key clears action_boolean. Back at the first history entry calls finish and still
	 * falls through to super; otherwise it goes back a page and returns true so super is skipped.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		action_boolean = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			netchk = networkCheck();
			if (!netchk){
				networkError(this, webview, url);
			}else{
				try {
					WebBackForwardList history = webview.copyBackForwardList();					
					if(history.getCurrentIndex()<1){
						finish();
					}else{
						webview.goBack();
						return true;
					}
				}catch (Exception e) {
				}				


			}

		}else {
			backPressedOnce= false;
		}   

		return super.onKeyDown(keyCode, event);
	}
}
