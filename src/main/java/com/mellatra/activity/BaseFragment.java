/*
 * Gives fragments the same base setup as BaseActivity. onCreate reads the UserInfo and default
 * preferences, the stored session id, the UserInfo instance and the application object from the
 * host activity. It also offers the shared image-loading listener, a back action, URL opening in
 * WebViewActivity, tips and short toasts.
 */
package com.mellatra.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.lib.R;
import com.mellatra.widget.TipsToast;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class BaseFragment extends Fragment {
    /**
     * Same "UserInfo" preference file that BaseActivity reads, so both see the same SessionID.
     */
    protected SharedPreferences user_shp, default_shp;
    protected String SessionID;
    protected UserInfo userinfo;
    protected MyApplication app;
    protected DisplayImageOptions HeadOptions = Config.getHeadOption();
    protected DisplayImageOptions ImageOptions = Config.getImageOption();
    /**
     * Separate from BaseActivity's static toast, so fragments and activities each keep their own
     * tip instance.
     */
    private static TipsToast tipsToast;

    /**
     * Marks a view's tag true only after a completed load, and false on start, failure or cancel.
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
     * Finishes the host activity rather than popping the fragment.
     */
    public class BackAction extends ActionBar.AbstractAction {
        public BackAction() {
            super(R.drawable.arrow_left);
        }

        @Override
        public void performAction(View view) {
            getActivity().finish();
        }
    }

    /**
     * Everything here reads through getActivity(), which is attached by the time onCreate runs, so
     * these fields are ready for onCreateView and later callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getActivity().getApplication();
        user_shp = getActivity().getSharedPreferences("UserInfo", 0);
        default_shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SessionID = user_shp.getString("SessionID", "");
        userinfo = UserInfo.getInstance(getActivity());
    }

    public void doOpenUrl(String Url) {
        doOpenUrl(Url, true);
    }

    /**
     * The host activity serves as the intent's context, with the same extras that
     * BaseActivity.doOpenUrl sets.
     */
    public void doOpenUrl(String Url, Boolean UseCache) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("Url", Url);
        intent.putExtra("UseCache", UseCache);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Creates the shared toast on the first call, then updates its icon and text on every call.
     */
    public void showTips(int resId, String messages) {
        if (null != tipsToast) {
            if (Build.VERSION.SDK_INT < 14) {
                tipsToast.cancel();
            }
        } else {
            tipsToast = TipsToast.makeText_2(getActivity().getApplication().getBaseContext(), messages, 1);
        }
        tipsToast.show();
        tipsToast.setIcon(resId);
        tipsToast.setText(messages);
    }

    /**
     * Also skips the toast when the fragment is detached, since getActivity() would be null.
     */
    protected void showMessage(String message) {
        if (message != null && getActivity() != null)
            Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

}
