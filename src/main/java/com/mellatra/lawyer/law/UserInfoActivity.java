/*
 * Hosts four profile-editing tabs, with the first tab chosen by the "PageIndex" intent extra.
 * onCreate builds the dialogs and shows the loading dialog, then Init flags "UserInfo" in the
 * application's hash data and requests "lawyer/getinfo". A successful reply is parsed into an
 * ELawyer and an EUserInfo, and each is pushed into the attached tab fragments and inserted
 * through the Lawyer or UserInfo helper. onResume pushes the cached models again. CheckUserData
 * builds a list of missing profile items and shows it in an Alert dialog. onDestroy removes the
 * "UserInfo" flag.
 */
package com.mellatra.lawyer.law;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.MyApplication;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.IndicatorFragmentActivity;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TabInfo;
import com.mellatra.widget.TipsToast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends IndicatorFragmentActivity {
	
	private static String TAG = UserInfoActivity.class.getSimpleName();
	/**
	 * Becomes true once a success response has been handled, even if parsing it failed.
	 */
	public boolean Inited = false;
	public ActionBar actionBar;
	public LoadingDialog loading;
	private Alert dialog;
	private TipsToast toast;
	public Lawyer lawyer;
	public UserInfo user;
	private MyApplication app;
	public ELawyer LawyerInfo;
	private EUserInfo userinfo;

	public void Logout(){
		app.Logout(1006);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		Fetch.Debug(TAG, "onCreate");
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("律伴设置");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		dialog = Alert.create(this, "温馨提示", "", false);
		loading = new LoadingDialog(this, getString(R.string.loading));
		// The toast and loading dialog must exist before Init, because the request callbacks use
		// both.
		toast = TipsToast.makeText_2(this, "", 1);
		loading.show(); 
		lawyer = new Lawyer(this);
		user = new UserInfo(this);
		Init(); 
	}
	
	private void Init(){
		// app is assigned here, and getUserInfo, onDestroy and Logout all use it.
		app = (MyApplication) getApplication();
		app.setHashData("UserInfo", true);
		getUserInfo();
	}

	@Override
	public void onDestroy() { 
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (loading != null && loading.isShowing()) 
			loading.dismiss(); 
		if(toast != null)
			toast.cancel();
		// Removes the flag that Init set.
		app.HashData.remove("UserInfo");
		Fetch.Debug(TAG, "onDestroy");
		super.onDestroy();
	}
 
	public void ShowSending(boolean b) {
		if (loading != null) {
			// ShowSending and ShowLoading share one dialog and differ only in its text.
			loading.setText(getString(R.string.sending));
			if (b) 
				loading.show();
			else 
				loading.dismiss(); 
		}
	}

	public void ShowLoading(boolean b) {
		if (loading != null) {
			loading.setText(getString(R.string.loading));
			if (b) 
				loading.show();
			else 
				loading.dismiss(); 
		}
	}

	@Override
	protected void onCreated() {
		
	}

	 
	@Override
	protected int supplyTabs(List<TabInfo> tabs) {
		tabs.add(new TabInfo(0, "基本资料", UserInfo_Base.class));
		tabs.add(new TabInfo(1, "执业资料", UserInfo_Lawyer.class));
		tabs.add(new TabInfo(2, "专业方向", UserInfo_Lawyer_Column.class));
		tabs.add(new TabInfo(3, "律伴设置", UserInfo_Lawyer_Setting.class)); 
		// The returned index picks the starting tab, with 0 (basic info) as the default. Indexes 0
		// to 3 match the mTabs positions that setUserinfo and setLawyer read.
		return getIntent().getIntExtra("PageIndex", 0); 
	}
	
	@Override
	public void onBackPressed() { 
		// Back finishes the screen directly, without running CheckUserData.
		finish();
	} 
	
	/* 通过FragmentActivity的onResume整合数据
	 * 
	 * */
	@Override
	public void onResume() {
		super.onResume(); 
		// Re-binds here because setLawyer and setUserinfo bind only to fragments that are already
		// added, which may not be true when the reply arrives.
		if(LawyerInfo != null)
			setLawyer(LawyerInfo);
		if(userinfo != null)
			setUserinfo(userinfo);
	}

	public class BackAction extends ActionBar.AbstractAction {
		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			UserInfoActivity.this.finish();
		}
	}
	 
	public void getUserInfo() { 
		RequestParams params = new RequestParams();
		params.put("userid", app.getUserID());
		HttpHelper.invoke("lawyer", "getinfo", true, "", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// The failure body can be null, so it is logged only when present.
						if (responseBody != null){ 
							String res = new String(responseBody);
							Fetch.Debug(TAG, res);
						}
						toast.setText("获取失败");
						toast.show();  
						loading.dismiss();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String res = new String(responseBody); 
						try {
							JSONObject json = new JSONObject(res);
							// isNull is true for a missing key or a JSON null, so each part of the
							// reply is optional.
							if(!json.isNull("Lawyer")){
								ELawyer model = new ELawyer(json.getJSONObject("Lawyer"));
								setLawyer(model); 
								lawyer.Insert(model);
							}
							if(!json.isNull("UserInfo")){ 
								EUserInfo model = new EUserInfo(json.getJSONObject("UserInfo"));
								setUserinfo(model); 
								user.Insert(model);
							}
						} catch (JSONException e) { 
							e.printStackTrace();
							toast.setText("获取失败");
							toast.show();
						}
						Fetch.Debug(TAG, res);
						loading.dismiss();
						Inited = true;
					}
				});
	} 

	/**
	 * Counts how many checks have run.
	 */
	private int isChecked = 0;

	public boolean CheckUserData(boolean isclose) {
		boolean isPass = true; 
		// A non-closing check runs only the first time; later calls return true without checking.
		// A closing check (isclose true) always runs.
		if(!isclose && isChecked != 0) 
			return isPass;
		isChecked ++; 		
		List<String> msg = new ArrayList<String>();
		String tmp1 = "请填写您的<font color=\"#ff8800\">%1$s</font>";
		String tmp2 = "请设置您的<font color=\"#ff8800\">%1$s</font>";
		// Full name is edited on the basic info tab, so this template points the user there.
		String tmp3 = "请在<font color=\"#ee8800\">基本资料</font>中填写您的<font color=\"#ff8800\">%1$s</font>";
		if(LawyerInfo != null){ 
			if (TextUtils.isEmpty(LawyerInfo.LastName))
				msg.add(String.format(tmp1, "姓氏"));   
			if (TextUtils.isEmpty(LawyerInfo.FullName))
				msg.add(String.format(tmp3, "姓名"));   
			// Numeric fields below 1 are treated as not set.
			if (LawyerInfo.LawyerLevel < 1)
				msg.add(String.format(tmp2, "律师类型"));   
			if (LawyerInfo.WorkAge < 1)
				msg.add(String.format(tmp2, "执业年限"));  
			if (TextUtils.isEmpty(LawyerInfo.CertificateNo))
				msg.add(String.format(tmp1, "执业证资料"));  
			if (TextUtils.isEmpty(LawyerInfo.ColumnIds))
				msg.add(String.format(tmp2, "专业方向"));   
		}   
		if(userinfo != null ){
			if(userinfo.RegionID < 1)
				msg.add(String.format(tmp2, "您的所在的地区"));  			
		}
		if (msg.size() > 0) {
			// When closing, a heading line is placed before the list.
			if(isclose)
				msg.add(0, "您还有以下资料未完善，可能影响审核周期！<br />");
			ShowTips(TextUtils.join("<br />",msg.toArray()),isclose); 
		} 
		// Fails if any item is missing. If both models are null, nothing is checked and the result
		// is true.
		if(msg.size() >= 1){
			isPass = false;
		} 
		return isPass;
	}

	public void ShowTips(String content,boolean isclose) {
		// While the dialog is showing, new content is dropped.
		if(dialog.isShowing())
			return;
		dialog.setContent(Html.fromHtml(content));
		// In closing mode, the left button leaves the screen and the right button stays for
		// editing. Otherwise a single OK button is shown.
		if(isclose){
			dialog.setLeftButtonText("以后再说");
			dialog.setLeftButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					UserInfoActivity.this.finish();
				}
			});
			dialog.setRightButtonText("继续完善");

			dialog.setRightButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}else{ 
			dialog.setLeftButtonText("确 定");
			dialog.setLeftButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} 
		dialog.show();
	}

	public EUserInfo getUserinfo() {
		return userinfo;
	}

	private void setUserinfo(EUserInfo model) {
		try {
			// The tab's fragment is bound only if it is added. Any exception, such as a failed
			// cast, is printed and ignored, and the model is stored anyway.
			UserInfo_Base l = (UserInfo_Base) mTabs.get(0)
					.createFragment();
			if (l != null && l.isAdded())
				l.DataBind(model);
		} catch (Exception e) {
			e.printStackTrace();
		}
		userinfo = model;
	}

	public ELawyer getLawyer() {
		// Falls back to the lawyer info cached on the application.
		if(LawyerInfo == null)
			LawyerInfo = app.getLawyerInfo();
		return LawyerInfo;
	}

	public void setLawyer(ELawyer model) {
		try {
			UserInfo_Lawyer l = (UserInfo_Lawyer) mTabs.get(1)
					.createFragment();
			if (l != null && l.isAdded())
				l.DataBind(model);
			UserInfo_Lawyer_Column c = (UserInfo_Lawyer_Column) mTabs.get(2)
					.createFragment();
			if (c != null && c.isAdded())
				c.DataBind(model); 		
			UserInfo_Lawyer_Setting s = (UserInfo_Lawyer_Setting) mTabs.get(3)
					.createFragment();
			if (s != null && s.isAdded())
				s.DataBind(model); 	
		} catch (Exception e) {
			e.printStackTrace();
		}
		LawyerInfo = model;
		// A null model clears the field but leaves the application's copy unchanged.
		if(model != null)
			app.setLawyerInfo(model);
	}
}
