package com.mellatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellatra.lawyer.law.R;
import com.mellatra.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of a product's attributes (ProductData): each entry of "AttrItems" is a weekday id 1-7
 * (Monday first, as SetFreeTimeActivity writes it) with its "begin" and "end" times.
 */
public class ProductAttrAdapter extends BaseAdapter {
	private static final String[] WEEKDAYS = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
	private LayoutInflater inflater;
	private List<JSONObject> items = new ArrayList<JSONObject>();

	public ProductAttrAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setData(JSONObject data) {
		items.clear();
		JSONArray arr = data == null ? null : data.optJSONArray("AttrItems");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject item = arr.optJSONObject(i);
			// Like SetFreeTimeActivity, entries whose id is outside 1..7 are skipped.
			if (item != null && item.optInt("id") >= 1 && item.optInt("id") <= 7)
				items.add(item);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.product_attr_item, parent, false);
			holder = new ViewHolder();
			holder.tv_name = (TextView) view.findViewById(R.id.tv_attr_name);
			holder.tv_value = (TextView) view.findViewById(R.id.tv_attr_value);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		JSONObject item = getItem(position);
		holder.tv_name.setText(WEEKDAYS[item.optInt("id") - 1]);
		holder.tv_value.setText(item.optString("begin") + " - " + item.optString("end"));
		return view;
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_value;
	}
}
