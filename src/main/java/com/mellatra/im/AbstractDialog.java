package com.mellatra.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.activity.BaseActivity;
import com.mellatra.adapter.ChatMessageAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Friend;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EFriend;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.PollingUtils;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conversation with one user (or group): the stored messages, an input to send new ones through
 * bll.ChatMessage, and new messages as they come in (PollingService and push hand them to the
 * application's handlers under key 8). Extras: DestUserID, DestUserName, SessionID, GroupID,
 * ItemID, DataType. The layout (im_chat_dialog, or the subclass's own, after which it calls Init)
 * holds actionBar1, listView1, chat_content and btn_send.
 */
public abstract class AbstractDialog extends BaseActivity implements View.OnClickListener {
	public Context context;
	public Friend friend;
	public int DestUserID;
	public String DestUserName;
	public int GroupID;
	public int ItemID;
	public int DataType;
	public int SessionID;
	public boolean IsFriend;
	public OnNewMessage onNewMessage;
	private ChatMessage chatMessage;
	private List<EChatMessage> list = new ArrayList<EChatMessage>();
	private ChatMessageAdapter adapter;
	private ActionBar actionBar;
	private ListView listView;
	private EditText et_content;

	public interface OnNewMessage {
		void doReceive(EChatMessage model);

		void doNewMessage(EChatMessage model);
	}

	/** Called with a message about to be sent, after its fields are set. */
	protected abstract void onBeginSend(EChatMessage model);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = getClass().getSimpleName();
		context = this;
		DestUserID = getIntent().getIntExtra("DestUserID", 0);
		DestUserName = getIntent().getStringExtra("DestUserName");
		GroupID = getIntent().getIntExtra("GroupID", 0);
		ItemID = getIntent().getIntExtra("ItemID", 0);
		DataType = getIntent().getIntExtra("DataType", 2);
		chatMessage = ChatMessage.getInstance(this);
		friend = new Friend(this);
		EFriend item = friend.getItem(app.getUserID(), DestUserID);
		IsFriend = item != null && item.Status == 2;
		SessionID = getIntent().getIntExtra("SessionID", 0);
		if (SessionID < 1)
			SessionID = chatMessage.session.getSessionID(app.getUserID(), DestUserID, GroupID, DataType, ItemID);
		adapter = new ChatMessageAdapter(this, list);
		adapter.setUserID(app.getUserID());
		// In a consultation the other side is a client, whose name shows as it is.
		adapter.setLawyer(DataType == 5);
		setContentView(R.layout.im_chat_dialog);
		Init();
	}

	/** Binds the views of the current layout and shows the stored conversation. */
	public void Init() {
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(TextUtils.isEmpty(DestUserName) ? "" : DestUserName);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		et_content = (EditText) findViewById(R.id.chat_content);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSend();
			}
		});
		ERequest request = new ERequest();
		request.UserID = app.getUserID();
		request.FromUserID = DestUserID;
		request.GroupID = GroupID;
		request.IntKeyword3 = DataType;
		request.IntKeyword4 = ItemID;
		request.CurrentPage = 0;
		list.clear();
		for (EChatMessage model : chatMessage.getItems(request)) {
			if (!chatMessage.RejectShowMessage(model, app.getUserid()))
				list.add(model);
		}
		Collections.sort(list);
		adapter.notifyDataSetChanged();
		listView.setSelection(list.size() - 1);
		setRead();
	}

	private void setRead() {
		chatMessage.setRead(GroupID, DestUserID);
		if (SessionID > 0)
			chatMessage.session.setRead(SessionID);
	}

	private void doSend() {
		String text = et_content.getText().toString();
		if (TextUtils.isEmpty(text.trim())) {
			et_content.requestFocus();
			return;
		}
		EChatMessage model = new EChatMessage();
		model.setMsgType(Define.MSG_TYPE_TEXT);
		model.setBody(text);
		SendMsg(model);
		chatMessage.Insert(model);
		AddMessage(model);
		et_content.setText("");
	}

	/**
	 * Fills in the sender, receiver and conversation of the message and sends it. The caller
	 * stores and shows it.
	 */
	public void SendMsg(EChatMessage model) {
		model.MsgID = System.currentTimeMillis();
		model.MessageID = model.MsgID;
		model.setFromUserID(app.getUserID());
		model.setFromUserName(user_shp.getString("RealName", ""));
		model.setToUserID(DestUserID);
		model.setToUserName(DestUserName);
		model.setGroupID(GroupID);
		model.ItemID = ItemID;
		model.DataType = DataType;
		model.setCreated(TimeHelper.getDate());
		onBeginSend(model);
		adapter.SendContent(model, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				try {
					EMessage msg = new EMessage(new JSONObject(responseBody));
					if (msg.Code != 200)
						showTips(R.drawable.tips_error, msg.Message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		if (SessionID < 1)
			SessionID = chatMessage.session.getSessionID(app.getUserID(), DestUserID, GroupID, DataType, ItemID);
	}

	public void AddMessage(EChatMessage model) {
		adapter.AddMessage(model);
		listView.setSelection(adapter.getCount() - 1);
	}

	public ChatMessageAdapter getAdapter() {
		return adapter;
	}

	public void addAction(ActionBar.Action action) {
		actionBar.addAction(action);
	}

	public void removeAction(ActionBar.Action action) {
		actionBar.removeAction(action);
	}

	/** Whether a message belongs to this conversation: its kind, group or two users, and product. */
	private boolean isOwn(EChatMessage model) {
		if (model.DataType != DataType || model.ItemID != ItemID)
			return false;
		if (GroupID > 0)
			return model.GroupID == GroupID;
		return model.GroupID == 0 && ((model.FromUserID == DestUserID && model.ToUserID == app.getUserID())
				|| (model.FromUserID == app.getUserID() && model.ToUserID == DestUserID));
	}

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!(msg.obj instanceof EChatMessage))
				return;
			EChatMessage model = (EChatMessage) msg.obj;
			Fetch.Debug(TAG, "new message " + model.MessageID);
			if (onNewMessage != null)
				onNewMessage.doReceive(model);
			if (isOwn(model)) {
				AddMessage(model);
				setRead();
				if (onNewMessage != null)
					onNewMessage.doNewMessage(model);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Popups for this conversation are left out while it shows (see MessageHandler).
		app.setHashData("ChatTag", String.format("%1$s%2$s%3$s%4$s", DestUserID, GroupID, DataType, ItemID));
		app.setHandler(Define.HANDLER_MESSAGE, Define.PAGE_CHAT_DETAILS, messageHandler);
		PollingUtils.startPollingService(this, app.getUserID(), 20, PollingService.class,
				PollingService.class.getName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.removeHashData("ChatTag");
		app.removeHandler(Define.HANDLER_MESSAGE, Define.PAGE_CHAT_DETAILS);
		PollingUtils.stopPollingService(this, PollingService.class, PollingService.class.getName());
	}

	@Override
	public void onClick(View v) {
	}
}
