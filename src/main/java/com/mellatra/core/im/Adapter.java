/*
 * Backs a chat ListView with an in-memory list of Message objects and builds one row per message.
 * getView picks a row kind from the message type: tip rows, a bottom-button row, or a text bubble.
 * Text bubbles sit on the right when the sender id equals userid and on the left otherwise. A
 * recycled row is reused only when its tag already holds the matching holder class; otherwise a
 * fresh layout is inflated. Each holder stores the Message as the tag of its clickable children,
 * so the inner click classes can pass that Message to whatever listeners the caller registered.
 */
package com.mellatra.core.im;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.core.R;
import com.mellatra.core.domain.Message;
import com.mellatra.core.util.FetchUtils;
import com.mellatra.core.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Adapter extends BaseAdapter {
	/**
	 * Called by BodyListener when a message body is tapped; when null, taps do nothing.
	 */
	private OnBodyListener onBodyListener;
	private OnBodyLongClickListener onBodyLongClickListener;
	/**
	 * Log tag; also marks rows whose message id was already added.
	 */
	private String tag = Adapter.class.getSimpleName();
	private Context context;
	private LayoutInflater inflater;
	private List<Message> list = new ArrayList<Message>();
	/**
	 * Id of the local user; text rows whose sender equals this are drawn on the right, so set it
	 * before rows bind.
	 */
	private Long userid = 0L;
	private DisplayImageOptions imageOptions;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Keys and values are both the message id; only getView fills it, so exists() knows only ids
	 * of rows that have been bound at least once.
	 */
	private LongSparseArray<Long> ids = new LongSparseArray<Long>();

	/**
	 * Every listener here is called, in array order, when a text row's avatar is tapped.
	 */
	private OnItemListener[] ButtonListeners;
	/**
	 * URL template in which each literal "{userid}" is replaced by a user id when loading avatars.
	 */
	private String avatarUri;
	private boolean hideLeftFace;
	private boolean hideRightFace;
	private boolean showTimeTip = true;
	private boolean lawyer;

	public Adapter(Context context) {
		this.context = context;
		// Inflates with the application context, so rows are not themed by an activity.
		inflater = LayoutInflater.from(this.context.getApplicationContext());
		imageOptions = Config.getHeadOption();
		
	}

	public void setButtonListeners(OnItemListener... listeners) {
		this.ButtonListeners = listeners;
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	/**
	 * Appends without refreshing the list; the caller must call notifyDataSetChanged to show the
	 * new row.
	 */
	public void add(Message item) {
		Log.d(tag, "插入数据" + item.getId());
		if (!exists(item.getId())) {
			list.add(item);
		} else {
			Log.d(tag, "数据已存在");
		}
	}

	public void put(Message item) {
		Log.d(tag, "插入数据" + item.getId());
		if (!exists(item.getId())) {
			list.add(item);
			notifyDataSetChanged();
		} else {
			Log.d(tag, "数据已存在");
		}
	}

	/**
	 * Looks only in ids, not in list, so a message that is queued but never drawn is not reported.
	 */
	public boolean exists(Long id) {
		if (ids.indexOfKey(id) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Appends every message as given, with no exists() check, then refreshes once.
	 */
	public void put(List<Message> item) {
		list.addAll(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Message getItem(int position) {
		// Out-of-range positions, including -1 for the first row's predecessor, yield null rather
		// than throwing.
		if (position < 0 || position >= getCount()) {
			return null;
		}
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Reads the list directly, so unlike getItem this throws for a position outside the list.
		return list.get(position).getId();
	}

	private View BindTip(View v, Message item) {
		// Reuses the recycled row only if it already carries a TipHolder; any other row is
		// replaced by a new inflation.
		if (v != null && v.getTag() instanceof TipHolder) {
			((TipHolder) v.getTag()).DataBind(item);
		} else {
			v = inflater.inflate(R.layout.chatting_item_tip, null);
			TipHolder holder = new TipHolder(v);
			holder.DataBind(item);
		}
		return v;
	}

	private View BindText(View v, Message item,boolean showTime) {
		// Long.equals compares values, so two distinct Long objects with the same id still count
		// as the local user.
		boolean isRight = item.getFromUserid().equals(getUserid());
		if (v == null) {
			if (isRight) {
				v = inflater.inflate(R.layout.chatting_item_msg_right_text1,
						null);
				RightTextHolder holder = new RightTextHolder(v);
				holder.DataBind(item,showTime);
			} else {
				v = inflater.inflate(R.layout.chatting_item_msg_left_text1,
						null);
				LeftTextHolder holder = new LeftTextHolder(v);
				holder.DataBind(item,showTime);
			}
		} else {
			// A recycled row is rebound only if its holder matches the side; a left row offered
			// for a right message is inflated afresh.
			if (isRight) {
				if (v.getTag() instanceof RightTextHolder) {
					((RightTextHolder) v.getTag()).DataBind(item,showTime);
				} else {
					v = inflater.inflate(R.layout.chatting_item_msg_right_text1,null);
					RightTextHolder holder = new RightTextHolder(v);
					holder.DataBind(item,showTime);
				}
			} else {
				if (v.getTag() instanceof LeftTextHolder) {
					((LeftTextHolder) v.getTag()).DataBind(item,showTime);
				} else {
					v = inflater.inflate(R.layout.chatting_item_msg_left_text1,
							null);
					LeftTextHolder holder = new LeftTextHolder(v);
					holder.DataBind(item,showTime);
				}
			}
		}
		return v;
	}

	/**
	 * Decides whether a row gets a time header: dt1 is this message's time, dt2 the previous
	 * one's. A null dt2 means there is no earlier row, so the header shows. Example: previous
	 * 10:00:00 and this 10:01:30 give a 90000 ms gap, which is over 60000, so true; a 10:00:45
	 * message gives 45000, so false.
	 */
	private boolean showTime(Date dt1, Date dt2) {
		if (dt2 == null) {
			return true;
		}
		if (dt1 == null) {
			return false;
		}
		long i = dt1.getTime()-dt2.getTime();
		if(i<=60000){
			return false;
		}
		return true;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Message item = getItem(position);
		// Overwrites the body of the Message object itself, so the placeholder text also reaches
		// later getItem callers.
		if(item.getMsgType()==ImDefine.MSG_TYPE_IMAGE){
			item.setBody("[为保护隐私，图片内容被隐藏]");
		}
		// Records the id as drawn, which is what later add/put calls check against.
		ids.put(item.getId(), item.getId());
		
		//----时间比较-----
		Message item2 = getItem(position-1);
		// Position 0 passes null as the previous time, so the first row always asks for a header.
		boolean showTime = showTime(item.getCreated(),item2!=null?item2.getCreated():null);
		View v = null;
		switch (item.getMsgType()) {
		case ImDefine.MSG_TYPE_TIP:
			v = BindTip(view, item);
			break;
		// These codes, like MSG_TYPE_TIP, are rendered as HTML tip rows.
		case 999:
		case 1202:
		case 1104:
			v = BindTip(view, item);
			break;
		case 30:
			v = BindBottomButton(view, item);
			break;
		default:
			v = BindText(view, item,showTime);
			break;
		}

		return v;
	}

	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

	public String getAvatarUri() {
		return avatarUri;
	}

	public void setAvatarUri(String avatarUri) {
		this.avatarUri = avatarUri;
	}

	public interface OnItemListener {
		void onClick(View child, Message data);
	}

	/**
	 * Attached only to the avatar; reads the Message that DataBind stored as the avatar's tag.
	 */
	class ItemListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (ButtonListeners != null) {
				Message bean = (Message) v.getTag();
				for (OnItemListener item : ButtonListeners) {
					item.onClick(v, bean);
				}
			}
		}
	}

	/**
	 * Shared lookups for both bubble layouts; both layouts must contain every id looked up here,
	 * or the listener calls below fail on a null view.
	 */
	class TextHolder {
		public boolean isComMsg = true;
		public TextView tv_time;
		public TextView tv_status;
		public TextView tv_nickName;
		public TextView tv_body;
		public ImageView iv_face;
		public View ll1;
		public View ll2;
		public ProgressBar pb_progressBar;

		public TextHolder(View v) {
			tv_time = (TextView) v.findViewById(R.id.tv_time);
			tv_status = (TextView) v.findViewById(R.id.tv_status);
			tv_nickName = (TextView) v.findViewById(R.id.tv_nickName);
			tv_body = (TextView) v.findViewById(R.id.tv_body);
			iv_face = (ImageView) v.findViewById(R.id.iv_face);

			ll1 = (View) v.findViewById(R.id.ll1);
			ll2 = (View) v.findViewById(R.id.ll2);

			iv_face.setOnClickListener(new ItemListener());
			tv_body.setOnClickListener(new BodyListener());
			tv_body.setOnLongClickListener(new BodyLongClickListener());
		}
	}

	class LeftTextHolder extends TextHolder {
		public LeftTextHolder(View v) {
			super(v);
			
			// Hidden once at creation; DataBind then skips image loading, so the avatar stays gone
			// for the life of this row.
			if(isHideLeftFace()){
				iv_face.setVisibility(View.GONE);
			}
			// The tag is what BindText's instanceof checks use to recognise this row for reuse.
			v.setTag(this);
		}

		public void DataBind(Message item,boolean showTime) {
			// The header needs both the adapter-wide switch and the per-row gap result.
			if(isShowTimeTip() && showTime){
				tv_time.setText(TimeUtils.twoDateDistance(item.getCreated()));
				tv_time.setVisibility(View.VISIBLE);
			}else{
				tv_time.setVisibility(View.GONE);
			}
			
			tv_body.setText(item.getBody());
			tv_body.setTag(item);
			// When isLawyer() is false the sender name is passed through FetchUtils.getLawyerName;
			// otherwise the raw name is used.
			String name = String.valueOf(!isLawyer()?FetchUtils.getLawyerName(item.getFromUserName()):item.getFromUserName());
			// The name is HTML-encoded before Html.fromHtml, so markup characters in it show as
			// text. The three &nbsp; entities keep the spacing before the timestamp. Example: name
			// "A<b", id 42 becomes "A&lt;b (42)", which displays as "A<b (42)".
			String tmp = String.format("%1$s (%2$s)", TextUtils.htmlEncode(name),item.getFromUserid());
			tmp += "&nbsp;&nbsp;&nbsp;"+TimeUtils.toString(item.getCreated(),"yyyy-MM-dd HH:mm:ss");
			tv_nickName.setText(Html.fromHtml(tmp));
			iv_face.setTag(item);
			if(!isHideLeftFace()){
				try {
					imageLoader.displayImage(getLeftAvatarUri(item), iv_face,imageOptions);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class RightTextHolder extends TextHolder {
		public RightTextHolder(View v) {
			super(v);
			v.setTag(this);	
			if(isHideRightFace()){
				iv_face.setVisibility(View.GONE);
				// With the avatar hidden the timestamp line is forced visible.
				tv_nickName.setVisibility(View.VISIBLE);
			}
		}

		public void DataBind(Message item,boolean showTime) {
			if(isShowTimeTip() && showTime){
				tv_time.setText(TimeUtils.twoDateDistance(item.getCreated()));
				tv_time.setVisibility(View.VISIBLE);
			}else{
				tv_time.setVisibility(View.GONE);
			}

			// Always hidden on bind; nothing in this adapter shows it.
			tv_status.setVisibility(View.GONE);
			tv_body.setText(item.getBody());
			tv_body.setTag(item);
			iv_face.setTag(item);
			
			// Right rows show only the full timestamp, not a name.
			tv_nickName.setText(TimeUtils.toString(item.getCreated(),"yyyy-MM-dd HH:mm:ss"));
			if(!isHideRightFace()){
				try {
					imageLoader.displayImage(getRightAvatarUri(item), iv_face, imageOptions);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public String getLeftAvatarUri(Message item){
		// replaceAll takes a regex, hence the escaped braces, which match the literal "{userid}".
		// Example: "a/{userid}.png" with sender 42 becomes "a/42.png".
		return getAvatarUri().replaceAll("\\{userid\\}", String.valueOf(item.getFromUserid()));
	}
	
	public String getRightAvatarUri(Message item){
		// Uses the local userid rather than the message's sender, since right rows are the local
		// user's.
		return getAvatarUri().replaceAll("\\{userid\\}", String.valueOf(getUserid()));
	}

	private View BindBottomButton(View v, Message item) {
		if (v != null && v.getTag() instanceof BottomButtonHolder) {
			((BottomButtonHolder) v.getTag()).DataBind(item);
		} else {
			v = inflater.inflate(R.layout.chatting_item_bottom_button, null);
			BottomButtonHolder holder = new BottomButtonHolder(v);
			holder.DataBind(item);
		}
		return v;
	}
	

	class BottomButtonHolder {
		private TextView tv_body;
		public BottomButtonHolder(View v) {
			tv_body = (TextView) v.findViewById(R.id.tv_body);
			tv_body.setOnClickListener(new BodyListener());
			tv_body.setOnLongClickListener(new BodyLongClickListener());
			v.setTag(this);
		}

		public void DataBind(Message item) {
			// Unlike text rows, the body is read as HTML, so its markup is rendered.
			tv_body.setText(Html.fromHtml(item.getBody()));
			tv_body.setTag(item);
		}
	}
	
	class TipHolder {
		private TextView tv_body;
		public TipHolder(View v) {
			tv_body = (TextView) v.findViewById(R.id.tv_body);
			tv_body.setOnClickListener(new BodyListener());
			tv_body.setOnLongClickListener(new BodyLongClickListener());
			v.setTag(this);
		}

		public void DataBind(Message item) {
			// Body is rendered as HTML, like BottomButtonHolder.
			tv_body.setText(Html.fromHtml(item.getBody()));
			tv_body.setTag(item);
		}
	}

	public boolean isHideLeftFace() {
		return hideLeftFace;
	}

	public void setHideLeftFace(boolean hideLeftFace) {
		this.hideLeftFace = hideLeftFace;
	}

	public boolean isHideRightFace() {
		return hideRightFace;
	}

	public void setHideRightFace(boolean hideRightFace) {
		this.hideRightFace = hideRightFace;
	}

	public boolean isLawyer() {
		return lawyer;
	}

	public void setLawyer(boolean lawyer) {
		this.lawyer = lawyer;
	}
	
	public boolean isShowTimeTip() {
		return showTimeTip;
	}

	public void setShowTimeTip(boolean showTimeTip) {
		this.showTimeTip = showTimeTip;
	}
	
	public interface OnBodyListener {
		void onClick(View child, Message data);
	}
	
	public OnBodyListener getOnBodyListener() {
		return onBodyListener;
	}

	public void setOnBodyListener(OnBodyListener onBodyListener) {
		this.onBodyListener = onBodyListener;
	}
	
	class BodyListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (onBodyListener != null) {
				Message bean = (Message) v.getTag();
				onBodyListener.onClick(v, bean);
			}
		}
	}
	
	public interface OnBodyLongClickListener {
		boolean onLongClick(View child, Message data);
	}
	
	public OnBodyLongClickListener getOnBodyLongClickListener() {
		return onBodyLongClickListener;
	}

	public void setOnBodyLongClickListener(OnBodyLongClickListener onBodyLongClickListener) {
		this.onBodyLongClickListener = onBodyLongClickListener;
	}
	
	class BodyLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// Returns false when no listener is set, so the long press is not consumed and normal
			// handling continues.
			boolean b = false;
			if (onBodyLongClickListener != null) {
				Message bean = (Message) v.getTag();
				b = onBodyLongClickListener.onLongClick(v, bean);
			}
			return b;
		}
	}
	
}
