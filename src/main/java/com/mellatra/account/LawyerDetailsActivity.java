/*
 * Shows one lawyer's profile and the actions the viewer can take on it. The user and lawyer
 * records are bound from local caches first and refreshed from the remote lawyer/getinfo call,
 * which also stores what it returns. The friend record between the viewer and the peer decides
 * which buttons and action-bar items appear. Button taps open chat, space, shop or vote screens,
 * or run background friend tasks whose results reload the profile. PeerUserID, PeerBUserID and
 * CellPhone are shared by the binding code, the click handler and the tasks, and the loading
 * dialog is dismissed by whichever path finishes loading.
 */
package com.mellatra.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.Config;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Product;
import com.mellatra.bll.UserInfo;
import com.mellatra.im.DialogActivity;
import com.mellatra.lawshop.DetailsActivity;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EFriend;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.EUserInfo;
import com.mellatra.space.ListActivity;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.MyListView;
import com.mellatra.widget.TipsToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the profile buttons, so every button is routed
 * through the single onClick switch.
 */
public class LawyerDetailsActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Looks up the profile views once; its field initializers call findViewById, so it must be
     * constructed only after setContentView has inflated the layout.
     */
    class ViewHolder {
        public ScrollView scrollView1;
        public ImageView ivHead;
        public TextView tvNickName;
        public TextView tvAccount;
        public TextView tvArea;
        public TextView tv_lawfirm;// 律所
        public TextView tv_task_count;// 受理订单数
        public TextView tv_law_workage;// 律师从业时长
        public TextView tv_law_type;// 律师类型
        public TextView tv_law_profession;
        public TextView tv_law_important_case;

        public View law_info;
        public View ll_law_important_case;
        public MyListView lv_service;

        public ViewHolder() {

        }

        /**
         * Field initializers and the initializer blocks below run in textual order before the
         * empty constructor body, so these buttons are already assigned when the listener block
         * uses them.
         */
        private View ll_description = findViewById(R.id.ll_description);
        private TextView tv_description = (TextView) findViewById(R.id.tv_description);

        public Button btn_auth = (Button) findViewById(R.id.btn_auth);
        private Button btn_space = (Button) findViewById(R.id.btn_space);
        private Button btn_shop = (Button) findViewById(R.id.btn_shop);
        private Button btn_vote = (Button) findViewById(R.id.btn_vote);
        private Button btn_Agree = (Button) findViewById(R.id.btn_Agree);
        private Button btn_Reject = (Button) findViewById(R.id.btn_Reject);
        private Button btn_SendMessage = (Button) findViewById(R.id.btn_SendMessage);

        {
            // Each of these buttons sends its taps to the activity's onClick, which dispatches by
            // view id.
            btn_SendMessage.setOnClickListener(LawyerDetailsActivity.this);
            btn_Agree.setOnClickListener(LawyerDetailsActivity.this);
            btn_Reject.setOnClickListener(LawyerDetailsActivity.this);
            btn_space.setOnClickListener(LawyerDetailsActivity.this);
            btn_shop.setOnClickListener(LawyerDetailsActivity.this);
            btn_vote.setOnClickListener(LawyerDetailsActivity.this);
        }

        {
            // The scroll view id comes from the core module's R class rather than this app's R.
            scrollView1 = (ScrollView) findViewById(com.mellatra.core.R.id.scrollView1);
            ivHead = (ImageView) findViewById(R.id.iv_head);
            tvNickName = (TextView) findViewById(R.id.tv_nickname);
            tvAccount = (TextView) findViewById(R.id.tv_account);
            tvArea = (TextView) findViewById(R.id.tv_area);
            tv_lawfirm = (TextView) findViewById(R.id.tv_lawfirm);

            tv_task_count = (TextView) findViewById(R.id.tv_task_count);

            tv_law_workage = (TextView) findViewById(R.id.tv_law_workage);
            tv_law_type = (TextView) findViewById(R.id.tv_law_type);
            tv_law_profession = (TextView) findViewById(R.id.tv_law_profession);
            tv_law_important_case = (TextView) findViewById(R.id.tv_law_important_case);
            law_info = findViewById(R.id.law_info);
            ll_law_important_case = findViewById(R.id.ll_law_important_case);
            lv_service = (MyListView) findViewById(R.id.lv_service);

            // Lawyer-specific details stay hidden until a lawyer record is bound.
            law_info.setVisibility(View.GONE);

            // Opening the large face picture is gated on the tag that the image loader listener
            // sets.
            ivHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is true only after onLoadingComplete, so a tap during loading, after
                    // a failure or after a cancel does nothing.
                    if (view.getTag() != null && Boolean.valueOf(view.getTag().toString())) {
                        List<String> data = new ArrayList<String>();
                        data.add(Config.getUserFaceBigUrl(PeerUserID));
                        Intent intent = new Intent(LawyerDetailsActivity.this, ShowPicturesActivity.class);
                        intent.putExtra("items", (Serializable) data);
                        startActivity(intent);
                    }
                }
            });

        }
    }

    /**
     * Kept so that callbacks such as AddTask's toast can pass the activity as a Context.
     */
    private Context context = this;
    private ViewHolder holder;
    /**
     * Zero means no account; onCreate treats any value below 1 as missing and falls back to the
     * phone number path.
     */
    private int PeerUserID = 0;
    /**
     * When positive, this is used instead of PeerUserID as the vote search keyword.
     */
    private int PeerBUserID = 0;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Kept as one instance so removeAction can find and remove the same object that addAction
     * added.
     */
    private doAddFriendAction addFriend = new doAddFriendAction();
    private ActionBar actionBar;
    private LoadingDialog loading;
    private Friend friend;
    /**
     * Each task field stays non-null while its task runs, which stops a second tap from starting
     * another; onPostExecute sets it back to null.
     */
    private AcceptTask acceptTask = null;
    private AddTask addTask = null;
    private RejectTask rejectTask;
    private Product product;
    private UserInfo userinfo;
    private Lawyer lawyer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before new ViewHolder, because the holder's initializers look
        // views up in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_lawyer_details);
        actionBar = (ActionBar) findViewById(R.id.actionBar1);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAction(new BackAction());
        actionBar.setTitle("律师资料");
        loading = new LoadingDialog(this);

        Intent intent = getIntent();
        // The dialog is shown before any loading starts and is dismissed by the cached path, the
        // remote callbacks, or straight away when there is no user id.
        loading.show();
        product = Product.getInstance(this);
        userinfo = UserInfo.getInstance(this);
        lawyer = Lawyer.getInstance(this);
        friend = new Friend(this);
        holder = new ViewHolder();
        // getIntExtra returns the default 0 when the extra is missing or was stored as a long, so
        // the long form is tried next.
        PeerUserID = intent.getIntExtra("UserID", 0);
        if (PeerUserID < 1) {
            try {
                // The long is converted by way of its decimal string; a value beyond the int range
                // makes Integer.valueOf throw, the exception is only printed, and PeerUserID stays
                // below 1.
                PeerUserID = Integer.valueOf(
                        String.valueOf(intent.getLongExtra("UserID", 0)))
                        .intValue();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (PeerUserID > 0) {
            LoadData(PeerUserID);
            // The edit action is added only when viewing one's own profile.
            if (app.getUserID() == PeerUserID) {
                actionBar.addAction(new ModifyAction());
            }
        } else {
            // Without a user id there is nothing to fetch, so the dialog closes; only a non-empty
            // CellPhone extra gets a minimal display.
            loading.dismiss();
            String CellPhone = intent.getStringExtra("CellPhone");
            if (!TextUtils.isEmpty(CellPhone)) {
                LoadData(CellPhone);
            }
        }

    }

    /**
     * Dismisses a dialog still showing when the activity is destroyed while a load or task is in
     * progress.
     */
    @Override
    protected void onDestroy() {
        if (loading != null && loading.isShowing())
            loading.dismiss();
        super.onDestroy();
    }

    /**
     * Set only by the phone-number path and used as the recipient of the SMS invite in onClick.
     */
    private String CellPhone;

    /**
     * Shows a contact with no account: the nickname comes from the "Name" extra, the account line
     * shows the phone number, and the area and gender icon are cleared or hidden.
     */
    private void LoadData(String CellPhone) {
        holder.law_info.setVisibility(View.GONE);
        this.CellPhone = CellPhone;
        holder.tvNickName.setCompoundDrawables(null, null, null, null);

        holder.tvNickName.setText(getIntent().getStringExtra("Name"));
        holder.tvAccount.setText(" 手机号码:" + CellPhone);
        holder.tvArea.setVisibility(View.GONE);
    }

    /**
     * Binds cached data first and then decides whether the remote call is needed; the lawyer
     * record is bound from its own cache separately from the user record.
     */
    private void LoadData(final int uid) {

        // On a cache miss the remote call does all the binding, and its callbacks dismiss the
        // dialog.
        EUserInfo user = userinfo.getItem(uid);
        if (user == null)
            GetRemoteItem(uid);
        else {
            DataBind(user);
            // The age is measured against TimeHelper's clock; for example, a record updated 15000
            // ms ago gives 15000 > 10000, so it is fetched again, while one 4000 ms old keeps the
            // cached copy and closes the dialog.
            long span = com.mellatra.utils.TimeHelper.getDate().getTime()
                    - user.LastUpdated.getTime();
            if (span > 1000 * 10) {
                GetRemoteItem(uid);
            } else {
                loading.dismiss();
            }
        }
        // Set here as well, because DataBind(EUserInfo) may overwrite it with the id the record
        // carries.
        PeerUserID = uid;
        ELawyer law = lawyer.getItem(uid);
        if (law != null) {
            DataBind(law);
        }
    }

    /**
     * Fetches the lawyer's info in a single request; the response may hold Products, Lawyer and
     * UserInfo sections, and each one present is bound and then written to its local store.
     */
    public void GetRemoteItem(final int uid) {
        RequestParams params = new RequestParams();
        params.put("userid", uid);
        HttpHelper.invoke("lawyer", "getinfo", true, "", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes,
                                          Throwable throwable) {
                        loading.dismiss();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        // The body is decoded with the platform's default charset.
                        String res = new String(bytes);// 获取返回的文本信息
                        try {
                            JSONObject json = new JSONObject(res);
                            if (json != null) {
                                // A product that fails to parse is skipped and the others are
                                // still inserted; each one is tagged with the requested uid
                                // whatever its JSON says.
                                if (!json.isNull("Products")) {
                                    JSONArray arr = json
                                            .getJSONArray("Products");
                                    for (int i = 0; i < arr.length(); i++) {
                                        try {
                                            EProduct model = new EProduct(arr
                                                    .getJSONObject(i));
                                            model.UserID = uid;
                                            product.Insert(model);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    ProductBind(uid);
                                }
                                // A lawyer section is bound even when its UserID is below 1, but
                                // only stored when it is positive.
                                if (!json.isNull("Lawyer")) {
                                    ELawyer model = new ELawyer(
                                            json.getJSONObject("Lawyer"));
                                    DataBind(model);
                                    if (model != null && model.UserID > 0) {
                                        lawyer.Insert(model);
                                    }
                                }
                                // UserInfo is bound last; when its UserID is below 1, DataBind
                                // shows a message and finishes the activity.
                                if (!json.isNull("UserInfo")) {
                                    EUserInfo model = new EUserInfo(
                                            json.getJSONObject("UserInfo"));
                                    DataBind(model);
                                    if (model != null && model.UserID > 0) {
                                        userinfo.Insert(model);
                                    }
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // Reached after a parse error as well, so the dialog always closes once
                        // the response arrives.
                        loading.dismiss();
                    }
                });
    }

    /**
     * Binds the account part of the profile, or ends the screen when the record is missing or has
     * no valid id.
     */
    private void DataBind(EUserInfo model) {
        // A 404 message is passed to AnalyzeFailure for this pair of users before the activity
        // closes.
        if (model == null || model.UserID < 1) {
            showMessage("用户不存在");
            friend.AnalyzeFailure(new EMessage(404), app.getUserID(),
                    PeerUserID);
            this.finish();
        } else {
            // Takes both ids from the record, so later clicks and tasks use what the server or
            // cache returned.
            PeerUserID = model.UserID;
            PeerBUserID = model.BUserID;
            // On one's own profile there is no one to message and no friend state, and the space
            // and shop buttons are relabelled for the owner.
            if (app.getUserID() == PeerUserID) {
                holder.btn_SendMessage.setVisibility(View.GONE);
                holder.btn_space.setText("我的空间");
                holder.btn_shop.setText("我的超市");
            } else {
                EFriend _friend = friend.getItem(app.getUserID(),
                        model.UserID);
                // Falls back to the pending verification record when there is no friend record;
                // both may be null, which makes the add-friend action appear.
                if (_friend == null) {
                    _friend = friend.getVerifyItem(app.getUserID(),
                            model.UserID);
                }
                DataBind(_friend);
            }

            // The nickname falls back to the phone number when there is no real name.
            if (TextUtils.isEmpty(model.RealName)) {
                holder.tvNickName.setText(model.CellPhone);
            } else {
                holder.tvNickName.setText(Helper.getLawyerName(model.RealName));
            }
            holder.tvAccount.setText(String.format(
                    getString(R.string.account_format),
                    userinfo.getUserID(model)));
            // Only Gender 1 selects the man icon; any other value, 0 included, shows the woman
            // icon.
            int Gender = model.Gender;
            final Drawable drawable = getResources().getDrawable(
                    Gender == 1 ? R.drawable.icon_man2 : R.drawable.icon_woman2);
            // setCompoundDrawables draws nothing unless bounds are set, so the icon is fixed at 32
            // by 32 pixels.
            drawable.setBounds(0, 0, 32, 32);
            holder.tvAccount.setCompoundDrawables(null, null, drawable, null);
            holder.tvArea.setText(String.format("%1$s %2$s", model.Province,
                    model.City));
            // HeadOptions is not declared in this class, so it comes from BaseActivity; the
            // listener keeps the head image's tag in step with the load result.
            imageLoader.displayImage(Config.getUserFaceUrl(PeerUserID),
                    holder.ivHead, HeadOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                            holder.ivHead.setTag(false);
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1,
                                                      Bitmap arg2) {
                            holder.ivHead.setTag(true);
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1,
                                                    FailReason arg2) {
                            holder.ivHead.setTag(false);
                        }

                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                            holder.ivHead.setTag(false);
                        }

                    });
        }
    }

    /**
     * Decides the friend-related controls from the record linking the viewer to the peer.
     */
    public void DataBind(EFriend model) {
        if (model == null) {
            // It is removed before being added so that repeated binds do not put the same action
            // in twice.
            actionBar.removeAction(addFriend);
            actionBar.addAction(addFriend);
        } else {
            actionBar.removeAction(addFriend);
            // When the record's PeerUserID is the viewer, the Agree and Reject buttons are shown
            // instead of the add action.
            if (model.PeerUserID == app.getUserID()) {
                holder.btn_Agree.setVisibility(View.VISIBLE);
                holder.btn_Reject.setVisibility(View.VISIBLE);
            } else {
                Date date = new Date(System.currentTimeMillis());
                long timeSpan = date.getTime() - model.Updated.getTime();
                // The add action comes back only once the record is more than 300000 ms (5
                // minutes) old; a record updated 2 minutes ago keeps it hidden.
                if (timeSpan > 1000 * 60 * 5) {
                    actionBar.addAction(addFriend);
                }
            }
        }
    }

    /**
     * Starts the accept task unless one is already running; only the dialog's layout and text are
     * set here.
     */
    private void doAgree() {
        if (acceptTask == null) {
            loading.setlayoutId(com.mellatra.libs.doc.R.layout.tips_loading_small);
            loading.setText(getString(R.string.chat_friend_send_request));
            acceptTask = new AcceptTask();
            acceptTask.execute();
        }
    }

    private void doReject() {
        if (rejectTask == null) {
            loading.setlayoutId(com.mellatra.libs.doc.R.layout.tips_loading_small);
            loading.setText(getString(R.string.chat_friend_send_request));
            rejectTask = new RejectTask();
            rejectTask.execute();
        }
    }

    /**
     * Sending a request needs the viewer's own lawyer record to have bit 0x04 set in Status;
     * otherwise a warning tip is shown and no task starts.
     */
    private void doAddFriend() {
        if (addTask == null) {
            ELawyer model = app.getLawyerInfo();
            // OR-ing in 0x04 changes Status only when that bit is clear; for example Status 3
            // gives 7, which differs, so the request is refused, while Status 5 gives 5 and
            // passes.
            if (model == null || (model.Status | 0x04) != model.Status) {
                showTips(com.mellatra.core.R.drawable.tips_warning,
                        getString(R.string.account_unaudited_unavailable));
            } else {
                loading.setlayoutId(com.mellatra.libs.doc.R.layout.tips_loading_small);
                loading.setText("正在提交请求");
                loading.show();
                addTask = new AddTask();
                addTask.execute();
            }
        }
    }

    /**
     * Fills the lawyer panel; a null record hides the firm name, the panel and the auth button.
     */
    private void DataBind(ELawyer model) {
        if (model == null) {
            holder.tv_lawfirm.setVisibility(View.GONE);
            holder.law_info.setVisibility(View.GONE);
            holder.btn_auth.setVisibility(View.GONE);
        } else {
            holder.btn_auth.setVisibility(View.VISIBLE);
            // The same 0x04 bit test as in doAddFriend chooses between a disabled and an enabled
            // auth button.
            if ((model.Status | 0x04) != model.Status) {
                holder.btn_auth.setText("未认证");
                holder.btn_auth.setEnabled(false);
            } else {
                holder.btn_auth.setText("律伴认证");
                holder.btn_auth.setEnabled(true);
            }
            holder.law_info.setVisibility(View.VISIBLE);
            holder.tv_lawfirm.setVisibility(View.VISIBLE);
            holder.tv_lawfirm.setText(model.LawFirmName);

            // Column ids are turned into readable names by the lawyer store; with no ids the
            // profession line is hidden.
            if (TextUtils.isEmpty(model.ColumnIds)) {
                holder.tv_law_profession.setVisibility(View.GONE);
            } else {
                holder.tv_law_profession.setText(lawyer.getColumnNames(model.ColumnIds, ""));
                holder.tv_law_profession.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(model.ImportantCase)) {
                holder.ll_law_important_case.setVisibility(View.GONE);
                holder.tv_law_important_case.setVisibility(View.GONE);
            } else {
                holder.tv_law_important_case.setText(model.ImportantCase);
                holder.tv_law_important_case.setVisibility(View.VISIBLE);
                holder.ll_law_important_case.setVisibility(View.VISIBLE);
            }

            // A two-line HTML template used by the three stat views: the label in grey above the
            // value in red.
            String _tmp = "<font color=\"#cccccc\">%1$s</font><br /><font color=\"#ff0000\">%2$s</font>";
            // A LawyerLevel of 0 or less shows "-" instead of looking up a type name; WorkAge
            // below uses the same rule.
            holder.tv_law_type.setText(Html.fromHtml(String.format(
                    _tmp,
                    getString(R.string.law_user_type),
                            model.LawyerLevel > 0 ?
                                    lawyer.getLawyerType(model.LawyerLevel) : "-"
            )));
            holder.tv_law_workage.setText(Html.fromHtml(String.format(
                    _tmp,
                    getString(R.string.law_user_workage),
                            model.WorkAge > 0 ?
                                    lawyer.getWorkAge(model.WorkAge) : "-"
            )));

            // TaskCount is shown as it is, 0 included, because %2$s formats the boxed int.
            holder.tv_task_count.setText(Html.fromHtml(String.format(
                    _tmp,
                    "受理订单",
                    model.TaskCount
                    )));

            if(TextUtils.isEmpty(model.Description)){
                holder.ll_description.setVisibility(View.GONE);
            }else{
                holder.tv_description.setText(model.Description);
            }

            ProductBind(model.UserID);
        }
    }

    private void ProductBind(int uid) {
    }

    /**
     * Lets the scroll view take focus ahead of its children, so a focused child such as the
     * service list does not pull the scroll position down to itself.
     */
    public void disableAutoScrollToBottom() {
        holder.scrollView1.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        holder.scrollView1.setFocusable(true);
        holder.scrollView1.setFocusableInTouchMode(true);
    }

    /**
     * Undoes disableAutoScrollToBottom and also clears any touch listener on the scroll view.
     */
    public void enableChildAutoScrollToBottom() {
        // 允许内部消化触屏事件，即事件不被外部获取
        holder.scrollView1.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        holder.scrollView1.setFocusable(false);
        holder.scrollView1.setFocusableInTouchMode(false);
        holder.scrollView1.setOnTouchListener(null);
    }

    /**
     * Dispatches the tap by view id; the message and vote paths depend on ids that earlier binding
     * has set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doInvite:
                // Opens the SMS app addressed to the phone number saved by LoadData(String), with
                // a share text that ends in the viewer's own user id.
                Uri smsToUri = Uri.parse("smsto:" + CellPhone);
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                intent.putExtra(
                        "sms_body",
                        "分享一款法律服务产品(律伴)给亲,用后感:海量精细行业划分客户资源和各领域专业律师,值得看看.下载地址:http://download.example/downlawyer/ 记得安装后加我的律伴号："
                                + app.getUserID());
                startActivity(intent);
                break;
            case R.id.btn_SendMessage:
                ELawyer model = app.getLawyerInfo();
                // Chat uses the same 0x04 Status bit check on the viewer's own lawyer record as
                // adding a friend.
                if (model == null || (model.Status | 0x04) != model.Status) {
                    showTips(com.mellatra.core.R.drawable.tips_warning,
                            getString(R.string.account_unaudited_unavailable));
                } else {
                    intent = new Intent(this,
                            DialogActivity.class);
                    intent.putExtra("GroupID", 0);
                    intent.putExtra("DestUserName",
                            holder.tvNickName.getText().toString());
                    // The chat screen gets the displayed nickname and the peer id, and GroupID 0.
                    intent.putExtra("DestUserID", PeerUserID);
                    startActivity(intent);
                }
                break;
            case R.id.btn_Agree:
                doAgree();
                break;
            case R.id.btn_Reject:
                doReject();
                break;
            case R.id.btn_space:
                intent = new Intent(this, ListActivity.class);
                intent.putExtra("UserID", PeerUserID);
                startActivity(intent);
                break;
            case R.id.btn_vote:
                Bundle data = new Bundle();
                data.putString(
                        "entry",
                        com.mellatra.Config.getApiUrl()
                                + "activity?method=getcurrent"
                );
                data.putString("avatarUri",
                        com.mellatra.Config.getAvatarUri()
                );
                // The vote keyword prefers PeerBUserID; with BUserID 0 and UserID 57 the keyword
                // is "57".
                data.putString("keyword",
                        PeerBUserID > 0 ? String.valueOf(PeerBUserID)
                                : String.valueOf(PeerUserID)
                );
                // The vote list runs as a plugin through the application object rather than as an
                // activity in this package.
                app.RunPlugins("com.mellatra.plugin.activity",
                        "com.mellatra.plugin.activity.VoteListActivity", data);
                break;
            case R.id.btn_shop:
                intent = new Intent(this,
                        com.mellatra.lawshop.DetailsActivity.class
                );
                intent.putExtra("UserID", PeerUserID);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * Accepts the peer's request off the main thread; a null message means no result, and then
     * nothing is shown.
     */
    public class AcceptTask extends AsyncTask<Void, Void, Boolean> {
        EMessage msg = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            msg = friend.doAccept(app.getUserID(), PeerUserID);
            return msg != null ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clears the guard field first so a new accept can start even if later steps in this
            // method throw.
            acceptTask = null;
            if (loading != null && loading.isShowing())
                loading.dismiss();
            if (result) {
                // A code other than 200 is passed to AnalyzeFailure before the message is shown,
                // and the profile is then reloaded so the buttons match the new friend state.
                if (msg.Code != 200) {
                    friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
                }
                showMessage(msg.Message);
                LoadData(PeerUserID);
            }
        }
    }

    /**
     * Sends a friend request off the main thread; like the other tasks it reloads the profile
     * after any non-null reply.
     */
    public class AddTask extends AsyncTask<Void, Void, Boolean> {
        EMessage msg = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            msg = friend.doAdd(app.getUserID(), PeerUserID);
            return msg != null ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            addTask = null;
            if (loading != null && loading.isShowing())
                loading.dismiss();
            if (result) {
                if (msg.Code != 200) {
                    friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
                }
                // The toast shows a success icon only for code 200 and an error icon for any other
                // code.
                TipsToast.makeText_2(context, msg.Message, Toast.LENGTH_SHORT)
                        .setIcon(
                                msg.Code == 200 ? R.drawable.icon_ok_white_72
                                        : R.drawable.icon_error_white_72)
                        .show();

                LoadData(PeerUserID);
                // Removed after the reload, so the action stays hidden whatever the reload's
                // friend binding decided.
                actionBar.removeAction(addFriend);
            }
        }
    }

    /**
     * Rejects the peer's request; unlike the other tasks it shows no message, and only reloads the
     * profile.
     */
    public class RejectTask extends AsyncTask<Void, Void, Boolean> {
        EMessage msg = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            msg = friend.doReject(app.getUserID(), PeerUserID);
            return msg != null ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            rejectTask = null;
            if (loading != null && loading.isShowing())
                loading.dismiss();
            if (result) {
                if (msg.Code != 200) {
                    friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
                }
                LoadData(PeerUserID);
            }
        }
    }

    /**
     * Action-bar item added by onCreate only on one's own profile; it opens the screen for editing
     * one's own info.
     */
    public class ModifyAction extends ActionBar.AbstractAction {
        public ModifyAction() {
            super(0, R.string.user_modify);
        }

        @Override
        public void performAction(View view) {
            Intent intent = new Intent(LawyerDetailsActivity.this,
                    MyInfoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Action-bar item whose tap goes through doAddFriend, so the Status check and the
     * one-task-at-a-time guard still apply.
     */
    public class doAddFriendAction extends ActionBar.AbstractAction {
        public doAddFriendAction() {
            super(0, R.string.friend_add);
        }

        @Override
        public void performAction(View view) {
            doAddFriend();
        }
    }
}
