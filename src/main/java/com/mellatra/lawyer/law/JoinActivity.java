/*
 * Runs a three-step lawyer sign-up wizard. The three step fragments share one container; the
 * activity shows one and hides the others, and it holds one ELawyerInfo model that the steps reach
 * through getModel and setModel. doSubmit sends that model by one of two paths. If
 * app.isNewVersion() it uses the "doregister" request; otherwise it uses the older "Lawyer"/"Join"
 * call. On success it stores the new user id in MyApplication and in the "UserInfo" preferences,
 * opens MyInfoActivity flagged as a new user, and finishes with RESULT_OK. A network failure shows
 * an alert whose left button runs the same submission again.
 */
package com.mellatra.lawyer.law;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.SystemInfo;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ELawyerInfo;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.Utils;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinActivity extends FragmentActivity {

	private Context context;
	private MyApplication app;
	/**
	 * Supplies the device IMEI, sent as deviceToken on the new path and as MTToken on the old one.
	 */
	private SystemInfo systeminfo = SystemInfo.getInstance(getApplication());
	public LoadingDialog dialog;
	/**
	 * Cleared by the task's own onPostExecute and onCancelled, and cancelled in onDestroy while
	 * still set.
	 */
	JoinAsyncTask joinAsyncTask;
	private HttpUtils httpUtils;
	
	/**
	 * List order is step order: index 0, 1 and 2 are used by SwitchPage, showTab and
	 * onBackPressed.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Index of the visible step; obtainFragmentTransaction compares the target index against it to
	 * pick the slide direction.
	 */
	private int CurrentIndex;	
	/**
	 * Public labels for the two picture sources, "choose local image" and "take photo".
	 */
	public String[] SelPicTexts=new String[]{"选择本地图片","拍照"};
	public String IMAGE_FILE_NAME = "temp.png";
	
	/**
	 * One instance, created in onCreate, which every step reads and fills before submission.
	 */
	private ELawyerInfo model;

	public SharedPreferences user_shp;
	
	/**
	 * Home button of the action bar: it closes the whole wizard from any step, while the system
	 * back key steps back one page.
	 */
	public class BackAction extends ActionBar.AbstractAction{

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			finish();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lawyer_join);
		context = this;
		app = (MyApplication) getApplication();
		httpUtils = HttpUtils.getInstance(context);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.actionBar1);
		actionBar.setTitle(R.string.text_join);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());


		dialog = new LoadingDialog(this);
		dialog.setlayoutId(R.layout.tips_loading_small);
		
		model = new ELawyerInfo();
	
		fragments.add(new Join_Step1());
		fragments.add(new Join_Step2());
		fragments.add(new Join_Step3());
	
		// CurrentIndex is still 0 here, so 0 > 0 is false and the first page uses the right-slide
		// animations.
		SwitchPage(0);
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no navigation or
		// dialog work runs after the activity is gone.
		if (joinAsyncTask != null) {
			joinAsyncTask.cancel(true);
		}
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 切换选项卡
	 * 
	 * @param index 索引
	 */
	public void SwitchPage(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment fragment = fragments.get(index);
		// The first visit adds the fragment to content_frame; later visits call onResume on the
		// fragment that is already added so it can refresh itself.
		if (fragment.isAdded()) {
			fragment.onResume();
		} else {
			ft.add(R.id.content_frame, fragment);
		}
		// Committed transactions run in order, so this add is applied before the show and hide
		// transactions that showTab queues next.
		ft.commit();
		showTab(index);		
	}

	public void showTab(int idx) {
		// Builds one transaction per fragment, each with the same animation. For example, going
		// from step 0 to step 2 gives 2 > 0, so the slide-left pair is used, and going back from 2
		// to 1 uses slide-right.
		for (int i = 0; i < fragments.size(); i++) {
			FragmentTransaction ft = obtainFragmentTransaction(idx);
			Fragment fragment = fragments.get(i);
			if (idx == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commit();
		}
		// Updated only after every transaction is built, so obtainFragmentTransaction compares
		// against the page being left.
		CurrentIndex = idx;
	}
	
	private FragmentTransaction obtainFragmentTransaction(int index){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// 设置切换动画
		if (index > CurrentIndex) {
			ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		} else {
			ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return ft;
	}
	
	@Override
    public void onBackPressed() {
        // On step 1 or 2 back returns one step; on step 0 it closes the activity.
        if(CurrentIndex>0){
        	SwitchPage(CurrentIndex-1);
        }else{
        	finish();
        }
    }
	
	public ELawyerInfo getModel() {
		return model;
	}

	public void setModel(ELawyerInfo model) {
		this.model = model;
	}
	
	public void ShowLoading(String message,boolean show) {
		// Shows the dialog first, then sets its text; hiding is skipped when the dialog is not
		// showing.
		if (show) {
			dialog.show();
			dialog.setText(message);
		} else {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
	}
	/***  
	 * 新版本注册律师
	 */
	public void newSubmit(){
		user_shp = getSharedPreferences("UserInfo", 0);//读取用户配置信息
		
		RequestParams data = new RequestParams();
		data.put("account", model.CellPhone);
		data.put("password", model.UserPassword);
		// The guest user id is read from "UserInfo" before the later clear() on success wipes it.
		data.put("userid", Utils.getGuestUserId(user_shp));
		data.put("pmid", model.pm_id);
		data.put("deviceToken", systeminfo.getIMEI());
		data.put("appver", Helper.getPackageInfo(this).versionCode);
		
		httpUtils.get("doregister", data, new ResponseHandler(){

			@Override
			public void onStart() {
			}

			@Override
			public void onNext(Next next) {
				// Only the success of this follow-up call launches MyInfoActivity, as a new task
				// clearing the activities above it, and finishes the wizard. The outer onSuccess
				// saves data but does not navigate.
				httpUtils.doNext(next, null, new ResponseHandler(){
					@Override
					public void onSuccess(Response response, String status) {
						Helper.Debug("JoinActivity", "启动主界面");
						Intent intent = new Intent(JoinActivity.this, MyInfoActivity.class);  
				        intent.addCategory(Intent.CATEGORY_LAUNCHER);
				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        intent.putExtra("NoLaunch", true);
				        intent.putExtra("NewUser",true);
				        startActivity(intent);
				        JoinActivity.this.setResult(RESULT_OK);
						finish();
					}						
				});				
			}

			@Override
			public void onSuccess(Response response, String status) {
				// A code other than 200 shows the server's message; code 200 stores the lawyer
				// record and then the optional user data.
				if (response.getCode() != 200) {
					showTips(R.drawable.tips_error, response.getMessage());
				}else{					
					showTips(R.drawable.tips_success, getString(R.string.join_success));
									
					//保存用户信息
					ELawyer law=new ELawyer(response.getResult());		
					Lawyer.getInstance(JoinActivity.this).Insert(law);
					try {						
						JSONObject json=new JSONObject(response.getResult());
						// userBase may be absent or null. A JSON error is only logged, and the
						// lawyer record inserted above stays saved.
						if(!json.isNull("userBase")){
							EUserInfo user=new EUserInfo(json.getJSONObject("userBase").toString());
							UserInfo.getInstance(JoinActivity.this).Insert(user);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					//保存登录信息				
					MyApplication app = (MyApplication) getApplication();
					app.setUserID(law.UserID);
					SharedPreferences user_shp = getSharedPreferences("UserInfo",Context.MODE_PRIVATE);
					// clear() drops every earlier key in "UserInfo", then writes the login. The
					// account is the numeric user id as text, and UserRole and accountType are
					// fixed values.
					user_shp.edit().clear().putInt("UserID", law.UserID)
					.putInt("UserRole", 21)
					.putString("account", String.valueOf(law.UserID))
					.putString("password", model.UserPassword)//明文密码
					.putInt("accountType", 1)
					.commit();
					
				}	
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				doRetry();
		   	}
		});
	}
	
	private void doRetry(){
		Alert alert=Alert.create(context, "网络异常", "建议确认网络通畅后重试", false, new Alert.OnClickListener(){
			@Override
			public void onLeftClick(Alert sender, View v) {
				sender.dismiss();
				// Retrying calls newSubmit again, which rebuilds every parameter from the current
				// model.
				newSubmit();
			}

			@Override
			public void onRightClick(Alert sender, View v) {
				sender.dismiss();
			}
			
		});
		alert.setLeftButtonText("重试");
		alert.show();
	}
	
	public void doSubmit() {
		if(app.isNewVersion()){
			newSubmit();
		}else{
			ShowLoading(getString(R.string.sending),true);
			
			com.loopj.android.http.RequestParams param=new com.loopj.android.http.RequestParams();
			try {
				// If the reflection-based conversion throws, the empty params created above are
				// kept, so only MTToken is sent.
				param = HttpHelper.toRequestParams(model, "");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			param.put("MTToken", systeminfo.getIMEI());
			HttpHelper.doInvoke(Config.getApiUrl() + "Lawyer", "Join", true, "CertificatePic,UserFace", param, new AsyncHttpResponseHandler() {
				@SuppressLint("NewApi")
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					ShowLoading("",false);			
					String json = new String(responseBody);
					
					try {
						EMessage msg = new EMessage(new JSONObject(json));
						// Only code 200 counts as success. ItemID becomes the user id, the cached
						// lawyer info is reset to null, and the preferences are cleared before
						// UserID and UserRole are written.
						if (msg.Code == 200) {
							showTips(R.drawable.tips_success, msg.Message);
							app.setUserID(msg.ItemID);
							app.setLawyerInfo(null);
							SharedPreferences user_shp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
							user_shp.edit().clear().putInt("UserID", msg.ItemID).putInt("UserRole", 21).commit();
							SpUtils spUtils=SpUtils.getInstance(JoinActivity.this);
							spUtils.setAccountInfo(model.CellPhone,model.UserPassword);
							// ItemID is turned into a Long through its string form.
							spUtils.setUserid(Long.valueOf(String.valueOf(msg.ItemID)));
							
							Intent intent = new Intent(getBaseContext(), MyInfoActivity.class);
					        intent.addCategory(Intent.CATEGORY_LAUNCHER);
					        // Only CLEAR_TOP here, whereas the doregister path also sets NEW_TASK.
					        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        intent.putExtra("NoLaunch", true);
					        intent.putExtra("NewUser",true);
							startActivity(intent);
							JoinActivity.this.setResult(RESULT_OK);
							finish();
						}else{
							showTips(R.drawable.tips_error, msg.Message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A response that is not valid JSON shows the generic network failure tip.
						showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
					}				
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ShowLoading("",false);
					Alert alert=Alert.create(context, "网络异常", "建议确认网络通畅后重试", false, new Alert.OnClickListener(){
						@Override
						public void onLeftClick(Alert sender, View v) {
							sender.dismiss();
							// Retry runs doSubmit again, which checks isNewVersion again before
							// choosing a path.
							doSubmit();
						}

						@Override
						public void onRightClick(Alert sender, View v) {
							sender.dismiss();
						}
						
					});
					alert.setLeftButtonText("重试");
					alert.show();
				}
			});
		}
	}
	/**
	 *  发送数据
	 */
	class JoinAsyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Written on the background thread and read in onPostExecute only when success is true, so
		 * it is set whenever it is read there.
		 */
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			// Any exception while building, sending or parsing returns false. onPostExecute then
			// only dismisses the dialog and shows nothing.
			try {
				List<NameValuePair> data = Fetch.toPostData(model, "");
				data.add(new BasicNameValuePair("MTToken", systeminfo.getIMEI()));
				String json  = HttpHelper.invoke("Lawyer", "Join", true, "CertificatePic,UserFace", data);
				msg = new EMessage(new JSONObject(json));
				result = true;
			} catch (Exception e) {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			joinAsyncTask = null;
			dialog.dismiss();
			if (success) {
				if (msg.Code == 200) {
					showTips(R.drawable.tips_success, msg.Message);
					Long uid = Long.valueOf(String.valueOf(msg.ItemID));
					((MyApplication) getApplication()).setUserID(msg.ItemID);
					SpUtils.getInstance(JoinActivity.this).setUserid(uid);
			        Intent intent = new Intent(getBaseContext(), MyInfoActivity.class);
			        intent.addCategory(Intent.CATEGORY_LAUNCHER);
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        intent.putExtra("NoLaunch", true);
			        intent.putExtra("NewUser",true);
			        // Unlike the other two success paths, this one also passes the new user id as
			        // the "userid" extra.
			        intent.putExtra("userid",uid);
					startActivity(intent);
					setResult(RESULT_OK);
					finish();
				}else{
					showTips(R.drawable.tips_error, msg.Message);
				}
			}
		}

		@Override
		protected void onCancelled() {
			joinAsyncTask = null;
			// Cancellation, including the one from onDestroy, shows a network failure toast.
			showMessage(getString(R.string.network_connection_failure));
		}

	}
	
	protected void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	//tips
	
	private static TipsToast tipsToast;	

	private void showTips(int iconResId, String tips) {
		if (tipsToast != null) {
			// Before API 14 the earlier toast is cancelled before it is shown again; from API 14
			// on it is shown again without cancelling.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			// Built with the application context and the first message; later calls change only
			// the icon and the text.
			tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(),tips, Toast.LENGTH_LONG);
		}
		tipsToast.show();
		// The icon and text are set after show(), updating the toast that is already showing.
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

	
}
