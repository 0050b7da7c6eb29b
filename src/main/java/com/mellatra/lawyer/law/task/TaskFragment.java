/*
 * Shows the signed-in lawyer's task list in a pull-to-refresh list, paged from the server and
 * seeded from a cached copy of page one. getItems posts the page number, parses the reply into
 * EItem, and DataBind either replaces or appends the adapter rows depending on currentPage, then
 * sets the pull modes from pagecount. A row whose Status has the 2 bit set shows an accept button.
 * That button opens showAcceptDialog to pick a phone number, and doReceiving posts the acceptance,
 * updates the local task and phone records and opens the task dialog. currentPage is shared by
 * getItems, its callback, DataBind and the pull-up listener, so it must be set before each
 * request.
 */
package com.mellatra.lawyer.law.task;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.Define;
import com.mellatra.Config;
import com.mellatra.bll.Cache;
import com.mellatra.bll.LawColumn;
import com.mellatra.bll.Task;
import com.mellatra.bll.UserTelephone;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ECache;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.ETelephone;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TaskFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static so the static TaskHandler can use it as its log tag.
     */
    private static String tag = TaskFragment.class.getSimpleName();
    /**
     * One parameter set reused by every getItems call; page and LawyerID are overwritten each time
     * rather than rebuilt.
     */
    private RequestParams request = new RequestParams();
    private Handler handler = new Handler();
    private Adapter adapter;
    private LawColumn column;
    private Task task;
    private UserTelephone userTelephone;
    private Cache cache;
    /**
     * Last parsed page, either from the cache at start-up or from the latest server reply.
     */
    private EItem ResponseItem;


    /**
     * Only read and written through getMyid and setMyid.
     */
    private String myid = "myTaskList";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getActivity();
        // Built here because onCreate runs before onCreateView, where the list ViewHolder hands
        // this adapter to the list view; creating it later would give the list a null adapter.
        adapter = new Adapter(context);
        column = LawColumn.getInstance(context);
        task = Task.getInstance(context);
        userTelephone = new UserTelephone(context);
        cache = Cache.getInstance(context);
    }

    /**
     * Set in onCreateView and used by DataBind to stop the refresh animation and switch pull
     * modes, so DataBind must not run before the view exists.
     */
    private ViewHolder holder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview2, container, false);
        this.holder = new ViewHolder(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //初始化缓存数据
        ECache c = cache.getItem("new_task_data_" + app.getUserID());
        // The key is per user, so another account's cached page is never shown. currentPage is
        // still 1 here, so DataBind replaces the rows instead of appending them.
        if (c != null && !TextUtils.isEmpty(c.getData())) {
            //读取缓存内容
            ResponseItem = JsonUtils.fromJson(c.getData(), EItem.class);
            DataBind(ResponseItem);
        }
        //延迟0.1秒加载第一页
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getItems(1, true);
            }
        }, 100);
    }

    /**
     * Page the last request asked for; the reply callback and DataBind read it to decide between
     * replacing and appending.
     */
    private Integer currentPage = 1;

    /**
     * Returns silently when there is no app or user id. A null showLoading means the indicator is
     * shown only for page 1, while the pull-up listener passes false explicitly.
     */
    public void getItems(int page, Boolean showLoading) {
        if (app == null || app.getUserid() == null) {
            return;
        }
        // Must be set before the request goes out, because the callback reads currentPage instead
        // of the page argument.
        currentPage = page;
        request.put("page", page);
        request.put("LawyerID", app.getUserid());
        GoTo(Config.getApiUrl() + "task?method=getitems", request, showLoading == null ? (currentPage == 1) : showLoading, new ResponseHandler() {
            @Override
            public void onSuccess(Response r, String data) {
                ResponseItem = JsonUtils.fromJson(data, EItem.class);
                DataBind(ResponseItem);
                // Only the first page's raw JSON is cached, which is what onActivityCreated reads
                // back under the same key.
                if (currentPage == 1) {
                    ECache c = new ECache("new_task_data_" + app.getUserID(), data);
                    cache.setCache(c);
                }
            }
        });
    }

    /**
     * Null input returns before onRefreshComplete, so the pull indicator is not cleared in that
     * case. rows and pagecount must both be present, since they are dereferenced without checks.
     */
    public void DataBind(EItem itemData) {
        if (itemData == null) {
            return;
        }
        if (currentPage == 1) {
            adapter.set(itemData.rows);
        } else {
            adapter.put(itemData.rows);
        }
        holder.pullToRefreshListView1.onRefreshComplete();

        // Counts only rows in this response, not everything in the adapter, so after loading page
        // 2 the count reflects page 2 alone.
        newOrder = 0;
        for (int i = 0; i < itemData.rows.size(); i++) {
            //可以受理的
            int status = itemData.rows.get(i).Status;
            // OR-ing 2 leaves the value unchanged only when the 2 bit is already set: Status 3
            // gives 3|2=3 and counts, Status 4 gives 6 and does not.
            if ((status | 2) == status) {
                newOrder++;
            }
        }
        setTips(newOrder > 0);
        // With pagecount 3, reaching page 3 leaves only pull-down enabled so no further page is
        // requested; on page 2 both directions stay on.
        if (itemData.pagecount.intValue() <= currentPage) {
            holder.pullToRefreshListView1.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            holder.pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    //实现listView中的button点击事件
    @Override
    public void onClick(View v) {
        // The row's button carries its list position as its tag, set in the row ViewHolder's
        // DataBind; the cast fails if a view without that tag is clicked.
        int position = (Integer) v.getTag();
        ETaskInfo item = adapter.getItem(position);
        showAcceptDialog(item, position);
    }

    /**
     * Builds the accept dialog: an HTML summary of the task, a phone field pre-filled from the
     * user record, and one radio button per saved phone. Only the confirm button posts the
     * acceptance.
     */
    private void showAcceptDialog(final ETaskInfo model, final int position) {
        Alert b = new Alert(getActivity());
        b.setTitile(getString(R.string.task_accept_confirm));
        b.addView(R.layout.task_accept_dialog);
        String body = String.format("业务编号：%1$s<br />业务类型：%2$s<br />服务方式：%3$s<br />",
                model.TaskID,
                column.getTitleByColumnID(model.ColumnID),
                model.TaskName
        );
        // Estimated earnings depend on the lawyer's law firm. They are added only when positive
        // and are floored to an integer, so 123.9 shows as 123.
        float price = task.getEstEarnings(model, app.getLawyerInfo().LawFirmID);
        if (price > 0) {
            body += String.format(getString(R.string.law_estearnings), (int) Math.floor(price));
        }
        b.setContent(Html.fromHtml(body));

        final EditText accept_telephone = (EditText) b.findViewById(R.id.editText1);
        EUserInfo user = userinfo.getItem(app.getUserID());
        // Prefers the user's default phone and falls back to the cell phone when the default is
        // empty.
        if (user != null && accept_telephone != null) {
            accept_telephone.setText(TextUtils.isEmpty(user.DefTelephone) ? user.CellPhone : user.DefTelephone);
        }
        List<ETelephone> tl = userTelephone.getItems(app.getUserID());
        String[] tmp = new String[tl.size()];
        for (int i = 0; i < tl.size(); i++) {
            tmp[i] = tl.get(i).Telephone;
        }
        //根据现有数据生成单选框
        RadioGroup rg = ((RadioGroup) b.findViewById(R.id.radioGroup1));
        for (ETelephone item : tl) {
            if (!TextUtils.isEmpty(item.Telephone)) {
                RadioButton rb = new RadioButton(getActivity());
                rb.setText(item.Telephone);
                rb.setId(item.TelID);
                rg.addView(rb);
            }
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Picking a saved number overwrites whatever was typed in the phone field.
                ETelephone item = userTelephone.getItem(id);
                if (item != null) {
                    accept_telephone.setText(item.Telephone);
                }
            }
        });
        b.setOnClickListener(new Alert.OnClickListener() {
            @Override
            public void onRightClick(Alert sender, View view) {
                sender.dismiss();
            }

            @Override
            public void onLeftClick(Alert sender, View view) {
                // An empty number shows a message and keeps the dialog open. A number failing
                // RegExp.IsTelephone marks the field with an error. Only a valid number is
                // submitted, with ContactID -1, and then the dialog is closed.
                if (TextUtils.isEmpty(accept_telephone.getText().toString())) {
                    showMessage("请设置您的受理电话");
                } else if (!RegExp.IsTelephone(accept_telephone.getText().toString())) {
                    accept_telephone.setError(getString(R.string.error_telephone_fault));
                    accept_telephone.requestFocus();
                } else {
                    doReceiving(model, position, accept_telephone.getText().toString(), -1);
                    sender.dismiss();
                }
            }
        });
        b.show();
    }

    /**
     * Posts the acceptance for one task. On Code 200 it syncs the default phone, writes the new
     * status and acceptance data to the local task store, refreshes the row, broadcasts a task
     * reload and opens the task dialog. Any other code shows the server message as an error tip.
     */
    private void doReceiving(final ETaskInfo model, final int position, final String DefTelephone, int ContactID) {
        RequestParams data = new RequestParams();
        data.put("userid", app.getUserid());
        data.put("taskID", model.TaskID);
        data.put("telephone", DefTelephone);
        data.put("ContactID", ContactID);
        data.put("method", "doReceiving");
        GoTo(Config.getApiUrl() + "task", data, new ResponseHandler() {
            @Override
            public void onSuccess(Response r, String data) {
                EMessage msg = JsonUtils.fromJson(data, EMessage.class);
                if (msg.Code == 200) {
                    //更新电话
                    if (TextUtils.isEmpty(UserModel.DefTelephone) || !UserModel.DefTelephone.equals(DefTelephone)) {
                        UserModel.DefTelephone = DefTelephone;
                        UserModel.Save(user_shp);
                        userTelephone.Insert(app.getUserID(), UserModel.DefTelephone);
                    }
                    model.TaskID = model.TaskID;
                    model.LawTelephone = DefTelephone;
                    // The server supplies the task's new status in SubCode. Only the four fields
                    // named in the Update call are written to the local record.
                    model.Status = msg.SubCode;
                    model.AcceptTime = TimeHelper.getDate();
                    model.OwnerLawyerID = app.getUserID();
                    task.Update(model, "", "LawTelephone,Status,AcceptTime,OwnerLawyerID", "");
                    // Updates the adapter's own row as well, then notifies so the row redraws; the
                    // accept button hides once the new status lacks the 2 bit.
                    adapter.getItem(position).Status = model.Status;
                    adapter.notifyDataSetChanged();
                    Bundle bun = new Bundle();
                    // Other parts of the app listening on HANDLER_TASK receive TASK_RELOAD so they
                    // can refresh their task data.
                    bun.putInt("Method", Define.TASK_RELOAD);
                    SendMessage(Define.HANDLER_TASK, bun);
                    Intent intent = new Intent(getActivity(), TaskDialogActivity.class);
                    intent.putExtra("PageIndex", 1);
                    // The dialog opens on the task id returned by the server, on its first page
                    // and with Reload set. Request code 2 matches the one used when a row is
                    // tapped.
                    intent.putExtra("TaskID", msg.ItemID);
                    intent.putExtra("Reload", true);
                    startActivityForResult(intent, 2);
                } else {
                    showTips(R.drawable.tips_error, msg.Message);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ETaskInfo item = (ETaskInfo) parent.getItemAtPosition(position);
        if (item != null) {
            // Opening a task clears its unread-message count locally so the badge disappears right
            // away.
            item.LawyerNewMsg = 0;
            adapter.notifyDataSetChanged();
            RequestParams data = new RequestParams();
            data.put("primarykey", item.TaskID);
            //我的订单需要区分
            Intent intent;
            // Same 2-bit test as the accept button: tasks that can still be accepted open the
            // details screen, all others open the task dialog.
            if ((item.Status | 2) == item.Status) {
                intent = new Intent(getActivity(), TaskDetailsActivity.class);
            } else {
                intent = new Intent(getActivity(), TaskDialogActivity.class);
            }
            intent.putExtra("TaskID", item.TaskID);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Number of acceptable rows in the last bound page; DataBind resets and recounts it on each
     * bind.
     */
    private int newOrder = 0;

    public void setTips(boolean newOrder) {
    }

    /**
     * Shape of the getitems reply as parsed by JsonUtils.fromJson: the page's task rows and the
     * total number of pages.
     */
    class EItem {
        private List<ETaskInfo> rows;
        private Integer pagecount;
    }

    /**
     * Wires the pull-to-refresh list to this fragment's item clicks and adapter, with the no-data
     * view shown when the adapter is empty.
     */
    class ViewHolder {
        private PullToRefreshListView pullToRefreshListView1;
        private View no_data;

        public ViewHolder(View v) {
            pullToRefreshListView1 = (PullToRefreshListView) v.findViewById(R.id.pullToRefreshListView1);
            pullToRefreshListView1.setOnItemClickListener(TaskFragment.this);
            pullToRefreshListView1.setAdapter(adapter);
            no_data = v.findViewById(R.id.no_data);
            pullToRefreshListView1.setEmptyView(no_data);
            //允许下拉和上拉刷新
            pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
            //设置标签
            pullToRefreshListView1.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("下拉刷新");
            pullToRefreshListView1.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
            pullToRefreshListView1.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");
            pullToRefreshListView1.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
            pullToRefreshListView1.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
            pullToRefreshListView1.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
            //监听事件
            pullToRefreshListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    getItems(1, true);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    getItems(currentPage + 1, false);
                }
            });
        }
    }

    /**
     * Keeps the task rows in memory and maps each status to an icon and background drawable.
     */
    class Adapter extends BaseAdapter {

        private List<ETaskInfo> list = new ArrayList<ETaskInfo>();
        private Context context;
        private Resources res;
        private List<Integer> Icons = new ArrayList<Integer>();
        private List<Integer> Bgs = new ArrayList<Integer>();

        public Adapter(Context context) {
            this.context = context;
            this.res = this.context.getResources();
            // Eleven icons, with indexes 0 and 1 both task_white_1, so index n from 1 upward maps
            // to task_white_n.
            Icons.add(R.drawable.task_white_1);
            Icons.add(R.drawable.task_white_1);
            Icons.add(R.drawable.task_white_2);
            Icons.add(R.drawable.task_white_3);
            Icons.add(R.drawable.task_white_4);
            Icons.add(R.drawable.task_white_5);
            Icons.add(R.drawable.task_white_6);
            Icons.add(R.drawable.task_white_7);
            Icons.add(R.drawable.task_white_8);
            Icons.add(R.drawable.task_white_9);
            Icons.add(R.drawable.task_white_10);
            Bgs.add(R.drawable.circle_btn_1);
            Bgs.add(R.drawable.circle_btn_2);
            Bgs.add(R.drawable.circle_btn_3);
            Bgs.add(R.drawable.circle_btn_4);
            Bgs.add(R.drawable.circle_btn_5);
            Bgs.add(R.drawable.circle_btn_6);
            Bgs.add(R.drawable.circle_btn_7);
            Bgs.add(R.drawable.circle_btn_8);
            Bgs.add(R.drawable.circle_btn_9);
        }

        //转换状态ICON
        private int getIcon(int Status) {
            int s = Fetch.statusValue(Status);
            if (s > 0 && s < Icons.size() - 1) {
                return Icons.get(s);
            }
            return Icons.get(0);
        }

        //转换状态ICON BACKGROUND
        private int getIconBg(int Status) {
            int s = Fetch.statusValue(Status);
            if (s > 0 && s < Bgs.size() - 1) {
                return Bgs.get(s);
            }
            return Bgs.get(0);
        }

        /**
         * Replaces all rows; used for page 1. put appends and is used for later pages.
         */
        public void set(List<ETaskInfo> data) {
            this.list.clear();
            this.list.addAll(data);
            this.notifyDataSetChanged();
        }

        public void put(List<ETaskInfo> data) {
            this.list.addAll(data);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public ETaskInfo getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ETaskInfo item = getItem(position);
            // A new row view creates its holder, which stores itself as the view's tag. A recycled
            // view gets its holder back from that tag, so both paths rebind the current item.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.task_item5, null);
                ViewHolder holder = new ViewHolder(convertView);
                holder.DataBind(item, position);
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.DataBind(item, position);
            }
            return convertView;
        }

        class ViewHolder {
            private TextView tv_title, tv_time, tv_intro, tv_area, tv_status, tv_msg_count;
            private ImageView iv_status;
            private Button button1;

            /**
             * Every row button reports to the fragment's onClick. Setting the tag is what lets
             * getView reuse the holder for recycled rows.
             */
            public ViewHolder(View v) {
                tv_title = (TextView) v.findViewById(R.id.tv_title);
                tv_time = (TextView) v.findViewById(R.id.tv_time);
                tv_intro = (TextView) v.findViewById(R.id.tv_intro);
                button1 = (Button) v.findViewById(R.id.button1);
                button1.setOnClickListener(TaskFragment.this);
                tv_area = (TextView) ViewUtils.findViewById(v, R.id.tv_area);
                iv_status = (ImageView) ViewUtils.findViewById(v, R.id.iv_status);
                tv_status = (TextView) ViewUtils.findViewById(v, R.id.tv_status);
                tv_msg_count = (TextView) ViewUtils.findViewById(v, R.id.tv_msg_count);
                v.setTag(this);
            }

            public void DataBind(ETaskInfo item, int position) {
                tv_title.setText(item.TaskName);
                tv_time.setText(TimeHelper.toString(item.Created, "yyyy-MM-dd HH:mm"));
                tv_intro.setText(item.Descriptions);
                int iconid = R.drawable.order_tag_free;
                // Order types 2 to 5 choose their own tag icon and any other value keeps the free
                // tag. Type 5 also puts the company name where the creation time was shown.
                switch (item.orderType) {
                    case 2:
                        iconid = R.drawable.order_tag_tel;
                        break;
                    case 3:
                        iconid = R.drawable.order_tag_employ;
                        break;
                    case 4:
                        iconid = R.drawable.order_tag_shop;
                        break;
                    case 5:
                        iconid = R.drawable.order_tag_company;
                        tv_time.setText(item.CompanyName);
                        break;
                }
                Drawable drawable = res.getDrawable(iconid);
                // A compound drawable only shows once it has bounds, here a fixed 97 by 33 pixel
                // box.
                drawable.setBounds(1, 1, 98, 34);
                tv_time.setCompoundDrawables(drawable, null, null, null);
                // The position tag lets the fragment's onClick find this row's task when the
                // button is pressed.
                button1.setTag(position);
                //发起状态的可以受理
                if ((item.Status | 2) != item.Status) {
                    button1.setVisibility(View.GONE);
                } else {
                    button1.setVisibility(View.VISIBLE);
                    button1.setText("受理");
                }
                if (!TextUtils.isEmpty(item.CompanyRegionName)) {
                    tv_area.setText("[ " + item.CompanyRegionName + " ]");
                    tv_area.setVisibility(View.VISIBLE);
                } else {
                    tv_area.setVisibility(View.GONE);
                }

                iv_status.setImageResource(getIcon(item.Status));
                iv_status.setBackgroundResource(getIconBg(item.Status));
                // Seven dp is converted to pixels so the icon padding looks the same size across
                // screen densities.
                int padding = Fetch.dip2px(context, 7);
                iv_status.setPadding(padding, padding, padding, padding);
                tv_status.setText(Fetch.statusText(item.Status));

                // A count above 99 is shown as "99+", so 150 displays "99+" and 5 displays "5".
                // Zero or less hides the badge.
                if(item.LawyerNewMsg>0){
                	tv_msg_count.setVisibility(View.VISIBLE);
                	tv_msg_count.setText(item.LawyerNewMsg>99 ? "99+" : String.valueOf(item.LawyerNewMsg));
                }else{
                	tv_msg_count.setVisibility(View.GONE);
                }
            }

        }

    }

    public String getMyid() {
        return myid;
    }

    public void setMyid(String myid) {
        this.myid = myid;
    }

    private TaskHandler taskHandler;

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it alive after it
     * is gone.
     */
    static class TaskHandler extends Handler {
        WeakReference<TaskFragment> mActivity;

        TaskHandler(TaskFragment activity) {
            mActivity = new WeakReference<TaskFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only EChatMessage objects are handled, and only while the fragment is still
            // referenced. The sender id is compared with the user id stored in SpUtils, and any
            // exception is printed instead of thrown.
            try {
                TaskFragment activity = mActivity.get();
                if (activity != null && msg.obj != null && msg.obj instanceof EChatMessage) {
                    Fetch.Debug(tag, "收到推送对象");
                    EChatMessage chat = (EChatMessage) msg.obj;
                    if (chat != null) {
                        if (chat.ToUserID == SpUtils.getInstance(activity.getActivity()).getUserid()) {
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
