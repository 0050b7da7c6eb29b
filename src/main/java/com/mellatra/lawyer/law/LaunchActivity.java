/*
 * Splash screen that decides where the app starts: home, the guide, login or the profile form.
 * init chooses between going home at once and showing the splash. loadcustomimage draws an
 * optional custom image and calls connectioning, which either schedules login through mHandler or
 * signs in with the saved credentials. A successful logon leads to getLawyerInfo, whose parsed
 * status goes through checkUserInfo to choose between home and MyInfoActivity; failures lead to
 * login. Timed navigation goes through mHandler messages delayed by SPLASH_DELAY_MILLIS.
 */
package com.mellatra.lawyer.law;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellatra.Config;
import com.mellatra.SystemInfo;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.bll.Lawyer;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.model.ELawyer;
import com.mellatra.utils.Fetch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;

public class LaunchActivity extends BaseActivity {
	private static final String tag = LaunchActivity.class.getSimpleName();
	/**
	 * Delay before a scheduled GO_LOGIN or GO_GUIDE message fires: 3000 ms.
	 */
	private static final long SPLASH_DELAY_MILLIS = 3000;
	/**
	 * Message codes handled by mHandler. The values only need to differ from each other.
	 */
	private static final int GO_HOME = 5000;
	private static final int GO_GUIDE = 5001;
	private static final int GO_LOGIN = 5002;
	private SpUtils spUtils;
	private SystemInfo systeminfo;
	private ProgressBar progressBar1;
	private TextView tv_loading;
	/**
	 * Read once in onCreate from SpUtils. init uses it to decide whether the guide is scheduled.
	 */
	boolean isFirstIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spUtils = SpUtils.getInstance(this);
		systeminfo = SystemInfo.getInstance(this);
		// Gives mHandler to the application through setHandler2 before init can schedule any
		// message.
		app.setHandler2(mHandler);
		isFirstIn = spUtils.isFirstIn();
		init();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void loadcustomimage() {
		setContentView(R.layout.activity_launch);
		tv_loading = (TextView) findViewById(R.id.tv_loading);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		// A launch.png in the data directory replaces the layout's splash image. If the file is
		// absent or cannot be read, the default stays. connectioning runs in every case.
		File launchFile = new File(Fetch.getDataPath(this, null) , "launch.png");
		if (launchFile.exists()) {
			Fetch.Debug(TAG, "有自定义欢迎页");
			Drawable d = null;
			try {
				InputStream instream = new FileInputStream(launchFile);
				if (instream != null) {
					d = Drawable.createFromStream(instream, "welcome.png");
					instream.close();
				}
			} catch (IOException e) {
			}
			if (d != null) {
				try {
					ImageView img = ((ImageView) findViewById(R.id.launch_image));
					img.setBackground(d);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		connectioning();
	}

	/**
	 * Turns the delayed messages into navigation; any other what value is ignored.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			case GO_LOGIN:
				goLogin();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Does nothing unless the application holds a user id of 1 or more. Otherwise it fetches the
	 * lawyer status with method getstatus and passes the parsed LInfo to checkUserInfo; a parse
	 * failure leads to goLogin.
	 */
	private void getLawyerInfo() {
		if (app.getUserid() >= 1) {
			RequestParams data = new RequestParams();
			data.put("userid", app.getUserid());
			data.put("method", "getstatus");
			GoTo(new Api("get", Config.getApi("lawyer")), data, false,
					new ResponseHandler() {
						public void onStart() {
							showMsg("正在获取数据", true);
						}

						@Override
						public void onSuccess(Response response,
								String responseBody) {
							Log.d(tag, responseBody);
							LInfo result;
							try {
								result = JsonUtils.fromJson(
										response.getResult(), LInfo.class);
								checkUserInfo(result);
							} catch (Exception e) {
								e.printStackTrace();
								goLogin();
							}

						}

					});
		}

	}

	/**
	 * A null bean or a user id below 1 ends here with no navigation. Otherwise the local Lawyer
	 * record is created if missing, its Status column is updated, and the app's lawyer info is
	 * refreshed before the account state is checked. Database errors are printed and do not stop
	 * navigation.
	 */
	private void checkUserInfo(LInfo bean) {

		if (bean != null && bean.userid >= 1) {

			Log.d(tag, JsonUtils.toJson(bean));
			ELawyer law = new ELawyer();
			law.UserID = bean.userid.intValue();
			law.Status = bean.status;
			law.FullName = bean.realName;
			try {
				Lawyer lawyer = Lawyer.getInstance(this);
				if (!lawyer.Exists(law.UserID))
					lawyer.Insert(law);
				lawyer.Update(law, "", "Status", "");
				
				app.setLawyerInfo(lawyer.getItem(law.UserID));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Deleted or locked accounts go back to login, even though the local record was just
			// updated.
			if (bean.isdeleted || bean.islocked) {

				goLogin();
				return;
			}
			// 状态含标志位 4 时进入主页，否则补充资料
			if ((bean.status | 4) == bean.status) {
				// Reached only when bit value 4 is set in status. For example, status 5 gives 5|4
				// = 5, so the user goes home; status 3 gives 3|4 = 7, which is not 3, so the user
				// goes to MyInfoActivity.
				spUtils.setRealName(bean.realName);
				spUtils.setUserid(bean.userid);
				goHome();
				return;
			} else {
				goUserData();
				return;
			}

		}

	}

	/**
	 * With no stored user id, GO_LOGIN is scheduled after the delay. With an id but an empty saved
	 * account or password, only the status lookup runs. Otherwise a full logon with the saved
	 * credentials runs first.
	 */
	private void connectioning() {
		// 未登录过则跳转到登录页
		if (spUtils.getUserid() < 1) {
			Message msg = mHandler.obtainMessage(GO_LOGIN);
			mHandler.sendMessageDelayed(msg, SPLASH_DELAY_MILLIS);
		}else{
			if (TextUtils.isEmpty(spUtils.getLoginAccount())|| TextUtils.isEmpty(spUtils.getLoginPassword())) {
				getLawyerInfo();
				return;
			}
			if (TextUtils.isEmpty(spUtils.getLoginAccount())
					|| TextUtils.isEmpty(spUtils.getLoginPassword())) {
				getLawyerInfo();
				return;
			}
			logon(spUtils.getLoginAccount(), spUtils.getLoginPassword());
		}

	}

	/**
	 * Signs in with the account's logon call. LogonActivity reuses it with what the user typed.
	 */
	void logon(final String account, final String password) {
			// Sends the application's current user id along with the account and password, a fixed
			// UserRole value, and the device IMEI as MTToken.
			RequestParams data = new RequestParams();
			data.put("userid", app.getUserid());
			data.put("UserName", account);
			data.put("UserPassword", password);
			data.put("method", "logon");
			data.put("UserRole", Integer.valueOf(14680064));
			data.put("MTToken", systeminfo.getIMEI());

			GoTo(new Api("post", Config.getApiUrl() + "account"), data, false,
					new ResponseHandler() {
						public void onStart() {
							showMsg("正在连接服务器", true);
						}

						@Override
						public void onSuccess(Response response,
								String responseBody) {
							Result result = JsonUtils.fromJson(responseBody,
									Result.class);
							// Only Code 200 counts as success. The returned UserID is stored in
							// the application before onLogon, so getLawyerInfo's user-id check
							// sees it; any other code goes to onLogonRefused.
							switch (result.Code) {
							case 200:
								app.setUserid(result.UserID);
								onLogon(result, account, password);
								getLawyerInfo();
								break;
							default:
								onLogonRefused(result);
								break;
							}

						}

						@Override
						public void onSuccess(Response response,
								String responseBody, String requestUri) {
						}

						// A network failure shows a message and returns to login. A cancellation
						// goes through onLogonCancel, which closes this screen.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							showMsg("连接失败", false);
							goLogin();
						}

						@Override
						public void onCancel() {
							onLogonCancel();
						}
					});
	}

	/** Called after a successful logon, before the lawyer status is read. */
	void onLogon(Result result, String account, String password) {
	}

	/**
	 * Package-level hooks: a refusal goes to login, and a cancel finishes the activity.
	 */
	void onLogonRefused(Result result) {
		goLogin();
	}

	void onLogonCancel() {
		finish();
	}

	/**
	 * Updates the status text and shows or hides the progress bar. Exceptions from the views are
	 * printed and ignored.
	 */
	void showMsg(CharSequence text, boolean show) {
		try {
			this.tv_loading.setText(text);
			this.progressBar1.setVisibility(show ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A returning user with the splash turned off goes straight home with no network call. A
	 * returning user with the splash on sees it and runs connectioning. A first launch also sees
	 * the splash and runs connectioning, and additionally gets GO_GUIDE after 3000 ms.
	 */
	void init() {
		if (!isFirstIn) {
			// 先确定是否第一次启动APP
			// //是否显示欢迎页
			if (!spUtils.isShowLaunch()) {
				goHome();
			} else {// 是否为自定义欢迎页
				loadcustomimage();
			}
		} else {
			loadcustomimage();
			// 显示欢迎页，3秒后跳转到引导页
			Message msg = mHandler.obtainMessage(GO_GUIDE);
			mHandler.sendMessageDelayed(msg, SPLASH_DELAY_MILLIS);
		}
	}

	void goLogin() {
		Log.d(tag, "goLogin");

		Intent intent = new Intent(LaunchActivity.this, LogonActivity.class);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Starts login in a task cleared above it and finishes this activity, so back does not
		// return to the splash.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}

	private void goHome() {
		Log.d(tag, "goHome");
		Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);		
		startActivity(intent);
		this.finish();
	}

	private void goUserData() {
		Log.d(tag, "goUserData");
		final Intent intent = new Intent(LaunchActivity.this,
				MyInfoActivity.class);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Unlike the other targets, the guide is started without finishing this activity.
	 */
	private void goGuide() {
		Log.d(tag, "goGuide");
		Intent intent = new Intent(LaunchActivity.this, GuideActivity.class);
		startActivity(intent);
	}

	/**
	 * Shape of the logon response that JsonUtils.fromJson fills from the whole response body; only
	 * Code and UserID are read here.
	 */
	class Result {
		public int Code;
		public String Message;
		public int SubCode;
		public String SubMessage;
		public String Session;

		public String Data;
		public int UserRole;
		public Long UserID;
	}
	/**
	 * Status fields parsed from the getstatus response's result and read by checkUserInfo.
	 */
	class LInfo {
		private boolean islocked;
		private boolean isdeleted;
		private int status;
		private String realName;
		private Long userid;
	}
	/**
	 * Empty override, so the back key does nothing while the splash decides where to go.
	 */
	@Override
	public void onBackPressed() {

	}
}
