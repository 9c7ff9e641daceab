/*
 * Hosts a web page in a WebView and routes the links it follows. Phone and SMS links go to the
 * system dialer and messaging apps. Account-related links get the logged-in user id appended, or
 * start a login prompt when no one is logged in. Some of those links are sent to the server on a
 * background thread, and their JSON replies come back through replyHandler or buyHandler. The
 * worker threads and handlers share their results through the rCode, rMsg, rUserId and rEventIdx
 * fields, and progressDialog is shown before each request and dismissed when it finishes.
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

public class MypageWeb extends Activity implements View.OnClickListener {

	private SharedData sd;
	private Menu menu;

	// 타이틀 화면
	private TextView titleName;
	private Button back, home;
	private WebView wv;
	/**
	 * init_url is the URL passed in the "url" extra. view_url is the page reloaded after a
	 * successful reply; it starts as init_url and is replaced whenever one of the first group of
	 * prefixes is followed.
	 */
	private String init_url;
	private String view_url = "";
	/**
	 * Holds the last URL seen by shouldOverrideUrlLoading, so that onActivityResult can retry it
	 * after a login.
	 */
	private String last_url = "";

	/**
	 * One dialog reference is shared by every request; each new show() replaces the reference, and
	 * the page-finish and reply handlers dismiss whichever dialog is current.
	 */
	public MyProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.mypage_web);
		sd = new SharedData(this);

		Bundle extras = getIntent().getExtras();
		// URL 받아옴
		try {
			// A missing extras bundle throws here, and the catch below calls finish().
			init_url = extras.getString("url");
			view_url = init_url;

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		titleName = (TextView) findViewById(R.id.titleName);

		// 버튼 이벤트
		back = (Button) findViewById(R.id.backButton);
		home = (Button) findViewById(R.id.homeButton);

		// 웹뷰 설정
		wv = (WebView) findViewById(R.id.WebView01);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewCallback());
		wv.setWebChromeClient(new MyChromeClient());
		wv.loadUrl(init_url);

		// The dialog is shown right after loadUrl and is dismissed by onPageFinished.
		progressDialog = MyProgressDialog.show(MypageWeb.this, "", "", true,
				true, null);

		// 버튼 이벤트 등록
		back.setOnClickListener(this);
		home.setOnClickListener(this);

		// 메뉴 설정
		menuSetting();

		// The home button stays hidden until a page finishes with back history, which
		// onPageFinished checks.
		home.setVisibility(View.GONE);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
		case R.id.homeButton:
			this.finish();
			break;
		default:
			break;
		}
	}

	// 뒤로가기 버튼을 눌렀을경우의 이벤트
	public void onBackPressed() {
		// Back steps through the WebView history first and closes the activity only when no
		// history is left.
		if (wv.canGoBack()) {
			wv.goBack();
		} else {
			finish();
		}
	}

	// 메뉴 만들기
	private void menuSetting() {

		menu = new Menu(this, 5);
		menu.setEventCount(sd.getEventCount());
		menu.setMyCount(sd.getNoticeCount());

	}

	/**
	 * Each request code matches the one given to Utils.LoginConfirm for a prefix in
	 * shouldOverrideUrlLoading, and the branch repeats that prefix's action. resultCode is not
	 * checked, so the retry depends only on sd.isLogin().
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 로그인 후 마지막 요청을 다시 처리
		case 90012:
			if (sd.isLogin()) {
				// The user id is added as an extra query parameter, so last_url must already
				// contain a query string; for example "p.php?a=1" becomes "p.php?a=1&user_id="
				// followed by the id.
				last_url = last_url + "&user_id=" + sd.getUserId();
				progressDialog = MyProgressDialog.show(MypageWeb.this, "", "",
						true, true, null);
				replySend(last_url);
			}
			break;
		case 90013:
			if (sd.isLogin()) {
				last_url = last_url + "&user_id=" + sd.getUserId();
				progressDialog = MyProgressDialog.show(MypageWeb.this, "", "",
						true, true, null);
				buySend(last_url);
			}
			break;
		case 90017:
			if (sd.isLogin()) {
				last_url = last_url + "&user_id=" + sd.getUserId();
				progressDialog = MyProgressDialog.show(MypageWeb.this, "", "",
						true, true, null);
				replySend(last_url);
			}
			break;
		case 90018:
			if (sd.isLogin()) {
				last_url = last_url + "&user_id=" + sd.getUserId();
				progressDialog = MyProgressDialog.show(MypageWeb.this, "", "",
						true, true, null);
				wv.loadUrl(last_url);
			}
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

	// 크롬클라이언트
	final class MyChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(MypageWeb.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();

			return true;
		}

		public void onReceivedTitle(WebView view, String title) {
			// Any page title starting with this prefix clears the title bar; every other title is
			// copied into it.
			if (wv.getTitle().startsWith("웹페이지를")) {
				titleName.setText("");
			} else {
				titleName.setText(wv.getTitle());
			}

		};
	}

	// 웹뷰 클라이언트
	final class WebViewCallback extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// On any load error, confirming the dialog goes back one page, or closes the activity
			// when there is no history.
			new AlertDialog.Builder(MypageWeb.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("알림")
					.setMessage("현재 네트웍이 연결되지 않아 페이지를 표시 할 수 없습니다.")
					.setCancelable(false)
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (wv.canGoBack()) {
										wv.goBack();
									} else {
										finish();
									}

								}
							}).show();

		}

		// 페이지 URL 클릭 처리
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// The dialog is dismissed first because every branch below either leaves the WebView
			// or shows a new dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			Log.i("devlog", "shouldOverrideUrlLoading:" + url);

			last_url = url;

			if (url.startsWith("tel:")) {

				Intent dialIntent = new Intent(Intent.ACTION_DIAL,
						Uri.parse(url));
				startActivity(dialIntent);

			} else if (url.startsWith("sms:")) {

				// The "sms:" scheme is rewritten to "smsto:" for ACTION_SENDTO, with an empty
				// message body.
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse(url.replace("sms:", "smsto:")));
				smsIntent.putExtra("sms_body", "");
				startActivity(smsIntent);

			} else if (url.startsWith("http://clinic-app.example/apps/hospital/hospital_detail_info.php") || url.startsWith("http://clinic-app.example/apps/event/hospital_event_list.php")) {

				if (sd.isLogin()) {
					// Storing the page with the user id in view_url means a later successful reply
					// reloads this page.
					view_url = url + "&user_id=" + sd.getUserId();
				} else {
					view_url = url;
				}
				progressDialog = MyProgressDialog.show(MypageWeb.this, "", "",
						true, true, null);
				view.loadUrl(view_url);

			} else if (url.startsWith("http://clinic-app.example/apps/hospital/myhospital_process.php")) {

				if (sd.isLogin()) {
					String user_url = url + "&user_id=" + sd.getUserId();
					progressDialog = MyProgressDialog.show(MypageWeb.this, "",
							"", true, true, null);
					replySend(user_url);
				} else {
					Utils.LoginConfirm(MypageWeb.this, 90012);
				}

			} else if (url.startsWith("http://clinic-app.example/apps/event/buy_ok.php") || url.startsWith("http://clinic-app.example/apps/event/event_ok.php")) {

				if (sd.isLogin()) {
					String user_url = url + "&user_id=" + sd.getUserId();
					progressDialog = MyProgressDialog.show(MypageWeb.this, "",
							"", true, true, null);
					view.loadUrl(user_url);
				} else {
					Utils.LoginConfirm(MypageWeb.this, 90018);
				}

			} else if (url.startsWith("http://clinic-app.example/apps/event/myevent_buy_process.php")) {

				if (sd.isLogin()) {
					String user_url = url + "&user_id=" + sd.getUserId();
					progressDialog = MyProgressDialog.show(MypageWeb.this, "",
							"", true, true, null);
					buySend(user_url);
				} else {
					Utils.LoginConfirm(MypageWeb.this, 90013);
				}

			} else if (url.startsWith("http://clinic-app.example/apps/event/myevent_process.php")) {

				if (sd.isLogin()) {
					String user_url = url + "&user_id=" + sd.getUserId();
					progressDialog = MyProgressDialog.show(MypageWeb.this, "",
							"", true, true, null);
					replySend(user_url);
				} else {
					Utils.LoginConfirm(MypageWeb.this, 90017);
				}
			} else {

				progressDialog = MyProgressDialog.show(MypageWeb.this, "", "",
						true, true, null);
				view.loadUrl(url);

			}

			// Returning true tells the WebView that every URL was handled here, so each page load
			// goes through the explicit loadUrl calls above.
			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
			Log.i("devlog", "onPageStarted:" + url);
			setProgressBarIndeterminateVisibility(true); // 프로그래스바 보이기

		}

		// 웹페이지 로딩완료 되면
		public void onPageFinished(WebView view, String url) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// The home button is shown only while the WebView has pages to go back to.
			if (wv.canGoBack()) {
				home.setVisibility(View.VISIBLE);
			} else {
				home.setVisibility(View.GONE);
			}

			wv.setVisibility(View.VISIBLE);
			Log.i("devlog", "onPageFinished");
		}
	}

	/**
	 * Written by the worker thread in replySend or buySend, then read by the handler on the main
	 * thread. Both are reset to "" before each request, so a failed request leaves them empty.
	 */
	private String rCode = "";
	private String rMsg = "";

	/**
	 * Created while the activity is constructed, so messages run on the main thread. The message
	 * carries no data; results come from the fields above.
	 */
	final Handler replyHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Code "00" means success. An r_msg of "true" is swapped for a fixed notice, which is
			// shown as a toast before view_url is reloaded. Any other code, including the empty
			// code left by a failed request, shows rMsg in a dialog.
			if (rCode.equals("00")) {
				if (rMsg.equals("true")) {
					rMsg = "처리 되었습니다.";
				}

				Toast.makeText(MypageWeb.this, rMsg, Toast.LENGTH_SHORT).show();
				wv.loadUrl(view_url);

			} else {
				new AlertDialog.Builder(MypageWeb.this).setMessage(rMsg)
						.setCancelable(false).setPositiveButton("닫기", null)
						.show();
			}

		}
	};

	// 서버 응답(JSON)의 r_code, r_msg 를 읽어 replyHandler 로 결과 처리
	public void replySend(final String request_url) {
		// Runs the network call off the main thread and always posts a message afterwards, even
		// when the request or parsing fails, so the dialog is always dismissed.
		new Thread(null, new Runnable() {
			public void run() {
				rCode = "";
				rMsg = "";

				try {
					String jString = Utils.httpGetData(request_url);
					JSONObject jsonObject = new JSONObject(jString);

					rCode = jsonObject.getString("r_code");
					rMsg = jsonObject.getString("r_msg");

				} catch (JSONException je) {
					Log.i("devlog", "Failed in parsing JSON", je);
				} catch (Exception e) {
					Log.i("devlog", "Failed in parsing JSON", e);
				}

				Message msg = replyHandler.obtainMessage();
				replyHandler.sendMessage(msg);

			}
		}, "MagenttoBackground").start();
	}

	// 이벤트 구매 처리 결과
	private String rUserId = "";
	private String rEventIdx = "";
	/**
	 * On code "00", opens the payment page in an external viewer with the returned user id and
	 * event index, then closes this activity.
	 */
	final Handler buyHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (rCode.equals("00")) {

				String rurl = "https://clinic-app.example/apps/INIpayMobile/INIpayMobile.html?user_id="
						+ rUserId + "&event_idx=" + rEventIdx;

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rurl));
				startActivity(intent);
				finish();

			} else {
				new AlertDialog.Builder(MypageWeb.this).setMessage(rMsg)
						.setCancelable(false).setPositiveButton("닫기", null)
						.show();
			}

		}
	};

	// 서버 응답(JSON)의 r_code, r_msg, user_id, event_idx 를 읽어 buyHandler 로 결과 처리
	public void buySend(final String request_url) {
		new Thread(null, new Runnable() {
			public void run() {

				rCode = "";
				rMsg = "";

				try {
					String jString = Utils.httpGetData(request_url);
					Log.i("devlog", "URL:" + request_url);
					Log.i("devlog", "EVENT_PROCESS:" + jString);
					JSONObject jsonObject = new JSONObject(jString);

					rCode = jsonObject.getString("r_code");
					rMsg = jsonObject.getString("r_msg");
					// rUserId and rEventIdx are not reset before the request, so after a failure
					// they keep the values from the previous reply; they are read only when rCode
					// is "00".
					rUserId = jsonObject.getString("user_id");
					rEventIdx = jsonObject.getString("event_idx");

				} catch (JSONException je) {
					Log.i("devlog", "Failed in parsing JSON", je);
				} catch (Exception e) {
					Log.i("devlog", "Failed in parsing JSON", e);
				}

				Message msg = buyHandler.obtainMessage();
				buyHandler.sendMessage(msg);

			}
		}, "MagenttoBackground").start();
	}

}
