/*
 * Lists ETaskLog entries in log_item rows with the log body and its creation time formatted as
 * "[MM-dd HH:mm]". m_Types maps LogType codes 1 to 4 to display labels, and getType reads them
 * with a "-" fallback. The adapter works on the list passed in, so AddItem appends to that same
 * list and refreshes.
 */
package com.mellatra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellatra.lawyer.law.R;
import com.mellatra.model.ETaskLog;
import com.mellatra.utils.TimeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogAdapter extends BaseAdapter {
    private List<ETaskLog> arrays = null;
    private Context mContext;
    @SuppressLint("UseSparseArrays")
    public Map<Integer, String> m_Types = new HashMap<>();

    public LogAdapter(Context mContext, List<ETaskLog> arrays) {
        this.mContext = mContext;
        this.arrays = arrays;
        m_Types.put(1, "系统");
        m_Types.put(2, "律师");
        m_Types.put(3, "律所");
        m_Types.put(4, "管理员");
    }

    /**
     * Returns "-" for codes without a label, e.g. LogType 0 or 5, because a missing key gives null
     * and isEmpty treats null as empty.
     */
    public String getType(int LogType) {
        String _name = m_Types.get(LogType);
        if (TextUtils.isEmpty(_name)) {
            _name = "-";
        }
        return _name;
    }

    /**
     * Adds to the caller's list and calls notifyDataSetChanged so the new row appears.
     */
    public void AddItem(ETaskLog item) {
        arrays.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrays.size();
    }

    @Override
    public ETaskLog getItem(int position) {
        return arrays.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (view == null) {
            // 获得ViewHolder对象
            viewHolder = new ViewHolder();
            // 导入布局并赋值给convertview
            view = LayoutInflater.from(mContext).inflate(R.layout.log_item, null);
            viewHolder.vLogTitle = (TextView) view
                    .findViewById(R.id.log_title);
            viewHolder.vLogTime = (TextView) view
                    .findViewById(R.id.log_time);
            viewHolder.vLogType = (TextView) view.findViewById(R.id.log_type);
            // 为view设置标签
            view.setTag(viewHolder);
        } else {
            // 取出标签
            viewHolder = (ViewHolder) view.getTag();
        }


        ETaskLog item = getItem(position);

        viewHolder.vLogTitle.setText(item.Body);
        viewHolder.vLogTime.setText(TimeHelper.toString(item.Created, "[MM-dd HH:mm]"));
        // The type label is set, but the view is hidden with GONE on every bind.
        viewHolder.vLogType.setText(getType(item.LogType));
        viewHolder.vLogType.setVisibility(View.GONE);

        return view;
    }

    static final class ViewHolder {
        TextView vLogTitle, vLogTime, vLogType;
    }
}
