/*
 * Shows phone contacts as rows with a name and an action label whose text, icon and color depend
 * on EPhoneContact.Status. getView inflates a new phone_contact_item view on every call and does
 * not reuse the recycled view, so each bind builds a fresh ViewHolder.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellatra.lawyer.law.R;
import com.mellatra.model.EPhoneContact;

import java.util.List;

public class PhoneContactAdapter extends BaseAdapter {
    private List<EPhoneContact> data;
    private Context context;

    public PhoneContactAdapter(Context context, List<EPhoneContact> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EPhoneContact getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        EPhoneContact item = getItem(position);

        view = LayoutInflater.from(context).inflate(R.layout.phone_contact_item, null);
        ViewHolder holder = new ViewHolder();
        // The name view's id comes from com.mellatra.libs.doc.R, while the action view's id comes
        // from the app's own R.
        holder.vName = (TextView) view.findViewById(com.mellatra.libs.doc.R.id.textView1);
        holder.vButton = (TextView) view.findViewById(R.id.textView2);

        holder.vName.setText(item.Name);

        view.setTag(holder);

        // Status 1 shows a green add label with an icon, 3 shows a gray added label, and any other
        // value shows a black invite label.
        switch (item.Status) {
            case 1:
                Drawable drawable = context.getResources().getDrawable(R.drawable.icon_add);
                // setCompoundDrawables draws with the drawable's own bounds, so they are fixed
                // here at 32 by 32 pixels.
                drawable.setBounds(0, 0, 32, 32);
                holder.vButton.setCompoundDrawables(drawable, null, null, null);
                holder.vButton.setText("添加");
                holder.vButton.setTextColor(context.getResources().getColor(com.mellatra.core.R.color.green));
                break;
            case 3:
                // The added and invite states carry no icon, so the compound drawables are cleared
                // explicitly.
                holder.vButton.setCompoundDrawables(null, null, null, null);
                holder.vButton.setText("已添加");
                holder.vButton.setTextColor(context.getResources().getColor(com.mellatra.core.R.color.gray));
                break;
            default:
                holder.vButton.setCompoundDrawables(null, null, null, null);
                holder.vButton.setText("邀请");
                holder.vButton.setTextColor(context.getResources().getColor(com.mellatra.core.R.color.black));
                break;
        }

        return view;
    }

    static final class ViewHolder {
        public TextView vName, vButton;
    }
}
