/*
 * Logs a user back in with the account and password kept in SpUtils by posting them to a given
 * login URI. On a 200 reply it stores the returned UserBase in SpUtils and its user id in
 * BaseApplication. One shared instance is built from the first Context passed to getInstance, and
 * each path that cannot authenticate ends in toLogin.
 */
package com.mellatra.core.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mellatra.core.BaseApplication;
import com.mellatra.core.domain.UserBase;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.SpUtils;

public class AccountService {
	private String tag = AccountService.class.getSimpleName();
	/**
	 * Volatile so the double-checked locking in getInstance never gives another thread a partly
	 * built instance; later calls ignore their Context argument.
	 */
	private static volatile AccountService m_instance;
	private Context context;
	private BaseApplication app;
	private SpUtils spUtils;
	private HttpUtils httpUtils;

	public AccountService(Context context) {
		super();
		this.context = context;
		this.app = BaseApplication.getInstance(this.context);
		this.spUtils = SpUtils.getInstance(context);
		this.httpUtils = HttpUtils.getInstance(context);
	}

	public static AccountService getInstance(Context context) {
		if (m_instance == null) {
			synchronized (AccountService.class) {
				if (m_instance == null) {
					m_instance = new AccountService(context);
				}
			}
		}
		return m_instance;
	}

	/**
	 * There are three outcomes: an empty URI is only logged, missing stored credentials go to
	 * toLogin, and otherwise the login request is posted.
	 */
	public void doAuth(String loginUri) {
		Log.d(tag, "doAuth");
		if (TextUtils.isEmpty(loginUri)){
			Log.d(tag, "uri is null");
		}
		else if (TextUtils.isEmpty(spUtils.getLoginAccount())
				|| TextUtils.isEmpty(spUtils.getLoginPassword())) {
			toLogin();
		} else {
			RequestParams data = new RequestParams();
			data.put("account", spUtils.getLoginAccount());
			data.put("password", spUtils.getLoginPassword());
			httpUtils.post("", loginUri, data, true, new ResponseHandler() {
				@Override
				public void onSuccess(Response response, String responseBody) {
					Log.d(tag,
							new StringBuilder().append(response.getCode())
									.append(" ").append(response.getMessage())
									.toString());
					// Any code other than 200 is treated as a failed login; on 200 the result is
					// parsed as a UserBase before its id is copied to the application.
					if (response.getCode() == 200) {
						UserBase user = UserBase.fromJson(response.getResult());
						app.setUserid(user.getUserid());
						spUtils.setUserBase(user);
					} else {
						toLogin();
					}
				}
			});
		}
	}

	public void toLogin() {
		Log.d(tag, "toLogin");
	}
}
