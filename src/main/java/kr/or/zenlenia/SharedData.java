/*
 * Stores app settings in one SharedPreferences file, with a typed getter and setter for each key.
 * Every setter calls editMode to get a fresh editor, puts a single value and then calls
 * editCommit. The editor field is shared, so editMode must always run before editCommit. When a
 * key is absent, the getters return defaults: false for the flags except autoLogin, which is true,
 * an empty string for text, and "0" for the counts.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.content.SharedPreferences;

public class SharedData {

	
	private Activity activity;
	private SharedPreferences pref;
	/**
	 * Holds the editor from the latest editMode call. It is null until a setter runs, so calling
	 * editCommit first would throw a NullPointerException.
	 */
	private SharedPreferences.Editor editor;
	
	// constructor 
	public SharedData(Activity _activity) {
		activity = _activity;
		// Mode 0 is Context.MODE_PRIVATE.
		pref = activity.getSharedPreferences("MyDoctorApp", 0);
	}
	
	// 에디트 모듈 시작
	protected void editMode() {
		editor = pref.edit();
	}
	
	// 에디트 커밋
	protected void editCommit() {
		// commit writes synchronously and returns whether it succeeded. That result is ignored
		// here.
		editor.commit();
	}
	
	// 첫 화면 로딩 부분
	public boolean isFirst() {
		return pref.getBoolean("isFirst", false);
	}
	
	public void setFirst(boolean val) {
		editMode();
		editor.putBoolean("isFirst", val);
		editCommit();
	}	
	
	public boolean isAutoLogin() {
		// Defaults to true, unlike every other flag in this class.
		return pref.getBoolean("autoLogin", true);
	}

	public void setAutoLogin(boolean val) {
		editMode();
		editor.putBoolean("autoLogin", val);
		editCommit();
	}	
	
	// 로그인 여부
	public boolean isLogin() {
		return pref.getBoolean("isLogin", false);
	}

	public void setLogin(boolean val) {
		editMode();
		editor.putBoolean("isLogin", val);
		editCommit();
	}		
	
	public boolean isPush() {
		return pref.getBoolean("isPush", false);
	}
	
	public void setPush(boolean val) {
		editMode();
		editor.putBoolean("isPush", val);
		editCommit();
	}
	
	// 로그인 아이디
	public String getUserId() {
		// Returns an empty string when no value has been saved.
		return pref.getString("UserId", "");
	}
	
	public void setUserId(String val) {
		editMode();
		editor.putString("UserId", val);
		editCommit();
	}
	
	// 로그인 패스워드
	public String getPassword() {
		return pref.getString("UserPassword", "");
	}
	
	public void setPassword(String val) {
		editMode();
		editor.putString("UserPassword", val);
		editCommit();
	}
	
	// 이용자
	public String getUserName() {
		return pref.getString("UserName", "");
	}
	
	public void setUserName(String val) {
		editMode();
		editor.putString("UserName", val);
		editCommit();
	}
	
	// 푸시 등록번호
	public String getRegId() {
		return pref.getString("RegId", "");
	}
	
	public void setRegId(String val) {
		editMode();
		editor.putString("RegId", val);
		editCommit();
	}
	
	// 메디톡카운트
	public String getMediTalkCount() {
		// Counts are kept as strings and returned unparsed, so callers such as Safe.menuSetting
		// receive "0" when nothing has been stored.
		return pref.getString("MediTalkCount", "0");
	}
	
	public void setMediTalkCount(String val) {
		editMode();
		editor.putString("MediTalkCount", val);
		editCommit();
	}
	
	// 건강정보카운트
	public String getMediInfoCount() {
		return pref.getString("MediInfoCount", "0");
	}
	
	public void setMediInfoCount(String val) {
		editMode();
		editor.putString("MediInfoCount", val);
		editCommit();
	}	
	
	// 이벤트카운트
	public String getEventCount() {
		return pref.getString("EventCount", "0");
	}
	
	/**
	 * Stores the value as given, with no check that it is numeric.
	 */
	public void setEventCount(String val) {
		editMode();
		editor.putString("EventCount", val);
		editCommit();
	}	

	// 공지사항카운트
	public String getNoticeCount() {
		return pref.getString("NoticeCount", "0");
	}
	
	public void setNoticeCount(String val) {
		editMode();
		editor.putString("NoticeCount", val);
		editCommit();
	}	
	
	// 전문의상담카운트
	public String getExpertCount() {
		return pref.getString("ExpertCount", "0");
	}
	
	public void setExpertCount(String val) {
		editMode();
		editor.putString("ExpertCount", val);
		editCommit();
	}
	
	// 내 이벤트카운트
	public String getMyEventCount() {
		return pref.getString("MyEventCount", "0");
	}
	
	public void setMyEventCount(String val) {
		editMode();
		editor.putString("MyEventCount", val);
		editCommit();
	}	
	

	
}
