/*
 * A tab-host fragment that shows a single dashboard tab under an action bar and refreshes it on
 * demand. It keeps a map from fragment name to tab position, so broadcasts can turn a tip marker
 * on or off on the matching tab indicator. The receiver is registered in onCreate and unregistered
 * in onDestroy, both through the host activity. The action bar and banner are assigned in
 * onInited, and the progress and reload paths depend on that having run.
 */
package com.mellatra.lawyer.law.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.core.interfaces.OnLoadListener;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.utils.Helper;
import com.mellatra.widget.IndicatorFragment;
import com.mellatra.widget.TabInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentRight extends IndicatorFragment {
    private String tag = FragmentRight.class.getSimpleName();

    private ActionBar actionBar;
    private Receiver receiver;
    private Handler handler = new Handler();
    private TextView tv_top_tips;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new Receiver();
        // The action string must match the one the sender broadcasts, or no tip updates arrive.
        IntentFilter filter = new IntentFilter("com.mellatra.task_list_msg");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Helper.Debug(tag, "收到广播");
            // "key" carries a fragment's simple class name. A missing "value" reads as false,
            // which clears the tip.
            String msgName = intent.getStringExtra("key");
            boolean msgTips = intent.getBooleanExtra("value", false);
            // The position stays -1 for unknown names, so the range check below skips them.
            int pos = -1;
            if (fragments.containsKey(msgName)) {
                pos = fragments.get(msgName);
            }
            // For example, "FragmentTaskFreeDashboard" maps to 0 and the map holds one entry, so 0
            // < 1 passes and indicator 0 is updated.
            if (pos >= 0 && pos < fragments.size()) {
                mIndicator.updateChildTips(pos, msgTips);
            }
        }
    }

    /**
     * False maps to GONE rather than INVISIBLE, so the bar gives up its layout space.
     */
    public void setProgressBarVisibility(boolean VISIBLE){
        actionBar.setProgressBarVisibility(VISIBLE? View.VISIBLE:View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * This map is filled in supplyTabs and read by the receiver, with simple class names as keys.
     */
    private Map<String,Integer> fragments = new HashMap<String, Integer>();//Fragment名称，Fragment位置

    @Override
    protected int supplyTabs(List<TabInfo> tabs) {
        // Index 0 matches the position this tab takes as the first one added.
        fragments.put(FragmentTaskFreeDashboard.class.getSimpleName(),0);
        tabs.add(new TabInfo(1, "个人咨询", new FragmentTaskFreeDashboard(new OnLoadListener() {
            @Override
            public void onLoading(Object sender) {
                setProgressBarVisibility(true);
            }
            @Override
            public void onFailure(Object sender, String message, Throwable exception) {
                setProgressBarVisibility(false);
            }
            @Override
            public void onCompleted(Object sender) {
                setProgressBarVisibility(false);
            }
        })));
        return 0;
    }

    public int getPosition(){
        return mCurrentTab;
    }

    public void reload(int position){
        Log.d(tag,"reload="+position);
        // The cast assumes every tab holds a TaskFragment, and the position indexes mTabs
        // directly.
        TaskFragment f=(TaskFragment) mTabs.get(position).fragment;
        if(f!=null) {
            f.reload();
        }
        // The banner is refreshed even when the tab has no fragment.
        showTopTips();
    }

    public void reloadTask(){
        reload(mCurrentTab);
    }

    private void showTopTips(){
        // Shared app data under "my_today_order" holds HTML markup. Null or empty hides the
        // banner.
        String tmp=app.getHashData("my_today_order");
        if(TextUtils.isEmpty(tmp)){
            tv_top_tips.setVisibility(View.GONE);
        }else{
            tv_top_tips.setText(Html.fromHtml(tmp));
            tv_top_tips.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreated() {
        // These hand the layout and pager ids to the base class so it can build the tabs.
        setLayoutResid(R.layout.fragment_right);
        setPagerResid(R.id.pager2);
    }

    @Override
    public void onInited() {
        super.onInited();
        View v=getView();
        actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
        actionBar.setTitle("最新订单");
        actionBar.setHomeAction(new BackAction());
        actionBar.addAction(new RefreshAction());
        tv_top_tips= (TextView) ViewUtils.findViewById(v,R.id.tv_top_tips);
        // The banner starts hidden until showTopTips finds data.
        tv_top_tips.setVisibility(View.GONE);
    }

    public class RefreshAction extends ActionBar.AbstractAction {

        public RefreshAction() {
            super(R.drawable.menu_refresh);
        }

        @Override
        public void performAction(View view) {
            // The reload is posted to the fragment's handler and runs about 200 ms after the tap.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadTask();
                }
            },200);
        }

    }

    public class BackAction extends ActionBar.AbstractAction{
        public BackAction(){
            super(R.drawable.arrow_left);
        }
        /**
         * Returns to the host's menu content. This assumes the host activity is a MainActivity.
         */
        @Override
        public void performAction(View view) {
            ((MainActivity) getActivity()).menu.showContent();
        }
    }

}
