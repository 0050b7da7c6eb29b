/*
 * Builds a self-contained chat screen: it inflates a layout holding a message list backed by
 * Adapter plus an input bar, and it sends what the user types. Typing swaps the multimedia button
 * for a send button. Sending stamps a new Message with the user, peer, item and kind ids, stores
 * it through MessageService, shows it at once, and posts it to sendUri. On a 200 reply the locally
 * stored record is replaced by the server's copy, and that copy's id is written back into the
 * shown Message. Callers set userid, peerid, sendUri and avatarUri before messages arrive;
 * setUserid and setAvatarUri also forward to the adapter.
 */
package com.mellatra.core.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.mellatra.core.R;
import com.mellatra.core.domain.Message;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.MessageService;
import com.mellatra.core.service.impl.MessageServiceImpl;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.widget.ListView;

import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class DialogView extends FrameLayout implements View.OnTouchListener,View.OnClickListener {
	private String tag = DialogView.class.getSimpleName();
	private LayoutInflater mInflater;
	private HttpUtils httpUtils;
	private SpUtils spUtils;
	private MessageService messageService;
	private ViewHolder holder;
	private Adapter adapter;
	/**
	 * Stored and returned only; nothing in this view reads it.
	 */
	private String entry;
	private String sendUri;
	private String avatarUri;
	
	/**
	 * Sent as the recipient's real name with each message.
	 */
	private CharSequence title;
	private String hash;
	
	/**
	 * Starts at 0 and is copied into the adapter during construction; setUserid must be called to
	 * give it the real id.
	 */
	private Long userid = 0L;
	
	private Long peerid = 0L;
	private Long itemid = 0L;
	private Integer kind = 0;
	
	public DialogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}
	
	public DialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public DialogView(Context context) {
		super(context);
		initWithContext(context);
	}
	
	private void initWithContext(Context context) {
		// The layout editor renders without these services, so they are left null there.
		if(!isInEditMode()){
			httpUtils = HttpUtils.getInstance(context);
			messageService = MessageServiceImpl.getInstance(context);
			spUtils = SpUtils.getInstance(context);
		}
		// Must exist before the ViewHolder below, whose constructor hands it to the list.
		adapter=new Adapter(context.getApplicationContext());
		adapter.setUserid(userid);
		mInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// ViewHolder's constructor uses contentWatcher; field initializers run before the
		// constructor body that calls this method, so the watcher is already set.
		View view=mInflater.inflate(R.layout.im_dialog, null, true);
		holder = new ViewHolder(view);
		
		addView(view);
		onCreated();
	}
	
	public void onCreated(){
		Log.d(tag, "onCreated");
	}
	
	public void put(Message bean){
		adapter.put(bean);
		// Scrolls to the newly appended last row.
		holder.listView1.setSelection(adapter.getCount()-1);
	}
	
	public void put(List<Message> items){
		adapter.put(items);
		holder.listView1.setSelection(adapter.getCount()-1);
	}
	
	// 关闭输入法
	public void closeInput() {
		InputMethodManager inputmanger = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputmanger.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}
	
	// 初始化控件
	final class ViewHolder {
		public Button voiceButton ;
		
		public Button voiceOrTextButton 		;
			
		public Button faceOrTextButton ;
		
		public Button multiMediaButton ;
			
		public Button btn_send2;
		
		public EditText chat_content ;
			
		public ViewPager toobar_bottom ;
			
		public ListView listView1;
		public ViewHolder(View v){
			voiceButton =  (Button) v.findViewById(R.id.voiceButton);
			
			voiceOrTextButton = (Button) v.findViewById(R.id.voiceOrTextButton);
			
			faceOrTextButton = (Button) v.findViewById(R.id.faceOrTextButton);
			
			multiMediaButton = (Button) v.findViewById(R.id.multiMediaButton);
			
			btn_send2 = (Button) v.findViewById(R.id.btn_send2);
			
			chat_content = (EditText) v.findViewById(R.id.chat_content);
			
			toobar_bottom = (ViewPager) v.findViewById(R.id.toobar_bottom);
			
			listView1 = (ListView) v.findViewById(R.id.listView1);
			listView1.setAdapter(adapter);
			// Pull-to-refresh and load-more on the list are both stopped and disabled; the list is
			// only filled through put and sending.
			listView1.stopLoadMore();
			listView1.stopRefresh();
			listView1.setPullRefreshEnable(false);
			listView1.setPullLoadEnable(false);
			
			// The voice toggle and the emoji/toolbar pager start hidden; the send button appears
			// only once text is typed.
			voiceOrTextButton.setVisibility(View.GONE);
			voiceButton.setOnTouchListener(DialogView.this);
			
			btn_send2.setVisibility(View.GONE);
			btn_send2.setOnClickListener(DialogView.this);
			chat_content.setOnClickListener(DialogView.this);
			
			chat_content.addTextChangedListener(contentWatcher);
			toobar_bottom.setVisibility(View.GONE);
			
			multiMediaButton.setOnClickListener(DialogView.this);
		}
	}
	
	private TextWatcher contentWatcher = new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	
		@Override
		public void afterTextChanged(Editable s) {
			// Non-empty text shows the send button and hides the multimedia button and its
			// toolbar; clearing the text reverses the two buttons but leaves the toolbar hidden.
			if(!TextUtils.isEmpty(s)){
				holder.btn_send2.setVisibility(View.VISIBLE);
				holder.multiMediaButton.setVisibility(View.GONE);
				holder.toobar_bottom.setVisibility(View.GONE);
			}else{
				holder.btn_send2.setVisibility(View.GONE);
				holder.multiMediaButton.setVisibility(View.VISIBLE);
			}
		}
	};

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so touches on the voice button go on to normal handling.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.multiMediaButton){
			// The keyboard is hidden before the toolbar is toggled, so the two are not shown
			// together.
			closeInput();
			if(holder.toobar_bottom.getVisibility()==View.VISIBLE){
				holder.toobar_bottom.setVisibility(View.GONE);
			}else{
				holder.toobar_bottom.setVisibility(View.VISIBLE);
			}
		}
		
		if(v.getId()==R.id.btn_send2){
			Message bean = new Message();
			bean.setBody(holder.chat_content.getText().toString());
			SendMessage(bean);
			// Clearing the box fires contentWatcher, which hides the send button again.
			holder.chat_content.setText("");
			holder.listView1.setSelection(adapter.getCount()-1);
		}
	}
	
	public void SendMessage(Message bean){
		// Fills every routing field from this view's state; only the body comes from the caller.
		// The row is stored locally and shown before the network call, so it appears even if
		// sending fails.
		bean.setCreated(new Date(System.currentTimeMillis()));
		bean.setFromUserid(userid);
		bean.setToUserid(peerid);
		bean.setItemid(itemid);
		bean.setKind(kind);
		messageService.insert(bean);
		adapter.put(bean);
		doSend(bean);
	}
	
	public void doSend(final Message bean){
		RequestParams data = new RequestParams();
		try {
			// If conversion throws, the empty params created above are posted instead.
			data = RequestParams.fromObject(bean, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The locally assigned id is not sent; the server reply supplies the real one.
		data.remove("id");
		// The sender's real name goes out both as title and as fromUser.realName.
		data.put("title", spUtils.getUserBase().getRealName());
		data.put("fromUser.realName",data.get("title"));
		data.put("toUser.realName",title);
		httpUtils.post("",sendUri,data, true,new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				// Only code 200 is handled; any other reply leaves the local record and the id
				// unchanged.
				if(response.getCode()==200){
					Message tmp = Message.fromJson(response.getResult());
					// Deletes the row by its local id before bean.setId below changes it; the
					// server copy replaces it.
					messageService.remove(bean.getId());
					messageService.insert(tmp);
					// Updates the same object the adapter holds, so the displayed message now
					// carries the server id.
					bean.setId(tmp.getId());
					if(tmp.getData()!=null){
						try {
							Log.d(tag, "id="+tmp.getData().getInt("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						Log.d(tag, "data is null");
					}
				}
			}
		});
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Only rebinds the list; userid and avatarUri are not copied into the new adapter.
	 */
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		holder.listView1.setAdapter(adapter);
	}

	public void setItemid(Long itemid) {
		this.itemid = itemid;
	}

	public Long getItemid() {
		return itemid;
	}

	public void setPeerid(Long peerid) {
		this.peerid = peerid;
	}

	public Long getPeerid() {
		return peerid;
	}

	public Integer getKind() {
		return kind;
	}

	public void setKind(Integer kind) {
		this.kind = kind;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
		// Kept in step with the adapter so that left/right placement follows the new id.
		adapter.setUserid(userid);
	}

	public Long getUserid() {
		return userid;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public String getEntry() {
		return entry;
	}

	public void setSendUri(String sendUri) {
		this.sendUri = sendUri;
	}

	public String getSendUri() {
		return sendUri;
	}

	public void setAvatarUri(String avatarUri) {
		this.avatarUri = avatarUri;
		adapter.setAvatarUri(avatarUri);
	}

	public String getAvatarUri() {
		return avatarUri;
	}

	public CharSequence getTitle() {
		return title;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}


}
