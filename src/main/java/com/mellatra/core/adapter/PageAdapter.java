/*
 * Shows a list of Link items as grid or list cells whose layout is chosen by the caller. setData
 * replaces the backing list and refreshes the view. getView reuses each row's ItemHolder, kept in
 * the view tag, and DataBind fills the title, a top icon looked up by drawable name, a new-message
 * count and an optional right-corner image. setLayoutResId must be called before the first
 * getView, because layoutResId starts at 0.
 */
package com.mellatra.core.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.core.R;
import com.mellatra.core.domain.Link;
import com.mellatra.core.util.IntegerUtils;
import com.mellatra.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PageAdapter extends BaseAdapter {

	private Context context;
	private Resources res;
	private int layoutResId;
	private int iconSize;
	
	private LayoutInflater inflater;
	private List<Link> list =new ArrayList<Link>();
	
	public PageAdapter(Context context) {
		this.context = context;
		inflater  =LayoutInflater.from(context);
		res = context.getResources();
		// The default icon edge is 55dp converted to pixels for this device; setIconSize can
		// override it.
		iconSize =IntegerUtils.dip2px(context, 55);
	}

	public void setData(List<Link> data) {
		
		// The incoming list's elements are copied into the adapter's own list, so later changes to
		// the caller's list do not reach the adapter.
		list.clear();
		list.addAll(data);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Link getItem(int position) {
		return list.get(position);
	}

	/**
	 * Returns the first item whose key equals the given key, or null when no item matches.
	 */
	public Link getItem(String key) {
		for (int i = 0; i < getCount(); i++) {
			Link item=getItem(i);
			if (item.getKey().equals(key)) {
				return item;
			}
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Link item = getItem(position);
		if (convertView == null) {
			// The holder's constructor stores itself in the view's tag; the else branch depends on
			// that tag to reuse the holder.
			convertView = inflater.inflate(getLayoutResId(), null);
			new ItemHolder(convertView).DataBind(item);
		} else {
			((ItemHolder) convertView.getTag()).DataBind(item);
		}
		return convertView;
	}

	public int getLayoutResId() {
		return layoutResId;
	}

	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	class ItemHolder {
		private TextView tv_title;
		private TextView tv_count;
		private ImageView iv_right_corner;

		public ItemHolder(View v) {
			tv_title = (TextView) ViewUtils.findViewById(v, R.id.tv_title);
			tv_count = (TextView) ViewUtils.findViewById(v, R.id.tv_count);
			iv_right_corner = (ImageView) ViewUtils.findViewById(v, R.id.iv_right_corner);
			v.setTag(this);
		}

		public void DataBind(Link item) {

			tv_title.setText(item.getTitle());

			// The icon name is turned into a drawable resource id at bind time and saved on the
			// item; getIdentifier gives 0 when no drawable has that name.
			item.setIconResid(res.getIdentifier(item.getIcon(),
					"drawable", context.getPackageName()));

			Drawable drawable =null;
			// With no resolved icon the drawable stays null, which clears any icon left over from
			// a recycled view.
			if (item.getIconResid()> 0) {				
			    drawable = res.getDrawable(item.getIconResid());
			    // Compound drawables are not drawn unless their bounds are set, so a missing
			    // setBounds would leave the icon invisible.
			    drawable.setBounds(1, 1, iconSize, iconSize);
			}
			tv_title.setCompoundDrawables(null, drawable, null, null);

			// A count of zero or less hides the badge; for example newMsg 3 shows "3".
			if (item.getNewMsg() < 1) {
				tv_count.setVisibility(View.GONE);
			} else {
				tv_count.setText(String.valueOf(item.getNewMsg()));
				tv_count.setVisibility(View.VISIBLE);
			}
			
			// Only layouts that contain iv_right_corner get a corner image; other layouts skip
			// this step.
			if (iv_right_corner != null) {				
				if (TextUtils.isEmpty(item.getRightCorner())) {
					iv_right_corner.setVisibility(View.GONE);
				}else{
					iv_right_corner.setVisibility(View.VISIBLE);
					int resid =res.getIdentifier(item.getRightCorner(),
						      "drawable", context.getPackageName());
					if (resid >0) {
						iv_right_corner.setImageResource(resid);
					}
				}
			}
		}
	}
	

	

	/**
	 * The new size applies to rows bound after this call.
	 */
	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

}
