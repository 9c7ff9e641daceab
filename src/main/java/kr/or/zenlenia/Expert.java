/*
 * Shows the expert consultation web pages in a WebView and handles some link clicks in native
 * code. shouldOverrideUrlLoading sorts each clicked URL: reply links go to replySend on a
 * background thread, write links open ExpertWrite, and view links and all others load in place.
 * When SharedData reports a login, the user id is appended to these URLs. Login prompts and the
 * write screen come back through onActivityResult, which uses the saved last_url to resume the
 * interrupted action. onPageFinished shows the back and home buttons only when there is history
 * beyond the index page, and loading the index page clears that history.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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

public class Expert extends Activity implements View.OnClickListener{
	
	private Button back, home;
	private TextView titleName;
	private WebView wv;
    public MyProgressDialog progressDialog;
    private Menu menu;
    private SharedData sd;
    /**
     * expert_url is the index page, carrying the user id when logged in. last_url is the latest
     * clicked link, which onActivityResult replays after login. view_url is the latest detail
     * page, which replyHandler reloads after a successful reply.
     */
    private String expert_url, last_url, view_url;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //실행 중 화면이 꺼지지 않도록 
		setContentView(R.layout.expert);
		
		sd = new SharedData(this);
		if(sd.isLogin()) {
			expert_url = "http://service.example/apps/expert/index.php?user_id="+sd.getUserId();
		}
		else {
			expert_url = "http://service.example/apps/expert/index.php";
		}
		
		titleName = (TextView)findViewById(R.id.titleName);
		
		back = (Button)findViewById(R.id.backButton);
		home = (Button)findViewById(R.id.homeButton);
		
		wv = (WebView)findViewById(R.id.WebView01);
		
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewCallback());
		wv.setWebChromeClient(new MyChromeClient());
		wv.loadUrl(expert_url);
		
		// This dialog is dismissed by onPageFinished or at the next intercepted click.
		progressDialog = MyProgressDialog.show(this, "", "", true, true, null);
		
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		
		menuSetting();
		
		// The buttons start hidden, and onPageFinished reveals them once a page other than the
		// index has history behind it.
		back.setVisibility(View.GONE);
		home.setVisibility(View.GONE);
		
	}
	
	final class WebViewCallback extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			new AlertDialog.Builder(Expert.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("알림")
			.setMessage("현재 네트웍이 연결되지 않아 페이지를 표시 할 수 없습니다.").setCancelable(false)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Going back leaves the failing page, and with no history the activity closes
					// because there is nothing left to show.
					if(wv.canGoBack()) {
						wv.goBack();
					}
					else {
						finish();
					}
				}
			}).show();
		}

		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent noticeWrite;
			// Any dialog left from an earlier load is dismissed before a new one is created, since
			// progressDialog tracks only one.
			if(progressDialog != null)
				progressDialog.dismiss();
			// The link is saved so onActivityResult can repeat this request once login completes.
			last_url = url;
			
			if(url.startsWith("http://service.example/apps/conf/nboard_query_get.php")) {
				if(sd.isLogin()) {
					// The user id is joined with '&', so this relies on the link already having a
					// query string.
					String user_url = url+"&user_id="+sd.getUserId();
					progressDialog = MyProgressDialog.show(Expert.this, "", "", true, true, null);
					replySend(user_url);
				}
				else {
					// The reply is not sent yet; request code 90004 makes onActivityResult send it
					// from last_url after login.
					Utils.LoginConfirm(Expert.this, 90004);
				}
			}
			else if(url.startsWith("http://service.example/apps/expert/write_json.php")) { // 자문질문글쓰기
				
				if(sd.isLogin()) {
					noticeWrite = new Intent(Expert.this, ExpertWrite.class);
					noticeWrite.putExtra("url", url+"&user_id="+sd.getUserId());
					startActivityForResult(noticeWrite, 90014);
				}
				else {
					Utils.LoginConfirm(Expert.this, 90003);
				}
			}
			else if(url.startsWith("http://service.example/apps/expert/view.php")) { // 자문답변보기

				if(sd.isLogin()) {
					view_url = url+"&user_id="+sd.getUserId();
				}
				else {
					view_url = url;
				}
				
				progressDialog = MyProgressDialog.show(Expert.this, "", "", true, true, null);
				view.loadUrl(view_url);
			}
			else {
				progressDialog = MyProgressDialog.show(Expert.this, "", "", true, true, null);
				view.loadUrl(url);
			}
			
			// Returning true means the WebView never navigates on its own: each branch above
			// starts its own load, and the reply branch loads no page at all.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(progressDialog != null)
				progressDialog.dismiss();
			
			// On the index page, clearing history makes it the root, so canGoBack becomes false
			// and pressing back finishes the activity.
			if(url.startsWith("http://service.example/apps/expert/index.php")) {
				back.setVisibility(View.GONE);
				home.setVisibility(View.GONE);
				
				wv.clearHistory();
			}
			else {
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
		}
	}

	final class MyChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(Expert.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The page's script waits until confirm is called, so it resumes only after
					// the user closes the dialog.
					result.confirm();
				}
			})
			.setCancelable(false)
			.create()
			.show();

			// Returning true tells the WebView the alert was handled here, so its default dialog
			// is not shown.
			return true;
		};

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if(wv.getTitle().startsWith("웹페이지를")) { // 세부적인 타이틀이 필요할때는 wv.getTitle()로 체크해서 가져옮
				titleName.setText("");
			}
			else {
				titleName.setText(wv.getTitle());
			}
		}

	}


	public void onClick(View v) {
		
		switch(v.getId()) {
		
		case(R.id.backButton):
			onBackPressed();
			break;

		case(R.id.homeButton):
			// After the index page loads, onPageFinished clears the history and hides both
			// buttons.
			wv.loadUrl(expert_url);
			break;
			
		}
	}

    @Override      
    public void onBackPressed() {  
        // Back steps through WebView history first and leaves the activity only when none remains.
        if(wv.canGoBack()) {
        	wv.goBack();
        }
        else {
        	finish();
        }
    }
    
    private void menuSetting() {
    	menu = new Menu(this, 2);
    	menu.setEventCount(sd.getEventCount());
    	menu.setMyCount(sd.getNoticeCount());
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String user_url;
		
		switch(requestCode) {
			// Cases 90002 to 90004 each repeat the action saved in last_url if login succeeded; if
			// the user is still logged out, nothing happens.
			case 90002:
				if(sd.isLogin()) {
					progressDialog = MyProgressDialog.show(Expert.this, "", "", true, true, null);
					user_url = last_url+"&user_id="+sd.getUserId();
					wv.loadUrl(user_url);
				}
				break;
				
			case 90003:
				if(sd.isLogin()) {
					Intent noticeWrite = new Intent(Expert.this, ExpertWrite.class);
					noticeWrite.putExtra("url", last_url+"&user_id="+sd.getUserId());
					startActivityForResult(noticeWrite, 90014);
				}
				break;
				
			case 90004:
				if(sd.isLogin()) {
					user_url = last_url+"&user_id="+sd.getUserId();
					progressDialog = MyProgressDialog.show(Expert.this, "", "", true, true, null);
					replySend(user_url);
				}
				break;

			// Returning from ExpertWrite rebuilds expert_url because the login state may have
			// changed, then reloads the index page.
			case 90014:
				if(sd.isLogin()) {
					expert_url = "http://service.example/apps/expert/index.php?user_id="+sd.getUserId();
				}
				else {
					expert_url = "http://service.example/apps/expert/index.php";
				}
				wv.loadUrl(expert_url);
				wv.clearHistory();
				break;

		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	final Handler replyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created with the activity, so this runs on the main thread where
			// dialogs and the WebView may be touched.
			if(progressDialog != null) {
				progressDialog.dismiss();
				}

			// An r_code of "00" counts as success and reloads view_url, the latest detail page.
			if(rCode.equals("00")) {
				Toast.makeText(Expert.this, "저장 되었습니다", Toast.LENGTH_SHORT).show();
				wv.loadUrl(view_url);
			}
			else {
				// Otherwise the server's r_msg is shown; if the request or the parsing failed,
				// both fields stay empty and an empty message appears.
				new AlertDialog.Builder(Expert.this).setMessage(rMsg).setCancelable(false).setPositiveButton("닫기", null).show();

			}
		}
	};

	//서버에 요청을 보내고 결과 코드와 메시지를 받아 핸들러에 알린다.
	private String rCode="", rMsg="";
	/**
	 * Fetches request_url through Utils.httpGetData on a new thread and parses r_code and r_msg
	 * into the rCode and rMsg fields. It then posts an empty message, and replyHandler reads those
	 * fields.
	 */
	public void replySend(final String request_url) {
		new Thread(null, new Runnable() {
			public void run() {
				// The fields are reset first so a failed request never shows the previous reply's
				// result.
				rCode = "";
				rMsg = "";
	
				try {
					String jString =  Utils.httpGetData(request_url);
	
					JSONObject jsonObject = new JSONObject(jString);
				
					rCode = jsonObject.getString("r_code");
					rMsg = jsonObject.getString("r_msg");
	
				} catch (JSONException je) {
					Log.i("fred", "Failed in parsing JSON", je);
				} catch (Exception e) {
					Log.i("fred", "Failed in parsing JSON", e);
				}
	
				// The message is sent whether or not the request succeeded, so the progress dialog
				// is always dismissed.
				Message msg = replyHandler.obtainMessage();
				replyHandler.sendMessage(msg);
			}
		}, "MagenttoBackground").start();
	}

}
