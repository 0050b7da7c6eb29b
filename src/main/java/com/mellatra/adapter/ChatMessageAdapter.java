package com.mellatra.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.Config;
import com.mellatra.bll.ChatMessage;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.FetchUtils;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EMessage;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.BaseAdapter;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of a conversation: tips in the middle, the user's own messages on the right, the others' on
 * the left, each with sender, time and body. SendContent sends a message to the server: to the
 * apiUri when one is set, else as Message/Send (through bll.ChatMessage, or the new request layer
 * in the new version).
 */
public class ChatMessageAdapter extends BaseAdapter {
	private static final String TAG = ChatMessageAdapter.class.getSimpleName();
	private Context context;
	private LayoutInflater inflater;
	private List<EChatMessage> list;
	private OnItemListener buttonListener;
	private String apiUri;
	private boolean lawyer;
	private boolean newVersion;
	private int userID;

	public ChatMessageAdapter(Context context, List<EChatMessage> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public void AddMessage(EChatMessage model) {
		if (model == null)
			return;
		list.add(model);
		notifyDataSetChanged();
	}

	/** The handler gets onSuccess with the server's reply (Code, Message, SubCode, ...). */
	public void SendContent(final EChatMessage model, final ResponseHandler handler) {
		if (newVersion || !TextUtils.isEmpty(apiUri)) {
			RequestParams data;
			try {
				data = RequestParams.fromObject(model, "");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return;
			}
			String uri = apiUri;
			if (TextUtils.isEmpty(uri)) {
				uri = Config.getApiUrl() + "Message";
				data.put("method", "Send");
			}
			HttpUtils.getInstance(context).post("", uri, data, false, handler);
			return;
		}
		new AsyncTask<Void, Void, EMessage>() {
			@Override
			protected EMessage doInBackground(Void... params) {
				return ChatMessage.getInstance(context).SendMessage(model);
			}

			@Override
			protected void onPostExecute(EMessage msg) {
				if (handler == null)
					return;
				JSONObject json = new JSONObject();
				try {
					json.put("Code", msg.Code).put("Message", msg.Message).put("SubCode", msg.SubCode)
							.put("SubMessage", msg.SubMessage).put("Data", msg.Data).put("ItemID", msg.ItemID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Fetch.Debug(TAG, json.toString());
				handler.onSuccess(new Response(json.toString()), json.toString());
			}
		}.execute();
	}

	public void setApiUri(String apiUri) {
		this.apiUri = apiUri;
	}

	public void setLawyer(boolean lawyer) {
		this.lawyer = lawyer;
	}

	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public void setButtonListeners(OnItemListener listener) {
		this.buttonListener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public EChatMessage getItem(int position) {
		if (position < 0 || position >= list.size())
			return null;
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static boolean isTip(EChatMessage item) {
		switch (item.MsgType) {
		case 20:
		case 999:
		case 1104:
		case 1202:
			return true;
		}
		return false;
	}

	/** A time line shows above a message more than a minute after the one before it. */
	private static boolean showTime(Date dt1, Date dt2) {
		if (dt2 == null)
			return true;
		return dt1 != null && dt1.getTime() - dt2.getTime() > 60000;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		EChatMessage item = getItem(position);
		return isTip(item) ? 0 : item.FromUserID == userID ? 1 : 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		EChatMessage item = getItem(position);
		int type = getItemViewType(position);
		if (type == 0) {
			if (view == null)
				view = inflater.inflate(R.layout.chatting_item_tip, parent, false);
			((TextView) view.findViewById(R.id.tv_body)).setText(Html.fromHtml(String.valueOf(item.Body)));
			return view;
		}
		TextHolder holder;
		if (view == null) {
			view = inflater.inflate(type == 1 ? R.layout.chatting_item_msg_right_text1
					: R.layout.chatting_item_msg_left_text1, parent, false);
			holder = new TextHolder(view);
			view.setTag(holder);
		} else {
			holder = (TextHolder) view.getTag();
		}
		holder.DataBind(item, position, type == 1);
		return view;
	}

	class TextHolder implements View.OnClickListener {
		TextView tv_time, tv_status, tv_nickName, tv_body;
		ImageView iv_face;
		EChatMessage item;
		int position;

		TextHolder(View v) {
			tv_time = (TextView) v.findViewById(R.id.tv_time);
			tv_status = (TextView) v.findViewById(R.id.tv_status);
			tv_nickName = (TextView) v.findViewById(R.id.tv_nickName);
			tv_body = (TextView) v.findViewById(R.id.tv_body);
			iv_face = (ImageView) v.findViewById(R.id.iv_face);
			iv_face.setOnClickListener(this);
		}

		void DataBind(EChatMessage item, int position, boolean isRight) {
			this.item = item;
			this.position = position;
			EChatMessage before = getItem(position - 1);
			if (showTime(item.Created, before == null ? null : before.Created)) {
				tv_time.setText(TimeHelper.twoDateDistance(item.Created));
				tv_time.setVisibility(View.VISIBLE);
			} else {
				tv_time.setVisibility(View.GONE);
			}
			if (tv_status != null)
				tv_status.setVisibility(View.GONE);
			tv_body.setText(item.Body);
			String created = TimeHelper.toString(item.Created, "yyyy-MM-dd HH:mm:ss");
			if (isRight) {
				tv_nickName.setText(created);
			} else {
				String name = lawyer ? item.FromUserName : FetchUtils.getLawyerName(item.FromUserName);
				tv_nickName.setText(String.format("%1$s  %2$s", name == null ? "" : name, created));
			}
			// The face's tag tells whether its picture has loaded (imageLoadingListener).
			imageLoader.displayImage(Config.getUserFaceUrl(isRight ? userID : item.FromUserID), iv_face,
					HeadOptions, imageLoadingListener);
		}

		@Override
		public void onClick(View v) {
			if (buttonListener != null)
				buttonListener.onClick(v, item, position);
		}
	}

	public interface OnItemListener {
		void onClick(View v, EChatMessage model, int position);
	}
}
