/*
 * Lets the signed-in user submit an invitation code to join an organization. onCreate sets the
 * layout and builds the loading dialog before the ViewHolder. The ViewHolder's field initializers
 * look up the views and wire the submit button to doJoin. doJoin checks the code field, then posts
 * the user id and code to the join call of the userorg endpoint and reports the server's reply. On
 * success it notifies the home handler, returns RESULT_OK to the caller and closes.
 */
package com.mellatra.org;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.Define;
import com.mellatra.activity.BaseActivity;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EMessage;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class JoinActivity extends BaseActivity implements
		View.OnClickListener {
	private ViewHolder holder;
	private LoadingDialog loading;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.org_join);

		context = this;
		loading = new LoadingDialog(this);
		loading.setlayoutId(R.layout.tips_loading_small);

		// Must come after setContentView, because ViewHolder's field initializers call
		// findViewById and would get null views from an unset layout.
		holder = new ViewHolder();

	}

	class ViewHolder {
		private EditText et_sn = (EditText) findViewById(R.id.et_sn);
		private Button btn_submit = (Button) findViewById(R.id.btn_submit);

		private ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);

		public ViewHolder() {
			actionBar.setHomeAction(new BackAction());
			actionBar.setTitle("申请加入");
			btn_submit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doJoin();
				}
			});
		}
	}
	
	/**
	 * An empty code field stops here with an inline error and focus on the field, so no request
	 * goes out; whitespace-only text is not empty and is sent as typed.
	 */
	public void doJoin(){
		if (TextUtils.isEmpty(holder.et_sn.getText())){
			holder.et_sn.setError("请输入邀请码");
			holder.et_sn.requestFocus();
		}else{
			RequestParams params = new RequestParams();
			params.put("userid", app.getUserid());
			params.put("sn", holder.et_sn.getText().toString());
			HttpHelper.doInvoke(Config.getApiUrl()
					+ "userorg", "join", true, "",
					params, new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							loading.setText("正在提交请求.");
							loading.show();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// Any transport or HTTP error lands here, and the status code is
							// appended to the tip text so it can be told apart.
							error.printStackTrace();
							showTips(R.drawable.tips_error,
									"当前网络不可用，建议确认网络通畅后重试." + statusCode);
							loading.dismiss();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// The dialog is closed before parsing, so a malformed body logs the
							// exception, shows an error tip and leaves the user on this screen.
							loading.dismiss();
							String res = new String(responseBody);
							try {
								EMessage msg = new EMessage(new JSONObject(res));
								// Only Code 200 counts as joined; any other code shows the
								// server's Message and keeps the screen open so the user can
								// correct the code.
								if (msg.Code == 200) {
									// Tells the screen registered under HANDLER_HOME that user
									// info changed, and RESULT_OK lets a caller that started this
									// for a result react, as MyOrgActivity does by refetching its
									// list.
									app.SendMessage(Define.HANDLER_HOME, Define.USERINFO_CHANGE);
									showTips(R.drawable.tips_success,
											msg.Message);
									setResult(RESULT_OK);
									finish();
								} else {
									showTips(R.drawable.tips_error, msg.Message);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								showTips(R.drawable.tips_error, "提交失败，请稍后重试.");
							}

						}

					});
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_submit){
			doJoin();
		}
	}

}
