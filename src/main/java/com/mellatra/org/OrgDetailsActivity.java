/*
 * Shows one organization's details and lets the signed-in user join or leave it. onCreate reads
 * the organization id from the intent and binds the locally cached record at once. After 300 ms it
 * fetches the server copy and binds it again. DataBind hides empty sections and picks between the
 * join panel and the exit button from the local membership store. Join is allowed only once the
 * agreement checkbox is ticked; a successful exit removes the local membership row and closes the
 * screen. One loading dialog is shared: onCreate and each request's onStart show it, and every
 * response dismisses it.
 */
package com.mellatra.org;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.Define;
import com.mellatra.activity.BaseActivity;
import com.mellatra.bll.UserOrg;
import com.mellatra.bll.UserOrgUser;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserOrg;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.RoundImageView;
import com.mellatra.widget.TipsToast;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgDetailsActivity extends BaseActivity implements View.OnClickListener {

	private Context context;	
	private ViewHolder holder;	
	private LoadingDialog loading;	
	/**
	 * Read from the intent and passed unchanged to the join request.
	 */
	private boolean quickJoin = false;
	/**
	 * Id of the organization being shown, 0 when the extra is absent; it keys the local cache, the
	 * face image and the join/exit requests.
	 */
	private long UserID;
	private UserOrg userOrg;
	private UserOrgUser userOrgUser;
 	
	ImageLoader imageLoader = ImageLoader.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.org_details);
		UserID = getIntent().getLongExtra("UserID", 0);                                       
		quickJoin = getIntent().getBooleanExtra("quickJoin", false);
		
		// Must come after setContentView, because the holder's field initializers and constructor
		// call findViewById on the inflated layout.
		holder = new ViewHolder();
	    context = this;       
        userOrg = UserOrg.getInstance(context);
        userOrgUser = UserOrgUser.getInstance(context);
	    
		
		// Shown before the cached bind so it stays up through the delayed fetch; getRemoteItem's
		// onStart only shows it if it is not already showing.
		loading = new LoadingDialog(this);
		loading.setlayoutId(R.layout.tips_loading_small);		
		loading.show();
		
		// getItem can return null, which DataBind ignores, leaving the layout's defaults until the
		// server reply arrives.
		DataBind(userOrg.getItem(UserID));
		
		Handler mHandler = new Handler();
		// The fetch runs 300 ms later on the main thread, so the cached data appears before the
		// network call starts.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getRemoteItem();
			}
		}, 300);
		
		imageLoader.displayImage(Config.getUserFaceUrl(UserID), holder.iv_face,HeadOptions);
	}
	
	/**
	 * Fills every text field, then shows or hides each optional row so that no empty section is
	 * visible; a null model changes nothing.
	 */
	private void DataBind(EUserOrg model) {		
		if(model!=null){
			holder.actionBar.setTitle(model.orgName);	
			holder.tv_name.setText(model.orgName);
			holder.tv_intro.setText(model.details);
			holder.tv_corp.setText(model.corpName);
			holder.tv_service_phone.setText(model.servicePhone);
			
			if(TextUtils.isEmpty(model.details)){
				holder.ll_intro.setVisibility(View.GONE);
			}else{
				holder.ll_intro.setVisibility(View.VISIBLE);
			}
			
			// The company row and its divider line are hidden or shown together, so no stray
			// separator remains.
			if(TextUtils.isEmpty(model.corpName)){
				holder.ll_corp.setVisibility(View.GONE);
				holder.line_corp.setVisibility(View.GONE);
			}else{
				holder.ll_corp.setVisibility(View.VISIBLE);
				holder.line_corp.setVisibility(View.VISIBLE);
			}
			
			if(TextUtils.isEmpty(model.servicePhone)){
				holder.ll_service_phone.setVisibility(View.GONE);
				holder.line_service_phone.setVisibility(View.GONE);
			}else{
				holder.ll_service_phone.setVisibility(View.VISIBLE);
				holder.line_service_phone.setVisibility(View.VISIBLE);
			}		
				
			// Membership is checked against the local store by (current user, organization):
			// members see the exit button, others see the join panel.
			if(userOrgUser.Exists(app.getUserID(), UserID)){
				holder.ll_join.setVisibility(View.GONE);
				holder.btn_exit.setVisibility(View.VISIBLE);
			}else{
				holder.btn_exit.setVisibility(View.GONE);
				holder.ll_join.setVisibility(View.VISIBLE);
			}
		
		}
	}

	/**
	 * The organization id is sent as the userid parameter of getitem.
	 */
	private void getRemoteItem() {
		RequestParams params = new RequestParams();
		params.put("userid", UserID);
		
		HttpHelper.doInvoke(Config.getApiUrl() + "UserOrg", "getitem", true, "",params, new AsyncHttpResponseHandler() {

			@Override
	        public void onStart() {
				if(!loading.isShowing()){
					loading.show();
				}				
	        }

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				loading.dismiss();
			}
		
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				loading.dismiss();	
				String res = new String(arg2);
				Helper.Debug(TAG, res);
				try {		
					JSONObject json = new JSONObject(res);
					EMessage msg = new EMessage(json);
					// Here code 0 means success; any other code shows the server message and
					// closes the activity.
					if(msg.Code != 0){			
						showTips(R.drawable.tips_error,msg.Message);	
						finish();
					}else{ 						
						// The model is parsed from the same root JSON object as the status
						// message.
						EUserOrg model = new EUserOrg(json);						
						DataBind(model);
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}); 
	}
	
	/**
	 * The cb_agree and tv_agreement initializers run before the constructor body, which is why the
	 * constructor can use tv_agreement directly.
	 */
	class ViewHolder{
		private ActionBar actionBar;
		private Button btn_join;
		private Button btn_exit;
		private TextView tv_name;
		private TextView tv_intro;
		private TextView tv_corp;
		private TextView tv_service_phone;
		private CheckBox cb_agree =(CheckBox)findViewById(R.id.cb_agree);
		private View ll_intro;
		private View ll_corp;
		private View ll_service_phone;
		private View ll_join;
		private View line_corp;
		private View line_service_phone;
		private TextView tv_agreement=(TextView)findViewById(R.id.tv_agreement);
		private RoundImageView iv_face;
		public ViewHolder() {
			tv_agreement.setText(Html.fromHtml("<u>查看协议</u>"));
			tv_agreement.setOnClickListener(OrgDetailsActivity.this);
			
			ll_join =findViewById(R.id.ll_join);
			btn_join =(Button)findViewById(R.id.btn_join);
			btn_exit =(Button)findViewById(R.id.btn_exit);
			tv_name = (TextView)findViewById(R.id.tv_name);
			tv_intro=(TextView)findViewById(R.id.tv_intro);
			tv_corp =(TextView)findViewById(R.id.tv_corp);
			tv_service_phone =(TextView)findViewById(R.id.tv_service_phone);
			ll_intro =findViewById(R.id.ll_intro);
			ll_corp =findViewById(R.id.ll_corp);
			ll_service_phone =findViewById(R.id.ll_service_phone);
			line_service_phone=findViewById(R.id.line_service_phone);
			line_corp =findViewById(R.id.line_corp);
			
			
			iv_face =(RoundImageView) findViewById(R.id.iv_face);
			
			btn_join.setOnClickListener(OrgDetailsActivity.this);	
			btn_exit.setOnClickListener(OrgDetailsActivity.this);			
			
			actionBar = (ActionBar) findViewById(R.id.actionBar1);
			actionBar.setHomeAction(new BackAction());
			actionBar.setTitle("机构详情");
		}	
	}
	
	
	
	@Override
	public void onClick(View v) {
		// One listener serves the join button, the exit button and the agreement link, dispatching
		// by view id.
		if(v.getId() == R.id.btn_join){
			doJoin();
		}else if(v.getId() == R.id.btn_exit){
			doExit();
		}else if(v.getId() == R.id.tv_agreement){
			// The agreement page is requested with this app's package name as the pk query value.
			doOpenUrl(Config.getClientUrl()+"agreement_org?pk="+ getPackageName());
		}
	}
	
	/**
	 * Posts orgId and the current user id; the toast icon follows the reply code, and only code
	 * 200 changes state.
	 */
	private void doExit() {
		RequestParams params = new RequestParams();
		params.put("orgId", UserID);
		params.put("userid", app.getUserID());
	  
	  	HttpHelper.doInvoke(Config.getApiUrl() + "UserOrg", "userexit", true, "",  params, new AsyncHttpResponseHandler() {

		    @Override
		    public void onStart() {
		    	if(!loading.isShowing()){
		    		loading.setText("正在提交请求.");	
		    		loading.show();
		    	}				
		    }
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
				loading.dismiss();	
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				loading.dismiss();		
				
				String res = new String(arg2);
				// msg stays null when the body is not valid JSON, and then no toast is shown at
				// all.
				EMessage msg=null;
				try {
					msg = new EMessage(new JSONObject(res));						
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(msg!=null){
					TipsToast.makeText_2(context, msg.Message,Toast.LENGTH_SHORT).setIcon(msg.Code==200 ? R.drawable.icon_ok_white_72 : R.drawable.icon_error_white_72).show();				
					if(msg.Code==200){
						// Notifies the HANDLER_FRIEND listener and then deletes the local
						// membership row, so the next DataBind of this organization offers join
						// again.
						app.SendMessage(Define.HANDLER_FRIEND, Define.DATA_CHANGE);
						userOrgUser.DeleteItem(app.getUserID(), UserID);
						finish();
					}
				}					
			}
		});
	}

	private void doJoin() {
		// The agreement checkbox gates the request: unchecked, only a message is shown and nothing
		// is sent.
		if(!holder.cb_agree.isChecked()){
			showMessage("请阅读协议并钩选同意协议.");
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("orgid", UserID);
		params.put("userid", app.getUserID());
 
		// On code 200 a data-change notice is sent; in every parsed case the server message is
		// toasted and the activity stays open.
		params.put("quickJoin", quickJoin);
		HttpHelper.doInvoke(Config.getApiUrl() + "UserOrg", "userjoin", true, "",  params, new AsyncHttpResponseHandler() {

		    @Override
		    public void onStart() {
		    	if(!loading.isShowing()){
		    		loading.setText("正在提交请求.");	
		    		loading.show();
		    	}				
		    }
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
				loading.dismiss();	
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				loading.dismiss();	
				
				String res = new String(arg2);
				EMessage msg=null;
				try {
					msg = new EMessage(new JSONObject(res));						
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(msg!=null){
					if(msg.Code==200){
						app.SendMessage(Define.HANDLER_FRIEND, Define.DATA_CHANGE);
					}
					TipsToast.makeText_2(context, msg.Message,Toast.LENGTH_SHORT).setIcon(msg.Code==200 ? R.drawable.icon_ok_white_72 : R.drawable.icon_error_white_72).show();				
				}
			}
		});	
	}
	
}
