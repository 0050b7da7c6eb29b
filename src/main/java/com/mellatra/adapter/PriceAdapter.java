/*
 * Shows price entries as rows of a checkbox, labeled with the entry's value, and a price field,
 * and writes user input back into the EDictionary items. Checking a box enables its price field
 * and marks the item enabled, while typing stores the text through item.setData. setData copies
 * the given entries into the adapter's own list. Each ItemHolder made for a freshly inflated row
 * is also recorded in holders at that position, so callers can read
 * getHolder(position).getPrice().
 */
package com.mellatra.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EDictionary;
import com.mellatra.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 报价
 */
public class PriceAdapter extends BaseAdapter {
    private List<EDictionary> items = new ArrayList<>();
    /**
     * Holders indexed by the position at which their view was first inflated; recycled holders
     * later bound to other positions are not recorded again.
     */
    private List<ItemHolder> holders = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public PriceAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(this.context);
    }

    /**
     * Copies the entries, so later changes to data itself don't reach the adapter; the EDictionary
     * objects are shared and receive the edits.
     */
    public void setData(List<EDictionary> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public EDictionary getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns the holder recorded for that position: null for padded gaps, and
     * IndexOutOfBoundsException past the recorded size.
     */
    public ItemHolder getHolder(int position) {
        return holders.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final EDictionary item = getItem(position);

        if (view == null) {
            view = mInflater.inflate(R.layout.product_price_item, null);
            ItemHolder holder = new ItemHolder(view);
            holder.DataBind(item);
            view.setTag(holder);
            // Pads with nulls so set() can reach position; e.g. with an empty list and position 3,
            // nulls go in at 0 to 2 before the holder is stored at 3.
            while (holders.size() <= position) {
                holders.add(null);
            }
            holders.set(position, holder);
        } else {
            ItemHolder holder = (ItemHolder) view.getTag();
            holder.DataBind(item);
        }

        return view;
    }

    public class ItemHolder {
        public CheckBox cb_title;
        public EditText et_price;
        public String key;
        // The item this row shows; edits are written back to it.
        private EDictionary item;

        public ItemHolder(View v) {
            cb_title = (CheckBox) v.findViewById(R.id.cb_title);
            et_price = (EditText) v.findViewById(R.id.et_price);

            cb_title.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The field stays editable only while the box is checked.
                    et_price.setEnabled(isChecked);
                    if (item != null) {
                        item.setEnabled(isChecked);
                    }
                    if (isChecked) {
                        et_price.requestFocus();
                    }
                }
            });
            et_price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The text is stored as typed, without parsing; getPrice does the numeric
                    // reading.
                    if (item != null) {
                        item.setData(s.toString());
                    }
                }
            });
        }

        public float getPrice() {
            // Empty text gives 0; text Float.valueOf cannot parse, such as "abc", prints the stack
            // trace and also gives 0; "12.5" gives 12.5.
            float price = 0f;
            if (!TextUtils.isEmpty(et_price.getText().toString())) {
                try {
                    price = Float.valueOf(et_price.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return price;
        }

        /**
         * The price is read as getPrice reads it, so typed text such as "." gives 0. setChecked
         * runs last, so the listener sees the price already filled in and can focus it.
         */
        public void DataBind(EDictionary item) {
            // Detached first so the listeners fired by setText and setChecked below touch neither
            // the previous item nor this one until binding ends.
            this.item = null;
            key = item.key;
            cb_title.setText(item.value);
            et_price.setText(item.getData());
            float val = 0f;
            if (!TextUtils.isEmpty(item.getData())) {
                val = getPrice();
            }
            // Enabled exactly when the stored price reads above zero: "150" enables the item,
            // while "0", "" and "-5" do not.
            item.setEnabled(val > 0f);
            cb_title.setChecked(item.isEnabled());
            this.item = item;
        }
    }

}
