/*
 * Main launch screen that shows an intro block for three seconds, then opens WebActivity and
 * finishes itself. During the intro it sets the login flag from stored credentials and starts push
 * registration. Registration runs on background threads, and its result code reaches regIdHandler,
 * which stores or clears the id. Each resume also fetches new-item counts on a background thread
 * and posts to countHandler, which copies them into SharedData, the two count views and the menu.
 * Background threads write the rcode and count fields, and the handlers read them on the thread
 * that created them.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity implements View.OnClickListener {

	private ImageButton menuButton1;
	private ImageButton menuButton2;
	private ImageButton menuButton3;
	private ImageButton menuButton4;
	private ImageButton menuButton5;
	private ImageButton menuButton6;
	private ImageButton menuButton7;
	private ImageButton menuButton8;
	private ImageButton menuButton9;
	private ImageButton menuButton10;
	
	private ImageButton snsButton1;
	private ImageButton snsButton2;
	private ImageButton snsButton3;
	
	/**
	 * A new instance starts false, so the intro and its timer run once per created instance;
	 * onCreate sets it true after scheduling the timer.
	 */
	private boolean isIntro = false;
	private boolean isStart = true;
	private TextView mediCount;
	private TextView infoCount;
	private View introBlock;
	/**
	 * Built in menuSetting during onCreate, before onResume can trigger countHandler, which pushes
	 * event and notice counts into it.
	 */
	private Menu menu;

	private SharedData sd;
	/**
	 * These count fields are written by xmlDataLoad on a background thread and read by
	 * countHandler after its message arrives. They stay null until a fetch succeeds.
	 */
	private String mediTalkCount;
	private String mediInfoCount;
	private String eventCount;
	private String noticeCount;
	private String expertCount;
	private String myEventCount;
	
	public MyProgressDialog progressDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 

		setContentView(R.layout.main);
		sd = new SharedData(this);
		menuSetting();

		menuButton1 = (ImageButton)findViewById(R.id.menuButton1);
		menuButton2 = (ImageButton)findViewById(R.id.menuButton2);
		menuButton3 = (ImageButton)findViewById(R.id.menuButton3);
		menuButton4 = (ImageButton)findViewById(R.id.menuButton4);
		menuButton5 = (ImageButton)findViewById(R.id.menuButton5);
		menuButton6 = (ImageButton)findViewById(R.id.menuButton6);
		menuButton7 = (ImageButton)findViewById(R.id.menuButton7);
		menuButton8 = (ImageButton)findViewById(R.id.menuButton8);
		menuButton9 = (ImageButton)findViewById(R.id.menuButton9);
		menuButton10 = (ImageButton)findViewById(R.id.menuButton10);
		
		snsButton1 = (ImageButton)findViewById(R.id.snsButton1);
		snsButton2 = (ImageButton)findViewById(R.id.snsButton2);
		snsButton3 = (ImageButton)findViewById(R.id.snsButton3);

		menuButton1.setOnClickListener(this);
		menuButton2.setOnClickListener(this);
		menuButton3.setOnClickListener(this);
		menuButton4.setOnClickListener(this);
		menuButton5.setOnClickListener(this);
		menuButton6.setOnClickListener(this);
		menuButton7.setOnClickListener(this);
		menuButton8.setOnClickListener(this);
		menuButton9.setOnClickListener(this);
		menuButton10.setOnClickListener(this);
		
		snsButton1.setOnClickListener(this);
		snsButton2.setOnClickListener(this);
		snsButton3.setOnClickListener(this);

		mediCount = (TextView)findViewById(R.id.mediCount);
		infoCount = (TextView)findViewById(R.id.infoCount);
		introBlock = findViewById(R.id.introBlock);

		// When the stored flag reads false, it is set true and auto-login is switched on before
		// the one-time notice is shown. The dialog's confirm button has no listener, so it only
		// closes the dialog.
		if(!sd.isFirst()) {
			sd.setFirst(true);
			sd.setAutoLogin(true);
			new AlertDialog.Builder(this)
				.setMessage("푸쉬알림과 자동로그인 기능은\n마이메뉴에서 설정 하실 수 있습니다.")
				.setCancelable(false)
				.setPositiveButton("확인", null)
				.show();
		}
		
		if(!isIntro) {
			// Login is on only when auto-login is enabled and both stored values are non-empty.
			// For example, auto-login on with id "a" and password "" gives false.
			if(sd.isAutoLogin() && !sd.getUserId().equals("") && !sd.getPassword().equals("")) {
				sd.setLogin(true);
			} else {
				sd.setLogin(false);
			}

			// Registration is requested before the timer starts, so its background wait overlaps
			// the 3000 ms intro.
			phoneRegIdUpdate();
			introBlock.setVisibility(View.VISIBLE);
			// The Handler is created on the UI thread, so the runnable runs there after 3000 ms.
			// Finishing Main removes it from the back stack once WebActivity is started.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() { 
				public void run() { 		
					introBlock.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(Main.this, WebActivity.class);
					startActivity(intent);
					finish();
				} 
			}, 3000);
			isIntro = true;
		}
	}  

	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.menuButton1 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "http://app.example/apps/index2.html");
			startActivity(intent);
			break;
		case R.id.menuButton2 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "file:///android_asset/html/diagnosis.html");
			startActivity(intent);
			break;
		case R.id.menuButton3 : 
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "http://app.example/apps/index3.html");
			startActivity(intent);
			break;
		case R.id.menuButton4 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "http://app.example/apps/index_tech.html");
			startActivity(intent);
			break;
		case R.id.menuButton5 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "http://app.example/apps/meditalk/index.php");
			startActivity(intent);
			break;
		case R.id.menuButton6 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "http://app.example/apps/mediinfo/index.php");
			startActivity(intent);
			break;
		case R.id.menuButton7 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "http://app.example/apps/hospital_search/index.html");
			startActivity(intent);
			break;
		case R.id.menuButton8 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "http://app.example/apps/index1.html");
			startActivity(intent);
			break;
		case R.id.menuButton9 :
			intent = new Intent(this, Expert.class);
			// CLEAR_TOP with SINGLE_TOP reuses an Expert already in the task and drops the
			// activities above it, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.menuButton10 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "file:///android_asset/html/game.html");
			startActivity(intent);
			break;
		case R.id.snsButton1 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "http://mobile.twitter.com/sample_user");
			startActivity(intent);
			break;
		case R.id.snsButton2 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "http://m.blog.naver.com/sample_user");
			startActivity(intent);
			break;
		case R.id.snsButton3 :
			intent = new Intent(this, MainWeb.class);
			intent.putExtra("url", "http://me2day.net/n/sample_user");
			startActivity(intent);
			break;
		}
	}

	private void menuSetting() {
		menu = new Menu(this, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Shown on every resume. It is dismissed by countHandler on success, or by xmlDataLoad when
		// loading fails.
		progressDialog = MyProgressDialog.show(Main.this, "", "", true, true, null);
		
		// Counts are reloaded on every resume, so coming back from a page refreshes the displayed
		// numbers.
		countDataLoading();

		// Retries the save when the receiver holds an id but none is stored. For example, the id
		// arrived after phoneRegIdUpdate's 2 second wait, or regIdHandler cleared the id after a
		// failed save.
		if(C2DMReceiver.registration_id != null && sd.getRegId().equals("")) {
			phoneRegIdRetry();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * The back key opens a confirmation instead of closing the screen. Returning true consumes the
	 * event, so only "예" finishes the activity. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_menu_help)
			.setTitle("프로그램종료")
			.setMessage("종료하시겠습니까?")
			.setCancelable(false)
			.setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			})
			.show();
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	protected void phoneRegIdUpdate() {
		// Registers only when no id is stored; regIdHandler stores one after a save that returns
		// "00".
		if(sd.getRegId().equals("")) {
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");

			Intent noIntent = new Intent();
			PendingIntent paIntent = PendingIntent.getBroadcast(this, 0, noIntent, 0);

			registrationIntent.putExtra("app", paIntent); 
			registrationIntent.putExtra("sender", "c2dm-sender@mail.example"); // c2dm 등록

			// The request is sent through startService. The code then reads the result from the
			// static C2DMReceiver.registration_id, not from a callback here.
			startService(registrationIntent);

			final Runnable viewLists = new Runnable() {
				public void run() {
					try {
						// Gives the receiver 2 seconds to obtain an id. If it has none by then,
						// onResume retries through phoneRegIdRetry once an id arrives.
						Thread.sleep(2000);
						if(C2DMReceiver.registration_id != null){
							defaultConfigSave();
						}
					} catch (Exception e) {
						Log.i("AppLog", "phoneRegIdUpdate::C2DMReceiver Request ... ", e);
					}
				}
			};
			// The 2 second sleep runs on its own thread so the UI thread is not blocked.
			Thread thread =  new Thread(null, viewLists, "MagenttoBackground");
			thread.start();
		}
	}

	/**
	 * No wait is needed here, because onResume calls this only after an id is already present.
	 */
	protected void phoneRegIdRetry() {
		final Runnable viewLists = new Runnable() {
			public void run() {
				try {
					defaultConfigSave();
				} catch (Exception e) {
					Log.i("AppLog", "phoneRegIdUpdate::C2DMReceiver Request ... ", e);
				}
			}
		};
		Thread thread =  new Thread(null, viewLists, "MagenttoBackground");
		thread.start();
	}

	/**
	 * Called on a background thread, one save at a time. rcode is reset first, so any failure leaves
	 * it "" and regIdHandler clears the stored id. regIdHandler is notified on every path, with this
	 * save's code.
	 */
	public synchronized void defaultConfigSave() { 
		// The device id from TelephonyManager is sent as phone_id and the push registration id as
		// device_id, along with fixed os and app_name values.
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		String myDevice = mgr.getDeviceId();

		String request_url = "http://app.example/apps/member/json_device_save.php";
		rcode = "";
		rmsg = "";

		String device_id = C2DMReceiver.registration_id;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone_id", myDevice));
		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("app_name", "mydr"));
		params.add(new BasicNameValuePair("device_id", device_id));

		Log.i("AppLog", "**** DEVICE_SAVE_REQUEST ****");
		Log.i("AppLog", ">> phone_id:" + myDevice);

		try{
			String jString = Utils.requestPostString(request_url, params);

			Log.i("AppLog", "DEVICE_SAVE_URL:" + jString);

			// r_code is read before r_msg, so rcode changes only once the response parses as JSON
			// and contains r_code.
			JSONObject jObject = new JSONObject(jString); 
			rcode = jObject.getString("r_code");
			rmsg = jObject.getString("r_msg");
		}catch(JSONException je){
			Log.i("AppLog", "Failed in parsing JSON", je);
		}catch(Exception e){
			Log.i("AppLog", "Failed in parsing JSON", e);
		}

		// The code travels as the message's obj. regIdHandler runs on the UI thread, so the
		// SharedData write happens there, not on this worker.
		Message msg = regIdHandler.obtainMessage(0, rcode);
		regIdHandler.sendMessage(msg);
	}

	/**
	 * Only an exact "00" stores the id; a null or any other code stores "". The id is read again
	 * when the message is handled, not taken from the save call.
	 */
	final Handler regIdHandler = new Handler() {
		public void handleMessage(Message m) {
			if("00".equals(m.obj)) {
				sd.setRegId(C2DMReceiver.registration_id);
			} else {
				sd.setRegId("");
			}
		}
	};

	/**
	 * Runs the network fetch off the UI thread; anything xmlDataLoad throws is logged here.
	 */
	private void countDataLoading() {
		final Runnable viewLists = new Runnable() {
			public void run() {
				try{
					xmlDataLoad();
				} catch(Exception e){
					Log.i("AppLog", "URL Request ... ", e);
				}
			}
		};
		Thread thread =  new Thread(null, viewLists, "MagenttoBackground");
		thread.start();
	}

	/**
	 * Written by the background save, which hands its code on to regIdHandler in the message.
	 */
	private String rcode = "";
	private String rmsg = "";

	/**
	 * Background fetch of the new-item counts. The user id is URL-encoded as UTF-8, and an empty
	 * id is still sent. On any failure it returns without notifying countHandler, so the stored counts
	 * keep their previous values.
	 */
	public void xmlDataLoad() throws InterruptedException {
		try{
			// The id is form-encoded, so "a b" is sent as "a+b".
			String request_url = "http://app.example/apps/member/json_new_alert.php?user_id="+URLEncoder.encode(sd.getUserId(), "UTF-8");

			String jString = Utils.httpGetData(request_url);
			// Each of the six keys must be present, or getString throws. Fields assigned before a
			// missing key keep their new values, but countHandler is not notified.
			JSONObject json = new JSONObject(jString);

			mediTalkCount = json.getString("medi_talk_count");
			mediInfoCount = json.getString("medi_info_count");
			eventCount = json.getString("event_count");
			noticeCount = json.getString("notice_count");
			expertCount = json.getString("expert_count");
			myEventCount = json.getString("my_event_count");

		} catch (JSONException je) {
			Log.i("AppLog", "Failed in parsing JSON", je);

			if(progressDialog != null){	
				progressDialog.dismiss();
			}
			return;
		} catch (Exception e) {
			Log.i("AppLog", "Failed in parsing JSON", e);

			if(progressDialog != null){	
				progressDialog.dismiss();
			}
			return;
		}    		

		// The message carries no data; countHandler reads the count fields directly.
		Message msg = countHandler.obtainMessage();
		countHandler.sendMessage(msg);
	}

	/**
	 * Runs on the UI thread. It stores all six counts but displays four: the medi talk and medi
	 * info counts in the text views, and the event and notice counts through the menu.
	 */
	final Handler countHandler = new Handler() {
		public void handleMessage(Message m) {
			if(progressDialog != null){	
				progressDialog.dismiss();
			}

			sd.setMediTalkCount(mediTalkCount);
			sd.setMediInfoCount(mediInfoCount);
			sd.setEventCount(eventCount);
			sd.setNoticeCount(noticeCount);
			sd.setExpertCount(expertCount);
			sd.setMyEventCount(myEventCount);

			// The displayed values are read back from SharedData, not from the fields just
			// fetched.
			mediCount.setText(sd.getMediTalkCount());
			infoCount.setText(sd.getMediInfoCount());
			menu.setEventCount(sd.getEventCount());
			menu.setMyCount(sd.getNoticeCount());
		}
	};	
}
