/*
 * Application object that restores the signed-in user from the "UserInfo" preferences at start,
 * registers Xiaomi push, sets up the image loader, and after a 4-second delay starts the
 * background service, the upload queue and a remote config fetch. A two-level registry of Handlers
 * lets screens subscribe under a channel key, and SendMessage fans a Bundle or object out to every
 * Handler under that key with a 100 ms delay. Two timers post to PushHandler, which rereads the
 * user from preferences and, for message 2, loads the user's base data, tasks and profile on an
 * AsyncTask, then stops the second timer and notifies the task and friend handlers. Logout undoes
 * the push alias and tags, remembers a fallback user id in the default preferences and clears the
 * user preferences. doUpload drains the upload queue one item at a time, calling itself again
 * after each success, failure or skipped item.
 */
package com.mellatra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.qiniu.CallBack;
import com.qiniu.CallRet;
import com.qiniu.PutExtra;
import com.qiniu.PutPolicy;
import com.qiniu.QiniuHelper;
import com.qiniu.UploadCallRet;
import com.mellatra.bll.AppInfo;
import com.mellatra.bll.BackgroundInvokeService;
import com.mellatra.bll.Config;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.ServiceType;
import com.mellatra.bll.Task;
import com.mellatra.bll.UploadItem;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.BaseApplication;
import com.mellatra.lawyer.law.LaunchActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.model.EConfig;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ERequest;
import com.mellatra.model.EUploadItem;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyApplication extends BaseApplication {
    private final String TAG = MyApplication.class.getSimpleName();
    /**
     * Push credentials handed to MiPushClient.registerPush in onCreate.
     */
    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
    private AppInfo appinfo;
    private UploadItem upload;
    private SharedPreferences user_shp;
    private int ID;
    private ELawyer LawyerInfo;
    public ApplicationInfo applicationInfo;
    /**
     * Cached user id, set by setUserID, onCreate and every PushHandler message, and zeroed by
     * Logout; getUserID does not read it.
     */
    private int UserID;
    /**
     * Defaults to 11 when nothing is stored; the value 21 makes InitUserData query tasks by lawyer
     * instead of by user.
     */
    private int UserRole;
    private Handler handler2 = null;
    /**
     * Receives Define.DATA_CHANGE once a user data load finishes, if one is set.
     */
    private Handler FriendHandler = null;
    /**
     * Created while the application object is built on the main thread, so the delayed start-up
     * Runnable in onCreate runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Ids below 1 are ignored, so a zero id never becomes a push alias; the id is not written to
     * preferences here.
     */
    public void setUserID(int UserID) {
        if (UserID < 1)
            return;
        this.UserID = UserID;
        addAlias(this.UserID);

    }

    /**
     * Reads the preferences on every call and returns 0 when no user is stored, so it can differ
     * from the cached field.
     */
    public int getUserID() {

        return user_shp.getInt("UserID", 0);
    }

    public String getMetaData(String Key) {

        // applicationInfo stays null when the package lookup in onCreate failed; then "" is
        // returned.
        if (applicationInfo == null)
            return "";
        return applicationInfo.metaData.getString(Key);
    }

    public EAppInfo getAppInfo() {
        return this.appinfo.getItem();
    }

    /**
     * 标记是否正在加载用户数据
     */
    private boolean Initing;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int CurrentTaskID;
    /**
     * Outer key is a message channel such as Define.HANDLER_TASK, inner key a subscriber id; each
     * pair holds one Handler.
     */
    LongSparseArray<LongSparseArray<Handler>> Handlers = new LongSparseArray<LongSparseArray<Handler>>();
    /**
     * In-memory key-value store shared by all screens; its contents are lost when the process
     * ends.
     */
    public Map<String, Object> HashData = new HashMap<String, Object>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first so every activity created afterwards is recorded for LauncherExists.
        registerActivityLifecycleCallbacks(activityWatcher);
        try {
            // GET_META_DATA is needed for the metaData bundle to be filled; if the lookup fails
            // the meta getters return "" or false.
            applicationInfo = this.getPackageManager().getApplicationInfo(
                    this.getPackageName(), PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 获取远程服务类型
        ServiceType.getInstance(this).getRemoteData();
        Helper.setPackageName("com.mellatra.lawyer.law");
        user_shp = this.getSharedPreferences("UserInfo", MODE_PRIVATE); // 上下文对象，存储模式
        // A stored id of 0 means nobody is signed in.
        UserID = user_shp.getInt("UserID", 0);
        UserRole = user_shp.getInt("UserRole", 11);
        appinfo = new AppInfo(this);
        // 注册推送服务
        MiPushClient.registerPush(this, APP_ID, APP_KEY);
        // Only a stored user gets a push alias and the reload timers.
        if (this.UserID > 0) {
            this.setUserID(this.UserID);
            this.ReInitData();
        }

        // 打开Log
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        };
        Logger.setLogger(this, newLogger);
        // 初始化图片下载组件
        initImageLoader(getApplicationContext());
        // Must exist before the delayed Runnable below calls doUpload.
        upload = new UploadItem(this);

        // Start-up work is deferred by 4 * 1000 = 4000 ms.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                //execute the task
                new BackgroundInvokeService(MyApplication.this);
                doUpload();
                Config cfg = new Config(MyApplication.this);
                // Several config keys are fetched in one call as a comma-separated list.
                cfg.getRemoteDataThread("task_config,law_config_v1,law_config_v2");

            }
        }, 4 * 1000);

    }

    // 初始化图片下载组件
    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you
        // may tune some of them,
        // or you can create default configuration by
        // ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }


    private Timer timer1 = null;
    private Timer timer2 = null;

    /**
     * Cancelling the old timers first keeps repeated calls from stacking extra schedules.
     */
    public void ReInitData() {
        if (timer1 != null) {
            timer1.cancel();
        }
        if (timer2 != null) {
            timer2.cancel();
        }

        timer1 = new Timer();
        // Posts what 1 after 2 s and then every 3 s; for what 1 PushHandler only rereads the user
        // id and role from preferences.
        timer1.schedule(new TimerTask() {
            public void run() {
                final Message message = new Message();
                message.what = 1;
                // The timer runs on its own thread; sending to PushHandler moves the work to the
                // thread that created the application.
                PushHandler.sendMessage(message);

            }

        }, (long) (2 * 1000), (long) (3 * 1000));// 每3秒执行一次
        timer2 = new Timer();
        // Posts what 2 after 3 s and then every 5 s until onPostExecute cancels it.
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                final Message message = new Message();
                message.what = 2;
                PushHandler.sendMessage(message);
            }
        }, 3 * 1000, 5 * 1000);
    }

    /**
     * Initing blocks overlapping loads: if the first tick at 3 s starts a load that takes 7 s, the
     * tick at 8 s returns here at once.
     */
    public void InitUserData(final int UserID) {
        if (UserID < 1 || Initing == true)
            return;

        Initing = true;
        final Task task = new Task(this);
        final UserInfo userinfo = new UserInfo(this);

        AsyncTask<Void, Void, Boolean> loadexpandView = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onCancelled() {

            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                try {
                    userinfo.getBaseData(UserID);

                    ERequest request = new ERequest();
                    // Asks for ten tasks; lawyers are queried by LawyerID, everyone else by
                    // UserID.
                    request.PageSize = 10;
                    if (UserRole == 21)
                        request.LawyerID = UserID;
                    else
                        request.UserID = UserID;

                    request.IsHistory = -1;
                    // The remote task list is fetched only when no tasks are stored locally.
                    if (task.getItems(request).size() < 1) {
                        task.getRemoteData(request);
                    }

                    // Profile and head image are fetched only when the user is not cached locally.
                    if (userinfo.getItem(UserID) == null) {
                        userinfo.getRemoteItem(UserID);
                        userinfo.getUserHead(UserID);
                    }

                    return true;

                } catch (Exception e) {
                    // Any failure yields false, but onPostExecute still runs and clears Initing.
                    e.printStackTrace();
                }
                return false;

            }

            protected void onPostExecute(Boolean result) {

                // 完成更新

                Initing = false;
                // Stops further loads after the first completion, whether it succeeded or not;
                // timer1 keeps running.
                timer2.cancel();
                if (FriendHandler != null) {
                    FriendHandler.sendEmptyMessage(Define.DATA_CHANGE);
                }
                Bundle Data = new Bundle();
                Data.putInt("Method", Define.TASK_RELOAD);
                // Task screens are told to reload whatever the result was.
                SendMessage(Define.HANDLER_TASK, Data);
                Fetch.Debug(TAG, "获取用户数据完成");

            }
        };

        loadexpandView.execute();
    }

    /**
     * 发送消息
     */
    public void SendMessage(long key, int Method) {
        // Wraps the method code in a Bundle under "Method", the key the Bundle overload logs and
        // receivers read.
        Bundle Data = new Bundle();
        Data.putInt("Method", Method);
        SendMessage(key, Data);
    }

    /**
     * 发送消息
     */
    public void SendMessage(long key, Bundle Data) {
        Fetch.Debug(TAG, "方法" + Data.getInt("Method"));
        // getHandler returns an empty array for an unknown key, so nothing is sent.
        for (Handler handler : getHandler(key)) {
            Message message = new Message();
            // Each Handler gets its own clone, so one receiver changing the Bundle does not affect
            // the others.
            message.setData((Bundle) Data.clone());
            handler.sendMessageDelayed(message, 100);
            Fetch.Debug(TAG, "Fragment " + handler.hashCode());
        }

    }

    /**
     * 发送消息
     */
    public void SendMessage(long key, Object obj) {
        for (Handler handler : getHandler(key)) {
            Message message = Message.obtain();
            // The same object reaches every Handler without being copied.
            message.obj = obj;
            handler.sendMessageDelayed(message, 100);
            Fetch.Debug(TAG, "Fragment " + handler.hashCode());
        }

    }

    @SuppressLint("HandlerLeak")
    Handler PushHandler = new Handler() {

        // Rereading the preferences each tick picks up a login stored elsewhere; an id of 0 makes
        // InitUserData return at once.
        public void handleMessage(Message msg) {
            user_shp = MyApplication.this.getSharedPreferences("UserInfo",
                    MODE_PRIVATE); // 上下文对象，存储模式
            UserID = user_shp.getInt("UserID", 0);
            UserRole = user_shp.getInt("UserRole", 11);

            switch (msg.what) {
                // 下面是本地通知内容 ,根据不同的消息状态).做不同的处理
                case 2:
                    InitUserData(UserID);
                    break;
            }
            super.handleMessage(msg);

        }
    };

    /**
     * 开启关闭推送服务
     */
    public void setPushAgentEnable(boolean value) {
        if (value) {
            MiPushClient.resumePush(this, null);
        } else {
            MiPushClient.pausePush(this, null);
        }
    }

    /**
     * 登出
     */
    public void Logout(int MsgID) {
        // Does nothing when nobody is signed in.
        if (UserID < 1)
            return;
        if (HttpHelper.cookieStore != null) {
            // Dropping the HTTP cookies ends the server session on this device.
            HttpHelper.cookieStore.clear();
        }
        removeAlias(UserID);
        removeTag("lawyer");
        removeTag("sandbox");
        // Column tags come from the cached lawyer info; null means there are none to unsubscribe.
        String[] columnTags = Lawyer.getInstance(this).getColumnTags(this.getLawyerInfo());

        if (columnTags != null) {
            removeTag(columnTags);
        }
        Fetch.Debug(TAG, "开始登出" + UserID);

        // 删除用户数据

        EUserInfo eUserInfo = UserInfo.getInstance(this).getItem(UserID);
        // Chooses the id to remember: the profile's BUserID when positive, else the profile's
        // UserID, else the current id; for user 42 with BUserID 7, 7 is saved.
        int BUserID = UserID;
        if (eUserInfo == null) {
            BUserID = UserID;
        } else if (eUserInfo.BUserID > 0) {
            BUserID = eUserInfo.BUserID;
        } else {
            BUserID = eUserInfo.UserID;
        }

        Fetch.Debug(TAG, "保存ID " + BUserID);

        // Stored in the default preferences, not in "UserInfo", so it survives the clear below;
        // commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt("UserID", BUserID).commit();

        removeAlias(UserID);
        // Wipes UserID and UserRole so the next start finds no signed-in user.
        user_shp.edit().clear().commit();
        UserID = 0;
        // A MsgID of 0 or less sends nothing to the home screen.
        if (MsgID > 0) {
            SendMessage(Define.HANDLER_HOME, MsgID);
        }
        setPushAgentEnable(false);
    }

    // 订阅
    public void AddTag(String... Tags) {
        // A null array is ignored, null entries are skipped, and each subscribe failure is caught
        // so the remaining tags are still processed.
        if (Tags == null)
            return;

        for (String tag : Tags) {
            // 订阅标签
            if (tag != null) {
                try {
                    MiPushClient.subscribe(this, tag, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 退订
    public void removeTag(String... Tags) {
        // Same rules as AddTag: null array ignored, null tags skipped, each failure caught.
        if (Tags == null)
            return;

        for (String tag : Tags) {
            // 退订标签
            if (tag != null) {
                try {
                    MiPushClient.unsubscribe(this, tag, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 取消别名
    public void removeAlias(int id) {
        // Aliases are the user id as a decimal string, matching addAlias.
        MiPushClient.unsetAlias(this, String.valueOf(id), null);
    }

    // 设置别名
    public void addAlias(int id) {
        MiPushClient.setAlias(this, String.valueOf(id), null);
    }

    public int getID() {
        return ID;
    }

    public void setID(int iD) {
        ID = iD;
    }

    public Handler getFriendHandler() {
        return FriendHandler;
    }

    public void setFriendHandler(Handler friendHandler) {
        FriendHandler = friendHandler;
    }

    /**
     * Copies the inner map into an array in ascending subscriber-id order; an unknown key gives an
     * empty array, never null.
     */
    public Handler[] getHandler(long key) {
        Fetch.Debug("Handler", "Get Handler Key is " + key);
        Handler[] List = null;
        LongSparseArray<Handler> tmp;
        tmp = Handlers.get(key);
        if (tmp != null) {
            List = new Handler[tmp.size()];
            for (int i = 0; i < tmp.size(); ++i) {
                List[i] = tmp.get(tmp.keyAt(i));
            }
            Fetch.Debug("Handler",
                    "Get Handler Key is " + key + " Length " + List.length);
            return List;
        }
        return new Handler[] {};
    }

    /**
     * The inner map is created on first use; an id already present keeps its first Handler and the
     * new one is dropped, so replacing one requires removeHandler first.
     */
    public void setHandler(long key, long id, Handler handler) {
        Fetch.Debug("Handler", "Add Handler Key is " + key + " id is " + id);
        LongSparseArray<Handler> tmp = null;

        tmp = Handlers.get(key);
        if (tmp == null) {
            tmp = new LongSparseArray<Handler>();
            Handlers.put(key, tmp);
        }

        if (tmp.get(id) == null)
            tmp.put(id, handler);

        Fetch.Debug("Handler", String.format(
                "Handlers Length %1$d Key Length %2$d", Handlers.size(),
                tmp.size()));

    }

    /**
     * Unknown keys or ids are ignored, and an inner map emptied here stays in Handlers.
     */
    public void removeHandler(long key, long id) {
        Fetch.Debug("Handler", "Remove Handler Key is " + key + " id is " + id);
        LongSparseArray<Handler> tmp = null;

        tmp = Handlers.get(key);
        if (tmp != null) {

            tmp.remove(id);
            Fetch.Debug("Handler", String.format(
                    "Handlers Length %1$d Key Length %2$d", Handlers.size(),
                    tmp.size()));
        }

    }

    public int getCurrentTaskID() {
        return CurrentTaskID;
    }

    public void setCurrentTaskID(int currentTaskID) {
        CurrentTaskID = currentTaskID;
    }

    /**
     * Only stored and returned here.
     */
    private boolean Receiving = false;

    public boolean getReceiving() {
        return Receiving;
    }

    public void setReceiving(boolean value) {
        Receiving = value;
    }

    /**
     * 开始上传操作
     */
    public void doUpload() {
        try {
            // A null item means the queue is empty and ends the chain.
            final EUploadItem model = upload.getUploadItem();
            if (model == null) {
                return;
            }
            // Items of any other kind get status 8 and are skipped, then the next item is taken.
            if (model.Kind != 1) {
                model.Status = 8;
                upload.Update(model, "", "Status", "");
                doUpload();
                return;
            }
            PutExtra extra = new PutExtra();
            extra.params = new HashMap<String, String>();

            List<String> _par = new ArrayList<String>();

            // 增加
            if (model.Args != null && !TextUtils.isEmpty(model.Args)) {
                // Args has the form "id=5&x"; only pairs with exactly one "=" are kept, giving
                // param "v:id" = "5" and callback part "id=5".
                String[] argList = TextUtils.split(model.Args, "&");
                for (String item : argList) {
                    String[] arg = TextUtils.split(item, "=");
                    if (arg.length == 2) {
                        extra.params.put("v:" + arg[0], arg[1]);
                        _par.add(String.format("%1$s=%2$s", arg[0], arg[1]));
                    }
                }
            }

            extra.params.put("FileIndex", String.valueOf(model.FileIndex));
            _par.add(String.format("%1$s=%2$s", "FileIndex", model.FileIndex));
            _par.add("method=cloud_upload");
            // The upload service substitutes its bucket and key for these variables when it calls
            // back.
            _par.add("bucket=$(bucket)");
            _par.add("key=$(key)");
            Fetch.Debug(TAG, "开始上传" + model.FilePath);
            PutPolicy putPolicy = new PutPolicy("upload-bucket");
            putPolicy.callbackUrl = com.mellatra.Config.getApiUrl() + "Article";
            // For the example above the body is
            // "id=5&FileIndex=2&method=cloud_upload&bucket=$(bucket)&key=$(key)" when FileIndex is
            // 2.
            putPolicy.callbackBody = TextUtils.join("&", _par);
            Fetch.Debug(TAG, putPolicy.callbackBody);

            QiniuHelper.putFile(model.FilePath, putPolicy, new CallBack() {

                @Override
                public void onSuccess(UploadCallRet ret) {
                    // Status 0x20 records success before the next item is started.
                    model.Status = 0x20;
                    upload.Update(model, "", "Status", "");
                    Fetch.Debug(TAG, "上传成功");
                    Fetch.Debug(TAG, ret.getResponse());
                    doUpload();
                }

                @Override
                public void onProcess(long current, long total) {

                }

                @Override
                public void onFailure(CallRet ret) {
                    // The retry count is stored before moving on; what getUploadItem returns next
                    // decides whether this item is tried again.
                    model.Retry++;
                    upload.Update(model, "", "Retry", "");
                    doUpload();
                    Fetch.Debug(TAG, "上传失败");
                    Fetch.Debug(TAG, ret.getResponse());
                }
            }, extra);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only when a running process has this pid and a name equal to the package name, that is,
     * the main process.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am
                .getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public ELawyer getLawyerInfo() {
        return LawyerInfo;
    }

    public void setLawyerInfo(ELawyer lawyerInfo) {
        LawyerInfo = lawyerInfo;
    }

    // hash数据存取
    public String getHashData(String key) {
        // A missing key or a null value yields "".
        Object value = this.HashData.get(key);
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    // hash数据存取
    public void setHashData(String key, Object Value) {
        this.HashData.put(key, Value);
    }

    // /消息同步Handler
    public void setHandler2(Handler handler) {
        this.handler2 = handler;
    }

    /**
     * 获取消息同步Handler
     */
    public Handler getHandler2() {
        return this.handler2;
    }

    /**
     * The context's application object must be a MyApplication, or the cast throws.
     */
    public static MyApplication getInstance(Context context) {
        return (MyApplication) context.getApplicationContext();
    }

    /** The stored user id (as getUserID) is set, and the push alias follows it. */
    @Override
    public void setUserid(long userid) {
        super.setUserid(userid);
        setUserID((int) userid);
    }

    public void setUserid(Long userid) {
        // A null id becomes 0, which setUserID then ignores.
        setUserid(userid == null ? 0L : userid.longValue());
    }

    /** True when the manifest meta-data "NewVersion" turns on the server-directory (new API) screens. */
    public boolean isNewVersion() {
        return applicationInfo != null && applicationInfo.metaData != null
                && applicationInfo.metaData.getBoolean("NewVersion");
    }

    /** The update file under StaticUrl/cache/: the file that Fetch.UpdateInfo names. */
    public String getUpdateInfo() {
        // Keeps the text after the last slash, so "a/cache/upd.json" gives "upd.json"; with no
        // slash the whole string is returned.
        return Fetch.UpdateInfo.substring(Fetch.UpdateInfo.lastIndexOf('/') + 1);
    }

    /** The bll.Config key of this app's own settings, from the manifest meta-data "ConfigKey". */
    public String getConfigKey() {
        return getMetaValue("ConfigKey");
    }

    private String getMetaValue(String key) {
        // Yields "" when the package info or its meta-data is missing; non-string values are
        // turned into text.
        Object value = applicationInfo == null || applicationInfo.metaData == null ? null
                : applicationInfo.metaData.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Returns the versionCode of the installed package, or 0 if the lookup fails.
     */
    public int getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** One value of a stored bll.Config entry, or "" when there is none. */
    public String getConfigValue(String ConfKey, String name) {
        // A missing entry, or a name that is absent or not readable as a string, gives "".
        EConfig conf = Config.getInstance(this).getItem(ConfKey);
        try {
            return conf == null ? "" : conf.getString(name);
        } catch (JSONException e) {
            return "";
        }
    }

    public void removeHashData(String key) {
        this.HashData.remove(key);
    }

    private String Regid;

    /** The push registration id this device got. */
    public void setRegid(String regid) {
        this.Regid = regid;
    }

    /**
     * Holds every activity that is created but not yet destroyed.
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    /** Whether a launcher screen (LaunchActivity or MainActivity) is open in the app. */
    public boolean LauncherExists() {
        // Only activities created after onCreate registered activityWatcher are seen.
        for (Activity activity : activities) {
            if (activity instanceof MainActivity || activity instanceof LaunchActivity)
                return true;
        }
        return false;
    }

    /**
     * Only creation and destruction matter for the activity list, so the other callbacks are
     * empty.
     */
    private final ActivityLifecycleCallbacks activityWatcher = new ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

}
