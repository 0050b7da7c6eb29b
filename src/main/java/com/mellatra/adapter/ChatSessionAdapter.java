/*
 * Renders chat sessions as rows with the peer's avatar loaded by URL, the peer id in parentheses,
 * a title, an intro, a relative update time and an unread-count badge. The list passed in is kept
 * and shared with the caller, and AddMessage appends to it and redraws. getView reads the UserInfo
 * instance taken in the constructor to format the id.
 */
package com.mellatra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EChatSession;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.BaseAdapter;

import java.util.List;

public class ChatSessionAdapter extends BaseAdapter {

	private Context mContext;
	private List<EChatSession> data = null;
	private UserInfo userinfo;
	/**
	 * The Universal Image Loader singleton must be initialised with a configuration before
	 * displayImage is called.
	 */
	private ImageLoader imageLoader =ImageLoader.getInstance();
	
	public ChatSessionAdapter(Context context, List<EChatSession> data) {
		this.mContext = context;
		this.data = data;
		userinfo=UserInfo.getInstance(context);
	}

	public void setUserID(int UserID) {
	
	}

	public void setData(List<EChatSession> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EChatSession getItem(int position) {
		// Out-of-range positions give null instead of throwing. For example, with 3 sessions,
		// position 3 returns null.
		if (position < 0 || position >= data.size()) {
			return null;
		} else {
			return data.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends to the list shared with the caller, so that list must be mutable; an unmodifiable
	 * list throws UnsupportedOperationException.
	 */
	public void AddMessage(EChatSession msg) {
		data.add(msg);
		this.notifyDataSetChanged();
	}

	@SuppressLint("NewApi") 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		EChatSession item = getItem(position);
		ViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chatting_list_item, null);
			viewHolder = new ViewHolder();

			viewHolder.tv_userid = (TextView) convertView.findViewById(R.id.tv_userid);
			viewHolder.vTitle = (TextView) convertView.findViewById(R.id.chat_title);
			viewHolder.vIntro = (TextView) convertView.findViewById(R.id.chat_intro);
			viewHolder.vTime = (TextView) convertView.findViewById(R.id.chat_time);
			viewHolder.vNewMsg = (TextView) convertView.findViewById(R.id.chat_new_msg);
			viewHolder.vUserHead = (ImageView) convertView.findViewById(R.id.userhead);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// For a null item the row's views keep whatever they showed before.
		if (item != null) {
			imageLoader.displayImage(Config.getUserFaceUrl(item.DestUserID), viewHolder.vUserHead, HeadOptions);
			// The %1$s pattern wraps the value in parentheses. For example, a value 1024 shows as
			// (1024).
			viewHolder.tv_userid.setText(String.format("(%1$s)",userinfo.getUserID(item.DestUserID)));
			viewHolder.vTitle.setText(item.Title);
			viewHolder.vIntro.setText(item.Intro);
			viewHolder.vTime.setText(TimeHelper.twoDateDistance(item.Updated));
			// Zero or negative counts hide the badge. A count of 3 shows "3" and sets VISIBLE
			// again, which a recycled row may need after being hidden.
			if(item.NewMsg<1){
				viewHolder.vNewMsg.setVisibility(View.GONE);
			}else{
				viewHolder.vNewMsg.setText(String.valueOf(item.NewMsg));
				viewHolder.vNewMsg.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	final static class ViewHolder {
		public TextView vTitle;
		public TextView vIntro;
		public TextView vTime;
		public TextView vNewMsg;
		public ImageView vUserHead;
		 

		public TextView tv_userid;
	}
}
