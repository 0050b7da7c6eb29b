/*
 * Base screen for one chat conversation. A subclass supplies the layout and the conversation keys
 * (user, peer, item, kind, entry). onCreate then wires the message, HTTP and cache services, the
 * dialog view and a receiver for message broadcasts. Stored messages load at once, while the entry
 * request later refreshes the send and avatar addresses; polling runs only between onResume and
 * onPause.
 */
package com.mellatra.core.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.core.R;
import com.mellatra.core.activity.BaseActivity;
import com.mellatra.core.domain.Message;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.CacheService;
import com.mellatra.core.service.MessageService;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.service.impl.MessageServiceImpl;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.PollingUtils;
import com.mellatra.im.PollingService;
import com.mellatra.core.util.ViewUtils;

public abstract class AbstractDialogActivity extends BaseActivity {
	private String tag = AbstractDialogActivity.class.getSimpleName();
	/* View控件 */
	private ViewHolder holder;
	/* 消息服务 */
	private MessageService messageService;
	/* 网络请求类 */
	private HttpUtils httpUtils;
	/* MessageReceiver广播接收类 */
	private MessageReceiver messageReceiver;
	/* 当前用户ID */
	private Long userid = 0l;
	/* 对方ID */
	private Long peerid = 0l;
	/* 业务ID */
	private Long itemid = 0l;

	/**
	 * Address requested by InitEntry; its response supplies the api addresses the dialog uses.
	 */
	private String entry;
	/**
	 * Stays null until the entry request succeeds, so until then getApiUri returns "".
	 */
	private Response entryResponse;
	/* 业务类型 */
	private Integer kind = 0;
	/* 缓存服务 */
	private CacheService cacheService;

	private int layoutResid;

	/**
	 * Runs before the layout is set and before any key is read, so subclasses must set the layout
	 * id, the ids, the kind and the entry here; values set later reach neither the dialog nor the
	 * conversation hash.
	 */
	protected abstract void onBefore();

	/**
	 * Runs after the views and the receiver exist, so the action bar methods work here but not in
	 * onBefore.
	 */
	protected abstract void onAfter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onBefore();
		setContentView(getLayoutResid());

		/* 消息服务 */
		messageService = MessageServiceImpl.getInstance(this);
		/* 网络请求类 */
		httpUtils = HttpUtils.getInstance(this);
		/* 缓存服务 */
		cacheService=CacheServiceImpl.getInstance(this);
		/* View控件 */
		holder = new ViewHolder(getWindow().getDecorView());
		/* 用于计算当前会话的哈希 */
		Message keyMessage = new Message();
		// The key uses the peer as sender and the current user as receiver, matching a message
		// that arrives from the peer; the receiver accepts only broadcasts whose hash equals this
		// one.
		keyMessage.setKind(kind);
		keyMessage.setItemid(itemid);
		keyMessage.setFromUserid(peerid);
		keyMessage.setToUserid(userid);
		holder.dialog.setHash(messageService.getHash(keyMessage));
		/* MessageReceiver广播接收类 */
		messageReceiver = new MessageReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mellatra.MESSAGE_RECEIVE");
		registerReceiver(messageReceiver, intentFilter);
		onAfter();

		// The dialog first shows the addresses that ViewHolder read from the cache; InitEntry
		// replaces them when its response arrives.
		InitEntry();
		loadData();

	}
	public void setHomeAction(ActionBar.Action action){
		holder.actionBar.setHomeAction(action);
	}
	public void addAction(ActionBar.Action action){
		holder.actionBar.addAction(action);
	}
	public void removeAction(ActionBar.Action action){
		holder.actionBar.removeAction(action);
	}
	/**
	 * 加载本地聊天数据
	 */
	private void loadData() {
		holder.dialog.put(messageService.getItemsByItemid(getUserid(), getPeerid(), getKind(), getItemid()));
	}

	/**
	 * 把view类全部放入类中，方便使用
	 */
	class ViewHolder {

		private ActionBar actionBar;
		private DialogView dialog;

		public ViewHolder(View v) {
			actionBar = (ActionBar) ViewUtils.findViewById(v, R.id.actionBar1);
			dialog = (DialogView) ViewUtils.findViewById(v, R.id.dialogView1);
			dialog.setEntry(getEntry());
			dialog.setUserid(getUserid());
			dialog.setPeerid(getPeerid());
			dialog.setItemid(getItemid());
			dialog.setKind(getKind());
			// Reads the addresses stored by an earlier entry response, if there was one.
			dialog.setSendUri(cacheService.getData("imSendUri"));
			dialog.setAvatarUri(cacheService.getData("imAvatarUri"));
		}
	}

	/**
	 * 销毁时注销广播
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 注销广播
		Log.d(tag, "注销监听");
		// Pairs with the registration made in onCreate.
		unregisterReceiver(messageReceiver);
	}
	
	/**
	 * 开启Service轮询
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 开始轮询服务
		Intent i = new Intent(this, PollingService.class);
		i.setAction(PollingService.class.getName());
		// Passes 15 and starts polling each time the screen comes to the front; onPause stops it,
		// so polling runs only while the screen is visible.
		PollingUtils.startPollingService(this, i, 15);
	}
	@Override
	public void onPause() {
		super.onPause();
		PollingUtils.stopPollingService(this, PollingService.class,
				PollingService.class.getName());
	}
	/**
	 * 广播接收者
	 */
	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(tag, "收到广播消息");
			// 获取Extra信息
			Message message = (Message) intent.getSerializableExtra("bean");
			String hash = messageService.getHash(message);
			// Broadcasts for other conversations are ignored; the hash comparison ignores case.
			if (hash.equalsIgnoreCase(holder.dialog.getHash())) {
				Log.d(tag, "是自己的消息");
				holder.dialog.put(message);
			}

		}

	}

	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			finish();
		}
	}


	
	private void InitEntry(){
		// Only success is handled, so if the request fails the cached addresses stay in use.
		httpUtils.get("",getEntry(), null, true,
				new ResponseHandler() {

					@Override
					public void onSuccess(Response response,String responseBody) {
						entryResponse=response;
						String imSendUri=response.getApiUri("dosend");
						String imAvatarUri=response.getApiUri("avatarUri") ;
						// Each address is cached for later screens and pushed into the current
						// dialog only when it is non-empty, so an empty value never overwrites a
						// stored one.
						if (!TextUtils.isEmpty(imSendUri)) {
							cacheService.insert("imSendUri",imSendUri);
						}
						if (!TextUtils.isEmpty(imAvatarUri)) {
							cacheService.insert("imAvatarUri",imAvatarUri);
						}
						if (!TextUtils.isEmpty(imSendUri)) {
							holder.dialog.setSendUri(imSendUri) ;
						}
						if (!TextUtils.isEmpty(imAvatarUri)) {
							holder.dialog.setAvatarUri(imAvatarUri) ;
						}
					}

				});
	}
	public String getApiUri(String key){
		return entryResponse==null?"":entryResponse.getApiUri(key);
	}
	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

	public Long getPeerid() {
		return peerid;
	}

	public void setPeerid(Long peerid) {
		this.peerid = peerid;
	}

	public Long getItemid() {
		return itemid;
	}

	public void setItemid(Long itemid) {
		this.itemid = itemid;
	}

	public Integer getKind() {
		return kind;
	}

	public void setKind(Integer kind) {
		this.kind = kind;
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public int getLayoutResid() {
		return layoutResid;
	}

	public void setLayoutResid(int layoutResid) {
		this.layoutResid = layoutResid;
	}
}
