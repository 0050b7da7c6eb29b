/*
 * Binds a list of ELawyer records to rows inflated from lawyer_item, showing an id, name, law
 * firm, region, a face picture and a PR value. getView inflates a row only when no recycled view
 * is given. The ViewHolder created then stores itself as the view's tag, and later calls fetch it
 * back from the tag and rebind it to the new item. setData swaps the whole list and refreshes the
 * list view.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.Config;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ELawyer;
import com.mellatra.widget.BaseAdapter;

import java.util.List;

public class LawyerListAdapter extends BaseAdapter {
    private Context context;
    private List<ELawyer> list;
    private LayoutInflater inflater;
    private UserInfo userinfo;

    public LawyerListAdapter(Context context, int UserID, List<ELawyer> data) {
        this.list = data;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        userinfo = UserInfo.getInstance(context);
    }

    /**
     * Replaces the list reference without copying it, then calls notifyDataSetChanged so visible
     * rows rebind.
     */
    public void setData(List<ELawyer> data) {
        list = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ELawyer getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ELawyer item = getItem(position);
        if (view == null) {
            view = inflater.inflate(R.layout.lawyer_item, null);
            // The ViewHolder constructor sets itself as the tag of the new view, and the recycled
            // branch below depends on that tag.
            new ViewHolder(view).DataBind(item);
        } else {
            ((ViewHolder) view.getTag()).DataBind(item);
        }

        return view;
    }

    class ViewHolder {
        TextView tv_userid;
        TextView tv_nickname;
        TextView tv_LawFirmName;
        TextView tv_area;
        ImageView iv_userhead;
        TextView tv_pr;

        public ViewHolder(View v) {
            tv_userid = (TextView) v.findViewById(R.id.tv_userid);
            tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
            tv_LawFirmName = (TextView) v.findViewById(R.id.tv_LawFirmName);
            tv_area = (TextView) v.findViewById(R.id.tv_area);
            iv_userhead = (ImageView) v.findViewById(com.mellatra.core.R.id.iv_userhead);
            tv_pr = (TextView) v.findViewById(R.id.tv_pr);
            v.setTag(this);
        }

        public void DataBind(final ELawyer item) {

            if (tv_userid != null) {
                // Prefers BUserID when it is positive, else UserID; e.g. BUserID 0 and UserID 57
                // give "(57)". The layout may lack tv_userid, hence the null check.
                tv_userid.setText(String.format("(%1$s)", item.BUserID > 0 ? item.BUserID : item.UserID));
            }
            tv_nickname.setText(item.FullName);

            tv_LawFirmName.setText(item.LawFirmName);
            tv_area.setText(item.RegionName);
            // The picture URL is built from UserID, not BUserID, and is loaded through imageLoader
            // with HeadOptions.
            imageLoader.displayImage(Config.getUserFaceUrl(item.UserID), iv_userhead, HeadOptions);

            // A PR value of zero or less hides the view with GONE so it takes no space; VISIBLE is
            // set again because a recycled row may still carry GONE from an earlier item.
            if (item.PRValue > 0) {
                tv_pr.setText(String.valueOf(item.PRValue));
                tv_pr.setVisibility(View.VISIBLE);
            } else {
                tv_pr.setVisibility(View.GONE);
            }
        }
    }
}
