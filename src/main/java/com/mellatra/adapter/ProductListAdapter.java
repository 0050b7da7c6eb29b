/*
 * Binds a list of EProductList entries to rows of the lawyer_product_item layout, and each row
 * keeps its ViewHolder in the view tag for reuse. getView fills in the name, product, firm and
 * region, an avatar loaded from a URL built from UserID, a price text, a discount icon and an
 * online marker. The price text depends on the row's own price fields and also on the serviceType
 * set on the adapter. Whether the online marker shows is read once from application config in the
 * constructor.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EProductList;
import com.mellatra.widget.BaseAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends BaseAdapter {
	private Context context;
    private LayoutInflater inflater;
	/**
	 * Held by reference: the constructor and setData keep the caller's list, so clear and putData
	 * change that same list.
	 */
	private List<EProductList> list=new ArrayList<EProductList>();
	
	/**
	 * Formats prices with grouping and two decimals, e.g. 1234.5 gives 1,234.50 and 0 gives 0.00.
	 */
	private DecimalFormat df = new DecimalFormat("###,##0.00");
	private int serviceType;
	private Resources res;
	private boolean showOnline;
	/**
	 * UserID is not used here. A null data leaves the empty default list in place.
	 */
	public ProductListAdapter(Context context,int UserID,List<EProductList> data) {
		if(data!=null)
			this.list=data;
		this.context=context;
		this.inflater=LayoutInflater.from(this.context);
		res=context.getResources();
		String tmp = ((MyApplication) context.getApplicationContext()).getConfigValue("user_config_v1", "showonline");
		// An absent or empty config value counts as true; otherwise only "true" in any letter case
		// turns the marker on, so "false" or "0" hides it.
		showOnline = (TextUtils.isEmpty(tmp) || tmp.equalsIgnoreCase("true"));
	}
	public void setData(List<EProductList> data) {
		this.list = data;
	}

	public void clear() {
		this.list.clear();
	}

	public void putData(List<EProductList> data) {
		this.list.addAll(data);
	}
	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public EProductList getItem(int position) {
		// An out-of-range position gives null instead of throwing.
		return (position >= 0 && position < this.list.size()) ? this.list
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class ViewHolder{
        TextView tv_LawFirmName;
        TextView tv_area;
        TextView tv_org;
        TextView tv_nickname;
        TextView tv_price;
        TextView tv_userid;
        TextView tv_online;
        ImageView iv_userhead;
        public ViewHolder(View v) {
        	tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
        	tv_LawFirmName = (TextView) v.findViewById(R.id.tv_LawFirmName);
        	tv_org = (TextView) v.findViewById(R.id.tv_org);
        	tv_area = (TextView) v.findViewById(R.id.tv_area);
        	tv_userid = (TextView) v.findViewById(R.id.tv_userid);
        	tv_price = (TextView) v.findViewById(R.id.tv_price);
        	iv_userhead = (ImageView) v.findViewById(R.id.iv_userhead);
        	tv_online= (TextView) v.findViewById(R.id.tv_online);
        	// Storing the holder on the view lets getView get it back from a recycled row without
        	// repeating the findViewById lookups.
        	v.setTag(this);
        }
    }
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder=null;
        if(view==null) {
        	view = inflater.inflate(R.layout.lawyer_product_item, null);
        	holder = new ViewHolder(view);
        } else
        	holder = (ViewHolder)view.getTag();

        EProductList item=getItem(position);
        if(item == null) {
        	view=null;
        }
        else {
            
            // The id label is optional in the layout. It shows BUserID when that is positive and
            // UserID otherwise, e.g. BUserID 0 and UserID 42 give (42).
            if(holder.tv_userid != null)
            	holder.tv_userid.setText(String.format("(%1$s)", item.BUserID > 0 ? item.BUserID:item.UserID));
            holder.tv_nickname.setText(item.FullName);
            holder.tv_LawFirmName.setText(item.ProductName);
            holder.tv_org.setText(item.LawFirmName);
            holder.tv_area.setText(item.RegionName);
            // The avatar URL is always built from UserID, even when BUserID is what the id label
            // shows.
            imageLoader.displayImage(Config.getUserFaceUrl(item.UserID), holder.iv_userhead, HeadOptions);
            //价格是否显示区间
            if(item.serviceType > 0 && item.minPrice != item.maxPrice) {
            	// Reached only for rows with a positive serviceType and differing min and max
            	// prices; a row with equal bounds falls through to its single Price.
            	float p=0f;
            	if(getServiceType() > 0) {
            		//有指定服务项目(价格栏目)情况，再判别该律师是否对应服务项目是否设置价格
            		p = item.getPrice(String.valueOf(getServiceType()));
            	}
            	// A lookup giving 0 or less, or no adapter serviceType at all, falls back to the
            	// min-max range, e.g. ￥100.00-500.00.
            	if(p > 0.0f) {
            		//有指定价格
            		holder.tv_price.setText(String.format("￥%1$s", df.format(p)));
            	}
            	else {
            		//无指定价格显示区间
	            	holder.tv_price.setText(String.format("￥%1$s-%2$s", df.format(item.minPrice),
	            			df.format(item.maxPrice)));
            	}
            }
            else {
            	// Single price with an optional unit, e.g. Price 200 and PriceUnit 次 give
            	// ￥200.00/次; an empty unit drops the slash.
            	holder.tv_price.setText(String.format("￥%1$s%2$s",
    					df.format(item.Price) , TextUtils.isEmpty(item.PriceUnit) ? "" : "/" + item.PriceUnit));
            }
            
            // True when bit 0x04 is set in ActivityTag: 5|4 equals 5, so tag 5 gets the icon,
            // while 3|4 is 7, so tag 3 does not.
            if((item.ActivityTag|0x04) == item.ActivityTag) {
        		//打标记
        		Drawable drawable = context.getResources().getDrawable(R.drawable.icon_discount_hui);   
        		// setCompoundDrawables uses the drawable's bounds as given, so they must be set
        		// first or the icon has no size.
        		drawable.setBounds(1,1,30, 30);
        		holder.tv_LawFirmName.setCompoundDrawables(drawable, null, null, null); 
            }
            else {
            	// Clearing is needed because a recycled row may still carry the icon from a tagged
            	// item.
            	holder.tv_LawFirmName.setCompoundDrawables(null, null, null, null); 
            }
            // showOnline is fixed for the adapter's lifetime, so the rows either all show the
            // marker or all hide it.
            if (showOnline) {
				if (item.isOnline()) {
					holder.tv_online.setText("[在线]");
					holder.tv_online.setTextColor(res.getColor(R.color.green));
				} else {
					holder.tv_online.setText("[离线]");
					holder.tv_online.setTextColor(res.getColor(R.color.gray));
				}
			} else
				holder.tv_online.setVisibility(View.GONE);
		}
		return view;
	}
	public int getServiceType() {
		return this.serviceType;
	}
	/**
	 * Only getView reads this, so rows already on screen keep their old price text until they are
	 * bound again.
	 */
	public void setServiceType(int pServiceType) {
		this.serviceType = pServiceType;
	}
}
