/*
 * Provides the shared base for the app's activities. onCreate loads the UserInfo and default
 * preferences, reads the stored session id, creates the HTTP helper and loading dialog, and then
 * syncs the auto-login setting. That order matters because the sync writes into the preferences
 * just loaded. Subclasses reuse helpers for opening URLs in WebViewActivity, toasts and tips,
 * hiding the keyboard, and sending bundles to handlers registered on the application. GoTo wraps a
 * request so a loading dialog covers it and closes on every outcome. The tip toast is static, so
 * all activities built on this class share one instance.
 */
package com.mellatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.Helper;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import org.apache.http.Header;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class BaseActivity extends Activity {

    /**
     * Used as the log tag in GoTo.
     */
    protected String TAG = BaseActivity.class.getName();
    public String PageName = "BaseActivity";
    protected HttpUtils httpUtils;
    protected LoadingDialog loading;
    /**
     * Both are set in ReLoadSharedPreferences and are null until onCreate has run it, so
     * InitSetting must come after it.
     */
    public SharedPreferences user_shp, default_shp;
    /**
     * Holds an empty string, not null, when no session has been stored.
     */
    public String SessionID;
    public MyApplication app;
    /**
     * Static, so a tip shown from one activity can be reused and updated by the next; it outlives
     * any single activity.
     */
    private static TipsToast tipsToast;

    public DisplayImageOptions HeadOptions = Config.getHeadOption();
    public DisplayImageOptions ImageOptions = Config.getImageOption();

    /**
     * Tags the target view with Boolean true only after a completed load; start, failure and
     * cancel reset it to false. A caller can therefore read getTag() to tell whether the view
     * currently shows a loaded image.
     */
    public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if (view != null) view.setTag(false);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (view != null) view.setTag(false);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (view != null) view.setTag(true);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            if (view != null) view.setTag(false);
        }
    };


    /**
     * The window token comes from the focused view, so nothing is hidden when no view has focus.
     */
    public void closeInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void doOpenUrl(String Url) {
        doOpenUrl(Url, true);
    }

    /**
     * WebViewActivity receives the address as the "Url" extra and the cache choice as "UseCache";
     * the one-argument overload passes true.
     */
    public void doOpenUrl(String Url, Boolean UseCache) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("Url", Url);
        intent.putExtra("UseCache", UseCache);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Copies the AutoLogin flag from the default preferences into the UserInfo preferences. When
     * auto-login is on, it also forces SavePassword to true, but it never clears SavePassword when
     * auto-login is off.
     */
    private void InitSetting() {
        app = (MyApplication) getApplication();
        SharedPreferences.Editor editor = user_shp.edit();
        editor.putBoolean("AutoLogin", default_shp.getBoolean("AutoLogin", false));
        if (default_shp.getBoolean("AutoLogin", false)) {
            editor.putBoolean("SavePassword", true);
        }
        // commit writes synchronously, so the values are on disk before onCreate returns.
        editor.commit();
    }

    /**
     * Public so a subclass can re-read the stored session after another screen has changed it.
     */
    public void ReLoadSharedPreferences() {
        user_shp = getSharedPreferences("UserInfo", 0);
        default_shp = PreferenceManager.getDefaultSharedPreferences(this);
        SessionID = user_shp.getString("SessionID", "");
    }

    /**
     * A null message is ignored; the application context keeps the toast independent of this
     * activity's lifetime.
     */
    protected void showMessage(String message) {
        if (message != null)
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReLoadSharedPreferences();
        httpUtils = HttpUtils.getInstance(BaseActivity.this);
        loading = new LoadingDialog(this);
        InitSetting();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Dismisses a loading dialog that is still showing as the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Action-bar button with a left-arrow icon that closes the current activity.
     */
    public class BackAction extends ActionBar.AbstractAction {
        public BackAction() {
            super(R.drawable.arrow_left);
        }

        @Override
        public void performAction(View view) {
            finish();
        }
    }

    /**
     * Each handler registered under the key gets its own Message, because a single Message can
     * only be queued once. Every handler receives the same bundle 100 ms later.
     */
    public void SendMessage(long key, Bundle bundle) {
        for (Handler handler : app.getHandler(key)) {
            Message msg = new Message();
            msg.setData(bundle);
            handler.sendMessageDelayed(msg, 100);
        }
    }


    /**
     * On the first call it creates the shared toast with these messages. Later calls reuse it,
     * cancelling it first only below API level 14, then set the icon and text of the visible
     * toast.
     */
    public void showTips(int resId, String messages) {
        if (null != tipsToast) {
            if (Build.VERSION.SDK_INT < 14) {
                tipsToast.cancel();
            }
        } else {
            tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(), messages, 1);
        }
        tipsToast.show();
        tipsToast.setIcon(resId);
        tipsToast.setText(messages);
    }

    /**
     * Any exception from the dialog is printed and swallowed, so callers can invoke this from any
     * callback.
     */
    private void hideLoading() {
        try {
            if (loading != null) {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null uri is only logged. Otherwise the wrapper shows the loading dialog on start
     * and hides it before forwarding each result to the optional handler. On failure it also shows
     * the network-failure tip after the handler has run.
     */
    public void GoTo(String uri, final ResponseHandler hander) {
        if (TextUtils.isEmpty(uri)) {
            Helper.Debug(TAG, "Uri 为空");
            return;
        }
        try {
            httpUtils.get("goto", uri, null, true, new ResponseHandler() {
                @Override
                public void onStart() {
                    if (loading != null) {
                        loading.setText("请稍候...");
                        loading.show();
                    }
                    if (hander != null) {
                        hander.onStart();
                    }
                }

                @Override
                public void onNext(Next next) {
                    hideLoading();
                    if (hander != null) {
                        hander.onNext(next);
                    }
                }

                @Override
                public void onSuccess(Response response, String ref) {
                    hideLoading();
                    if (hander != null) {
                        hander.onSuccess(response, ref);
                    }
                }

                @Override
                public void onSuccess(Response response, String ref, String link) {
                    hideLoading();
                    if (hander != null) {
                        hander.onSuccess(response, ref, link);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                    hideLoading();
                    if (hander != null) {
                        hander.onFailure(statusCode, headers, bytes, error);
                    }
                    showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
