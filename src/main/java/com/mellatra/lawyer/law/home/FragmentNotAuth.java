/*
 * Shows the lawyer's review state from bits of ELawyer.Status, using server-supplied texts from
 * the host's homeResponse with built-in defaults. onResume binds the cached lawyer info at once
 * and binds again when the host's remote reload succeeds. Buttons open MyInfoActivity, whole or at
 * a given PageIndex, with request code 2, or offer to call customer service.
 */
package com.mellatra.lawyer.law.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mellatra.account.MyInfoActivity;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ELawyer;
import com.mellatra.widget.Alert;

public class FragmentNotAuth extends BaseFragment implements View.OnClickListener {
	private ViewHolder holder;
	/**
	 * Cast in onCreate; getResText reads homeResponse from it, so the host must be a MainActivity.
	 */
	private MainActivity context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_not_auth, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		reload();

		// The second DataBind replaces the cached state shown a moment earlier with freshly loaded
		// data.
		context.LoadRemoteUserInfo(new ResponseHandler(){
			@Override
			public void onSuccess(Response response, String responseBody) {
				DataBind(app.getLawyerInfo());
			}
		});
	}
	
	public void reload(){
		DataBind(app.getLawyerInfo());
	}

	/**
	 * When the host has no homeResponse yet, an empty Response is used so getCustom still gets
	 * called with defValue.
	 */
	private String getResText(String key, String defValue){
		Response res = context.homeResponse;
		if(res == null)
			res = new Response();
		return res.getCustom(key, defValue);
	}
	private void DataBind(ELawyer model){
		if(model != null){
			
			// Bits are checked in order 0x02, 0x08, 0x01 and the first match wins: Status 10 has
			// 0x02 set and shows the waiting state; Status 9 falls to 0x08; Status 0 matches none
			// and leaves the views unchanged.
			if((model.Status | 0x02) == model.Status){
				Drawable drawable= getResources().getDrawable(R.drawable.icon_wait);				
				// setCompoundDrawables draws with the drawable's own bounds, so they must be set
				// first.
				drawable.setBounds(1,1,50,50);
				holder.audit_title.setCompoundDrawables(drawable, null, null, null);
				holder.audit_title.setText(getResText("lawyer_statustext_title_1","正在审核中..."));

				holder.audit_tip.setText(getResText("lawyer_statustext_description_1","您的资料已提交，我们将尽快为您审核资料!"));
				holder.button1.setText("查看资料");
			}else if((model.Status | 0x08) == model.Status){
				Drawable drawable= getResources().getDrawable(R.drawable.icon_tips);
				drawable.setBounds(1,1,50,50);
				holder.audit_title.setCompoundDrawables(drawable, null, null, null);
				// The rejection reason defaults to the lawyer's AuditRemark and is rendered as
				// HTML.
				holder.audit_tip.setText(Html.fromHtml(getResText("lawyer_statustext_description_remark_3",model.AuditRemark)));
				holder.audit_title.setText(getResText("lawyer_statustext_description_3","很抱歉，您的账号审核未通过！"));
				
				holder.button1.setText("重新填写");
			}else if((model.Status | 0x01) == model.Status){
				Drawable drawable= getResources().getDrawable(R.drawable.icon_question);
				drawable.setBounds(1,1,50,50);
				holder.audit_title.setCompoundDrawables(drawable, null, null, null);
				holder.audit_title.setText(getResText("lawyer_statustext_title_0","资料未完善..."));
				holder.audit_tip.setText(getResText("lawyer_statustext_description_0","您的账号还未审核，请填写资料后提交审核."));
				holder.button1.setText("立即填写");
				
				// DataBind runs twice per resume, so this check keeps a second prompt from opening
				// over one still showing.
				if(alert == null || !alert.isShowing()){
					alert = Alert.create(getActivity(), "温馨提示", "", false);
					String content = "您的账号还未审核，请填写资料后提交审核.";
					alert.setContent(Html.fromHtml(content));
					
					alert.setLeftButtonText("立即填写");
					alert.setLeftButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), MyInfoActivity.class);
							startActivityForResult(intent, 2);
							alert.dismiss();
						}
					});
					alert.show();
				}
			}
		}
	}
	
	private Alert alert;

	@Override
	public void onDestroy() {
		// onDestroy delegates to alert(), which calls the base class's onDestroy before dismissing
		// the prompt; calling alert() anywhere else would run that destroy step as well.
		alert();
	}

	public void alert(){
		super.onDestroy();
		if(alert != null && alert.isShowing())
			alert.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button2:
			// A server-supplied number takes precedence over the app info's telephone; the service
			// time always comes from app info.
			final String Telephone = getResText("lawyer_service_telphone", app.getAppInfo().Telephone);
			if(!TextUtils.isEmpty(Telephone)){
				String _body = String.format("是否现在拨打客服电话？<br />客服热线：%1$s<br />服务时间：%2$s"
						, Telephone
						, app.getAppInfo().ServiceTime);
				 
				Alert.create(getActivity(), "联系客服", Html.fromHtml(_body), false
						,new Alert.OnClickListener() {
					
					@Override
					public void onRightClick(Alert sender, View v) {
						sender.dismiss();
					}
					
					@Override
					public void onLeftClick(Alert sender, View v) {
						sender.dismiss();
						if(v.getId() == R.id.left_button){
							Intent intent = new Intent("android.intent.action.CALL",
									Uri.parse("tel:" + Telephone));
							startActivity(intent);
							sender.dismiss();
						}
					}
				}).show();
			}
			break;
		case R.id.button1:
			Intent intent = new Intent(getActivity(), MyInfoActivity.class);
			startActivityForResult(intent, 2);
			break;
		// btn1 and btn2 open the same screen as button1, but on PageIndex 1 and 2.
		case R.id.btn1:
			Intent intent1 = new Intent(getActivity(), MyInfoActivity.class);
			intent1.putExtra("PageIndex", 1);
			startActivityForResult(intent1, 2);
			break;
		case R.id.btn2:
			Intent intent2 = new Intent(getActivity(), MyInfoActivity.class);
			intent2.putExtra("PageIndex", 2);
			startActivityForResult(intent2, 2);
			break;
		default:
			break;
		}
	}
	
	class ViewHolder{
		private TextView audit_title;
		private TextView audit_tip;
		private Button button1;
		private View button2;
		private View btn1;//基本信息
		private View btn2;//执业资料
		
		public ViewHolder(View v){
			audit_title = (TextView) v.findViewById(R.id.audit_title);
			audit_tip = (TextView) v.findViewById(R.id.audit_tip);
            button1 = (Button) v.findViewById(R.id.button1);
			button2 = (Button) v.findViewById(R.id.button2);
			btn1 = v.findViewById(R.id.btn1);
			btn2 = v.findViewById(R.id.btn2);
			
			// All four buttons share the fragment's onClick, which switches on the view id.
			btn1.setOnClickListener(FragmentNotAuth.this);
			btn2.setOnClickListener(FragmentNotAuth.this);
			button1.setOnClickListener(FragmentNotAuth.this);
			button2.setOnClickListener(FragmentNotAuth.this);
		}
	}
}
