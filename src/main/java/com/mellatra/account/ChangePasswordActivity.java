/*
 * Lets a signed-in user change their login password. ViewHolder binds the three input fields and
 * the submit button, and doSubmit checks the fields before choosing one of two submission paths
 * based on app.isNewVersion(). The newer path posts through GoToByKey; on code 200 it stores the
 * new password in user_shp and clears the fields. The older path runs ChangePasswordTask off the
 * main thread and shows the server's reply in an Alert. On that older path, changePasswordTask is
 * shared state: while it is non-null a further submit is ignored, and the task's completion
 * callbacks clear it and re-enable the button.
 */
package com.mellatra.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.bll.Account;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EMessage;
import com.mellatra.widget.Alert;

import org.apache.http.Header;

public class ChangePasswordActivity extends BaseActivity {

	/**
	 * Holds the activity itself so that ChangePasswordTask can build its Alert from inside the
	 * inner class.
	 */
	Context context;
	/** 更改密码异步任务 */
	private ChangePasswordTask changePasswordTask = null;
	ViewHolder holder;
	/**
	 * Only the older submission path sets this, so onDestroy checks it for null before dismissing.
	 */
	Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_change_password);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(getString(R.string.user_change_password));
		context = this;
		// Must run after setContentView, because ViewHolder's field initializers call
		// findViewById.
		holder = new ViewHolder();
		if(app.isNewVersion()){
			httpUtils.get("changepassword", null, null);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Its constructor wires the submit button to doSubmit, so creating the holder also activates
	 * the button.
	 */
	class ViewHolder{
		
		EditText et_oldPassword = (EditText) findViewById(R.id.et_oldPassword);
		EditText et_newPassword = (EditText) findViewById(R.id.et_newPassword);
		EditText et_confirmPassword = (EditText) findViewById(R.id.et_confirmPassword);
		Button button1 = (Button) findViewById(com.mellatra.core.R.id.button1);
		

		public ViewHolder() {
			super();
			button1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doSubmit();
				}
			});
		}

		public void reset(){
			et_oldPassword.setText("");
			et_newPassword.setText("");
			et_confirmPassword.setText("");
		}
		
		public String getOldPassword(){
			return et_oldPassword.getText().toString();
		}
		
		public String getNewPassword(){
			return et_newPassword.getText().toString();
		}
		
		public String getConfirmPassword(){
			return et_confirmPassword.getText().toString();
		}
	}
	
	/**
	 * Checks run in a fixed order, and the first failure sets an error on its field, focuses it
	 * and returns. For example, old "abc123" and new "abc12" fail the length check (5 < 6) before
	 * the equality check is reached.
	 */
	private void doSubmit(){
		
		if(TextUtils.isEmpty(holder.getOldPassword())){
			holder.et_oldPassword.setError("请输入原登录密码");
			holder.et_oldPassword.requestFocus();
			return;
		}
		if(TextUtils.isEmpty(holder.getNewPassword())){
			holder.et_newPassword.setError("请输入新登录密码");
			holder.et_newPassword.requestFocus();
			return;
		}
		if(holder.getNewPassword().length() < 6){
			holder.et_newPassword.setError("请至少设置6位以上的登录密码");
			holder.et_newPassword.requestFocus();
			return;
		}
		
		if(holder.getNewPassword().equals(holder.getOldPassword())){
			holder.et_newPassword.setError("新密码不能与原密码相同");
			holder.et_newPassword.requestFocus();
			return;
		}
		
		if(TextUtils.isEmpty(holder.getConfirmPassword())){
			holder.et_confirmPassword.setError("请再次输入新密码");
			holder.et_confirmPassword.requestFocus();
			return;
		}
		
		if(!holder.getNewPassword().equals(holder.getConfirmPassword())){
			holder.et_confirmPassword.setError("两次输入的密码不同");
			holder.et_confirmPassword.requestFocus();
			return;
		}
		
		// Both paths require changePasswordTask to be null, but only the older path sets it, so
		// the newer path does not block repeated taps.
		if(changePasswordTask == null){
			closeInput();
			if(app.isNewVersion()){
				DoSubmit();
			}else{
				dialog = ProgressDialog.show(this,null,getString(R.string.sending));
				holder.button1.setEnabled(false);
				changePasswordTask = new ChangePasswordTask();
				changePasswordTask.execute();	
			}
		}
	}
	
	/**
	 * Sends the user id with the old and new passwords; onStart shows the loading indicator and
	 * both onSuccess and onFailure hide it.
	 */
	private void DoSubmit() {
		RequestParams data = new RequestParams();
		data.put("userid", app.getUserid());
		data.put("oldpassword", holder.getOldPassword());
		data.put("password", holder.getNewPassword());
		GoToByKey("dochangepassword", data, new ResponseHandler() {
			
			@Override
			public void onSuccess(Response response, String context) {
				hideLoading();
				if(response.getCode() == 200){
					
					showTips(com.mellatra.core.R.drawable.tips_success, response.getMessage());
					// 同步更新保存的密码
					user_shp.edit().putString("password", holder.getNewPassword()).commit();
					// Clearing must come after the password is stored, because getNewPassword
					// reads the field and would return an empty string once it is reset.
					holder.reset();
				}else{
					showTips(com.mellatra.libs.doc.R.drawable.tips_error, response.getMessage());
				}
			}
			
			@Override
			public void onStart() {
				loading.show();
			}
			

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				hideLoading();
				error.printStackTrace();
				showMessage(getString(com.mellatra.libs.doc.R.string.network_connection_failure));
			}
			
			@Override
			public void onNext(Next next) {
			}
		});
	}
	/**
	 * 提交更改密码的异步任务
	 */
	public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Written in doInBackground and read in onPostExecute only when the result is true.
		 */
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			// 尝试提交请求
			try {
				msg = Account.ChangePassword(app.getUserID(),
						holder.getOldPassword(),
						holder.getNewPassword());
				// True only means a message object came back; whether the change succeeded is
				// conveyed by msg.Message, which is shown to the user.
				if(msg != null){
					return true;
				}else{
					return false;
					
				}

			} catch (Exception e) {
				e.printStackTrace();
				
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Clearing the field first lets doSubmit accept the next submission.
			changePasswordTask = null;
			holder.button1.setEnabled(true);
			dialog.dismiss();
			if (result == false) {
				showMessage(getString(com.mellatra.libs.doc.R.string.network_connection_failure));
			}else{
				//从服务器中返回更改结果或错误提示
				final Alert d = Alert.create(context, "温馨提示",msg.Message, false);
				d.setLeftButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				d.show();
			}
		}

		@Override
		protected void onCancelled() {
			// Repeats onPostExecute's cleanup, then reports a network failure.
			changePasswordTask = null;
			holder.button1.setEnabled(true);
			dialog.dismiss();
			showMessage(getString(com.mellatra.libs.doc.R.string.network_connection_failure));
		}
	}
	
}
