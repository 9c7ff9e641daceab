/*
 * Login screen that posts the entered id and password to the login service on a worker thread,
 * then returns to the UI thread through a Handler. The worker stores the reply code, message and
 * name in fields, and the handler reads them after dismissing the progress dialog. Code "00" saves
 * the credentials and name, marks the user logged in and finishes with RESULT_OK. Any other code
 * shows the message in an alert.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

// 로그인 화면: 성공하면 아이디, 비밀번호, 이름을 저장하고 RESULT_OK 로 돌아간다
public class Login extends Activity implements View.OnClickListener {

	private EditText userId;
	private EditText userPass;
	private SharedData sd;
	public MyProgressDialog progressDialog;
	private String rCode = "";
	private String rMsg = "";
	private String userName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		sd = new SharedData(this);
		userId = (EditText) findViewById(R.id.userId);
		userPass = (EditText) findViewById(R.id.userPass);
		findViewById(R.id.loginSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String id = userId.getText().toString();
		final String pass = userPass.getText().toString();
		// Shown before the thread starts and dismissed in handleMessage. It is not cancelable, so
		// the user waits for the reply.
		progressDialog = MyProgressDialog.show(this, "", "", true, false, null);
		new Thread(null, new Runnable() {
			public void run() {
				loginRequest(id, pass);
			}
		}, "MagenttoBackground").start();
	}

	private void loginRequest(String id, String pass) {
		// Reset so a reply from an earlier attempt cannot be mistaken for this one. If the request
		// or parsing fails, rCode stays empty and the failure message is shown.
		rCode = "";
		rMsg = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", id));
		params.add(new BasicNameValuePair("passwd", pass));
		try {
			JSONObject json = new JSONObject(Utils.requestPostString("http://app-host.example/apps/member/json_login.php", params));
			rCode = json.getString("r_code");
			rMsg = json.getString("r_msg");
			// optString gives an empty name when the field is absent, whereas a missing r_code or
			// r_msg throws and lands in the catch.
			userName = json.optString("user_name");
		} catch (Exception e) {
			Log.i("applog", "Failed in parsing JSON", e);
			rMsg = "로그인 오류입니다.";
		}
		Message msg = handler.obtainMessage();
		// The id and password travel with the message, so the handler saves exactly the values
		// that were sent even if the fields are edited meanwhile.
		msg.obj = new String[] { id, pass };
		handler.sendMessage(msg);
	}

	/**
	 * Created during field initialisation on the UI thread, so it is bound to the main looper and
	 * handleMessage runs there.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message m) {
			if (progressDialog != null) progressDialog.dismiss();
			if (rCode.equals("00")) {
				String[] login = (String[]) m.obj;
				sd.setUserId(login[0]);
				sd.setPassword(login[1]);
				sd.setUserName(userName);
				sd.setLogin(true);
				setResult(RESULT_OK);
				finish();
			} else {
				new AlertDialog.Builder(Login.this).setMessage(rMsg).setCancelable(false)
					.setPositiveButton("닫기", null).show();
			}
		}
	};
}
