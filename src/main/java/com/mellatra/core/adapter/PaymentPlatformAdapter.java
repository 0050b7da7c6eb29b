/*
 * Shows the enabled payment platforms as rows the user picks one from, with a green select mark.
 * setData keeps only enabled items. A tap on a row goes to onClick, which reads the row position
 * from the select icon's tag and calls setSelect. setSelect marks that item alone as selected,
 * redraws the list and notifies the OnSelectedListener. getSelectId and getSelectd then read the
 * choice back from the items' selected flags.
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
import com.mellatra.core.domain.PaymentPlatform;
import com.mellatra.core.interfaces.OnSelectedListener;
import com.mellatra.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PaymentPlatformAdapter extends BaseAdapter implements View.OnClickListener {

	private String tag=PaymentPlatformAdapter.class.getSimpleName();
	private Context context;
	private Resources res;
	private List<PaymentPlatform> list=new ArrayList<PaymentPlatform>();
	private OnSelectedListener onSelectedListener;
	private int layoutResid=0;

	public PaymentPlatformAdapter(Context context,OnSelectedListener onSelectedListener) {
		this.context = context;
		res=context.getResources();
		this.onSelectedListener=onSelectedListener;
	}

	/**
	 * Disabled platforms are dropped here, so positions count only enabled items.
	 */
	public void setData(List<PaymentPlatform> list) {
		this.list.clear();
		for (PaymentPlatform item : list) {
			if (item.isEnabled()) {
				this.list.add(item);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Adds an item without filtering and without notifyDataSetChanged, so the list does not redraw
	 * until something else refreshes it.
	 */
	public void put(PaymentPlatform e){
		list.add(e);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PaymentPlatform getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Clears the flag on every other item. A position outside 0..getCount()-1 leaves nothing
	 * selected, yet the listener is still called with that position.
	 */
	public void setSelect(int position){
		for (int i=0;i<getCount();i++) {
			PaymentPlatform item=list.get(i);
			item.setSelected(i == position ? true : false);
		}
		notifyDataSetChanged();
		
		if (onSelectedListener!=null) {
			onSelectedListener.OnSelected(this, position);
		}
	}

	/**
	 * Returns the id of the first selected item, or 0 when none is selected.
	 */
	public int getSelectId() {
		for (int i = 0; i < getCount(); i++) {
			PaymentPlatform item = getItem(i);
			if (item.isSelected()) {
				return item.getId();
			}
		}
		return 0;
	}
	
	/**
	 * Returns the first selected item, or null when none is selected.
	 */
	public PaymentPlatform getSelectd() {
		for (int i = 0; i < getCount(); i++) {
			PaymentPlatform item = getItem(i);
			if (item.isSelected()) {
				return item;
			}
		}
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PaymentPlatform item = getItem(position);

		if (convertView == null) {
			// Every row uses payment_platform_item1, whatever layoutResid holds.
			convertView=LayoutInflater.from(context).inflate(R.layout.payment_platform_item1, null);
			new ItemHolder(convertView).DataBind(item,position);
			// The click listener is attached only when a row is first inflated. Recycled rows keep
			// it, and the position comes from the tag that DataBind refreshes on each bind.
			convertView.setOnClickListener(this);
		} else {
			((ItemHolder) convertView.getTag()).DataBind(item,position);
		}

		return convertView;
	}

	class ItemHolder {
		private TextView tv_title;
		private TextView tv_subtitle;
		private TextView tv_intro;
		private ImageView iv_select;
		private ImageView iv_icon;
		private View bottom_line;
		
		public ItemHolder(View v) {
			tv_title=(TextView)ViewUtils.findViewById(v, R.id.tv_title);
			tv_subtitle=(TextView)ViewUtils.findViewById(v, R.id.tv_subtitle);
			tv_intro=(TextView)ViewUtils.findViewById(v, R.id.tv_intro);
			iv_select=(ImageView)ViewUtils.findViewById(v, R.id.iv_select);
			iv_icon=(ImageView)ViewUtils.findViewById(v, R.id.iv_icon);
			bottom_line =v.findViewById(R.id.bottom_line);
			v.setTag(this);
		}
		
		public void DataBind(PaymentPlatform item,int position) {
			if (item!=null) {
				// Hides the separator on the last row; with 3 items, only position 2 loses its
				// bottom line.
				if (position >= getCount()-1) {
					bottom_line.setVisibility(View.GONE);
				}else{
					bottom_line.setVisibility(View.VISIBLE);
				}
				// Any exception while binding is printed and the rest of the row is left as it
				// was.
				try {
					tv_title.setText(item.getTitle());
	                tv_intro.setText(item.getIntro());
	                tv_subtitle.setText(item.getSubtitle());
	            	Drawable drawable=getDrawable(item.getIcon());
	            	iv_icon.setImageDrawable(drawable);
	            	iv_select.setImageResource(
	            			item.isSelected() ? R.drawable.icon_green_select : R.drawable.icon_green_unselect);
	            	// onClick reads this tag to find the row's position, so the tag has to be set
	            	// again each time a recycled row is bound.
	            	iv_select.setTag(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Looks up a drawable by resource name; gives null for an empty name or a name with no
	 * matching drawable.
	 */
	public Drawable getDrawable(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		int resid=res.getIdentifier(name, "drawable",context.getPackageName());
		if (resid > 0) {
			return res.getDrawable(resid);
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
		// Reads the position stored by DataBind on this row's select icon.
		int position=(Integer) v.findViewById(R.id.iv_select).getTag();		
		setSelect(position);
	}

	public int getLayoutResid() {
		return layoutResid;
	}

	public void setLayoutResid(int layoutResid) {
		this.layoutResid = layoutResid;
	}

}
