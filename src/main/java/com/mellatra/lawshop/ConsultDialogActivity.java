package com.mellatra.lawshop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.mellatra.Define;
import com.mellatra.bll.ChatMessage;
import com.mellatra.im.AbstractDialog;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EChatSession;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultDialogActivity extends AbstractDialog implements View.OnClickListener{
	
	private ViewHolder holder ;
	
	ChatMessage chatMessage;
	/**服务类型**/
	private int serviceType;
	/**交易Id**/
	private int taskId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consult_im_dialog);
		holder = new ViewHolder();
	    chatMessage=ChatMessage.getInstance(this);
		super.Init();
		Initialize();
		onNewMessage=new OnNewMessage() {
			
			@Override
			public void doReceive(EChatMessage model) {
				Fetch.Debug("NewMsg",model.Body);
			}
			
			@Override
			public void doNewMessage(EChatMessage model) {
				checkBuy(model);
			}
		};
	}
	
    private void checkBuy(EChatMessage model) {
    	Fetch.Debug("checkBuy",model.Body);
		if (model.Data != null) {
			Helper.Debug(TAG, model.Data.toString());
			try {
				int pid = JsonUtils.getInt(model.Data, "ProductID");
				int sid=JsonUtils.getInt(model.Data, "serviceType");
				int uid=JsonUtils.getInt(model.Data, "UserID");
				if (uid==DestUserID && pid == ItemID&&serviceType==sid) {
					this.taskId=model.ItemID;
					holder.btn_product.setText("去处理订单");
					holder.btn_product.setTag(1);
					AddTip("用户已购买并已支付，请点击右上方“去处理订单”进行处理.");
					EChatSession session=chatMessage.session.getItem(SessionID);
					if(session==null) return;
					JSONObject json=null;
					try {
						if(!TextUtils.isEmpty(session.Data))
							json=new JSONObject(session.Data);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(json==null) json=new JSONObject();
					json.put("taskid", taskId);
					session.Data=json.toString();
					chatMessage.session.Update(session, "", "Data", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
	private void Initialize() {
		EChatSession session=chatMessage.session.getItem(SessionID);
		if(session!=null&&!TextUtils.isEmpty(session.Data)){
			try {
				JSONObject json = new JSONObject(session.Data);
				serviceType = JsonUtils.getInt(json, "serviceType");
				taskId = JsonUtils.getInt(json, "taskid");
				if (taskId > 0) {
					holder.btn_product.setText("去处理订单");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**判断咨询是否在规定时间内**/
	private boolean checkTime(int msgType){
		long expire=System.currentTimeMillis()-(1*60*1000);//1分钟失效
		EChatMessage msg=chatMessage.getItem(DestUserID, app.getUserid(), 5, msgType, ItemID, expire);
		if(msg!=null){
			long t=(msg.Created.getTime()-expire)/1000;
			if(t>0){
				EChatMessage tip=ConsultDialogActivity.this.getAdapter().getItem(getAdapter().getCount()-1);
				String str=String.format("请等待对方响应，%1$s秒后重试.", t);
				if(tip!=null&&tip.MsgID==1001){
					tip.setBody(str);
					getAdapter().notifyDataSetChanged();
				}else{
					EChatMessage tip1=new EChatMessage();
					tip1.setMsgType(Define.MSG_TYPE_TIP);
					tip1.MsgID=1001;
					tip1.setBody(str);
					AddMessage(tip1);
				}
				return false;
			}
		}
		return true;
	}
	
	private void AddTip(String str){
		EChatMessage tip=new EChatMessage();
		tip.setMsgType(Define.MSG_TYPE_TIP);
		tip.setBody(str);
		AddMessage(tip);
	}
	
	/**
	 * 接受
	 */
	private void doAccept(){
		Intent mIntent = new Intent();  
        mIntent.setAction("com.mellatra.ConsultDialogActivity");  
        mIntent.putExtra("msg", "发送广播，相当于在这里传送数据");  
        sendBroadcast(mIntent);
		if(checkTime(1095)){
			EChatMessage data=new EChatMessage();
			data.setBody("您好，律师已受理您的购买请求，请直接购买.");
			data.setMsgType(1095);
			data.Status=2048;
			super.SendMsg(data);
			chatMessage.Insert(data);
			AddMessage(data);
			AddTip("您已接受对方的购买请求.");
			AddTip("您还可以向对方发送消息，了解相关需求.");
		}
	}
	
	/**
	 * 拒绝
	 */
	private void doReject(){
		if(checkTime(1096)){
			EChatMessage data=new EChatMessage();
			data.setBody("您好，律师暂时不能受理您的订单.");
			data.setMsgType(1096);
			data.Status=2048;
			super.SendMsg(data);
			chatMessage.Insert(data);
			AddMessage(data);
			AddTip("您已拒绝对方的购买请求.");
			AddTip("对方在一定时间内不能再向您发起请求，但可以向您在线沟通.");
			AddTip("您还可以与对方沟通，再决定是否受理.");
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_accept:
				doAccept();
				break;
			case R.id.btn_reject:
				doReject();
				break;
			case R.id.btn_product:
				if(taskId>0){
					Intent intent=new Intent(this.getApplication(),TaskDetailsActivity.class);
					intent.putExtra("TaskID", taskId);
					startActivity(intent);
				}else{
					Intent intent=new Intent(this.getApplication(),ProductDetailsActivity.class);
					intent.putExtra("ProductID", ItemID);
					startActivity(intent);
				}
				break;
		}
	}
	
	
	
	class ViewHolder{
		Button btn_accept=(Button) findViewById(R.id.btn_accept);
		Button btn_reject=(Button) findViewById(R.id.btn_reject);
		Button btn_product=(Button) findViewById(R.id.btn_product);
		public ViewHolder(){
			btn_accept.setOnClickListener(ConsultDialogActivity.this);
			btn_reject.setOnClickListener(ConsultDialogActivity.this);
			btn_product.setOnClickListener(ConsultDialogActivity.this);
		}
	}

	
	/**设置Data，传送订单信息**/
    private void setData(EChatMessage model){
    	model.Data=new JSONObject();
		try {
			model.Data.put("serviceType", serviceType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    @Override
    protected void onBeginSend(EChatMessage model) {
    	this.setData(model);
    }
	
}
