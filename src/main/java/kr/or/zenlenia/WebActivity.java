/*
 * Hosts the app's main WebView screen. onCreate picks a start address, configures the view through
 * WebViewSetup, exposes a GalleryFile object to page script as "fileselect", registers for GCM and
 * fades out the splash frame. The static webview, url and action_boolean are shared with
 * WebActivity2, which either loads pages into this view or sets url and restarts this activity.
 * Device registration and alert-count requests run on worker threads and report back through
 * Handlers built on the main thread. The back key walks page history and, at its start, exits only
 * on a second press within about five seconds, timed by handler.
 */
package kr.or.zenlenia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.hybrid.util.GalleryFile;
import app.hybrid.webview.setup.WebViewSetup;

import co.kr.ixtero.NetActivity;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends NetActivity{
	GalleryFile gf;
	LinearLayout ll;
	FrameLayout frame;

	private String eventCount;
	private String noticeCount;
	private String mediTalkCount;
	private String mediInfoCount;
	private String expertCount;
	private String myEventCount;
	public static WebView webview;
	/**
	 * Set true in onStart and onResume and false in onStop and onParse, so it tracks whether this
	 * screen has started.
	 */
	public static boolean action_boolean = false;
	/**
	 * Static so it outlives one instance: WebActivity2 assigns it before starting this activity,
	 * and onCreate keeps that value unless an intent extra replaces it or it is empty.
	 */
	public static String url = "";
	WebViewSetup ws;
	WebSettings set;
	private boolean netchk;
	private SharedData sd;
	public static Context mContext;
	public MyProgressDialog progressDialog;
	int galleryCode = 100;
	int cameraCode = 200;
	int clicksu = 1;	
	/**
	 * backPressedOnce and count drive the two-press exit; count holds the seconds ticked by
	 * handler since finishEnd and stops at 6.
	 */
	boolean backPressedOnce = false;	
	int count = 0;
	public static int badgeCount = 0;

	String absolutePath;

	String regId;
	String SENDER_ID;

	public static boolean autologin = false;
	public static boolean mainBoolean= false;
	/**
	 * Stays true until the splash fade ends, and finishEnd and onKeyDown set it true again.
	 */
	public static boolean aniBoolean = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		frame = (FrameLayout) findViewById(R.id.frame);
		
		sd = new SharedData(this);

		// An explicit "url" extra wins; otherwise a value left in the static url is kept, and only
		// an empty one falls back to the index page resource.
		if(getIntent().getStringExtra("url") != null){
			url = getIntent().getStringExtra("url");
		}
		if(url.equals("")){
			url = getResources().getString(R.string.index_php);	 
		}

		netchk = networkCheck();

		webview = (WebView) findViewById(R.id.webView1);
		mContext = this;

		set = webview.getSettings();
		// The settings, chrome client and view client are installed before loadUrl so they apply
		// to the first page load.
		ws = new WebViewSetup(webview, mContext, set);
		ws.webviewSetup();
		ws.WebChromeSetup();
		ws.webViewClientSetup(this,this.getIntent());			
		webview.loadUrl(url);			

		// file_arr is declared further down, but instance field initializers run before onCreate,
		// so it is already filled here.
		gf = new GalleryFile(this, galleryCode, mContext, file_arr);
		webview.addJavascriptInterface(gf, "fileselect");


		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		SENDER_ID = "YOUR_GCM_SENDER_ID";
		GCMRegistrar.register(this, SENDER_ID); 
		// Registration completes asynchronously, so the id read here may not yet reflect the
		// register call just made.
		regId = GCMRegistrar.getRegistrationId(this);	

		animationStart();
	}

	final String [] file_arr = {"이미지첨부", "사진찍기" };


	private void animationStart(){
		 // The duration set here overrides whatever the animation resource declares, giving a
		 // fixed 3000 ms fade.
		 Animation an = AnimationUtils.loadAnimation(this,R.anim.alpha);
		  an.setDuration(3000);
		  an.setAnimationListener(new Animation.AnimationListener() {
		   
		   @Override
		   public void onAnimationStart(Animation animation) {
		   }
		   
		   @Override
		   public void onAnimationRepeat(Animation animation) {
		   }
		   
		   @Override
		   public void onAnimationEnd(Animation animation) {
		 		  aniBoolean = false;
		    // Hiding the frame at the end of the fade uncovers the WebView and marks the splash as
		    // finished.
		    frame.setVisibility(View.GONE);
		   }
		  });
		  AnimationSet aset = new AnimationSet(true);
		  aset.addAnimation(an);
		  
		  // setAnimation only schedules the set; it starts when the frame is next drawn rather
		  // than immediately.
		  frame.setAnimation(aset);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each time the screen starts, a zero count is broadcast with the package and class names,
		// so the launcher badge is cleared.
		badgeCount = 0;
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", badgeCount);
		intent.putExtra("badge_count_package_name", "kr.or.mydr");
		intent.putExtra("badge_count_class_name", "kr.or.mydr.WebActivity");
		sendBroadcast(intent);

		// The value logged here is the one left by the previous stop or start, before it is set
		// true below.
		Log.d("summary", action_boolean + "");
		Log.d("url", url);
		action_boolean = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		action_boolean = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();


		// Any failure from GCMRegistrar.onDestroy is swallowed so teardown always completes.
		try {
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {

		}	
	}

	/**
	 * There is no callback: the worker just waits a fixed 2 s after sending the registration
	 * intent and posts the device record only if C2DMReceiver has produced an id by then.
	 */
	protected void phoneRegIdUpdate() {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", "push-sender@mail.example");
		startService(registrationIntent);			

		Runnable viewLists = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					if(C2DMReceiver.registration_id != null)
						defaultConfigSave();
				} catch (Exception e) {
					Log.i("fred", "phoneRegIdUpdate::C2DMReceiver Request ... ", e);
				}
			}
		};

		Thread thread = new Thread(null, viewLists, "MagenttoBackground");
		thread.start();
	}

	/**
	 * Unlike phoneRegIdUpdate, this sends no new registration intent and does not check for a
	 * missing id before posting.
	 */
	protected void phoneRegIdRetry() {

		Runnable viewLists = new Runnable() {
			@Override
			public void run() {
				try {						
					defaultConfigSave();
				} catch (Exception e) {
					Log.i("fred", "phoneRegIdUpdate::C2DMReceiver Request ... ", e);
				}
			}
		};

		Thread thread = new Thread(null, viewLists, "MagenttoBackground");
		thread.start();
	}

	/**
	 * Written by defaultConfigSave on a worker thread and read by regIdHandler on the main thread.
	 */
	private String rcode		= "";
	private String rmsg		= "";

	// Stores the registration id once the server has accepted it
	final Handler regIdHandler = new Handler() {
		// The id is kept only for the "00" result code; any other code, including the empty one
		// left by a failed request, clears the stored id.
		public void handleMessage(Message msg) {
			if (rcode.equals("00")) {
				sd.setRegId(C2DMReceiver.registration_id);
			} else {

				sd.setRegId("");
			}
		}
	};  

	/**
	 * Device ID SAVE 
	 */

	public void defaultConfigSave() {
		// Called from the worker threads above; it posts the phone id, platform, app name and
		// registration id, then always signals regIdHandler.
		TelephonyManager mgr =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String myDevice = mgr.getDeviceId();

		String request_url = "http://portal.example/apps/member/json_device_save.php";
		// Clearing the result fields first means a request or parse failure leaves them empty, so
		// the handler clears the stored id rather than reusing an older result.
		rcode   = "";
		rmsg	= "";

		String device_id = C2DMReceiver.registration_id;
		Log.d("summary", device_id);
		Log.d("summary", myDevice);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone_id", myDevice));
		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("app_name", "mydr"));
		params.add(new BasicNameValuePair("device_id", device_id));

		Log.i("fred", "**** DEVICE_SAVE_REQUEST ****");
		Log.i("fred", ">> phone_id:" + myDevice);
		Log.i("fred", ">> device_id:" + device_id);

		try {
			String jString = Utils.requestPostString(request_url, params);
			Log.i("fred", "DEVICE_SAVE_URL:" + jString);

			JSONObject jsonObject = new JSONObject(jString);

			rcode = jsonObject.getString("r_code");  
			rmsg = jsonObject.getString("r_msg");	


		} catch (JSONException je) {
			Log.i("fred", "Failed in parsing JSON", je);
		} catch (Exception e) {
			Log.i("fred", "Failed in parsing JSON", e);
		}


		// The message is sent even after a failure, so the stored id always follows the latest
		// attempt.
		Message msg = regIdHandler.obtainMessage();
		regIdHandler.sendMessage(msg);
	}
	/**
	 * Loads the new-alert counts in the background
	 */

	private void countDataLoading(){

		// The request runs on its own thread, and exceptions are only logged.
		Runnable viewLists = new Runnable() {
			@Override
			public void run() {
				try {
					xmlDataLoad();
				} catch (Exception e) {
					Log.i("fred", "URL Request ... ", e);
				}
			}
		};

		Thread thread = new Thread(null, viewLists, "MagenttoBackground");
		thread.start();
	}

	/**
	 * Fetches the new-alert counts for the current user
	 */

	public void xmlDataLoad() throws InterruptedException {


		// The counts belong to the user id held in SharedData.
		String request_url = "http://portal.example/apps/member/json_new_alert.php?user_id=" + sd.getUserId();

		try {
			String jString = Utils.httpGetData(request_url);
			JSONObject jsonObject = new JSONObject(jString);
			// Fields are assigned one at a time, so if a later key is missing, the earlier counts
			// are already updated and the method returns without signalling countHandler.
			mediTalkCount = jsonObject.getString("medi_talk_count");
			mediInfoCount = jsonObject.getString("medi_info_count");
			eventCount = jsonObject.getString("event_count");
			noticeCount = jsonObject.getString("notice_count");
			expertCount = jsonObject.getString("expert_count");
			myEventCount = jsonObject.getString("my_event_count");
		} catch (JSONException je) {
			Log.i("fred", "Failed in parsing JSON", je);
			return;
		} catch (Exception e) {
			Log.i("fred", "Failed in parsing JSON", e);
			return;
		}

		Message msg = countHandler.obtainMessage();
		countHandler.sendMessage(msg);
	}

	final Handler countHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	}; 

	public void onParse() {
		super.onPause();
		action_boolean = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		action_boolean = false;
	}

	/**
	 * When the network check fails, networkError runs and the key still reaches super. Otherwise,
	 * at the first history entry, index_bool is forced true and the exit logic applies. For
	 * example, a press at t=0 calls finishEnd and count becomes 1; a press at t=3 s sees count 4,
	 * under 6, and finishes; a press at t=7 s sees count 6 and restarts the prompt.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			netchk = networkCheck();
			if (!netchk){
				networkError(this, webview, url);
			}else{
				try {
					WebBackForwardList history = webview.copyBackForwardList();					
					if(history.getCurrentIndex()<1){
						WebViewSetup.index_bool = true;					
					}

					if(WebViewSetup.index_bool){
						if(!backPressedOnce){
							finishEnd();
						}else if(count < 6){
							aniBoolean = true;
							finish();
							handler.removeMessages(0);
						}else{
							backPressedOnce= false;
							finishEnd();
						}

						// Returning here without calling super keeps the default back handling
						// from running.
						return false;
					}else {
						backPressedOnce= false;
						webview.goBack();
						return false;
					}
				}catch (Exception e) {
					Log.d("error", e.toString());
				}

			}

		}else {
			// Any other key clears the first-press flag, so the next back press shows the prompt
			// again.
			backPressedOnce= false;
		}   

		return super.onKeyDown(keyCode, event);
	}


	public void finishEnd(){

		// Pending ticks are removed before restarting so only one chain of one-second ticks runs.
		handler.removeMessages(0);
		count = 1;
		handler.sendEmptyMessage(0);

		Toast.makeText(this,"\'뒤로가기\' 한 번 더 누르시면 종료됩니다." , Toast.LENGTH_SHORT).show();
		backPressedOnce = true;
		aniBoolean = true;
	}

	// Counts the seconds since the first back press
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// Each tick reschedules itself 1000 ms later until count reaches 6, then stops, so
			// count marks roughly whole seconds since the prompt.
			if(count < 6){
				count++;
				handler.sendEmptyMessageDelayed(0, 1000);			
			}

			Log.d("count", count + "");
		}
	};

	private static final int FILECHOOSER_RESULTCODE = 1;
	private ValueCallback<Uri> uploadMessage = null;
	public static Uri mImageCaptureUri;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==RESULT_OK) {

			if(requestCode == galleryCode){
				try {
					// A gallery pick is resolved from its content URI to a file path through the
					// MediaStore DATA column of the first row, and that path is passed to
					// gf.FileUpload; any exception is logged and the upload skipped.
					Uri dataUri = data.getData();
					MediaStore.Images.Media.getBitmap(getContentResolver(), dataUri);
					Cursor c = getContentResolver().query(dataUri, null, null, null, null); 
					c.moveToNext(); 
					absolutePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)); 
					c.close();
					gf.FileUpload(absolutePath);

				} catch (Exception e) {
					Log.d("url", e.toString());
				}
			}else if(requestCode == cameraCode){
				// A camera result uses the same path lookup through getRealPathFromURI, and
				// exceptions here are not caught.
				Uri currImageURI = data.getData();
				Log.d("error", "카메라 기능 구현중");	    
				gf.FileUpload(getRealPathFromURI(currImageURI));
			}        	
		}
	}

	public String getRealPathFromURI(Uri contentUri) {
		String [] proj={MediaStore.Images.Media.DATA};
		// managedQuery leaves the cursor to the activity's lifecycle, which is why it is not
		// closed here.
		Cursor cursor = managedQuery( contentUri,
				proj, // Which columns to return
				null,       // WHERE clause; which rows to return (all rows)
				null,       // WHERE clause selection arguments (none)
				null); // Order-by clause
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}
}
