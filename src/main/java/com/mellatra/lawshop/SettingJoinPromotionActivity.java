/*
 * Shows the promotion-plan agreement page in a WebView and lets the signed-in lawyer join or leave
 * the plan. onCreate builds a ViewHolder that routes the buttons and the agree checkbox to
 * onClick. DataBind then picks which controls are visible from the lawyer's ActivityTag bits.
 * Joining calls doSubmit(true) directly, while leaving first asks through an Alert and calls
 * doSubmit(false) on confirm. On a 200 reply the request updates ActivityTag, stores the model and
 * rebinds, so lawyerModel is the state shared by binding and submitting.
 */
package com.mellatra.lawshop;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.bll.Lawyer;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.Power;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推广计划模块
 *
 */
public class SettingJoinPromotionActivity extends BaseActivity implements
		View.OnClickListener {
	private ActionBar actionBar;
	/**
	 * Its field initializers call the activity's findViewById, so it can only be built after
	 * setContentView, and the page callbacks read actionBar, which onCreate assigns before
	 * creating the holder.
	 */
	class ViewHolder {
		private WebView webView1 = (WebView) findViewById(R.id.webView1);
		private Button button1 = (Button) findViewById(com.mellatra.core.R.id.button1);
		private Button button2 = (Button) findViewById(R.id.button2);
		private Button button3 = (Button) findViewById(R.id.button3);
		private CheckBox cb_agree= (CheckBox) findViewById(R.id.cb_agree);

		@SuppressLint("SetJavaScriptEnabled")
		public ViewHolder() {
			button1.setOnClickListener(SettingJoinPromotionActivity.this);
			button2.setOnClickListener(SettingJoinPromotionActivity.this);
			button3.setOnClickListener(SettingJoinPromotionActivity.this);
			cb_agree.setOnClickListener(SettingJoinPromotionActivity.this);

			// LOAD_CACHE_ELSE_NETWORK serves any cached copy of a page, even a stale one, and goes
			// to the network only when nothing is cached.
			webView1.getSettings().setJavaScriptEnabled(true);
			webView1.getSettings().setSaveFormData(true);
			webView1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webView1.setWebViewClient(new WebViewClient() {
				@SuppressWarnings("deprecation")
				public void onPageStarted(WebView view, String url,
										  Bitmap favicon) {
					setProgressBarIndeterminateVisibility(true);
					setTitle("正在打开");
					actionBar.setProgressBarVisibility(View.VISIBLE);
					super.onPageStarted(view, url, favicon);
				}

				@SuppressWarnings("deprecation")
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link opens inside this WebView rather than in another app; returning
					// true tells the WebView the URL has been handled.
					view.loadUrl(url);
					return true;
				}

				@SuppressWarnings("deprecation")
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					actionBar.setProgressBarVisibility(View.GONE);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					actionBar.setProgressBarVisibility(View.GONE);
					super.onPageFinished(view, url);
				};
			});
			webView1.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// WebView reports progress from 0 to 100 while the window progress bar runs
					// from 0 to 10000, so 45 percent becomes 4500.
					getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
							newProgress * 100);
					super.onProgressChanged(view, newProgress);
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					actionBar.setTitle(title);
					super.onReceivedTitle(view, title);
				}
			});
		}

	}

	private Alert alert;
	private ELawyer lawyerModel;
	private Lawyer lawyer;
	private ViewHolder holder;
	private LoadingDialog loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_setting_promotion);
		actionBar= (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle("推广计划");
		loading=new LoadingDialog(this);
		lawyer = Lawyer.getInstance(this);
		holder = new ViewHolder();
		// The agreement URL is the client base URL plus agreement_org, with this app's package
		// name as the pk query value.
		holder.webView1.loadUrl(Config.getClientUrl()+"agreement_org?pk="+getPackageName());
		DataBind(app.getLawyerInfo());
	}
	/**
	 * Null input leaves both the screen and lawyerModel unchanged. The test (tag | 4) == tag holds
	 * only when the bit of value 4 is set. Tag 5 gives 5 | 4 = 5, which shows the exit and back
	 * buttons. Tag 3 gives 7, which shows the join button, the back button and the agree checkbox.
	 */
	private void DataBind(ELawyer m){
		if(m!=null){
			lawyerModel=m;
			if((m.ActivityTag | 4)==m.ActivityTag){
				holder.button1.setVisibility(View.GONE);
				holder.button2.setVisibility(View.VISIBLE);
				holder.button3.setVisibility(View.VISIBLE);
				holder.cb_agree.setVisibility(View.GONE);
			}else{
				holder.button1.setVisibility(View.VISIBLE);
				holder.button2.setVisibility(View.VISIBLE);
				holder.button3.setVisibility(View.GONE);
				holder.cb_agree.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Dialogs still showing are dismissed before the activity is destroyed, so their windows
		// do not outlive it.
		if(loading!=null&&loading.isShowing())loading.dismiss();
		if(alert!=null&&alert.isShowing())alert.dismiss();
		super.onDestroy();
	}
	/**
	 * Only the left button sends the exit request; the right one just closes the dialog.
	 */
	private void Exit() {
		alert = Alert.createDialog(this);
		alert.setTitile("温馨提示");
		alert.setLeftButtonText("确定退出");
		alert.setRightButtonText("取消");
		alert.setContent("是否确认退出推广计划？");
		alert.setOnClickListener(new Alert.OnClickListener() {
			@Override
			public void onRightClick(Alert sender, View v) {
				sender.dismiss();
			}

			@Override
			public void onLeftClick(Alert sender, View v) {
				sender.dismiss();
				doSubmit(false);
			}
		});
		alert.show();
	}

	private void doJoin() {
		doSubmit(true);
	}

	/**
	 * Posts the user ID to the lawyer service with the joinpromotion or exitpromotion action
	 * chosen by isJoin, and shows a small loading dialog while it runs.
	 */
	private void doSubmit(final boolean isJoin) {
		RequestParams params = new RequestParams();
		params.put("userid", app.getUserID());
		HttpHelper.invoke("lawyer", isJoin ? "joinpromotion" : "exitpromotion",true, "", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				loading.setlayoutId(com.mellatra.libs.doc.R.layout.tips_loading_small);
				loading.setText("正在提交...");
				loading.show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				loading.dismiss();
				error.printStackTrace();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				loading.dismiss();
				String res = new String(responseBody);
				EMessage msg = null;
				try {
					msg = new EMessage(new JSONObject(res));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// msg stays null when the body is not valid JSON; then no result is set and no
				// toast appears.
				if(msg!=null){
					// Only code 200 changes ActivityTag, through Power with value 2. It saves the
					// tag with lawyer.Update, publishes the model to the app and rebinds, and
					// replaces the server's message with a local success text.
					if(msg.Code== 200){
						if(isJoin){
							lawyerModel.ActivityTag=Power.PlusValue(lawyerModel.ActivityTag, 2);
							lawyer.Update(lawyerModel, "", "ActivityTag", "");
							msg.Message="加入成功";
						}else{
							lawyerModel.ActivityTag=Power.MinusValue(lawyerModel.ActivityTag, 2);
							lawyer.Update(lawyerModel, "", "ActivityTag", "");
							msg.Message="退出成功";
						}
						app.setLawyerInfo(lawyerModel);
						app.SendMessage(2009L, 2008);
						DataBind(lawyerModel);
					}
					// Every parsed reply, success or not, sets RESULT_OK and shows a toast; the
					// icon is the check for 200 and the error icon for any other code.
					setResult(RESULT_OK);
					TipsToast.makeText_2(
							SettingJoinPromotionActivity.this, msg.Message
									, 0)
							.setIcon(
									msg.Code == 200 ? R.drawable.icon_ok_white_72
											: R.drawable.icon_error_white_72)
							.show();
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// button1 comes from the com.mellatra.core R class, matching its lookup in ViewHolder.
			case com.mellatra.core.R.id.button1:
				doJoin();
				break;
			case R.id.button3:
				Exit();
				break;
			case R.id.button2:
				finish();
				break;
			case R.id.cb_agree:
				// The join button is enabled exactly while the agree box is checked.
				holder.button1.setEnabled(holder.cb_agree.isChecked());
				break;
		}
	}
}
