/*
 * Shows the chat for one task inside TaskDetailsActivity and lets the user send text, images and
 * files, call the client, or confirm completion. onCreate builds a paged ERequest keyed by the
 * activity's TaskID. Init reads the task model from the activity, sets the visible toolbars from
 * its Status bits, and reloads page one of local messages into the list shared with
 * ChatMessageAdapter. Pull-to-refresh prepends older pages, and MsgHandler, registered in onResume
 * and removed in onPause, appends pushed messages for this task. Server replies to sends and to
 * completion can rewrite the task Status and broadcast a reload, and SetCompleteTask runs the
 * completion call off the main thread, one at a time.
 */
package com.mellatra.lawyer.law.task;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatra.Define;
import com.mellatra.Config;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.adapter.ChatMessageAdapter;
import com.mellatra.adapter.ChatPluginAdapter;
import com.mellatra.adapter.ChatPluginItemAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Task;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ELink;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.FileHelper;
import com.mellatra.utils.Helper;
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

import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo_Dashboard extends BaseFragment implements PullDownListView.OnRefreshListioner, View.OnClickListener, AdapterView.OnItemClickListener {
        /**
         * Host activity cast in onCreate; the fragment reads TaskID, the model, homeResponse and
         * the loading and completion helpers from it.
         */
        private TaskDetailsActivity context;
        private int TaskID;
        /**
         * Paging query for local messages: onRefresh advances CurrentPage and Init resets it to 1.
         */
        private ERequest request;
        private MsgHandler msgHandler;
        private ChatMessage message;
        /**
         * Latest task snapshot from the activity, refreshed by Init and after completion; click
         * handlers and the countdown callbacks read its Status bits.
         */
        private ETaskInfo model;

        /**
         * Binds the layout views and wires their listeners. It starts with ll4, bottom_tips, the
         * plugin pager and the voice button hidden, and Init later decides what the rest of the
         * toolbar shows.
         */
        class ViewHolder {
            public View ll1;
            public View ll2;
            public View ll3;
            public View ll4;
            public View chat_toolbar;
            public TimeTextView Timeout;
            public TextView tip;
            public TextView bottom_tips;
            public Button btn_complete;
            public Button btn_call_up;
            public Button btn_remind;
            public Button vBtnSend;
            public EditText vMessage;
            public TextView send_toolbar_msg;
            public ViewPager toobar_bottom;
            public Button voiceOrTextButton;
            public Button multiMediaButton;

            public ViewHolder(View view) {
                ll1 = view.findViewById(R.id.ll1);
                ll2 = view.findViewById(R.id.ll2);
                ll3 = view.findViewById(R.id.ll3);
                ll4 = view.findViewById(R.id.ll4);
                ll4.setVisibility(View.GONE);
                chat_toolbar = view.findViewById(R.id.chat_toolbar);
                Timeout = (TimeTextView) view.findViewById(R.id.Timeout);
                // ticker is a field initializer of the outer fragment, so it already exists when
                // onCreateView builds this holder.
                Timeout.setTicker(ticker);
                tip = (TextView) view.findViewById(R.id.tip);
                bottom_tips = (TextView) view.findViewById(R.id.bottom_tips);
                bottom_tips.setVisibility(View.GONE);
                btn_complete = (Button) view.findViewById(R.id.btn_complete);
                btn_call_up = (Button) view.findViewById(R.id.btn_call_up);
                btn_remind = (Button) view.findViewById(R.id.btn_remind);
                vBtnSend = (Button) view.findViewById(R.id.btn_send);
                vBtnSend.setOnClickListener(TaskInfo_Dashboard.this);
                vMessage = (EditText) view.findViewById(R.id.chat_content);
                send_toolbar_msg = (TextView) view.findViewById(R.id.send_toolbar_msg);
                //隐藏语音按钮
                view.findViewById(R.id.voiceOrTextButton).setVisibility(View.GONE);
                btn_call_up.setOnClickListener(TaskInfo_Dashboard.this);
                toobar_bottom = (ViewPager) view.findViewById(R.id.toobar_bottom);
                toobar_bottom.setVisibility(View.GONE);
                voiceOrTextButton = (Button) view.findViewById(R.id.voiceOrTextButton);
                voiceOrTextButton.setVisibility(View.GONE);

                bottom_tips.setOnClickListener(TaskInfo_Dashboard.this);
                btn_complete.setOnClickListener(TaskInfo_Dashboard.this);
                btn_call_up.setOnClickListener(TaskInfo_Dashboard.this);
                btn_remind.setOnClickListener(TaskInfo_Dashboard.this);
                multiMediaButton = (Button) view.findViewById(R.id.multiMediaButton);
                multiMediaButton.setOnClickListener(TaskInfo_Dashboard.this);
                vMessage.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Empty input shows the attach button, and any typed text shows the send
                        // button instead; typing one character gives length 1, which switches to
                        // send.
                        SwitchMultiMediaButton(s.length() < 1);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

        }

        private ViewHolder holder;

        private PullDownListView mPullDownView;
        private ListView mListView;

        /**
         * The adapter holds this same list object, so Init and onRefresh change it in place and
         * then notify the adapter instead of replacing it.
         */
        private List<EChatMessage> list = new ArrayList<EChatMessage>();
        private ChatMessageAdapter adapter;
        private Handler mHandler = new Handler();
        private Task task;
        private Alert alert;
        private ChatPluginAdapter pluginAdapter;
        /**
         * Countdown callbacks for the Timeout view; only onFinish acts, choosing the final text
         * from the task's Status bits.
         */
        private TimeTextView.TickerInterface ticker = new TimeTextView.TickerInterface() {
            @Override
            public void onTicker(TimeTextView sender) {

            }

            @Override
            public void onFinish(TimeTextView sender) {
                // (Status | 8) == Status is true exactly when bit 8 is already set. For Status 12,
                // 12 | 8 is 12, so this branch wins over the bit-4 branch.
                if ((model.Status | 8) == model.Status) {
                    sender.setFormat("当前订单服务时间已结束，请确认完成。");
                } else if ((model.Status | 4) == model.Status) {
                    sender.setFormat("当前订单处理已超时。");
                    // With processing timed out, the input bar is hidden so no more messages can
                    // be typed.
                    holder.chat_toolbar.setVisibility(View.GONE);
                }
            }
        };
        /**
         * Non-null while a completion request is running. SetComplete returns early in that case,
         * and onPostExecute and onCancelled set it back to null.
         */
        private SetCompleteTask setCompleteTask = null;

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregisters with the same key used in onResume, so pushed messages stop reaching
            // this fragment while it is paused.
            app.removeHandler(Define.HANDLER_MESSAGE, 10306L);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registering and calling Init on every resume reloads the status and the first
            // message page after the user returns.
            app.setHandler(Define.HANDLER_MESSAGE, 10306L, msgHandler);
            Init();

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The cast fails with ClassCastException if the host is any other activity.
            context = (TaskDetailsActivity)getActivity();
            TaskID = context.TaskID;
            message = new ChatMessage(getActivity());
            request = new ERequest();
            request.GroupID = TaskID;
            // IntKeyword4 holds the negated task id, so TaskID 57 gives -57; how it filters is up
            // to ChatMessage.getItems.
            request.IntKeyword4 = TaskID * -1;
            request.PageSize = 10;
            request.CurrentPage = 1;
            // Produces "msgtype<>999 and msgtype<>3001 and msgtype<>1202", which leaves those
            // three message types out of every page.
            request.CustomCondition = String.format("msgtype<>999 and msgtype<>%1$s and msgtype<>%2$s", 3001, 1202);
            msgHandler = new MsgHandler(this);
            task = new Task(context);
            list = new ArrayList<EChatMessage>();
        }

        /**
         * Sorts by EChatMessage's natural ordering through Arrays.sort, which needs the elements
         * to be Comparable. The list is emptied and refilled instead of replaced, so the adapter
         * keeps seeing the same object.
         */
        private void Sort() {

            int size = list.size();
            EChatMessage[] arraylist = list.toArray(new EChatMessage[size]);
            Arrays.sort(arraylist);
            list.clear();
            for (Object item : arraylist) {
                Helper.Debug("Taskmsg", ((EChatMessage) item).Body);
                list.add((EChatMessage) item);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.task_dashboard, container, false);
            Helper.Debug("Taskmsg", "onCreateView");
            holder = new ViewHolder(view);
            mPullDownView = (PullDownListView) view.findViewById(R.id.pullDownListView1);
            mPullDownView.OnRefreshToTop = true;
            mPullDownView.setRefreshListioner(this);
            mListView = mPullDownView.mListView;
            adapter = new ChatMessageAdapter(getActivity(), list);
            adapter.setNewVersion(app.isNewVersion());
            adapter.setUserID(app.getUserID());
            adapter.setButtonListeners(new ChatMessageAdapter.OnItemListener() {
                @Override
                public void onClick(View v, EChatMessage model, int position) {
                    // Only a view tagged with text that Boolean.valueOf reads as true, such as
                    // "true", opens the picture viewer; other taps do nothing.
                    if (v.getTag() != null && Boolean.valueOf(v.getTag().toString())) {
                        List<String> data = new ArrayList<String>();
                        // If the current user is the recipient, the sender's face is shown,
                        // otherwise the user's own. With user 5, ToUserID 5 and FromUserID 9, it
                        // shows user 9's picture.
                        data.add(Config.getUserFaceBigUrl(
                                app.getUserID() == model.ToUserID ? model.FromUserID : app.getUserID()
                        ));
                        Intent intent = new Intent(getActivity(), ShowPicturesActivity.class);
                        intent.putExtra("items", (Serializable) data);
                        startActivity(intent);
                    }
                }
            });
            // Loading at the bottom is turned off; older messages come only through onRefresh.
            mPullDownView.setMore(false);
            mListView.setAdapter(adapter);
            mListView.setSelection(list.size() - 1);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Both calls use holder, which onCreateView has set by the time onActivityCreated
            // runs.
            SwitchMultiMediaButton(true);
            InitBottomToolbar();
            // Init also runs in onResume, so on first display the messages are loaded twice.
            Init();
        }

        /**
         * Applies the current model to the screen. Status bits choose the action rows, the
         * countdown and whether input is allowed, and then page one is reloaded from local
         * storage. Nothing changes while the fragment is detached and getModel returns null.
         */
        public void Init() {
            model = getModel();
            if (model != null) {

                String tiptext = context.getStatusText();
                if (TextUtils.isEmpty(tiptext)) {
                    holder.tip.setVisibility(View.GONE);
                } else {
                    holder.tip.setText(tiptext);
                    holder.tip.setVisibility(View.VISIBLE);
                }
                boolean showbar;
                // && binds before ||, so the bar is hidden when none of bits 4, 8 and 0x10 is set,
                // or whenever bit 0x100 is set. Status 4 shows it, Status 1 hides it, and Status
                // 0x104 hides it.
                if (
                    (model.Status | 4) != model.Status
                    && (model.Status | 8) != model.Status
                    && (model.Status | 0x10) != model.Status
                    || (model.Status | 0x100) == model.Status
                    ) showbar = false;
                else showbar = true;
                if (showbar) {
                    holder.ll1.setVisibility(View.VISIBLE);
                    // With bit 0x10 set, the bar is visible but every action row and the bottom
                    // tip are hidden, leaving only the input.
                    if ((model.Status | 0x10) == model.Status) {
                        holder.ll1.setVisibility(View.GONE);
                        holder.ll2.setVisibility(View.GONE);
                        holder.ll3.setVisibility(View.GONE);
                        holder.ll4.setVisibility(View.GONE);
                        holder.bottom_tips.setVisibility(View.GONE);
                    }
                    else {
                        // TaskType 2 adds row ll2 and type 3 adds ll3; any other type keeps only
                        // ll1.
                        switch (model.TaskType) {
                            case 2:
                                holder.ll2.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                holder.ll3.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;

                        }
                    }

                    holder.vMessage.setVisibility(View.VISIBLE);
                    holder.send_toolbar_msg.setVisibility(View.GONE);
                    holder.chat_toolbar.setVisibility(View.VISIBLE);
                    EAppInfo appinfo = app.getAppInfo();
                    // The countdown only shows while bit 4 is set and Kind is not 2; otherwise the
                    // view is hidden.
                    if (((model.Status) | 4) == (model.Status)
                        && model.Kind != 2) {
                        holder.Timeout.setVisibility(View.VISIBLE);
                        // This holds milliseconds: ProcessTimeout is in minutes,
                        // so 30 gives 30 * 1000 * 60 = 1,800,000. The product stays inside int
                        // range only while ProcessTimeout is at most 35791.
                        int timeoutMillis = appinfo.ProcessTimeout * 1000 * 60;
                        // The deadline is the accept time plus the timeout; accepted at 10:00 with
                        // ProcessTimeout 30, it ends at 10:30.
                        Date EndTime = new Date(model.AcceptTime.getTime() + timeoutMillis);
                        holder.Timeout.setTimes(TimeHelper.getCountdown(EndTime));
                        // The second format argument is the literal text %5$s, so wherever the
                        // resource places its second argument the result keeps a %5$s for the
                        // TimeTextView format.
                        holder.Timeout.setFormat(String.format(getString(R.string.prompt_task_process_timeout),
                                TimeHelper.toString(EndTime, "yyyy-MM-dd HH:mm:ss"),"%5$s", appinfo.ProcessTimeout));
                        holder.Timeout.Start();
                    } else {
                        holder.Timeout.setVisibility(View.GONE);
                    }
                    //待确认完成状态下,点击提示可确认完成
                    if ((model.Status | 8) == (model.Status)) {
                        holder.tip.setVisibility(View.VISIBLE);
                        holder.tip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SetComplete(false);
                            }
                        });
                    }
                } else {
                    holder.ll1.setVisibility(View.GONE);

                    // Bit 2 selects the second completion prompt; any other state without the bar
                    // uses the first.
                    if ((model.Status | 2) == model.Status) {
                        holder.send_toolbar_msg.setText(R.string.prompt_task_iscomplete2);
                    } else {
                        holder.send_toolbar_msg.setText(R.string.prompt_task_iscomplete);
                    }

                    holder.chat_toolbar.setVisibility(View.GONE);

                    holder.vBtnSend.setVisibility(View.GONE);
                    holder.vMessage.setVisibility(View.GONE);
                    holder.send_toolbar_msg.setVisibility(View.VISIBLE);
                }
                // Going back to page one drops any older pages that pull-to-refresh had added.
                request.CurrentPage = 1;
                list.clear();
                list.addAll(message.getItems(request));
                Sort();
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Shows the confirm-complete dialog and runs SetCompleteTask on confirm. It does nothing
         * while a request is running, while a dialog is open, or unless Status bit 8 is set, so
         * tapping btn_complete in other states is ignored.
         */
        public void SetComplete(final boolean isTimeout) {
            if (setCompleteTask != null) return;
            //如果提示框已经显示
            if (alert != null && alert.isShowing()) return;
            if ((model.Status | 8) != model.Status) return;
            alert = Alert.create(getActivity(), "确认完成", Html.fromHtml("已通知客户确认结束交互，客户未确认之前您还可以继续处理订单!"), false, new Alert.OnClickListener() {
                @Override
                public void onLeftClick(Alert sender, View v) {
                    sender.dismiss();
                    context.ShowLoading(true);
                    setCompleteTask = new SetCompleteTask();
                    // isTimeout reaches doInBackground as params[0].
                    setCompleteTask.execute(isTimeout);
                }

                @Override
                public void onRightClick(Alert sender, View v) {
                    sender.dismiss();
                }
            });
            alert.setLeftButtonText("确认已完成");
            alert.setRightButtonText("继续处理");
            alert.show();
        }

        @Override
        public void onLoadMore() {
        }

        @Override
        public void onRefresh() {
            // Waits 500 ms before loading, then always ends the refresh indicator whether or not a
            // page was added.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // With no page left, only the spinner stops.
                    if (request.CurrentPage >= request.PageCount) {
                        mPullDownView.onRefreshComplete();
                    } else {
                        request.CurrentPage++;
                        // The next page goes in at the front, but Sort then orders the whole list,
                        // so the final order comes from the comparator and not from where the page
                        // was inserted.
                        list.addAll(0, message.getItems(request));
                        Sort();
                        adapter.notifyDataSetChanged();
                        mPullDownView.onRefreshComplete();
                        // The 1 ms post puts the scroll after the pending work on the main queue,
                        // which includes the adapter refresh.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (request.CurrentPage <= 1) {
                                    mListView.setSelectionFromTop(mListView.getAdapter().getCount(), 0);
                                } else {
                                    mListView.setSelectionFromTop(0, 0);
                                }

                            }
                        }, 1);
                    }
                }
            }, 500);

        }

        /**
         * Static, holding the fragment through a WeakReference, so queued messages do not keep a
         * destroyed fragment alive; every access goes through get() after the null check.
         */
        static class MsgHandler extends android.os.Handler{
            WeakReference<TaskInfo_Dashboard> mActivity;
            MsgHandler(TaskInfo_Dashboard activity){
                mActivity=new WeakReference<TaskInfo_Dashboard>(activity);
            }
            @Override
            public void handleMessage(Message msg) {
                if (mActivity.get() == null) return;
                // Two message shapes are handled: an EChatMessage object in obj, or a Bundle whose
                // Method key names the event.
                if (msg.obj != null && msg.obj instanceof EChatMessage) {
                    EChatMessage chat = (EChatMessage) msg.obj;
                    Fetch.Debug("Message", "收到推送对象" + chat.GroupID);
                    // Pushes for other tasks are ignored; a match is appended straight to the
                    // adapter.
                    if (chat.GroupID == mActivity.get().context.TaskID) {
                        mActivity.get().adapter.AddMessage(chat);
                    }
                } else {
                    Bundle bun = msg.getData();
                    // Bundles without a Method key are ignored.
                    if (bun.get("Method") == null) return;
                    Fetch.Debug("Message", "收到新消息" + " +" + bun.getLong("GroupID") + "  " + mActivity.get().TaskID);
                    switch (bun.getInt("Method")) {
                        // Method 5101 only carries ids, so the message body is loaded from local
                        // storage by MessageID.
                        case 5101:
                            long GroupID = bun.getLong("GroupID");
                            if (GroupID == mActivity.get().TaskID) {
                                mActivity.get().AddMessage(bun.getLong("MessageID"));
                            }
                            break;
                    }
                }
            }
        }

        /**
         * Loads the stored message with this id and appends it through the adapter.
         */
        public void AddMessage(long MessageID) {
            adapter.AddMessage(message.getItem(MessageID));
        }

        /**
         * Builds one pager page with a two-item grid; link 1 opens the image picker and link 2 the
         * file picker in BottomPluginClick.
         */
        private void InitBottomToolbar() {
            pluginAdapter = new ChatPluginAdapter(getActivity());
            GridView gv = (GridView) getActivity().getLayoutInflater().inflate(R.layout.chat_plugin_page, null);
            gv.setOnItemClickListener(this);
            ChatPluginItemAdapter adapter = new ChatPluginItemAdapter(getActivity());
            List<ELink> links = new ArrayList<ELink>();
            links.add(new ELink(1, "图片", R.drawable.icon_image, 0));
            links.add(new ELink(2, "文件", R.drawable.icon_folder, 0));
            adapter.setData(links);
            gv.setAdapter(adapter);
            List<View> list = new ArrayList<View>();
            list.add(gv);
            pluginAdapter.setData(list);
            holder.toobar_bottom.setAdapter(pluginAdapter);
        }

        public ETaskInfo getModel() {
            // Returns null once the fragment is detached, which Init and SendContent check for.
            return getActivity() == null ? null : context.getModel();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.multiMediaButton:
                    if (holder.toobar_bottom.getVisibility() == View.VISIBLE) holder.toobar_bottom.setVisibility(View.GONE);
                    else holder.toobar_bottom.setVisibility(View.VISIBLE);
                    break;
                case R.id.btn_remind:
                    SendContent(String.format("您好，很高兴为您服务。", model.LawTelephone), true, 1);
                    break;
                case R.id.btn_call_up:
                    // Uses Telephone when it is set, otherwise CellPhone when that is set. If both
                    // are empty, the empty value passed on makes CallClient return without a
                    // dialog.
                    CallClient(
                            TextUtils.isEmpty(model.Telephone)
                                    ? (TextUtils.isEmpty(model.CellPhone)?model.Telephone:model.CellPhone)
                                    : model.Telephone
                    );
                    break;
                case R.id.btn_complete:
                    SetComplete(false);
                    break;
                case R.id.btn_send:
                    // Empty input is caught by SendContent, which shows a prompt and focuses the
                    // field.
                    SendContent(holder.vMessage.getText().toString(), true, 1);
                    break;
            }
        }

        /**
         * true shows the attach button and false shows the send button; either way the plugin
         * pager closes.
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

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Both request codes come from BottomPluginClick (4010 images, 4009 any file) and are
            // handled the same way: resolve a path, send it, close the pager.
            switch (requestCode) {
                case 4010:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Uri uri = data.getData();
                        SendFile(FileHelper.getPath(context, uri));
                        holder.toobar_bottom.setVisibility(View.GONE);
                    }
                    break;
                case 4009:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Uri uri = data.getData();
                        SendFile(FileHelper.getPath(context, uri));
                        holder.toobar_bottom.setVisibility(View.GONE);
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Builds a file or image message from the current model and stores it locally with Status
         * 2. It is then handed to the adapter after the API URI is refreshed, and this method
         * makes no network call itself.
         */
        private void SendFile(String filePath) {
            ETaskInfo model = getModel();
            EChatMessage msg = new EChatMessage();
            // Both ids come from the current time in milliseconds.
            msg.MsgID = System.currentTimeMillis();
            msg.MessageID = System.currentTimeMillis();
            msg.setFromUserID(app.getUserID());
            msg.setFromUserName(user_shp.getString("RealName", ""));
            msg.setToUserID(model.UserID);
            msg.setGroupID(model.TaskID);
            msg.ItemID = model.TaskID;
            msg.FilePath = filePath;

            if (FileHelper.isImageFile(filePath)) {
                // Image files get type 11 and anything else type 13, each with a body naming the
                // file.
                msg.setMsgType(11);
                msg.setBody("发送图片" + FileHelper.getFileName(msg.FilePath));
            } else {
                msg.setMsgType(13);
                msg.setBody("发送文件" + FileHelper.getFileName(msg.FilePath));
            }
            // As in SendContent, a message sent while bit 4 is set is flagged as the first
            // message.
            if ((model.Status | 4) == model.Status)
                msg.IsFirstMsg = true;
            msg.Status = 2;
            msg.setCreated(TimeHelper.getDate());
            message.Add(msg);
            setApiUri();
            adapter.AddMessage(msg);
            SwitchMultiMediaButton(true);
        }
        /**
         * Overrides the adapter's send URI only when homeResponse exists and has a non-empty value
         * for that key; otherwise the adapter keeps its current URI.
         */
        private void setApiUri(){
            if(context.homeResponse!=null) {
                String value = context.homeResponse.getApiUri("lawyer_freeconsult_process_dosendmsg");
                if(!TextUtils.isEmpty(value))adapter.setApiUri(value);
            }
        }
        /**
         * Sends a text message through the adapter. show controls whether it is stored locally,
         * shown at once, and the input cleared. A successful reply to a first message can move the
         * task to a new Status and trigger a header reload.
         */
        public void SendContent(String value, boolean show, int MsgType) {
            if (TextUtils.isEmpty(value)) {
                showMessage("请输入要发送的内容");
                holder.vMessage.requestFocus();
            } else {
                final ETaskInfo model = getModel();
                // While the model is not loaded, a notice appears and nothing is sent.
                if (model == null) showMessage("正在获取数据中");
                else {
                    final EChatMessage data = new EChatMessage();
                    // Both ids are millisecond timestamps, so two messages sent in the same
                    // millisecond get the same ids.
                    data.MsgID = System.currentTimeMillis();
                    data.MessageID = System.currentTimeMillis();
                    data.setFromUserID(app.getUserID());
                    data.setFromUserName(user_shp.getString("RealName", ""));
                    data.setToUserID(model.UserID);
                    data.setGroupID(TaskID);
                    data.ItemID = model.TaskID;
                    data.setMsgType(MsgType);
                    data.setBody(value);
                    // Bit 4 at send time makes this the first message, which the reply handler
                    // below relies on.
                    if ((model.Status | 4) == model.Status) {
                        data.IsFirstMsg = true;
                    }
                    data.setCreated(TimeHelper.getDate());
                    // With show false the message is still sent, but it is neither stored, shown
                    // nor cleared from the input.
                    if (show) {
                        message.Add(data);
                        adapter.AddMessage(data);
                        holder.vMessage.setText("");
                    }
                    mListView.setSelection(mListView.getCount() - 1);
                    setApiUri();
                    adapter.SendContent(data, new ResponseHandler() {
                        @Override
                        public void onSuccess(Response response, String responseBody) {
                            Helper.Debug("Task", responseBody);
                            try {
                                EMessage msg = new EMessage(new JSONObject(responseBody));
                                // Only code 200 for a first message changes state; a SubCode above
                                // 0 becomes the new Status in the Task store and in the activity's
                                // model.
                                if (msg.Code == 200  && data.IsFirstMsg) {
                                    if (msg.SubCode > 0) {
                                        task.SetStatus(data.GroupID, msg.SubCode, -1);
                                        if (model != null) {
                                            model.Status = msg.SubCode;
                                            context.setModel(model);
                                        }
                                    }
                                    //通知刷新抬头
                                    Bundle bun = new Bundle();
                                    bun.putInt("Method", Define.TASK_RELOAD_LOCAL);
                                    bun.putInt("TaskID", TaskID);
                                    SendMessage(Define.HANDLER_TASK, bun);
                                }
                                // Any parseable reply shows its Message; a body that is not JSON
                                // is only logged.
                                showMessage(msg.Message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        private void CallClient(String phone) {
            CallClient(phone, "", "");
        }

        /**
         * Confirms and then starts a phone call. An empty phone number or an already open dialog
         * returns at once, and empty title or content fall back to string resources.
         */
        private void CallClient(final String phone, String title, String content) {
            if (TextUtils.isEmpty(phone)) return;
            if (alert != null && alert.isShowing()) return;

            if (TextUtils.isEmpty(title)) title = getString(R.string.making_calls_title);
            if (TextUtils.isEmpty(content)) content = String.format(getString(R.string.making_calls), phone);
            alert = Alert.create(getActivity(), title, content, false, new Alert.OnClickListener() {
                @Override
                public void onLeftClick(Alert sender, View v) {
                    sender.dismiss();
                    // The raw action is ACTION_CALL, which dials directly and needs the CALL_PHONE
                    // permission at run time.
                    Intent phoneIntent = new Intent("android.intent.action.CALL",
                            Uri.parse("tel:" + phone));
                    phoneIntent.putExtra("TaskID", TaskID);
                    startActivity(phoneIntent);
                    // With bit 4 set, the task is marked as processing on a background thread so
                    // the store call does not block the UI thread.
                    if ((model.Status | 4) == model.Status) {
                        //这里异步修改状态
                        new Thread() {
                            @Override
                            public void run() {
                                task.SetProcessing(TaskID, 0, app.getUserID());
                            }
                        }.start();
                    }
                    sender.dismiss();

                }

                @Override
                public void onRightClick(Alert sender, View v) {
                    sender.dismiss();
                }
            });
            alert.show();
        }

        @Override
        public void onDestroy() {
            // Dismisses an open dialog before the fragment goes away, so its window is not left
            // attached.
            if (alert != null && alert.isShowing()) alert.dismiss();
            super.onDestroy();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //底部功能区域
            if (parent.getAdapter() instanceof ChatPluginItemAdapter) {
                ChatPluginItemAdapter adapter = (ChatPluginItemAdapter) parent.getAdapter();
                BottomPluginClick(adapter.getItem(position));
            }
        }

        /**
         * Opens the system content picker: link 1 for images with request code 4010, link 2 for
         * any type with 4009; onActivityResult receives the result.
         */
        private void BottomPluginClick(ELink link) {
            switch (link.ID) {
                case 1:
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, 4010);
                    break;
                case 2:
                    Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
                    intent1.setType("*/*");
                    intent1.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent1, 4009);
                    break;
            }
        }
        /**
         * Runs task.SetComplete off the main thread and, on code 200, applies the returned SubCode
         * as the new Status and broadcasts a header reload. The activity's completion alert is
         * shown whatever the outcome.
         */
        public class SetCompleteTask extends AsyncTask<Boolean, Void, Boolean>
        {
            EMessage msg = null;
            @Override
            protected Boolean doInBackground(Boolean... params) {
                try {
                    msg = task.SetComplete(TaskID, app.getUserID(), 0, params[0]);
                    return true;
                } catch (Exception e) {
                    msg = new EMessage();
                    msg.Code = 500;
                    msg.Message = e.getMessage();
                }
                return false;
            }
            @Override
            protected void onPostExecute(final Boolean success) {
                // Cleared first, so SetComplete can run again once this request has returned.
                setCompleteTask = null;
                context.ShowLoading(false);
                if (msg.Code == 200) {
                    try {
                        if (msg.SubCode > 0) {
                            // Same status update as a successful first message in SendContent:
                            // store, model and activity all get the SubCode.
                            task.SetStatus(TaskID, msg.SubCode, -1);
                            model = context.getModel();
                            if (model != null) {
                                model.Status = msg.SubCode;
                                context.setModel(model);
                            }
                        }
                        //通知刷新抬头
                        Bundle bun = new Bundle();
                        bun.putInt("Method", Define.TASK_RELOAD_LOCAL);
                        bun.putInt("TaskID", TaskID);
                        SendMessage(Define.HANDLER_TASK, bun);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Runs for success and failure alike, after the loading indicator is hidden.
                context.CompleteTaskAlert();
            }

            @Override
            protected void onCancelled() {
                // AsyncTask skips onPostExecute after cancellation, so the guard is cleared here
                // as well.
                setCompleteTask = null;
            }
        }
    }
