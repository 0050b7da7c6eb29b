/*
 * Renders EProduct rows from userinfo_product_item with the product name, an optional integral
 * icon, a listed or unlisted status, and a price that is single, ranged or hidden. Each row also
 * gets an icon chosen by ColumnID. The three flags hiddenPrice, integralEnabled and hiddenStatus
 * are read on every getView, so changing them shows at the next rebind. setData, clear and putData
 * change the list without notifying, so callers refresh the view themselves.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EProduct;
import com.mellatra.widget.BaseAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends BaseAdapter {
    private Context context;
    private List<EProduct> list = new ArrayList<>();
    private LayoutInflater inflater;
    private boolean hiddenPrice;
    /**
     * Groups thousands and always keeps two decimals, e.g. 1234.5 becomes "1,234.50" and 0 becomes
     * "0.00".
     */
    private DecimalFormat df = new DecimalFormat("###,##0.00");
    private boolean integralEnabled = false;
    private boolean hiddenStatus = false;


    Resources resources;
    /**
     * Loaded once in the constructor and shared by every row.
     */
    private Drawable integralIcon;

    public ProductAdapter(Context context, int UserID, List<EProduct> data) {
        // A null list keeps the initial empty ArrayList, so getCount does not meet null here.
        if (data != null) {
            this.list = data;
        }
        this.context = context;
        inflater = LayoutInflater.from(context);
        resources = context.getResources();

        integralIcon = resources.getDrawable(R.drawable.lvgold_icon_32x32);
    }

    public void setData(List<EProduct> data) {
        this.list = data;
    }

    /**
     * Empties whichever list is held, including one passed in through the constructor or setData.
     */
    public void clear() {
        this.list.clear();
    }

    public void putData(List<EProduct> data) {
        this.list.addAll(data);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public EProduct getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.userinfo_product_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        EProduct item = getItem(position);
        // For a null item, getView returns null rather than the row.
        if (item == null) {
            view = null;
        } else {
            holder.tv_title.setText(item.ProductName);
            if (!isIntegralEnabled()) {
                holder.tv_title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                // The WithIntrinsicBounds call sizes the icon itself, so no setBounds is needed.
                holder.tv_title.setCompoundDrawablesWithIntrinsicBounds(null, null, integralIcon, null);
            }
            // The layout may lack tv_status; with hiddenStatus set, a recycled row's status view
            // is left as the previous bind set it.
            if (holder.tv_status != null && !isHiddenStatus()) {
                // True when bit 2 is set in Status: Status 3 gives 3|2 = 3 and shows the red
                // unlisted tag, while Status 1 gives 3, not 1, and shows the green listed tag.
                if ((item.Status | 2) == item.Status) {
                    holder.tv_status.setText(Html.fromHtml("<font color=\"#ff0000\">[未上架]</font>"));
                    holder.tv_status.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_status.setVisibility(View.VISIBLE);
                    holder.tv_status.setText(Html.fromHtml("<font color=\"#009900\">[已上架]</font>"));
                }
            }
            if (isHiddenPrice()) {
                holder.tv_price.setText("价格保密");
                holder.tv_price.setTextColor(context.getResources().getColor(R.color.subtitle));
            } else {
                // A range shows only for service products whose bounds differ, e.g. minPrice 100
                // and maxPrice 2500 give "￥100.00-2,500.00"; otherwise Price shows with an
                // optional unit, e.g. 80 and unit "hour" give "￥80.00/hour".
                if (item.serviceType > 0 && (item.minPrice != item.maxPrice)) {
                    holder.tv_price.setText(String.format("￥%1$s-%2$s", df.format(item.minPrice), df.format(item.maxPrice)));
                } else {
                    holder.tv_price.setText(String.format("￥%1$s%2$s", df.format(item.Price), TextUtils.isEmpty(item.PriceUnit) ? "" : "/" + item.PriceUnit));
                }
            }
            if (holder.tv_column != null) {
                holder.tv_column.setText(String.format("%1$s人购买", item.OrdersCount));
                // The buyer count is filled in, but the view is kept hidden.
                holder.tv_column.setVisibility(View.GONE);
            }
            //ColumnID for icon
            int resId = resources.getIdentifier("icon_st_" + item.ColumnID, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable named icon_st_<ColumnID> exists in the app
            // package; e.g. ColumnID 7 needs icon_st_7, and otherwise icon_st_df is used.
            if (resId > 0) {
                holder.iv_icon.setImageResource(resId);
            } else {
                holder.iv_icon.setImageResource(R.drawable.icon_st_df);
            }
        }
        return view;
    }

    /**
     * tv_status and tv_column may be missing from the layout, which is why getView checks them for
     * null before use.
     */
    class ViewHolder {
        TextView tv_status;
        TextView tv_price;
        TextView tv_title;
        TextView tv_column;
        ImageView iv_icon;

        public ViewHolder(View v) {
            tv_status = (TextView) v.findViewById(R.id.tv_status);
            tv_price = (TextView) v.findViewById(R.id.tv_price);
            tv_title = (TextView) v.findViewById(R.id.tv_title);
            tv_column = (TextView) v.findViewById(R.id.tv_column);
            iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
        }
    }

    public boolean isHiddenPrice() {
        return hiddenPrice;
    }

    /**
     * 是否隐藏价格
     */
    public void setHiddenPrice(boolean hiddenPrice) {
        this.hiddenPrice = hiddenPrice;
    }

    public boolean isIntegralEnabled() {
        return integralEnabled;
    }

    public void setIntegralEnabled(boolean integralEnabled) {
        this.integralEnabled = integralEnabled;
    }

    public boolean isHiddenStatus() {
        return hiddenStatus;
    }

    public void setHiddenStatus(boolean hiddenStatus) {
        this.hiddenStatus = hiddenStatus;
    }
}
