/*
 * Runs the chat screen a lawyer uses for one task. The task id comes from the launching intent.
 * Local chat history is read page by page through a shared ERequest, and the task record is
 * fetched from the server by initEntry and rendered by DataBind. Task status is a bit set tested
 * with (Status | n) == Status, and flags 2, 4, 8, 16, 32, 64 and 256 decide which toolbars, tips,
 * countdowns and dialogs appear and which actions are allowed. Pushed messages and reload requests
 * arrive through two TaskHandler instances that onResume registers with the application and that
 * onPause and onDestroy remove. Sending, calling, completing and file picking each build a request
 * or chat message, update local storage through Task or ChatMessage, and call DataBind again when
 * the server returns a new status.
 */
package com.mellatra.lawyer.law.task;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.adapter.ChatMessageAdapter;
import com.mellatra.adapter.ChatPluginAdapter;
import com.mellatra.adapter.ChatPluginItemAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Task;
import com.mellatra.core.activity.BaseActivity;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.core.util.FileUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.Power;
import com.mellatra.core.util.RegExp;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.im.PollingService;
import com.mellatra.lawshop.DetailsActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ELink;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.PollingUtils;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.PullDownListView;
import com.mellatra.widget.TimeTextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the toolbar buttons and as item listener for the attachment grid, so
 * onClick dispatches on view id and onItemClick on adapter type.
 */
