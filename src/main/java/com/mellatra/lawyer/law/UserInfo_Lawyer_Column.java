/*
 * Lets the user mark up to five columns from the locally stored column list in a checkable
 * ListView. onCreate loads the profile and the columns and builds the adapter, and onStart checks
 * the ids saved in ColumnIds. Each tap toggles one id in adapter.array and calls doSave, which
 * stores and uploads the whole selection. Taps made while an upload runs are collapsed through
 * savePending, so one upload runs at a time. Taps are refused while no profile is loaded and for
 * 30 days after AuditColumnDate.
 */
package com.mellatra.lawyer.law;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatra.bll.LawColumn;
import com.mellatra.bll.Lawyer;
import com.mellatra.model.EColumn;
import com.mellatra.model.ELawyer;
import com.mellatra.utils.TextHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class UserInfo_Lawyer_Column extends BaseFragment {
    protected String TAG = "UserInfo";

    private Lawyer lawyer;
    private LawColumn lawColumn;
    public SetLawyerTask setLawyerTask = null;
    /**
     * Cast in onCreate, so the host must be a UserInfoActivity.
     */
    private UserInfoActivity context;

    private ColumnAdapter adapter;

    private ViewHolder holder;

    /**
     * Null when no local record exists. The tap handler checks this before doSave can be reached.
     */
    private ELawyer _Lawyer;

    private List<EColumn> list = new ArrayList<EColumn>();

    /**
     * A single flag, so any number of taps during one upload lead to one follow-up save. That save
     * reads the selection as it stands when the upload ends.
     */
    private boolean savePending = false;

    @Override
    public void onStart() {
        super.onStart();

        DataBind(_Lawyer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = (UserInfoActivity) getActivity();

        lawColumn = new LawColumn(getActivity());
        lawyer = new Lawyer(getActivity());

        _Lawyer = lawyer.getItem(app.getUserID());

        list = lawColumn.getItems();
        // A null array makes the adapter start with its own empty list until DataBind supplies the
        // saved ids.
        adapter = new ColumnAdapter(getActivity(), list, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.userinfo_lawyer_column,
                container, false);

        // The adapter exists by now because onCreate runs before onCreateView.
        holder = new ViewHolder(view);

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Shows the audit date if any and marks the checked columns. The ids come from model's
     * ColumnIds. Entries that don't parse are skipped, so "3,,x,7"
     * checks 3 and 7.
     */
    public void DataBind(ELawyer model) {
        if (model != null) {
            // This text is also the message the tap handler shows while the 30-day lock applies.
            if (model.AuditColumnDate != null) {
                holder.tv_msg.setText("您的专业方向已审核，30 天内不能修改；\n审核日期："
                        + TimeHelper.toString(model.AuditColumnDate, "yyyy-MM-dd"));
            }

            List<Integer> array = new ArrayList<Integer>();

            if (model.ColumnIds != null) {
                for (String id : model.ColumnIds
                        .split(",")) {
                    TextHelper.ObjectHolder obj = new TextHelper.ObjectHolder();
                    if (TextHelper.TryParseInt32(id, obj)) {
                        array.add(obj.Int32);
                    }
                }

            }

            // The adapter keeps this list itself, and taps later edit it in place.
            adapter.setValue(array);
        }
    }



    /**
     * Writes the current selection, so [3, 7] becomes "3,7", to the local store and starts the
     * upload. It then copies the value to the app, the activity's copy and the tags. While an
     * upload runs this only marks the save as pending, and it runs when that upload ends.
     */
    private void doSave() {

        if (setLawyerTask == null) {

            if (!context.isFinishing())
                context.ShowSending(true);

            // Ids keep the list's order, with loaded ids first and new taps appended. For example,
            // [7, 3] plus a tap on 5 gives "7,3,5".
            _Lawyer.ColumnIds = TextUtils.join(",", adapter.array.toArray());
            lawyer.Update(_Lawyer, "", "ColumnIds", "");

            setLawyerTask = new SetLawyerTask(_Lawyer);
            setLawyerTask.execute();

            app.setLawyerInfo(_Lawyer);

            // Keeps the activity's copy of ColumnIds equal to the saved value.
            context.LawyerInfo.ColumnIds = _Lawyer.ColumnIds;

            String[] tags = lawyer.getColumnTags(_Lawyer);
            if (tags != null)
                app.AddTag(tags);
        } else {
            savePending = true;
        }
    }

    private class ViewHolder {
        private TextView tv_msg;
        private ListView listView;

        public ViewHolder(View view) {
            tv_msg = (TextView) view.findViewById(R.id.tv_msg);
            listView = (ListView) view.findViewById(R.id.listView1);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (_Lawyer == null) {
                        showMessage("数据加载中.");
                    } else {
                        // 审核后 30 天内不能修改
                        if (_Lawyer.AuditColumnDate != null
                                && _Lawyer.AuditColumnDate.getTime() + (86400000L * 30) > TimeHelper
                                .getDate().getTime()) {
                            showMessage(holder.tv_msg.getText().toString());
                        } else {
                            // This local holder is the row's tag from getView, and it shadows the
                            // fragment's holder.
                            ColumnAdapter.ViewHolder holder = (ColumnAdapter.ViewHolder) view.getTag();

                            // The limit applies only when adding. With 4 columns chosen a fifth
                            // can be checked and a sixth is refused, while unchecking is always
                            // allowed.
                            if (!holder.item_cb.isChecked()
                                    && adapter.array.size() >= 5) {
                                showMessage("专业方向最多选择5个");
                            } else {
                                holder.item_cb.setChecked(!holder.item_cb
                                        .isChecked());
                                EColumn item = adapter
                                        .getItem(position);
                                if (holder.item_cb.isChecked()) {
                                    // The contains checks keep an id from appearing twice. indexOf
                                    // turns the id into a position first, so remove always works
                                    // by position.
                                    if (!adapter.array.contains(item.ColumnID))
                                        adapter.array.add(item.ColumnID);
                                } else {
                                    if (adapter.array.contains(item.ColumnID))
                                        adapter.array.remove(adapter.array
                                                .indexOf(item.ColumnID));
                                }
                                // Every toggle saves at once.
                                doSave();
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Shows one row per column. A row is checked when its ColumnID is in array.
     */
    private class ColumnAdapter extends BaseAdapter {

        public List<Integer> array = new ArrayList<Integer>();
        private LayoutInflater inflater;
        private List<EColumn> list;

        public ColumnAdapter(Context context, List<EColumn> list,
                             List<Integer> array) {
            inflater = LayoutInflater.from(context);
            this.list = list;
            if (array != null)
                this.array = array;
        }

        public boolean isChecked(int value) {
            return (array.contains(value));
        }

        public void setValue(List<Integer> data) {
            array = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public EColumn getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // Reuses rows, keeping their views in the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.column_item, null);
                holder = new ViewHolder();
                holder.column_name = (TextView) view
                        .findViewById(R.id.column_name);
                holder.item_cb = (CheckBox) view.findViewById(R.id.item_cb);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            EColumn item = getItem(position);

            holder.column_name.setCompoundDrawables(null, null, null, null);
            holder.column_name.setText(item.Title);
            holder.item_cb.setVisibility(View.VISIBLE);
            // Recomputed on every bind, so a reused row never keeps the checkbox state of the row
            // it showed before.
            holder.item_cb.setChecked(isChecked(item.ColumnID));

            return view;
        }

        public class ViewHolder {
            TextView column_name;
            CheckBox item_cb;
        }
    }

    /**
     * Uploads the model's columns off the UI thread. The returned result is unused.
     */
    public class SetLawyerTask extends AsyncTask<Void, Void, Boolean> {
        private ELawyer model;

        public SetLawyerTask(ELawyer model) {
            this.model = model;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            lawyer.setColumn(model);
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Hides the indicator even when doSave skipped showing it because the activity was
            // finishing.
            context.ShowSending(false);

            // Must be cleared before the pending save runs, or doSave would only set savePending
            // again and nothing would upload.
            setLawyerTask = null;
            if (savePending) {
                savePending = false;
                doSave();
            }
        }
    }
}
