/*
 * Shows rating comments as rows with a nickname label, a star image and remark text that is hidden
 * when empty. Rows come from one of two setData overloads. The first takes a JSONObject whose
 * "rows" array uses flat keys. The second takes a JSON array string whose objects use nested keys
 * read through JsonUtils. Both only append to list and never clear it, so repeated calls add to
 * the rows already shown.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	/**
	 * Only grows; nothing here removes entries.
	 */
	List<ItemModel> list = new ArrayList<ItemModel>();
	private JSONObject data;
	public CommentAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}


	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ItemModel getItem(int position) {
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
			convertView = inflater.inflate(R.layout.comment_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ItemModel item = getItem(position);
		
		// The nickname gets a fixed label suffix. In the flat format a missing NickName becomes
		// "", leaving the label alone.
		holder.tv_nickName.setText(item.NickName+"评价：");
		
		// Only whole ratings from 1 to 5 set a star image. Other values, such as 0 or 3.5, leave
		// the image empty, so a recycled row does not keep the previous row's stars.
		holder.iv_star.setImageDrawable(null);
		if(item.Rating==1)
			holder.iv_star.setImageResource(R.drawable.icon_star_small1);
		else if(item.Rating==2)
			holder.iv_star.setImageResource(R.drawable.icon_star_small2);
		else if(item.Rating==3)
			holder.iv_star.setImageResource(R.drawable.icon_star_small3);
		else if(item.Rating==4)
			holder.iv_star.setImageResource(R.drawable.icon_star_small4);
		else if((item.Rating==5))
			holder.iv_star.setImageResource(R.drawable.icon_star_small5);		
		
		// TextUtils.isEmpty treats both null and "" as empty. Non-empty text sets VISIBLE again
		// for rows recycled from a hidden state.
		if(TextUtils.isEmpty(item.RatingRemark))
			holder.tv_body.setVisibility(View.GONE);
		else{
			holder.tv_body.setText(item.RatingRemark);
			holder.tv_body.setVisibility(View.VISIBLE);
		}	
		return convertView;
	}

/**
 * Returns the object last given to the JSONObject overload; the string overload does not change
 * it.
 */
public JSONObject getData() {
	return data;
}

	public void setData(JSONObject data) { 
		this.data = data;
		try {
			// A missing or non-array "rows" throws JSONException, which is caught below and leaves
			// list unchanged.
			JSONArray arr = data.getJSONArray("rows");
			if(arr!=null){
				// A non-object element throws and stops the loop, but earlier rows stay added. For
				// example, with 3 rows and a bad second row, only the first is kept.
				for (int i = 0; i < arr.length(); i++) {
					list.add(new ItemModel(arr.getJSONObject(i) ));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setData(String data) {
		try {
			// The string must hold a top-level JSON array. Passing true only picks the nested-key
			// constructor; the flag's value is not read there.
			JSONArray arr = new JSONArray(data);
			for (int i = 0; i < arr.length(); i++) {
				list.add(new ItemModel(arr.getJSONObject(i), true));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	class ViewHolder {
		private ImageView iv_star;
		private TextView tv_nickName;
		private TextView tv_body;

		
		public ViewHolder(View v){
			tv_nickName =(TextView) v.findViewById(R.id.tv_nickName);
			tv_body =(TextView) v.findViewById(R.id.tv_body);
			iv_star =(ImageView) v.findViewById(R.id.iv_star);
		}
	}
	 
	class ItemModel {
		private int UserID;
		private String NickName;
		private String RatingRemark;
		private float Rating;
		private Date Updated;
	 
		/**
		 * Reads nested paths such as ownerUser then userid. Fields are set in order, so a
		 * JSONException partway keeps the earlier ones and leaves the rest at 0 or null.
		 */
		public ItemModel(JSONObject json,boolean v2) {
			try {
				this.setUserID(JsonUtils.getInt(json,"ownerUser","userid"));
				this.NickName = JsonUtils.getString(json,"ownerUser","realName");
				this.RatingRemark=  JsonUtils.getString(json, "comment");
				this.Rating= JsonUtils.getFloat( json, "rating");
				this.setUpdated( JsonUtils.getDate(json,"updated" ));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		public ItemModel(JSONObject json) {
			try {
				// Missing or JSON-null keys give 0, "" or null. Rating is read as text and parsed
				// with Float.valueOf, so "4" becomes 4.0 and shows four stars.
				this.setUserID(json.isNull("UserID")?0:json.getInt("UserID"));
				this.NickName = json.isNull("NickName")?"":json.getString("NickName");
				this.RatingRemark=json.isNull("RatingRemark")?"":json.getString("RatingRemark");
				this.Rating=json.isNull("Rating")?0:Float.valueOf(json.getString("Rating"));
				this.setUpdated(json.isNull("Updated")?null:TimeHelper.strToDate(json.getString("Updated" )));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


	
		public int getUserID() {
			return UserID;
		}


		public void setUserID(int userID) {
			UserID = userID;
		}


		public Date getUpdated() {
			return Updated;
		}


		public void setUpdated(Date updated) {
			Updated = updated;
		}

		 

	}


	 

}
