/*
 * Shows the user's "my page" screen: menu rows that open MypageWeb with a page URL, a
 * push-notification toggle kept in step with the server, an auto-login toggle, counters and the
 * app version. Rows that need the user id check login first; when logged out they call
 * Utils.LoginConfirm with a per-row request code, and onActivityResult reopens the same page if
 * login now holds. On every resume a worker thread reads the push flag and posts to
 * pushFlagHandler, which updates the toggle and SharedData on the UI thread. Tapping the toggle
 * saves through another thread whose result pushSaveHandler reports. The fields push_flag and
 * rCode carry each worker's result to its handler.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

public class Mypage extends Activity implements View.OnClickListener {
    /**
     * Built in menuSetting with this activity and 5; only its two counts are set here.
     */
    private Menu menu;

	private Button back;
	private Button home;
	private Button expertCount;
	private Button myEventCount;
	private Button notiCount;

	private ToggleButton pushFlag;
	private ToggleButton autoLoginFlag;

	private View mymenu11;
	private View mymenu12;
	private View mymenu13;
	private View mymenu14;
	private View mymenu21;
	private View mymenu22;
	private View mymenu23;
	private View mymenu24;
	private SharedData sd;
    private TextView versionCode;
	
	/**
	 * Both handlers dismiss it only when it is non-null, so they work whether or not a dialog was
	 * shown.
	 */
	public MyProgressDialog progressDialog;
    
    /**
     * Written by the worker thread in xmlDataLoad and read in pushFlagHandler once the message
     * arrives. "1" means on and any other value means off; every fetch failure stores "0".
     */
    private String push_flag;
    
    /**
     * The Handler is created with the activity on the UI thread, so handleMessage runs there and
     * may touch the toggle. The server's value overwrites both the toggle and the stored push
     * setting.
     */
    final Handler pushFlagHandler = new Handler() {
		public void handleMessage(Message msg) {
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
    		if (push_flag.equals("1")) {
    			pushFlag.setChecked(true);
    			sd.setPush(true);
    		}
    		else {
    			pushFlag.setChecked(false);
    			sd.setPush(false);
    		}
		}
	};

	/**
	 * "00" means the save succeeded. pushFlagSave resets it to "99" before each request, so a
	 * failed request reports failure instead of an earlier success.
	 */
	private String rCode = "99";

    /**
     * The toggle already shows the user's choice. On success the stored flag is copied from it. On
     * failure only a toast is shown, the toggle stays as tapped and the stored value stays
     * unchanged until the next resume fetch.
     */
    final Handler pushSaveHandler = new Handler() {
		public void handleMessage(Message msg) {
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
    		if (rCode.equals("00")) {
    			Toast.makeText(Mypage.this, "저장 되었습니다", Toast.LENGTH_SHORT).show();
    			if (pushFlag.isChecked()) {
    				sd.setPush(true);
    			}
    			else {
    				sd.setPush(false);
    			}
    		}
    		else {
    			Toast.makeText(Mypage.this, "저장 실패", Toast.LENGTH_SHORT).show();
    		}
		}
	};

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.mypage);

        sd = new SharedData(this);
        
        back=(Button)findViewById(R.id.backButton);
        home=(Button)findViewById(R.id.homeButton);
        back.setOnClickListener(this);
        home.setOnClickListener(this);
        
		expertCount = (Button)findViewById(R.id.expertCount);
		myEventCount = (Button)findViewById(R.id.myEventCount);
		notiCount = (Button)findViewById(R.id.notiCount);
		
        // Must run after the three count buttons are found, because it sets their text and
        // visibility.
        menuSetting();
        
        pushFlag = (ToggleButton) findViewById(R.id.pushFlag);
        pushFlag.setButtonDrawable(R.drawable.toggle_button_motion);
        pushFlag.setOnClickListener(this);

        autoLoginFlag = (ToggleButton) findViewById(R.id.autoLoginFlag);
        autoLoginFlag.setButtonDrawable(R.drawable.toggle_button_motion);
        autoLoginFlag.setOnClickListener(this);

        // Back and home get listeners but are hidden, so leaving works only through the system
        // back key and onBackPressed.
        back.setVisibility(View.GONE);
		home.setVisibility(View.GONE);
		
		versionCode = (TextView) findViewById(R.id.versionCode);
        versionCheck();
		
		mymenu11 =findViewById(R.id.mymenu11);
		mymenu11.setOnClickListener(this);

		mymenu12 =findViewById(R.id.mymenu12);
		mymenu12.setOnClickListener(this);

		mymenu13 =findViewById(R.id.mymenu13);
		mymenu13.setOnClickListener(this);

		mymenu14 =findViewById(R.id.mymenu14);
		mymenu14.setOnClickListener(this);

		mymenu21 =findViewById(R.id.mymenu21);
		mymenu21.setOnClickListener(this);

		mymenu22 =findViewById(R.id.mymenu22);
		mymenu22.setOnClickListener(this);

		mymenu23 =findViewById(R.id.mymenu23);
		mymenu23.setOnClickListener(this);

		mymenu24=findViewById(R.id.mymenu24);
		mymenu24.setOnClickListener(this);

		// Shows the stored auto-login choice; onClick writes any change straight back to
		// SharedData with no server call.
		if (sd.isAutoLogin()) {
			autoLoginFlag.setChecked(true);
		}
		else {
			autoLoginFlag.setChecked(false);
		}
	}	

	@Override
	public void onClick(View v) {
    	Intent i;

		// Ids with no case here, such as home, do nothing.
		switch (v.getId()) {
		
		case R.id.backButton:
			onBackPressed();
			break;
			
            // Login-gated rows: when logged in, open the page with the user id appended; otherwise
            // call LoginConfirm with this row's request code (90008 to 90011), which
            // onActivityResult matches to open the same page afterwards.
            case R.id.mymenu11:	//회원정보수정
            	if (sd.isLogin()) {
            		i = new Intent(this, MypageWeb.class);
            		i.putExtra("url", "http://health-info.example/apps/member/person_register.php?mode=modi&user_id=" + sd.getUserId());
            		startActivity(i);
            	}
            	else {
        			Utils.LoginConfirm(this, 90008);
            	}
                break;
            case R.id.mymenu12:	//관심상담의
            	if (sd.isLogin()) {
            		i = new Intent(this, MypageWeb.class);
            		i.putExtra("url", "http://health-info.example/apps/mymenu/mymenu_expert.php?user_id=" + sd.getUserId());
            		startActivity(i);
            	}
            	else {
        			Utils.LoginConfirm(this, 90009);
            	}
                break;
            case R.id.mymenu13:	//관심병원
            	if (sd.isLogin()) {
            		i = new Intent(this, MypageWeb.class);
            		i.putExtra("url", "http://health-info.example/apps/mymenu/mymenu_myhospital_list.php?mode=modi&user_id=" + sd.getUserId());
            		startActivity(i);
            	}
            	else {
        			Utils.LoginConfirm(this, 90010);
            	}
                break;
            case R.id.mymenu14:	//관심이벤트
            	if (sd.isLogin()) {
            		i = new Intent(this, MypageWeb.class);
            		i.putExtra("url", "http://health-info.example/apps/mymenu/mymenu_myevent_list.php?mode=modi&user_id=" + sd.getUserId());
            		startActivity(i);
            	}
            	else {
        			Utils.LoginConfirm(this, 90011);
            	}
                break;
            // These rows open with no login check.
            case R.id.mymenu21:	//공지사항
        		i = new Intent(this, MypageWeb.class);
        		i.putExtra("url", "http://health-info.example/apps/mymenu/mymenu_notice.php");
        		startActivity(i);
                break;
            case R.id.mymenu22:	//1:1질문하기
        		i = new Intent(this, MypageWeb.class);
        		i.putExtra("url", "http://health-info.example/apps/mymenu/mymenu_inquiry.php?user_id=" + sd.getUserId());
        		startActivity(i);
                break;
            case R.id.mymenu23:	//서비스소개
        		i = new Intent(this, MypageWeb.class);
        		// Local HTML pages bundled in the app's assets.
        		i.putExtra("url", "file:///android_asset/html/service.html");
        		startActivity(i);
                break;
            case R.id.mymenu24:	//회사소개
        		i = new Intent(this, MypageWeb.class);
        		i.putExtra("url", "file:///android_asset/html/company.html");
        		startActivity(i);
                break;
            case R.id.pushFlag:
            	// A ToggleButton flips its checked state before its click listener runs, so
            	// isChecked is the new value the user picked.
            	setPushCommit(pushFlag.isChecked());
            	break;
            case R.id.autoLoginFlag:
            	// Auto-login is stored locally at once.
            	sd.setAutoLogin(autoLoginFlag.isChecked());
            	break;
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Intent i;

		// resultCode is ignored and login state is read again. For example, code 90010 after a
		// successful login opens the hospital list; if still logged out, nothing opens.
		switch (requestCode) {
		
	        case 90008:	//회원정보수정
	        	if (sd.isLogin()) {
	        		i = new Intent(this, MypageWeb.class);
	        		i.putExtra("url", "http://health-info.example/apps/member/person_register.php?mode=modi&user_id=" + sd.getUserId());
	        		startActivity(i);
	        	}
	            break;
	        case 90009:	//관심상담의
	        	if (sd.isLogin()) {
	        		i = new Intent(this, MypageWeb.class);
	        		i.putExtra("url", "http://health-info.example/apps/mymenu/mymenu_expert.php?user_id=" + sd.getUserId());
	        		startActivity(i);
	        	}
	            break;
	        case 90010:	//관심병원
	        	if (sd.isLogin()) {
	        		i = new Intent(this, MypageWeb.class);
	        		i.putExtra("url", "http://health-info.example/apps/mymenu/mymenu_myhospital_list.php?mode=modi&user_id=" + sd.getUserId());
	        		startActivity(i);
	        	}
	            break;
	        case 90011:	//관심이벤트
	        	if (sd.isLogin()) {
	        		i = new Intent(this, MypageWeb.class);
	        		i.putExtra("url", "http://health-info.example/apps/mymenu/mymenu_myevent_list.php?mode=modi&user_id=" + sd.getUserId());
	        		startActivity(i);
	        	}
	            break;
		}	
	    super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Reads the version name from the package manager. On NameNotFoundException the string stays
     * empty and the label reads "Ver ".
     */
    private void versionCheck() {
    	String version = "";

    	try {
    		PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = i.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
        versionCode.setText("Ver " + version);
    }

    /**
     * Only finishes this activity.
     */
    public void onBackPressed() {
    	finish();
    }

    private void menuSetting() {
    	menu = new Menu(this, 5);

    	menu.setEventCount(sd.getEventCount());

    	// setMyCount gets the notice count, the same value shown on notiCount.
    	menu.setMyCount(sd.getNoticeCount());
    	
		expertCount.setText(sd.getExpertCount());
		myEventCount.setText(sd.getMyEventCount());
		notiCount.setText(sd.getNoticeCount());
		// Expert and my-event counters are shown only when logged in; the notice counter is always
		// visible.
		if (sd.isLogin()) {
			expertCount.setVisibility(View.VISIBLE);
			myEventCount.setVisibility(View.VISIBLE);
		}
		else {
			expertCount.setVisibility(View.GONE);
			myEventCount.setVisibility(View.GONE);
		}
    }
	
    /**
     * The push state is fetched again on each resume, so the toggle is refreshed after returning
     * from another screen.
     */
    protected void onResume() {
    	super.onResume();
    	
    	getPushFlag();
    }

    protected void onPause() {
    	super.onPause();
    }

    /**
     * Each call starts a new thread with no cancellation, so quick repeated resumes can run
     * several fetches, each posting its own message.
     */
    private void getPushFlag() {
        // Fire off a thread to do some work that we shouldn't do directly in the UI thread
        Runnable viewLists = new Runnable() {
            public void run() {
                try {
                    xmlDataLoad();
                } catch (Exception e) {
                    Log.i("applog", "URL Request ... ", e);
                }
            }
        };
        
        // Launch background thread
        Thread thread =  new Thread(null, viewLists, "MagenttoBackground");
        thread.start();
	}	

	public void xmlDataLoad() throws InterruptedException {
		// The device id identifies the phone to the server in both the read and the save request.
		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
		String myDevice = mgr.getDeviceId();
		
		String request_url = "http://health-info.example/apps/member/json_push_read.php?os=android&app_name=mydr&phone_id=" + myDevice;

		try {
			String jString = Utils.httpGetData(request_url);
			Log.i("applog", "MYPAGE_PUSHFLAG_URL:" + jString);

			JSONObject root = new JSONObject(jString);
			// getString throws JSONException when the key is missing, which lands in the "0"
			// fallback below.
			push_flag = root.getString("push_flag");
		}
		catch (JSONException je) {
			Log.i("applog", "Failed in parsing JSON", je);
			push_flag = "0";    		
		}
		catch (Exception e) {
			Log.i("applog", "Failed in parsing JSON", e);
			push_flag = "0";    		
		}    	

		// Remove the progress dialog
		Message msg = pushFlagHandler.obtainMessage();
		pushFlagHandler.sendMessage(msg); 
	}

    private void setPushCommit(final boolean flag) {
        // Fire off a thread to do some work that we shouldn't do directly in the UI thread
        Runnable viewLists = new Runnable() {
            public void run() {
                try {
                    pushFlagSave(flag);
                } catch (Exception e) {
                    Log.i("applog", "URL Request ... ", e);
                }
            }
        };
        
        // Launch background thread
        Thread thread =  new Thread(null, viewLists, "MagenttoBackground");
        thread.start();
	}	

	public void pushFlagSave(boolean flag) throws InterruptedException {
		String sFlag;
		
		// Turns the boolean into the same "1"/"0" form the read request returns.
		if (flag) {
			sFlag = "1";
		}
		else {
			sFlag = "0";
		}
		
		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
		String myDevice = mgr.getDeviceId();
		
		String request_url = "http://health-info.example/apps/member/json_push_save.php?os=android&app_name=mydr&phone_id=" + myDevice + "&push_flag=" + sFlag;
		rCode = "99";

		try {
			String jString = Utils.httpGetData(request_url);
			Log.i("applog", "URL:" + request_url);
			Log.i("applog", "MYPAGE_PUSHFLAG_UPDATE_URL:" + jString);

			JSONObject root = new JSONObject(jString);
			// A missing r_code throws, so rCode keeps the "99" set above and the handler reports
			// failure.
			rCode = root.getString("r_code");
		}
		catch (JSONException je) {
			Log.i("applog", "Failed in parsing JSON", je);
		}
		catch (Exception e) {
			Log.i("applog", "Failed in parsing JSON", e);
		}

		// Remove the progress dialog
		Message msg = pushSaveHandler.obtainMessage();
		pushSaveHandler.sendMessage(msg); 
	}
}
