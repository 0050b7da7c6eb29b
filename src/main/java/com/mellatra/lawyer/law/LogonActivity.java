package com.mellatra.lawyer.law;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.core.util.SpUtils;
import com.mellatra.utils.Fetch;

/**
 * Sign-in screen. It signs in through LaunchActivity's logon and status calls and then goes on the
 * way LaunchActivity goes on; a refused sign-in stays here with the server's message.
 */
public class LogonActivity extends LaunchActivity implements View.OnClickListener {
	private EditText et_account;
	private EditText et_password;
	/** LaunchActivity's own SpUtils field is private. */
	private SpUtils sp;
	/** Set by a successful logon, while the lawyer's status is read. */
	private boolean signedIn;

	@Override
	void init() {
		TAG = LogonActivity.class.getSimpleName();
		sp = SpUtils.getInstance(this);
		setContentView(R.layout.activity_logon);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(R.string.logon_title);
		et_account = (EditText) findViewById(R.id.et_logon_account);
		et_password = (EditText) findViewById(R.id.et_logon_password);
		et_account.setText(sp.getLoginAccount());
		findViewById(R.id.btn_logon).setOnClickListener(this);
		findViewById(R.id.btn_logon_join).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_logon:
			String account = et_account.getText().toString().trim();
			String password = et_password.getText().toString();
			if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
				showError(getString(R.string.logon_empty));
				return;
			}
			closeInput();
			logon(account, password);
			break;
		case R.id.btn_logon_join:
			startActivity(new Intent(this, JoinActivity.class));
			break;
		}
	}

	/** Keeps the account where LaunchActivity's automatic sign-in reads it. */
	@Override
	void onLogon(Result result, String account, String password) {
		Fetch.Debug(TAG, "logon " + result.UserID);
		signedIn = true;
		user_shp.edit().clear().putInt("UserID", result.UserID.intValue())
				.putInt("UserRole", result.UserRole)
				.putString("SessionID", result.Session == null ? "" : result.Session).commit();
		sp.setAccountInfo(account, password);
		app.setUserID(result.UserID.intValue());
		// the signed-in user's data loads as at a start with a stored user (MyApplication.onCreate)
		app.ReInitData();
	}

	@Override
	void onLogonRefused(Result result) {
		hideLoading();
		showError(TextUtils.isEmpty(result.Message) ? getString(R.string.logon_refused) : result.Message);
	}

	/**
	 * A deleted or locked lawyer stays on this screen. The guide's exit (GO_LOGON through the handler
	 * this screen lends) comes here too, and also stays.
	 */
	@Override
	void goLogin() {
		hideLoading();
		if (signedIn)
			showError(getString(R.string.logon_locked));
		signedIn = false;
	}

	@Override
	void onLogonCancel() {
	}

	@Override
	void showMsg(CharSequence text, boolean show) {
		if (show) {
			showLoading(text.toString());
		} else {
			hideLoading();
			showError(text.toString());
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