public class TaskDialogActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Log tag; being static, it is also read by the static TaskHandler.
     */
    private static String tag = TaskDialogActivity.class.getSimpleName();

    private MyApplication app;

    /**
     * Backing list shared with ChatMessageAdapter; Sort and the pull-down refresh rewrite it in
     * place, so the adapter must be notified after each change.
     */
    private List<EChatMessage> list = new ArrayList<>();
    /**
     * Latest bound task record, set by DataBind and initEntry; most action handlers read it and
     * assume a bind has already happened.
     */
    private ETaskInfo model;
    /**
     * Resolved once in onCreate; pushed chat objects are matched against it by ItemID.
     */
    public int TaskID;
    /**
     * Chat session id looked up in DataBind; onDestroy marks it read only when it is positive.
     */
    private int SessionID;
    private ViewHolder holder;
    private ChatMessageAdapter adapter;
    private Task task;
    private ChatMessage message;
    private ChatPluginAdapter pluginAdapter;
    /**
     * Paging query for local history, filled in onCreate and advanced by the pull-down refresh.
     */
    private ERequest request;
    private SpUtils spUtils;
    /**
     * taskHandler and messageHandler are two instances of the same class, registered on the task
     * and message channels under one key, so both push paths share one dispatch routine.
     */
    private TaskHandler taskHandler;
    private TaskHandler messageHandler;
    private EAppInfo appinfo;

    /**
     * Reads the int extra first. When that is below 1, it parses a string extra of the same name
     * and writes the parsed int back, so later calls take the int path; e.g. a string "42" yields
     * 42 and is stored as int 42. A missing extra gives 0, and a non-numeric string throws
     * NumberFormatException.
     */
    public int getTaskID() {
        Intent intent = getIntent();
        int result = intent.getIntExtra("TaskID", 0);
        if (result < 1) {
            String tid = intent.getStringExtra("TaskID");
            if (!TextUtils.isEmpty(tid)) {
                result = Integer.valueOf(tid);
                intent.putExtra("TaskID", result);
            }
        }
        Fetch.Debug(tag, "TaskID=" + result);
        return result;
    }

    /**
     * Handler that holds the activity only weakly, so a queued message cannot keep a finished
     * activity alive; once the reference is cleared, messages are dropped.
     */
    static class TaskHandler extends Handler {
        WeakReference<TaskDialogActivity> mActivity;

        TaskHandler(TaskDialogActivity activity) {
            mActivity = new WeakReference<TaskDialogActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {

                TaskDialogActivity activity = mActivity.get();
                if (activity != null) {
                    // Pushed chat objects go straight to AddMessage, but only when they belong to
                    // this task and the adapter exists.
                    if (msg.obj != null && msg.obj instanceof EChatMessage) {
                        Fetch.Debug("Message", "收到推送对象");
                        EChatMessage chat = (EChatMessage) msg.obj;
                        if (chat != null && activity != null && activity.adapter != null && chat.ItemID == activity.TaskID) {
                            activity.AddMessage(chat);
                        }
                    } else {
                        // Bundle messages carry a Method code and the task id, under TaskID or,
                        // when that is missing or below 1, under ItemID.
                        Bundle bun = msg.getData();
                        Fetch.Debug(tag, "收到消息");
                        if (bun.get("Method") == null)
                            Fetch.Debug(tag, "method is null");
                        int taskid = bun.getInt("TaskID");
                        if (taskid < 1)
                            taskid = bun.getInt("ItemID");
                        // getTaskID re-reads the intent on each call, so this compares against the
                        // launch extra rather than the TaskID field.
                        if (taskid != activity.getTaskID()) {
                            Fetch.Debug(tag, "不是本任务消息" + activity.getTaskID() + " " + taskid);
                        } else
                            switch (bun.getInt("Method")) {

                                // Reload request, such as the one SendContent broadcasts after a
                                // first reply changes the status; it rebinds from the local task
                                // store without a network call.
                                case Define.TASK_RELOAD_LOCAL:
                                    activity.LoadItem();

                                    break;
                                // Method 5101 carries only a MessageID, which AddMessage looks up
                                // in local storage.
                                case 5101:
                                    Fetch.Debug(tag, "聊天消息");
                                    activity.AddMessage(bun.getLong("MessageID"));
                                    break;
                                default:
                                    Fetch.Debug(tag, "其他消息" + bun.getInt("Method"));
                                    break;
                            }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Resolves a stored message through ChatMessage.getItem and shows it with the bean overload.
     */
    public void AddMessage(long MessageID) {
        AddMessage(message.getItem(MessageID));
    }

    /**
     * Shows a message only when flag 16 is clear in its Status and RejectShowMessage does not veto
     * it for the current user. After it is shown, Status is recomputed with
     * Power.PlusValue(Status, 4) and only the Status column is written back.
     */
    public void AddMessage(EChatMessage bean) {
        if (((bean.Status | 16) != bean.Status) && !message.RejectShowMessage(bean, app.getUserid())) {
            adapter.AddMessage(bean);
            bean.Status = Power.PlusValue(bean.Status, 4);
            message.Update(bean, "", "Status", "");
        }
    }

    /**
     * Binds from the local task store only; when the task is not stored yet, the screen stays as
     * it is until initEntry returns.
     */
    public void LoadItem() {

        ETaskInfo model = task.getItemLocal(TaskID);
        if (model != null)
            DataBind(model);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_dialog_activity);
        app = (MyApplication) getApplication();

        // Read through getTaskID, which accepts either an int or a string extra.
        TaskID = getTaskID();
        // The Task and ChatMessage instances are the local stores that every later step reads and
        // writes.
        task = Task.getInstance(this);

        message = ChatMessage.getInstance(this);
        spUtils = SpUtils.getInstance(this);
        appinfo = app.getAppInfo();

        // The handlers are created here but registered only in onResume.
        taskHandler = new TaskHandler(this);
        messageHandler = new TaskHandler(this);
        //设置数据

        request = new ERequest();
        // First page of 10 messages for this task; IntKeyword4 holds the negated id, e.g. TaskID
        // 42 gives -42.
        request.GroupID = TaskID;
        request.PageSize = 10;
        request.CurrentPage = 1;
        request.IntKeyword4 = TaskID * -1;
        // Excludes the listed message types from the local history query.
        request.CustomCondition = "msgtype not in(999,3001,3002,3003,3004,1202)";

        // The adapter must exist before ViewHolder is built, because its constructor calls
        // adapter.setUserID and attaches the adapter to the list view.
        adapter = new ChatMessageAdapter(this, list);
        adapter.setLawyer(true);
//        UI
        holder = new ViewHolder(this.getWindow().getDecorView());
        // Uses holder.toobar_bottom, so it has to run after the ViewHolder is created.
        InitBottomToolbar();
        // Binds from local data first so the screen fills before initEntry's network result
        // replaces it.
        LoadItem();
        initEntry();

        // Loads the first page of stored messages into the shared list.
        initLocalData();
    }

    /**
     * Clears first so a repeated call does not duplicate messages.
     */
    private void initLocalData() {
        list.clear();
        //获取本地消息
        list.addAll(message.getItems(request));
        Sort();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Closes any open dialog so it does not outlive the window.
        if (alert != null && alert.isShowing())
            alert.dismiss();
        // Resets the task's new-message count to 0 and asks the task listeners to reload.
        task.SetNewMsg(TaskID, 0);
        app.SendMessage(Define.HANDLER_TASK, Define.TASK_RELOAD);
        if (alert != null && alert.isShowing())
            alert.dismiss();

        // Uses the same key formula as onResume, TaskID + 10306 (e.g. 42 gives 10348); any other
        // key would leave the handlers registered.
        app.removeHandler(Define.HANDLER_TASK, getTaskID() + 10306);
        app.removeHandler(Define.HANDLER_MESSAGE, getTaskID() + 10306);
        // SessionID stays 0 when DataBind never ran, and then no session is marked read.
        if (SessionID > 0)
            message.session.setRead(SessionID);
        task.setReadThread(getTaskID(), app.getUserid(), false);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a logged-in user (id below 1), sends a logout to the home handler and closes the
        // screen before any registration is made.
        if (app.getUserid() < 1) {
            app.SendMessage(Define.HANDLER_HOME, Define.MSG_LOGOUT);
            finish();
            return;
        }
        // TaskTag records which task is on screen while it is resumed; onPause removes it.
        app.HashData.put("TaskTag", getTaskID());
        Fetch.Debug(tag, "onResume");
        StatInterface.onResume(this, "订单咨询界面");

        // Starts polling for this user and task with an interval argument of 20; onPause stops it.
        PollingUtils.startPollingService(this, app.getUserID(), getTaskID(), 20, PollingService.class, PollingService.class.getName());
        //接受推送
        app.setHandler(Define.HANDLER_TASK, getTaskID() + 10306, taskHandler);
        // Both handlers share the key TaskID + 10306 across the two channels; onPause and
        // onDestroy remove them with the same formula.
        app.setHandler(Define.HANDLER_MESSAGE, getTaskID() + 10306, messageHandler);

    }

    @Override
    protected void onPause() {
        super.onPause();
        StatInterface.onPause();
        Fetch.Debug(tag, "onPause");
        // Undoes each registration made in onResume, so pushes for this task stop reaching these
        // handlers while the screen is paused.
        app.HashData.remove("TaskTag");
        app.removeHandler(Define.HANDLER_TASK, getTaskID() + 10306);
        app.removeHandler(Define.HANDLER_MESSAGE, getTaskID() + 10306);
        PollingUtils.stopPollingService(this, PollingService.class, PollingService.class.getName());
    }

    private void initEntry() {

        // GET request for the task with Method GetItem. The response is parsed into ETaskInfo,
        // stored through task.Insert so LoadItem finds it next time, and then bound.
        RequestParams data = new RequestParams();
        data.put("TaskID", TaskID);
        data.put("Method", "GetItem");
        GoTo(new Api("Get", Config.getApiUrl() + "task"), data, new ResponseHandler() {
            @Override
            public void onSuccess(Response response, String responseBody) {
                model = JsonUtils.fromJson(responseBody, ETaskInfo.class);
                task.Insert(model);
                DataBind(model);
            }
        });

    }

    /**
     * Prefers Telephone and falls back to CellPhone; when both are empty it returns Telephone as
     * it is. E.g. an empty Telephone with a set CellPhone returns CellPhone.
     */
    private String getPhone(ETaskInfo model) {
        return TextUtils.isEmpty(model.Telephone) ?
                (TextUtils.isEmpty(model.CellPhone) ?
                        model.Telephone : model.CellPhone) : model.Telephone;
    }

    /**
     * Hides the call button and its divider when no number is available.
     */
    private void switchPhone(ETaskInfo model) {
        String phone = getPhone(model);
        if (!TextUtils.isEmpty(phone)) {
            holder.rl_btn2.setVisibility(View.VISIBLE);
            holder.rl_btn2_split.setVisibility(View.VISIBLE);
        } else {
            holder.rl_btn2.setVisibility(View.GONE);
            holder.rl_btn2_split.setVisibility(View.GONE);
        }
    }

    /**
     * On null it returns early, leaving the previous model and views unchanged; otherwise the
     * model is stored first because getStatusText and later actions read the field.
     */
    public void DataBind(ETaskInfo model) {
        if (model == null) {
            Log.d(tag, "NULL");
            return;
        }
        this.model = model;
//        显示拨打按钮
        switchPhone(model);
        //返回修改显示消息
        String tip = getStatusText();
        if (TextUtils.isEmpty(tip)) {
            holder.ttv_tip.setVisibility(View.GONE);
        } else {
            holder.ttv_tip.setText(tip);
            holder.ttv_tip.setVisibility(View.VISIBLE);
        }
        // Stops any running countdown before deciding whether to restart it, so a rebind does not
        // keep counting toward an old end time.
        holder.ttv_tip.Stop();
        // When flag 4 is set and Kind is not 2, a deadline of AcceptTime plus ProcessTimeout
        // minutes is shown; e.g. ProcessTimeout 30 gives 30*1000*60 = 1,800,000 ms after
        // AcceptTime.
        if (((model.Status | 4) == model.Status) && (model.Kind != 2)) {
            //订单超时信息
            int _end = appinfo.ProcessTimeout * 1000 * 60;
            holder.ttv_tip.setVisibility(View.VISIBLE);
            Date EndTime = new Date(model.AcceptTime.getTime() + (long) _end);
            holder.ttv_tip.setTimes(TimeHelper.getCountdown(EndTime));
            // The literal text %5$s is passed as an argument, so the string handed to setFormat
            // still contains that placeholder.
            holder.ttv_tip.setFormat(String.format(getString(R.string.prompt_task_process_timeout),
                    TimeHelper.toString(EndTime, "yyyy-MM-dd HH:mm:ss"), "%5$s", appinfo.ProcessTimeout));
            holder.ttv_tip.Start();
        }


        holder.rl_bottombar.setVisibility(View.VISIBLE);

        Fetch.Debug(tag, "初始化交互数据");
        // Looks up the session from the current user, the owning lawyer and the task id; the
        // result is kept for onDestroy.
        SessionID = message.session.getSessionID(app.getUserid().intValue(), model.OwnerLawyerID, 0, 1, model.TaskID);

        //开启底部按钮
        boolean working = ((model.Status | 4) != model.Status) && ((model.Status | 8) != model.Status) && ((model.Status | 16) != model.Status);
        // Combined with the line above, working is true when at least one of flags 4, 8 and 16 is
        // set and flag 256 is clear; e.g. Status 8 gives true, Status 2 gives false and Status
        // 8|256 gives false.
        working = !working && (model.Status | 256) != model.Status;
        if (working) {
            holder.ll1.setVisibility(View.GONE);
            holder.ll2.setVisibility(View.GONE);
            holder.ll3.setVisibility(View.GONE);
            holder.ll_top_btn.setVisibility(View.VISIBLE);
            // TaskType 2 reveals ll3 and type 3 reveals ll2; other types show neither. The default
            // case placed before case 3 changes nothing, since each case breaks.
            switch (model.TaskType) {

                case 2:
                    holder.ll3.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;

                case 3:
                    holder.ll2.setVisibility(View.VISIBLE);
                    break;
            }

            holder.vMessage.setVisibility(View.VISIBLE);
            holder.ll_toolbar_msg.setVisibility(View.GONE);
            holder.chat_toolbar.setVisibility(View.VISIBLE);
        } else {
            // A task that is not working loses the input box and chat toolbar and shows a closing
            // message instead, worded by whether flag 2 is set; the intention button is hidden in
            // both cases.
            holder.ll_top_btn.setVisibility(View.GONE);
            holder.ll1.setVisibility(View.GONE);
            if ((model.Status | 2) == model.Status) {
                holder.send_toolbar_msg.setText(R.string.prompt_task_iscomplete2);
                holder.btn_intention.setVisibility(View.GONE);
            } else {
                holder.send_toolbar_msg.setText(R.string.prompt_task_iscomplete);
                holder.btn_intention.setVisibility(View.GONE);
            }
            holder.vMessage.setVisibility(View.GONE);

            holder.ll_toolbar_msg.setVisibility(View.VISIBLE);

            holder.chat_toolbar.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();

        // The guide dialog appears for flag 4 only while isEndTime reports the service window
        // still open; otherwise flag 16 turns the completion button into a disabled waiting label.
        if ((model.Status | 4) == model.Status && !isEndTime(model)) {
            TaskGuide();
        } else if ((model.Status | 16) == model.Status) {
            holder.tv_btn3.setText("待确认");
            holder.tv_btn3.setEnabled(false);
        }


    }

    /**
     * Per-instance bit set of reminders already shown. Bit 4 marks the acceptance guide, so
     * TaskGuide gets past this check at most once per activity instance.
     */
    private int Remind = 0;

    /**
     * Returns early while another alert is showing; that leaves the reminder bit unset, so a later
     * bind can try again.
     */
    public void TaskGuide() {
        if (model == null) return;
        if (alert != null && alert.isShowing()) {
            return;
        }
        if ((Remind | 4) != Remind) {
            Remind += 4;
        } else {
            return;
        }

        if ((model.Status | 4) == model.Status) {
            String body;
            boolean showDialog = true;
            // Types 1 and 4 and unknown types show a plain accepted notice. Type 3 tells the
            // client to wait for a call at Telephone. Type 2 opens the call dialog from CallClient
            // instead of the notice.
            switch (model.TaskType) {

                case 1:
                case 4:
                    body = "您的订单已受理，你现在可以在线交流了。";
                    break;

                case 2:
                    body = String.format("本次律伴服务电话%1$s\r\n现在去电？", model.LawTelephone);
                    // CallClient returns null when the number fails validation, and then only its
                    // error toast appears.
                    alert = CallClient(getPhone(model), "", "");
                    if (alert != null)
                        alert.show();
                    showDialog = false;
                    break;

                case 3:
                    body = String.format("请等待律伴给您来电，请保持电话：%1$s 畅通", model.Telephone);
                    break;

                default:

                    body = "您的订单已受理，你现在可以交流了。";

            }

            if (showDialog) {
                // Kept in alert so onDestroy can dismiss it and so TaskGuide and SetComplete see
                // it as showing.
                alert = Alert.create(this, "温馨提示", body, false);
                alert.setLeftButtonText("确定");
                alert.setLeftButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                alert.show();
            }
        }

    }

    /**
     * Posts doSetTimeout with the action code, user and task; the empty handler ignores the
     * result, and getModel() must be non-null.
     */
    public void SetTimeout(int action) {
        RequestParams data = new RequestParams();
        data.put("method", "doSetTimeout");
        data.put("action", action);
        data.put("userid", app.getUserid());
        data.put("taskid", getModel().TaskID);
        GoTo(new Api("post", Config.getApiUrl() + "task"), data, new ResponseHandler() {
        });
    }

    /**
     * Flag 16 wins over flag 32 when both are set; otherwise the result is an empty string, which
     * DataBind uses to hide the tip view. Because it reads this.model, it must not run before a
     * model is bound.
     */
    public String getStatusText() {
        String result = "";
        if ((model.Status | 16) == model.Status) {
            result = "您已发起确认完成，客户未确认前您可继续处理.";
        } else if ((model.Status | 32) == model.Status) {
            result = "订单处理完成,用户已确认.";
        }
        return result;
    }

    /**
     * Looks up each view once and wires the activity as click listener. As an inner class it also
     * reaches adapter, app and list, so it must be constructed after those are set.
     */
    class ViewHolder {

        public TimeTextView ttv_tip;

        private ActionBar actionBar;
        private View rl_btn1;
        private View rl_btn2;
        public Button btn_intention;
        private View rl_btn3;
        private View rl_btn5;
        private View rl_btn6;
        private View rl_btn7;
        public TextView send_toolbar_msg;
        public View ll_toolbar_msg;
        public View ll1;
        public View ll2;
        public View ll3;
        public Button btn_call_up;
        public Button btn_remind;
        public View chat_toolbar;
        public Button voiceOrTextButton;
        public Button faceOrTextButton;
        public Button multiMediaButton;
        public Button vBtnSend;
        public EditText vMessage;
        private View rl_bottombar;
        public ViewPager toobar_bottom;
        private View ll_top_btn;
        private View rl_btn2_split;
        private PullDownListView mPullDownView;
        private ListView mListView;
        private TextView tv_btn3;

        public ViewHolder(View v) {
            ttv_tip = (TimeTextView) ViewUtils.findViewById(v, R.id.ttv_tip);
            tv_btn3 = (TextView) ViewUtils.findViewById(v, R.id.tv_btn3);
            actionBar = (ActionBar) ViewUtils.findViewById(v, R.id.actionBar1);

            actionBar.setHomeAction(new BackAction());
            actionBar.setTitle("咨询详情");

            actionBar.addAction(new OrderInfoAction());

            rl_bottombar = v.findViewById(R.id.rl_bottombar);
            rl_btn2_split = v.findViewById(R.id.rl_btn2_split);
            // The bottom bar and top buttons start hidden; DataBind reveals them once the task
            // status is known.
            rl_bottombar.setVisibility(View.GONE);
            rl_btn1 = v.findViewById(R.id.rl_btn1);
            rl_btn2 = v.findViewById(R.id.rl_btn2);
            rl_btn3 = v.findViewById(R.id.rl_btn3);
            rl_btn5 = v.findViewById(R.id.rl_btn5);
            rl_btn6 = v.findViewById(R.id.rl_btn6);
            rl_btn7 = v.findViewById(R.id.rl_btn7);

            rl_btn1.setOnClickListener(TaskDialogActivity.this);
            rl_btn2.setOnClickListener(TaskDialogActivity.this);
            rl_btn3.setOnClickListener(TaskDialogActivity.this);

            rl_btn5.setOnClickListener(TaskDialogActivity.this);
            rl_btn6.setOnClickListener(TaskDialogActivity.this);
            rl_btn7.setOnClickListener(TaskDialogActivity.this);

            ll_top_btn = v.findViewById(R.id.ll_top_btn);
            ll_top_btn.setVisibility(View.GONE);
            ll_toolbar_msg = v.findViewById(R.id.ll_toolbar_msg);

            btn_intention = (Button) ViewUtils.findViewById(v, R.id.btn_intention);
            btn_intention.setOnClickListener(TaskDialogActivity.this);

            ll1 = v.findViewById(R.id.ll1);
            ll2 = v.findViewById(R.id.ll2);
            ll3 = v.findViewById(R.id.ll3);
            chat_toolbar = v.findViewById(R.id.chat_toolbar);
            btn_call_up = (Button) v.findViewById(R.id.btn_call_up);
            btn_remind = (Button) v.findViewById(R.id.btn_remind);
            voiceOrTextButton = (Button) v.findViewById(R.id.voiceOrTextButton);
            faceOrTextButton = (Button) v.findViewById(R.id.faceOrTextButton);
            multiMediaButton = (Button) v.findViewById(R.id.multiMediaButton);
            multiMediaButton.setOnClickListener(TaskDialogActivity.this);
            vBtnSend = (Button) v.findViewById(R.id.btn_send);
            vBtnSend.setOnClickListener(TaskDialogActivity.this);
            vMessage = (EditText) v.findViewById(R.id.chat_content);
            send_toolbar_msg = (TextView) v.findViewById(R.id.send_toolbar_msg);
            btn_remind.setOnClickListener(TaskDialogActivity.this);
            btn_call_up.setOnClickListener(TaskDialogActivity.this);
            toobar_bottom = (ViewPager) v.findViewById(R.id.toobar_bottom);
            toobar_bottom.setVisibility(View.GONE);

            voiceOrTextButton.setVisibility(View.GONE);

            //iniy PullDown 控件和 listview

            mPullDownView = (PullDownListView) v.findViewById(R.id.pullDownListView1);
            mPullDownView.OnRefreshToTop = true;
            mPullDownView.setRefreshListioner(refreshListioner);
            mListView = mPullDownView.mListView;
            adapter.setUserID(app.getUserid().intValue());

            // Avatar taps are marked by a view tag of "true". The enlarged picture is the sender's
            // face when the current user is the recipient, and the current user's own face
            // otherwise.
            adapter.setButtonListeners(new ChatMessageAdapter.OnItemListener() {
                @Override
                public void onClick(View v, EChatMessage model, int position) {
                    if (v.getTag() != null && Boolean.valueOf(v.getTag().toString())) {

                        List<String> data = new ArrayList<>();
                        data.add(Config.getUserFaceBigUrl(app.getUserID() == model.ToUserID ? model.FromUserID : app.getUserID()));
                        Intent intent = new Intent(TaskDialogActivity.this, ShowPicturesActivity.class);
                        intent.putExtra("items", (Serializable) data);
                        startActivity(intent);


                    }
                }
            });
            //初始化数据
            mPullDownView.setMore(false);
            // Attaches the shared list, which initLocalData fills later in onCreate.
            mListView.setAdapter(adapter);
            mListView.setSelection(list.size() - 1);

            // Typing swaps the attachment button for the send button; clearing the text swaps them
            // back.
            vMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    SwitchMultiMediaButton(s.length() < 1);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * When app.LauncherExists() reports false, starts MainActivity as a new task with NoLaunch
     * set, then finishes this screen in either case.
     */
    public class BackAction extends ActionBar.AbstractAction {

        public BackAction() {
            super(R.drawable.arrow_left);
        }

        @Override
        public void performAction(View view) {
            if (!app.LauncherExists()) {
                Log.d(tag, "启动主页");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("NoLaunch", true);
                intent.setClass(TaskDialogActivity.this, MainActivity.class);
                startActivity(intent);
            }
            TaskDialogActivity.this.finish();
        }
    }

    /**
     * Opens TaskDetailsActivity for the same task id, with FLAG_ACTIVITY_CLEAR_TOP removing
     * activities above an existing instance of it.
     */
    public class OrderInfoAction extends ActionBar.AbstractAction {


        public OrderInfoAction() {
            super(R.drawable.order_info);
        }

        @Override
        public void performAction(View view) {
            Intent intent = new Intent(TaskDialogActivity.this, TaskDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TaskID", getTaskID());
            startActivity(intent);
        }
    }


    /**
     * Pulling down loads older history after a 500 ms delay. It stops when CurrentPage has reached
     * PageCount; otherwise it advances to the next page, prepends it, re-sorts and repositions the
     * list.
     */
    private PullDownListView.OnRefreshListioner refreshListioner = new PullDownListView.OnRefreshListioner() {

        @Override
        public void onRefresh() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (request.CurrentPage >= request.PageCount) {
                        holder.mPullDownView.onRefreshComplete();
                    } else {
                        request.CurrentPage++;
                        // Older messages go in at index 0, and Sort then restores the overall
                        // order whatever order the page query returned.
                        list.addAll(0, message.getItems(request));
                        Sort();
                        adapter.notifyDataSetChanged();
                        holder.mPullDownView.onRefreshComplete();
                        // Posted 1 ms later so the new selection applies after the list has
                        // processed the data change.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (request.CurrentPage <= 1) {
                                    holder.mListView.setSelectionFromTop(holder.mListView.getAdapter().getCount(), 0);
                                } else {
                                    holder.mListView.setSelectionFromTop(0, 0);
                                }
                            }
                        }, 1);
                    }
                }
            }, 500);
        }

        @Override
        public void onLoadMore() {
        }
    };

    /**
     * Handler on the thread that creates the activity, used for the refresh delays.
     */
    private Handler mHandler = new Handler();


    /**
     * Builds a single-page pager holding one grid with two entries, ID 1 for images and ID 2 for
     * files; BottomPluginClick switches on those IDs. The local adapter and list shadow the fields
     * of the same names.
     */
    private void InitBottomToolbar() {


        pluginAdapter = new ChatPluginAdapter(this);


        GridView gv = (GridView) LayoutInflater.from(this).inflate(R.layout.chat_plugin_page, null);
        gv.setOnItemClickListener(this);
        ChatPluginItemAdapter adapter = new ChatPluginItemAdapter(this);
        List<ELink> links = new ArrayList<>();
        links.add(new ELink(1, "图片", R.drawable.icon_image, 0));
        links.add(new ELink(2, "文件", R.drawable.icon_folder, 0));


        adapter.setData(links);
        gv.setAdapter(adapter);
        List<View> list = new ArrayList<>();
        list.add(gv);
        pluginAdapter.setData(list);


        holder.toobar_bottom.setAdapter(pluginAdapter);

    }

    /**
     * Copies the list to an array, sorts it by EChatMessage's natural ordering and refills the
     * same list object, so the adapter keeps its reference.
     */
    private void Sort() {
        int size = list.size();
        EChatMessage[] _array = list.toArray(new EChatMessage[size]);
        Arrays.sort(_array);
        list.clear();
        for (EChatMessage _item : _array) {
            list.add(_item);
        }
    }

    /**
     * Both branches hide the attachment pager; true shows the attachment button and false shows
     * the send button.
     */
    private void SwitchMultiMediaButton(boolean isShow) {
        if (isShow) {
            holder.toobar_bottom.setVisibility(View.GONE);
            holder.multiMediaButton.setVisibility(View.VISIBLE);
            holder.vBtnSend.setVisibility(View.GONE);
        } else {
            holder.toobar_bottom.setVisibility(View.GONE);
            holder.multiMediaButton.setVisibility(View.GONE);
            holder.vBtnSend.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Rejects empty text with a prompt and moves focus to the input. Otherwise it builds a type-1
     * text message to the task's client and hands it to the adapter to send. With show false, as
     * for the remind button, nothing is stored or added locally and the input is left alone.
     */
    public void SendContent(String text, boolean show, int MsgType) {
        if (TextUtils.isEmpty(text)) {
            showMessage("请输入要发送的内容");
            holder.vMessage.requestFocus();
            return;
        }

        ETaskInfo model = getModel();

        EChatMessage data = new EChatMessage();
        data.MsgID = System.currentTimeMillis();
        data.MessageID = System.currentTimeMillis();
        data.setFromUserID(app.getUserid().intValue());
        data.setFromUserName(spUtils.getString("RealName", ""));
        data.setToUserID(model.UserID);
        data.setGroupID(TaskID);
        data.ItemID = TaskID;
        data.setMsgType(1);
        data.setBody(text);
        // Flag 4 marks a first message; the reply handler accepts a status change from the server
        // only for such a message.
        if ((model.Status | 4) == model.Status) {
            data.IsFirstMsg = true;
        }
        data.setCreated(TimeHelper.getDate());

        if (show) {
            message.Add(data);
            adapter.AddMessage(data);
            holder.vMessage.setText("");
        }

        // Scrolls to the newest row whether or not the message was shown locally.
        holder.mListView.setSelection(holder.mListView.getCount() - 1);
        adapter.SendContent(data, new ResponseHandler() {
            @Override
            public void onSuccess(Response response, String responseBody) {
                Helper.Debug("Task", responseBody);
                try {
                    EMessage msg = new EMessage(new JSONObject(responseBody));
                    // A 200 reply to a first message with a positive SubCode becomes the new task
                    // status. It is written to the model and the task store, the screen is
                    // rebound, and a TASK_RELOAD_LOCAL bundle goes out on the task channel, where
                    // this activity's TaskHandler reloads it from the store.
                    if (msg.Code == 200 && data.IsFirstMsg && msg.SubCode > 0) {
                        getModel().Status = msg.SubCode;
                        task.SetStatus(data.ItemID, msg.SubCode, -1.0F);
                        DataBind(getModel());

                        Bundle bun = new Bundle();
                        bun.putInt("Method", Define.TASK_RELOAD_LOCAL);
                        bun.putInt("ItemID", TaskID);
                        bun.putInt("TaskID", TaskID);
                        SendMessage(Define.HANDLER_TASK, bun);
                    }
                    // Shows the server's message text for any reply that parses, success or not; a
                    // JSON parse failure only prints the stack trace.
                    showMessage(msg.Message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Forwards the bundle to the application's dispatcher for the given channel key.
     */
    public void SendMessage(long key, Bundle data) {
        app.SendMessage(key, data);
    }


    private Alert alert;

    /**
     * Builds, but does not show, a call confirmation for numbers RegExp accepts as mobile or
     * landline; an empty title or body falls back to string resources. The left button dismisses
     * the dialog, places the call with ACTION_CALL (which needs the CALL_PHONE permission) and
     * then reports processing to the server.
     */
    public Alert CallClient(final String phone, String title, String body) {
        Alert result;
        if (RegExp.isMobileNO(phone) || RegExp.IsTelephone(phone)) {

            this.alert = Alert.create(this, TextUtils.isEmpty(title) ? getString(R.string.making_calls_title) : title, Html.fromHtml(
                    TextUtils.isEmpty(body) ? String.format(getString(R.string.making_calls), phone) : body
            ), false, new Alert.OnClickListener() {
                @Override
                public void onLeftClick(Alert sender, View v) {
                    //android.permission.CALL_PHONE
                    sender.dismiss();
                    Intent phoneIntent = new Intent("android.intent.action.CALL",
                            Uri.parse("tel:" + phone));
                    startActivity(phoneIntent);
                    SetProcessing();
                }

                @Override
                public void onRightClick(Alert sender, View v) {
                    sender.dismiss();
                }
            });
            result = this.alert;
        } else {
            // A number that fails validation yields null plus an error toast, so callers must
            // check for null before calling show.
            result = null;
            showError("对方电话号码被隐藏无法直接拨打.");
        }
        return result;
    }

    /**
     * Sends a GET with method set_processing and the task and lawyer ids. On a 200 reply with a
     * positive SubCode that does not contain flag 4, that code becomes the task status, is
     * persisted on the Status column and rebinds the screen; e.g. SubCode 8 is applied and SubCode
     * 12 is ignored.
     */
    public void SetProcessing() {
        RequestParams data = new RequestParams();
        data.put("taskid", TaskID);
        data.put("lawyerid", app.getUserID());
        data.put("method", "set_processing");
        httpUtils.get("", Config.getApi("task"), data, true, new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure it only prints the error, and only when one is present.
                if (error != null)
                    error.printStackTrace();
            }

            @Override
            public void onSuccess(Response response, String responseBody) {
                Log.d(tag, responseBody);
                try {
                    EMessage msg = JsonUtils.fromJson(responseBody, EMessage.class);
                    if (msg.Code == 200) {
                        if (msg.SubCode > 0 && ((msg.SubCode | 4) != msg.SubCode)) {
                            model.Status = msg.SubCode;
                            task.Update(model, "", "Status", "");
                            DataBind(model);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.multiMediaButton:
                // Toggles the attachment pager.
                if (holder.toobar_bottom.getVisibility() == View.VISIBLE) {
                    holder.toobar_bottom.setVisibility(View.GONE);
                } else {
                    holder.toobar_bottom.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_remind:
                // Sends a fixed call-back request without echoing it into the chat, since show is
                // false.
                SendContent(String.format("您好，请尽快给我回电谢谢。", model.LawTelephone), false, 1);
                break;
            case R.id.btn_call_up:
                alert = CallClient(getPhone(model), "", "");
                if (alert != null) alert.show();
                break;
            case R.id.btn_send:
                // Sending is refused while flag 2 or flag 64 is set on a bound model; with no
                // model yet, this check is skipped.
                if (model != null && ((model.Status | 2) == model.Status || (model.Status | 64) == model.Status)) {
                    showMessage("您的订单还未受理");
                } else if (TextUtils.isEmpty(holder.vMessage.getText().toString())) {
                    showMessage("请输入要发送的内容");
                    holder.vMessage.requestFocus();
                } else {
                    SendContent(holder.vMessage.getText().toString(), true, 1);
                }
                break;
            // Falls through to rl_btn1, so both buttons send the same greeting.
            case R.id.btn_intention:

            case R.id.rl_btn1://意向客户
                long currentTime = System.currentTimeMillis();

                // Throttles the greeting to one per waitTime (5000 ms); e.g. a tap 3,000 ms after
                // the last accepted one is rejected and does not reset touchTime.
                if (currentTime - touchTime >= waitTime) {
                    SendContent("您好，很高兴为您服务。", true, 1);
                    touchTime = currentTime;
                } else {
                    //弹出提示，可以有多种方式
                    Toast.makeText(this, "请休息一下", Toast.LENGTH_SHORT).show();
                }


                break;
            case R.id.rl_btn2://拨打电话
                alert = CallClient(getPhone(model), "", "");
                if (alert != null) alert.show();
                break;
            case R.id.rl_btn3://确认完成
                // Passes false for isTimeout; SetComplete decides from the status flags whether to
                // ask, show a tip or do nothing.
                SetComplete(false);

                break;
            case R.id.rl_btn5://律伴详情
                // Opens the detail screen with the current user's id.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(TaskDialogActivity.this, DetailsActivity.class);
                intent.putExtra("UserID", app.getUserID());
                startActivity(intent);
                break;
            case R.id.rl_btn6://回复参考
                // Launches the reference list plugin with the owning lawyer id; rl_btn7 opens the
                // same plugin keyed by the task's column instead.
                Bundle data = new Bundle();
                data.putString("entry", Config.getApi("reference"));
                data.putString("avatarUri", com.mellatra.Config.getAvatarUri());
                data.putString("pagetitle", "律伴回复参考");
                data.putLong("lawyerid", model.OwnerLawyerID);
                app.RunPlugins("com.mellatra.plugin.legalcase", "com.mellatra.plugin.legalcase.ReferenceListActivity", data);
                break;
            case R.id.rl_btn7://咨询参考
                Bundle data2 = new Bundle();
                data2.putString("entry", Config.getApi("reference"));
                data2.putString("avatarUri", com.mellatra.Config.getAvatarUri());
                data2.putString("pagetitle", "律伴咨询参考");
                data2.putLong("columnid", model.ColumnID);
                data2.putString("columnname", model.ColumnName);
                app.RunPlugins("com.mellatra.plugin.legalcase", "com.mellatra.plugin.legalcase.ReferenceListActivity", data2);
                break;
            default:
                break;
        }
    }


    /**
     * Shows a local type-20 note addressed to the current user through AddMessage, so the same
     * Status and RejectShowMessage checks and the Status write-back apply.
     */
    public void showTips(String body) {
        EChatMessage bean = new EChatMessage();
        bean.setMsgType(20);
        bean.setBody(body);
        bean.setToUserID(app.getUserID());
        AddMessage(bean);
    }

    /**
     * Checks run in order. Flag 8 with no dialog showing opens the confirmation; else flag 4 shows
     * a tip to handle the task first; else flag 16 shows a wait tip; any other status does
     * nothing. E.g. Status 12 (4|8) opens the dialog because flag 8 is tested first, while an
     * alert already showing skips the dialog and falls to the tip checks.
     */
    public void SetComplete(final boolean isTimeout) {
        if ((alert == null || !alert.isShowing()) && ((model.Status | 8) == model.Status)) {
            // The request is built before the dialog and captured by its listener; isTimeout is
            // forwarded as given.
            final RequestParams data = new RequestParams();
            data.put("taskid", getModel().TaskID);
            data.put("lawyerid", app.getUserid());
            data.put("isTimeout", isTimeout);
            data.put("method", "SetComplete");
            alert = Alert.create(this, "确认完成", Html.fromHtml("通知客户确认结束交互，客户未确认之前您还可以继续处理订单!"), false, new Alert.OnClickListener() {
                @Override
                public void onLeftClick(Alert sender, View v) {
                    sender.dismiss();
                    GoTo(new Api("POST", Config.getApiUrl() + "task"), data,
                            new ResponseHandler() {
                                @Override
                                public void onSuccess(Response response, String responseBody) {
                                    Log.d(tag, responseBody);
                                    EMessage msg = JsonUtils.fromJson(responseBody, EMessage.class);
                                    // On 200 the SubCode replaces the status, is stored together
                                    // with the current Rating, and the screen rebinds, which can
                                    // turn the completion button into the disabled waiting label.
                                    if (msg.Code == 200) {
                                        model.Status = msg.SubCode;
                                        task.SetStatus(TaskID, model.Status, model.Rating);
                                        DataBind(model);

                                        showSuccess("确认成功");
                                    } else {
                                        showError(msg.Message);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    error.printStackTrace();
                                    // A network failure shows a generic connection error.
                                    showError(getString(R.string.network_connection_failure));
                                }
                            });
                }

                @Override
                public void onRightClick(Alert sender, View v) {
                    sender.dismiss();
                }
            });
            alert.setLeftButtonText("确认已完成");
            alert.setRightButtonText("继续处理");
            alert.show();
        } else if ((model.Status | 4) == model.Status) {
            showTips("请先处理订单,至少打个招呼.");
        } else if ((model.Status | 16) == model.Status) {
            showTips("您已提交确认结束，请等待用户确认,您可以关闭当前界面了.");

        }
    }

    /**
     * Handles only clicks from the attachment grid; the selected ELink's ID picks the action.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getAdapter() instanceof ChatPluginItemAdapter) {
            ChatPluginItemAdapter adapter = (ChatPluginItemAdapter) parent.getAdapter();
            BottomPluginClick(adapter.getItem(position));
        }
    }

    /**
     * ID 1 opens an image picker with request code 4010 and ID 2 any openable file with 4009;
     * other IDs are ignored.
     */
    private void BottomPluginClick(ELink link) {
        switch (link.ID) {
            case 1:
                Intent picturesIntent = new Intent(Intent.ACTION_GET_CONTENT);
                picturesIntent.setType("image/*");//选择图片
                picturesIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(picturesIntent, 4010);

                break;
            case 2:
                Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileIntent.setType("*/*");//选择文件
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(fileIntent, 4009);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes turn the returned content Uri into a file path and send it. A
        // cancelled pick or an unresolved path sends nothing, and the pager is hidden only on
        // RESULT_OK with data.
        switch (requestCode) {
            case 4009:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    String path = FileUtils.getPath(this, uri);
                    if (!TextUtils.isEmpty(path))
                        SendFile(path);
                    holder.toobar_bottom.setVisibility(View.GONE);
                }
                break;
            case 4010:
                if (resultCode == Activity.RESULT_OK && data != null) {

                    Uri uri = data.getData();
                    String path = FileUtils.getPath(this, uri);
                    if (!TextUtils.isEmpty(path))
                        SendFile(path);

                    holder.toobar_bottom.setVisibility(View.GONE);

                }
                break;


        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a file message to the task's client: images get type 11 and other files type 13, each
     * with a body naming the file, plus Status 2. The message is stored, added to the adapter and
     * scrolled into view, and the attachment button is restored; without a bound model nothing
     * happens.
     */
    private void SendFile(String filePath) {
        ETaskInfo model = getModel();
        if (model != null) {

            EChatMessage newMsg = new EChatMessage();
            newMsg.MsgID = System.currentTimeMillis();
            newMsg.MessageID = System.currentTimeMillis();
            newMsg.setFromUserID(app.getUserid().intValue());
            newMsg.setFromUserName(spUtils.getString("RealName", ""));
            newMsg.setToUserID(model.UserID);
            newMsg.setGroupID(TaskID);
            newMsg.ItemID = TaskID;
            newMsg.FilePath = filePath;
            if (FileUtils.isImageFile(filePath)) {
                newMsg.setMsgType(11);
                newMsg.setBody("发送图片" + FileUtils.getFileName(newMsg.FilePath));
            } else {
                newMsg.setMsgType(13);
                newMsg.setBody("发送文件" + FileUtils.getFileName(newMsg.FilePath));
            }
            newMsg.Status = 2;
            newMsg.setCreated(TimeHelper.getDate());
            this.message.Add(newMsg);
            adapter.AddMessage(newMsg);
            holder.mListView.setSelection(holder.mListView.getCount() - 1);
            SwitchMultiMediaButton(true);
        }
    }

    public ETaskInfo getModel() {
        return model;
    }

    public void setModel(ETaskInfo model) {
        this.model = model;
    }

    /**
     * Minimum gap in ms between greetings from rl_btn1 or btn_intention; touchTime holds the time
     * of the last accepted greeting.
     */
    long waitTime = 5000;
    long touchTime = 0;

    /**
     * Returns true once ServiceTimeout minutes have passed since the start time, which is
     * TaskBeginTime for product tasks (ProductID > 0) and AcceptTime otherwise. A ServiceTimeout
     * below 1 or a missing start time gives false. E.g. ServiceTimeout 60 gives 3,600,000 ms, so a
     * task accepted at 10:00 has ended by 11:00.
     */
    public boolean isEndTime(ETaskInfo model) {
        boolean result = false;
        if (appinfo.ServiceTimeout >= 1) {
            if (model.ProductID > 0) {
                if (model.TaskBeginTime != null) {
                    int _end = appinfo.ServiceTimeout * 1000 * 60;
                    Date EndTime = new Date(model.TaskBeginTime.getTime() + (long) _end);
                    if (EndTime.getTime() <= System.currentTimeMillis()) {
                        result = true;
                    }
                }

            } else {
                if (model.AcceptTime != null) {
                    int _end = appinfo.ServiceTimeout * 1000 * 60;
                    Date EndTime = new Date(model.AcceptTime.getTime() + (long) _end);
                    if (EndTime.getTime() <= System.currentTimeMillis()) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
}
