/*
 * Drives a five-button tab bar inside a host activity's layout. It looks up the buttons and badge
 * views through the given activity, shows the tab for menuId as pressed and disabled, and opens
 * the matching screen when another tab is tapped. Although it extends Activity, it is created with
 * new and never started itself; every view lookup and navigation goes through mActivity, so the
 * host must set its content view before constructing it.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class Menu extends Activity implements View.OnClickListener {

	private Activity mActivity;
	private SharedData sd;
	private ImageButton tabMenu1;
	private ImageButton tabMenu2;
	private ImageButton tabMenu3;
	private ImageButton tabMenu4;
	private ImageButton tabMenu5;

	private TextView eventCount;
	private TextView myCount;

	private int menuNo = 0;

	/**
	 * menuId 1–5 selects the tab shown as current; the constructor binds the views at once, which
	 * is why it needs a host whose layout is already set.
	 */
	public Menu(Activity _activity, int menuId) {
		// 일단 초기화 부터 시작
		mActivity = _activity;
		menuNo = menuId;
		sd = new SharedData(_activity);
		initMenu();
	}

	private void initMenu() {

		tabMenu1 = (ImageButton) mActivity.findViewById(R.id.TabMenuButton01);
		tabMenu2 = (ImageButton) mActivity.findViewById(R.id.TabMenuButton02);
		tabMenu3 = (ImageButton) mActivity.findViewById(R.id.TabMenuButton03);
		tabMenu4 = (ImageButton) mActivity.findViewById(R.id.TabMenuButton04);
		tabMenu5 = (ImageButton) mActivity.findViewById(R.id.TabMenuButton05);

		tabMenu1.setOnClickListener(this);
		tabMenu2.setOnClickListener(this);
		tabMenu3.setOnClickListener(this);
		tabMenu4.setOnClickListener(this);
		tabMenu5.setOnClickListener(this);

		eventCount = (TextView) mActivity.findViewById(R.id.eventCount);
		myCount = (TextView) mActivity.findViewById(R.id.myCount);

		// Every tab is first reset to its default look and enabled, then at most one is marked.
		// For example, menuId 1 shows the first tab as pressed and disables it, so tapping the
		// current screen does nothing; a value outside 1–5 marks none.
		tabMenu1.setBackgroundResource(R.drawable.tab_menu1_default);
		tabMenu2.setBackgroundResource(R.drawable.tab_menu2_default);
		tabMenu3.setBackgroundResource(R.drawable.tab_menu3_default);
		tabMenu4.setBackgroundResource(R.drawable.tab_menu4_default);
		tabMenu5.setBackgroundResource(R.drawable.tab_menu5_default);
		tabMenu1.setEnabled(true);
		tabMenu2.setEnabled(true);
		tabMenu3.setEnabled(true);
		tabMenu4.setEnabled(true);
		tabMenu5.setEnabled(true);

		switch (menuNo) {
		case 1: {
			tabMenu1.setBackgroundResource(R.drawable.tab_menu1_pressed);
			tabMenu1.setEnabled(false);
			break;
		}
		case 2: {
			tabMenu2.setBackgroundResource(R.drawable.tab_menu2_pressed);
			tabMenu2.setEnabled(false);
			break;
		}
		case 3: {
			tabMenu3.setBackgroundResource(R.drawable.tab_menu3_pressed);
			tabMenu3.setEnabled(false);
			break;
		}
		case 4: {
			tabMenu4.setBackgroundResource(R.drawable.tab_menu4_pressed);
			tabMenu4.setEnabled(false);
			break;
		}
		case 5: {
			tabMenu5.setBackgroundResource(R.drawable.tab_menu5_pressed);
			tabMenu5.setEnabled(false);
			break;
		}
		}
	}

	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.TabMenuButton01: {
			intent = new Intent(mActivity, Main.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing instance to the front and finishes the
			// activities above it, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mActivity.startActivity(intent);
			break;
		}
		case R.id.TabMenuButton02: {
			intent = new Intent(mActivity, Expert.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mActivity.startActivity(intent);
			break;
		}
		case R.id.TabMenuButton03: {
			intent = new Intent(mActivity, Safe.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mActivity.startActivity(intent);
			break;
		}
		case R.id.TabMenuButton04: {
			intent = new Intent(mActivity, Event.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mActivity.startActivity(intent);
			break;
		}
		case R.id.TabMenuButton05: {
			intent = new Intent(mActivity, Mypage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mActivity.startActivity(intent);
			break;
		}
		}
	}

	public void setEventCount(String count) {
		eventCount.setText(count);
	}

	/**
	 * The badge is shown only while logged in; otherwise it is set to GONE, so it takes no space
	 * and the count is ignored.
	 */
	public void setMyCount(String count) {
		if (sd.isLogin()) {
			myCount.setText(count);
			myCount.setVisibility(TextView.VISIBLE);
		} else {
			myCount.setVisibility(TextView.GONE);
		}
	}
}
