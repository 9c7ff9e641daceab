/*
 * Hosts the clinic event pages in a WebView and takes over every link the page follows. Phone and
 * SMS links go to other apps, and list and detail pages are reloaded with the logged-in user's id.
 * Other actions are sent as background GET requests, and their JSON replies come back to the UI
 * thread through replyHandler or buyHandler. When an action needs a login, the intercepted URL is
 * kept in last_url and onActivityResult retries it after the login screen returns. progressDialog
 * is shown before each load or request and dismissed when the page finishes or a handler runs.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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

public class Event extends Activity implements View.OnClickListener {
	private WebView wv;
	private Menu menu;
	private SharedData sd;
	private TextView titleName;
	private Button back;
	private Button home;
	private String last_url;
	private String org_url;
	private String param_url;
	public MyProgressDialog progressDialog;
	private String view_url;
	private String rCode = "";
	private String rMsg = "";
	/**
	 * This handler is created during construction on the UI thread, so handleMessage runs there.
	 * It reads the rCode and rMsg that replySend's worker thread wrote before posting. If the
	 * request or the parse failed, rCode is still empty and the alert branch runs.
	 */
	final Handler replyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// "00" means success. A bare "true" message is replaced by a fixed confirmation text
			// before the toast, then view_url is reloaded to show the change.
			if (rCode.equals("00")) {
				if (rMsg.equals("true"))
					rMsg = "처리 되었습니다.";
				Toast.makeText(Event.this, rMsg, Toast.LENGTH_SHORT).show();
				wv.loadUrl(view_url);
			} else {
				new AlertDialog.Builder(Event.this).setMessage(rMsg).setCancelable(false)
						.setPositiveButton("닫기", null).show();
			}
		}
	};
	private String rUserId = "";
	private String rEventIdx = "";
	/**
	 * Same contract as replyHandler, but for buySend. On success, the payment page address is
	 * built from rUserId and rEventIdx and opened through ACTION_VIEW, while the WebView goes back
	 * to org_url.
	 */
	final Handler buyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null)
				progressDialog.dismiss();
			if (rCode.equals("00")) {
				String rurl = "https://clinic.example/apps/INIpayMobile/INIpayMobile.html?user_id=" + rUserId
						+ "&event_idx=" + rEventIdx;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(rurl));
				startActivity(i);
				wv.loadUrl(org_url);
			} else {
				new AlertDialog.Builder(Event.this).setMessage(rMsg).setCancelable(false)
						.setPositiveButton("닫기", null).show();
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.event);

		// 초기화 작업
		sd = new SharedData(this);

		// getExtras returns null when the intent carries no extras. The resulting exception from
		// getString is caught and treated like a missing url, which selects the default event list
		// page.
		Bundle extras = getIntent().getExtras();
		try {
			param_url = extras.getString("url", "");
		} catch (Exception e) {
			param_url = "";
		}
		if (param_url.equals(""))
			org_url = "http://clinic.example/apps/event/hospital_event_list.php";
		else
			org_url = param_url;
		// view_url starts out equal to org_url, so replyHandler has a page to reload even before
		// any navigation.
		view_url = org_url;

		titleName = (TextView) findViewById(R.id.titleName);
		back = (Button) findViewById(R.id.backButton);
		home = (Button) findViewById(R.id.homeButton);
		wv = (WebView) findViewById(R.id.WebView01);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewCallback());
		wv.setWebChromeClient(new MyChromeClient());
		wv.loadUrl(org_url);
		progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
		back.setOnClickListener(this);
		home.setOnClickListener(this);

		// 메뉴 설정
		menuSetting();
		// The buttons stay hidden until onPageFinished finds back history, and the event list page
		// never shows them.
		back.setVisibility(View.GONE);
		home.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
		case R.id.homeButton:
			wv.loadUrl(org_url);
			break;
		}
	}

	/**
	 * Shared by the back key and the back button. It steps back through WebView history first and
	 * leaves the activity only when none remains.
	 */
	public void onBackPressed() {
		if (wv.canGoBack()) {
			wv.goBack();
		} else {
			finish();
		}
	}

	private void menuSetting() {
		menu = new Menu(this, 4);
		menu.setEventCount(sd.getEventCount());
		menu.setMyCount(sd.getNoticeCount());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each code matches the one passed to Utils.LoginConfirm for the same action: 90012 and
		// 90017 resend through replySend, 90013 through buySend, and 90018 loads in the WebView.
		// resultCode is ignored; only the current login state decides whether to retry.
		switch (requestCode) {
		case 90012:
			if (sd.isLogin()) {
				// last_url still holds the intercepted URL without a user id, so the id is
				// appended here once. Joining with '&' requires that URL to already have a query
				// string.
				last_url = last_url + "&user_id=" + sd.getUserId();
				progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
				replySend(last_url);
			}
			break;
		case 90013:
			if (sd.isLogin()) {
				last_url = last_url + "&user_id=" + sd.getUserId();
				progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
				buySend(last_url);
			}
			break;
		case 90017:
			if (sd.isLogin()) {
				last_url = last_url + "&user_id=" + sd.getUserId();
				progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
				replySend(last_url);
			}
			break;
		case 90018:
			if (sd.isLogin()) {
				last_url = last_url + "&user_id=" + sd.getUserId();
				progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
				wv.loadUrl(last_url);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void replySend(final String request_url) {
		// Runs the GET off the UI thread. rCode and rMsg are cleared first so a failure leaves
		// them empty. The message is posted whether or not the request succeeded, so the handler
		// always dismisses the progress dialog.
		new Thread(null, new Runnable() {
			public void run() {
				rCode = "";
				rMsg = "";
				JSONObject jsonObject;

				try {
					String jString = Utils.httpGetData(request_url);

					Log.i("fred", "URL:" + request_url);
					Log.i("fred", "MEDIINFO_REPLY:" + jString);

					// If r_code parses but r_msg is missing, rCode keeps its value and rMsg stays
					// empty.
					jsonObject = new JSONObject(jString);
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

	public void buySend(final String request_url) {
		new Thread(null, new Runnable() {
			public void run() {
				JSONObject jsonObject;
				rCode = "";
				rMsg = "";
				try {
					String jString = Utils.httpGetData(request_url);

					Log.i("fred", "URL:" + request_url);
					Log.i("fred", "EVENT_PROCESS:" + jString);

					jsonObject = new JSONObject(jString);
					rCode = jsonObject.getString("r_code");
					rMsg = jsonObject.getString("r_msg");
					// rUserId and rEventIdx are not cleared before the request, so they keep the
					// values from an earlier reply until this one supplies new ones.
					rUserId = jsonObject.getString("user_id");
					rEventIdx = jsonObject.getString("event_idx");
				} catch (JSONException je) {
					Log.i("fred", "Failed in parsing JSON", je);
				} catch (Exception e) {
					Log.i("fred", "Failed in parsing JSON", e);
				}

				Message msg = buyHandler.obtainMessage();
				buyHandler.sendMessage(msg);
			}
		}, "MagenttoBackground").start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	final class MyChromeClient extends WebChromeClient {
		/**
		 * Shows a page's alert() as a non-cancelable native dialog. Returning true marks the alert
		 * as handled, and result.confirm() on OK lets the page script continue.
		 */
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(Event.this).setMessage(message)
					.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(false).create().show();
			return true;
		}

		public void onReceivedTitle(WebView view, final String title) {
			// Reads the WebView's current title rather than the argument. A title starting with
			// this fixed prefix is shown as blank.
			if (wv.getTitle().startsWith("웹페이지를"))
				titleName.setText("");
			else
				titleName.setText(wv.getTitle());
		}
	}

	final class WebViewCallback extends WebViewClient {
		/**
		 * Any load error shows a blocking dialog. Its OK goes back in history, or closes the
		 * activity when there is no history.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			new AlertDialog.Builder(Event.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("알림")
					.setMessage("현재 네트웍이 연결되지 않아 페이지를 표시 할 수 없습니다.").setCancelable(false)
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

		/**
		 * Every navigation passes through here and true is always returned, so the WebView never
		 * loads a URL by itself. Each branch hands the URL to another app, loads it explicitly, or
		 * sends it as a background request.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (progressDialog != null)
				progressDialog.dismiss();
			Log.i("fred", "shouldOverrideUrlLoading:" + url);
			// Saved before any user id is appended, so onActivityResult can rebuild the request
			// after login.
			last_url = url;
			if (url.startsWith("tel:")) {
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(i);
			} else if (url.startsWith("sms:")) {
				// ACTION_SENDTO expects the smsto scheme, so only the prefix is swapped and the
				// rest of the URL is kept.
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url.replace("sms:", "smsto:")));
				i.putExtra("sms_body", "");
				startActivity(i);
			} else if (url.startsWith("http://clinic.example/apps/hospital/hospital_detail_info.php") || url.startsWith("http://clinic.example/apps/event/hospital_event_list.php")) { //메인화면 호출
				if (sd.isLogin()) {
					// The result is kept in view_url, which replyHandler reloads after a
					// successful action.
					view_url = url + "&user_id=" + sd.getUserId();
				} else {
					view_url = url;
				}
				progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
				view.loadUrl(view_url);
			} else if (url.startsWith("http://clinic.example/apps/hospital/myhospital_process.php")) { // 찜하기
				if (sd.isLogin()) {
					url = url + "&user_id=" + sd.getUserId();
					progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
					replySend(url);
				} else {
					// When logged out, the login prompt is raised with a request code that
					// onActivityResult uses to retry this same action.
					Utils.LoginConfirm(Event.this, 90012);
				}
			} else if (url.startsWith("http://clinic.example/apps/event/buy_ok.php") || url.startsWith("http://clinic.example/apps/event/event_ok.php")) { //구매하기
				if (sd.isLogin()) {
					url = url + "&user_id=" + sd.getUserId();
					progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
					view.loadUrl(url);
				} else {
					Utils.LoginConfirm(Event.this, 90018);
				}	
			} else if (url.startsWith("http://clinic.example/apps/event/myevent_buy_process.php")) { //결재 
				if (sd.isLogin()) {
					url = url + "&user_id=" + sd.getUserId();
					progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
					buySend(url);
				} else {
					Utils.LoginConfirm(Event.this, 90013);
				}
			} else if (url.startsWith("http://clinic.example/apps/event/myevent_process.php")) { //찜하기	
				if (sd.isLogin()) {
					url = url + "&user_id=" + sd.getUserId();
					progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
					replySend(url);
				} else {
					Utils.LoginConfirm(Event.this, 90017);
				}
			} else {
				progressDialog = MyProgressDialog.show(Event.this, "", "", true, true, null);
				view.loadUrl(url);
			}
			return true;
		}// end of shouldOverrideUrlLoading

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			setProgressBarIndeterminateVisibility(true);
		}

		public void onPageFinished(WebView view, String url) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Reaching the event list hides navigation and clears history, so pressing back from
			// here leaves the activity instead of returning to earlier pages.
			if (url.startsWith("http://clinic.example/apps/event/hospital_event_list.php")) {
				back.setVisibility(View.GONE);
				home.setVisibility(View.GONE);
				wv.clearHistory();
			} else if (wv.canGoBack()) {
				back.setVisibility(View.VISIBLE);
				home.setVisibility(View.VISIBLE);
			} else {
				back.setVisibility(View.GONE);
				home.setVisibility(View.GONE);
			}
			wv.setVisibility(View.VISIBLE);
			Log.i("fred", "onPageFinished");
		}
	}// end of WebViewCallback
}// end of Event class
