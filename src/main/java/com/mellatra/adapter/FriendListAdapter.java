/*
 * Lists friends grouped by the letter in Alif, showing a letter header on the first row of each
 * group. InitData fills sections and the caller's alphaIndexer with each letter's first position.
 * It marks only changes from the previous row, so the list should arrive sorted by Alif. Names
 * come from the friend's own NickName, then the local user cache, then a background fetch. A fetch
 * stores the user, sets the friend's nickname and redraws.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.Config;
import com.mellatra.bll.Friend;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EFriend;
import com.mellatra.model.EUserInfo;
import com.mellatra.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {

	private List<EFriend> list;
	private LayoutInflater inflater;
	private Context context;
	private UserInfo userinfo;
	private Friend friend;
	/**
	 * Has one slot per friend, with a letter only at the first row of each group. For example,
	 * Alifs A,A,B give [A,null,B] and alphaIndexer {A=0,B=2}.
	 */
	public String[] sections;

	public  HashMap<String, Integer> alphaIndexer;

	private Boolean isLoadUserInfo=false;
	public FriendListAdapter(Context context,  int UserID, List<EFriend> list, HashMap<String, Integer> alphaIndexer) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
		userinfo=UserInfo.getInstance(context);
		friend=new Friend(this.context);
		this.alphaIndexer=alphaIndexer;
		 
		InitData();
	}
	
	private void InitData(){
		sections = new String[list.size()];
		// The map belongs to the caller and setData reruns this, so clearing drops letters left
		// from the previous list.
		alphaIndexer.clear();
		for (int i = 0; i < list.size(); i++) {
			// 当前汉语拼音首字母
			String currentStr = list.get(i).Alif;
			// 上一个汉语拼音首字母，如果不存在为" "
			String previewStr = (i - 1) >= 0 ? list.get(i - 1).Alif : " ";
 
			// The first row is compared with " ", so it always starts a group unless its own Alif
			// is " ". Alif values must be non-null for equals to work.
			if (!previewStr.equals(currentStr)) {
				// 存放存在的汉语拼音首字母和与之对应的列表位置
				String name = list.get(i).Alif;
				// If a letter appears again later, put overwrites its position. For example, A,B,A
				// maps A to 2.
				alphaIndexer.put(name, i);
				sections[i] = name;
			}
		}
		
	}
	 
	
	public void setData(List<EFriend> list) {
		this.list = list;
		InitData();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_friend_item, null);
			holder = new ViewHolder();
			
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
            holder.name = (TextView) convertView.findViewById(R.id.tv_nickname);

            holder.tv_userid = (TextView) convertView.findViewById(R.id.tv_userid);
            holder.vUserHead = (ImageView) convertView.findViewById(com.mellatra.core.R.id.iv_userhead);
            holder.ll_alpha = convertView.findViewById(R.id.ll_alpha); 
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		EFriend item = list.get(position);
		// A positive Icon uses a local drawable on an orange background and hides the id.
		// Otherwise the avatar is loaded from the peer's face URL and the id is shown.
		if(item.Icon>0){
			holder.vUserHead.setImageResource(item.Icon);
			holder.vUserHead.setBackgroundColor(context.getResources().getColor(com.mellatra.core.R.color.orange));
			holder.tv_userid.setVisibility(View.GONE);
			
		}
		else{
			imageLoader.displayImage(Config.getUserFaceUrl(item.PeerUserID), holder.vUserHead, HeadOptions);
			holder.tv_userid.setVisibility(View.VISIBLE);
			holder.tv_userid.setText(String.format("(%1$s)",userinfo.getUserID(item.PeerUserID)));
		}
		
		holder.name.setText(getNickName(item));
		String currentStr = item.Alif; // 当前汉语拼音首字母
		String previewStr = (position - 1) >= 0 ? list.get(position - 1).Alif : " "; // 上一个汉语拼音首字母，如果不存在为" "
		
		// Rows with a negative FriendID never show a letter header.
		if(item.FriendID<0){
			holder.ll_alpha.setVisibility(View.GONE);
		}else{
			// This uses the same test as InitData, so headers appear exactly where sections holds
			// a letter.
			if (!previewStr.equals(currentStr)) {
				holder.ll_alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.ll_alpha.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	 
	/**
	 * Returns the friend's NickName when set. Otherwise it uses the cached nickname, or the
	 * PeerUserID as text when none is cached. For example, peer 305 with no cache entry shows
	 * "305" and starts a remote fetch.
	 */
	private String getNickName(EFriend item){
		String temp="";
		if(!TextUtils.isEmpty(item.NickName)){
			temp = item.NickName;
		}else{
			// Checks that the cache entry exists before asking for its nickname. A null result
			// means no local record.
			temp = userinfo.getItem(item.PeerUserID) == null ? null : userinfo.getNickName(item.PeerUserID);
			if(temp==null){ //如果本地信息不存在
				getUserInfo(item.FriendID,item.PeerUserID); 
				temp = String.valueOf(item.PeerUserID);   
			}else{
				if(TextUtils.isEmpty(temp)){ //如果没设置NickName
					 temp =String.valueOf(item.PeerUserID);
				}
			}
		}
		return temp;		
	}

	
	public void getUserInfo(final int FriendID, final int UserID) {
		// Only one fetch runs at a time, and calls made while one is running are dropped. An
		// unnamed row calls again the next time getView binds it.
		if(!isLoadUserInfo){
			isLoadUserInfo = true;
			 // doInBackground runs on a worker thread, and onPostExecute runs on the UI thread,
			 // where notifyDataSetChanged must be called.
			 new AsyncTask<Integer, Void, Boolean>(){
				 EUserInfo model=null;
				@Override
				protected Boolean doInBackground(Integer... params) {
					Boolean b;
					try 
					{ 
						// A null model or any exception gives false, so nothing is stored.
						model = userinfo.getRemoteItem(UserID);
						b= model!=null?true:false;
					} catch (Exception e) { 
						b=false;
					} 
					return b;
				}
				
				@Override
                protected void onPostExecute(Boolean result){
					 
					// The flag is cleared before the result is checked, so a failed fetch still
					// allows a later retry.
					isLoadUserInfo=false;
					if(result ){
						// Only a positive UserID is treated as a real user.
						if( model.UserID>0){
							userinfo.Insert(model);
							// Falls back to RealName when NickName is empty, then rebinds the rows
							// so getNickName runs again.
							friend.setNickName( FriendID,TextUtils.isEmpty(model.NickName)? model.RealName : model.NickName );	 
							notifyDataSetChanged();
						}
					}
				}
				 
			}.execute(UserID, null, null);
		}
	}
	 
	class ViewHolder {
		TextView alpha;

		TextView name;
		TextView tv_userid;
		ImageView vUserHead;

		View ll_alpha;
	}
}
