/*
 * Runs the app's home screen: a bottom tab bar, a GridView backed by Adapter, switches BottomItem
 * fragments inside R.id.fragment_container. InitView builds four tabs in fixed order. Tab 0 is
 * FragmentIndex when the current lawyer's status has the 4 bit set, and FragmentNotAuth otherwise.
 * While the fragment is resumed, MessageHandler is registered with app; a USERINFO_CHANGE message
 * runs ReloadUserInfo, which swaps or reloads tab 0. Tab fragments are kept in their items and
 * hidden or shown rather than recreated, so currentIndex must stay in step with what is visible.
 */
package com.mellatra.lawyer.law.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ELawyer;
import com.mellatra.utils.Fetch;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class FragmentMain extends BaseFragment {
    /**
     * Static so that the static MessageHandler can log with the same tag.
     */
    private static String tag = FragmentMain.class.getSimpleName();
    private ViewHolder holder;
    /**
     * Held as MainActivity because LeftButton reaches its menu field and every transaction uses
     * its support fragment manager.
     */
    private MainActivity context;
    /**
     * Position of the visible tab; switchPage compares against it to skip repeat clicks and to
     * choose the slide direction.
     */
    private int currentIndex = 0;
    private Adapter adapter;
    private FragmentIndex fragIndex;
    private boolean isResurgence;
    /**
     * Registered with app only between onResume and onPause, keyed by HANDLER_HOME and this
     * fragment's id.
     */
    private MessageHandler messageHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isResurgence = savedInstanceState != null;
        Log.d(tag, "isResurgence =" + isResurgence);
        context = (MainActivity) getActivity();
        // The adapter must exist before onCreateView, because the ViewHolder constructor attaches
        // it to the grid straight away.
        adapter = new Adapter(context);
        messageHandler = new MessageHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        StatInterface.onResume(getActivity(), "主页");
        Log.d(tag, "onResume ");
        // Paired with removeHandler in onPause, so this handler is registered only while the
        // fragment is resumed.
        app.setHandler(Define.HANDLER_HOME, getId(), messageHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatInterface.onPause();
        Log.d(tag, "onPause ");
        app.removeHandler(Define.HANDLER_HOME, getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // The holder must be set before InitView, which sets the grid's column count through it.
        holder = new ViewHolder(view);
        InitView();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart ");
    }

    /**
     * Brings tab 0 in line with the lawyer's current status, replacing its fragment only when the
     * wanted type differs from the one held.
     */
    private void ReloadUserInfo() {

        try {
            if (context != null) {
                Log.d(tag, "ReloadUserInfo  " + isAdded());
                // Until the fragment is added, it re-sends USERINFO_CHANGE after 300 ms, so this
                // method runs again later through the handler instead of touching the fragment
                // manager now.
                if (!isAdded()) {
                    //当碎片正在创建时，等待一段时间再处理
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            app.SendMessage(Define.HANDLER_HOME, Define.USERINFO_CHANGE);
                        }
                    }, 300L);
                    return;
                }
                ELawyer law = lawyer.getItem(app.getUserID());
                // With no lawyer record, the tabs stay as they are.
                if (law != null) {
                    int _status = law.Status;
                    Log.d(tag, "Status=" + _status);
                    FragmentTransaction trx = context.getSupportFragmentManager().beginTransaction();
                    // True only when the 4 bit is set: status 5 gives 5|4 = 5, a match; status 3
                    // gives 3|4 = 7, no match.
                    if ((_status | 4) == _status) {
                        // createFragment can instantiate item 0's class here as a side effect when
                        // the item holds only a class, as InitView's not-authorised tab does.
                        if (!(adapter.getItem(0).createFragment() instanceof FragmentIndex)) {
                            Log.d(tag, "切换主页");
                            fragIndex = new FragmentIndex();
                            BottomItem item = new BottomItem();
                            item.setTitle("主页");
                            item.setFragment(fragIndex);
                            item.setIconResid(R.drawable.btn_0);
                            item.setSelected(true);
                            // Removing and re-inserting at 0 leaves the other tabs at their
                            // positions.
                            adapter.remove(0);
                            adapter.put(0, item);
                            // Starts at 1 because the new item 0 is already selected.
                            for (int i = 1; i < adapter.getCount(); i++) {
                                adapter.getItem(i).setSelected(false);
                            }
                            currentIndex = 0;
                            adapter.notifyDataSetChanged();
                            // replace clears the container, so other tabs' fragments are detached;
                            // switchPage re-adds them when its isAdded check fails.
                            trx.replace(R.id.fragment_container, fragIndex);
                            trx.show(fragIndex).commitAllowingStateLoss();
                        }
                    } else {
                        if (!(adapter.getItem(0).createFragment() instanceof FragmentNotAuth)) {
                            BottomItem item = new BottomItem();
                            item.setTitle("主页");

                            item.setFragment(new FragmentNotAuth());

                            item.setIconResid(R.drawable.btn_0);
                            item.setSelected(true);
                            adapter.remove(0);
                            adapter.put(0, item);
                            for (int i = 1; i < adapter.getCount(); i++) {
                                adapter.getItem(i).setSelected(false);
                            }
                            currentIndex = 0;
                            adapter.notifyDataSetChanged();

                            // Both calls return the same instance, because setFragment stored it
                            // and createFragment only builds when none is held.
                            trx.replace(R.id.fragment_container, item.createFragment());
                            trx.show(item.createFragment()).commitAllowingStateLoss();
                            Log.d(tag, "切换审核页");
                        } else {
                            ((FragmentNotAuth) adapter.getItem(0).createFragment()).reload();
                            Log.d(tag, "重载消息");
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, which can leave the adapter changed but the
            // transaction uncommitted.
            e.printStackTrace();
        }

    }

    private void InitView() {

        /**
         * 主页 Index 0
         */
        ELawyer law = lawyer.getItem(app.getUserID());
        // A missing lawyer counts as status 0, so tab 0 becomes the not-authorised page.
        int _status = law == null ? 0 : law.Status;
        if ((_status | 4) == _status) {
            fragIndex = new FragmentIndex();
            BottomItem item = new BottomItem();
            item.setTitle("主页");
            item.setFragment(fragIndex);
            item.setIconResid(R.drawable.btn_0);
            item.setSelected(true);
            adapter.put(item);
        } else {
            BottomItem item = new BottomItem();
            item.setTitle("主页");
            item.setIconResid(R.drawable.btn_0);
            item.setSelected(true);
            // Only the class is stored; createFragment builds the instance the first time the tab
            // is used.
            item.setFragmentClass(FragmentNotAuth.class);
            adapter.put(item);
        }

        /**
         * 法律超市 Index 1
         */
        BottomItem item = new BottomItem();
        item.setTitle("法律超市");
        item.setIconResid(R.drawable.btn_1);
        item.setFragmentClass(FragmentShop.class);
        adapter.put(item);

        /**
         * 律师交流 Index2
         */
        item = new BottomItem();
        item.setTitle("律师交流");
        item.setFragmentClass(FragmentExchange.class);
        item.setIconResid(R.drawable.btn_2);
        adapter.put(item);

        /**
         * 我的律伴 Index3
         */
        item = new BottomItem();
        item.setTitle("我的律伴");
        item.setFragmentClass(FragmentMy.class);
        item.setIconResid(R.drawable.btn_3);
        adapter.put(item);

        adapter.notifyDataSetChanged();
        // One column per item puts every tab in a single row.
        holder.gridView1.setNumColumns(adapter.getCount());

        // Tab 0 is shown first, matching currentIndex's starting value of 0; both createFragment
        // calls yield the cached instance.
        context.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, adapter.getItem(0).createFragment())
                .show(adapter.getItem(0).createFragment()).commitAllowingStateLoss();

    }

    public void reloadTask() {
    }

    public void OnUserInfoChange() {

    }

    /**
     * Hides the current tab's fragment, shows the chosen one, and moves the selection marks so the
     * bar redraws.
     */
    private void switchPage(int index) {
        Log.d(tag, "switchPage=" + index + ";currentIndex=" + currentIndex);
        if (currentIndex == index)//重复点击当前页时不进行切换
            return;
        FragmentTransaction trx = obtainFragmentTransaction(index);
        // Guards the hide against a currentIndex outside the list.
        if (currentIndex >= 0 && currentIndex < adapter.getCount()) {
            trx.hide(adapter.getItem(currentIndex).createFragment());
        }
        Fragment fragment = adapter.getItem(index).createFragment();
        // Fragments are added once and then only hidden or shown, so each tab keeps its state
        // between visits.
        if (!fragment.isAdded()) {
            trx.add(R.id.fragment_container, fragment);
        }
        trx.show(fragment).commitAllowingStateLoss();
        for (int i = 0; i < adapter.getCount(); i++) {
            BottomItem item = adapter.getItem(i);
            item.setSelected(i == index);
        }
        adapter.notifyDataSetChanged();
        currentIndex = index;
    }

    private FragmentTransaction obtainFragmentTransaction(int index) {
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        // Moving right, for example from 0 to 2, uses the left-slide animations; moving left uses
        // the right-slide pair.
        if (index > currentIndex) {
            ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
        }
        return ft;
    }

    /**
     * Holds the tab items in display order; the position in the list is the tab index used by
     * switchPage and ReloadUserInfo.
     */
    class Adapter extends BaseAdapter {

        private List<BottomItem> list = new ArrayList<BottomItem>();
        private Context context;

        public Adapter(Context context) {
            this.context = context;
        }

        public void remove(int location) {
            list.remove(location);
        }

        public void put(int location, BottomItem item) {
            // Inserts at location and shifts later items one place up.
            list.add(location, item);
        }

        public void put(BottomItem item) {
            list.add(item);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public BottomItem getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return list.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view gets an ItemHolder, which saves itself as the view's tag; a recycled
            // view reuses that tag to rebind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.home_bottom_item1, null);
                new ItemHolder(convertView).DataBind(getItem(position));
            } else {
                ((ItemHolder) convertView.getTag()).DataBind(getItem(position));
            }
            return convertView;
        }

        class ItemHolder {
            private TextView tv_title;
            private TextView tv_new_msg;
            private ImageView iv_icon;

            public ItemHolder(View v) {
                tv_title = (TextView) v.findViewById(R.id.tv_title);
                tv_new_msg = (TextView) v.findViewById(R.id.tv_new_msg);
                iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
                v.setTag(this);
            }

            public void DataBind(BottomItem item) {
                tv_title.setText(item.getTitle());
                // A zero or negative resource id leaves whatever image the view already has.
                if (item.getIconResid() > 0)
                    iv_icon.setImageResource(item.getIconResid());
                // The icon's selected state follows the item so that the highlighted tab can look
                // different.
                iv_icon.setSelected(item.isSelected());

                // A count of 0 or less hides the badge; counts above 99 show "99", so 150 shows 99
                // and 42 shows 42.
                if (item.getNewMsg() > 0) {
                    tv_new_msg.setVisibility(View.VISIBLE);
                    if (item.getNewMsg() > 99) {
                        tv_new_msg.setText("99" + "");
                    } else {
                        tv_new_msg.setText(item.getNewMsg() + "");
                    }
                } else {
                    tv_new_msg.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * One tab: its title, icon, selection flag, unread count, and either a ready fragment or a
     * class to build one from.
     */
    class BottomItem {
        private long id;
        private String title;
        private int iconResid;
        private Integer index;

        private boolean selected;
        private Fragment fragment;

        private Class fragmentClass = null;

        private int newMsg = 0;

        public BottomItem() {

        }

        public BottomItem(int id, String title, int iconResid, boolean selected, Fragment fragment) {
            this.id = id;
            this.title = title;
            this.iconResid = iconResid;
            this.selected = selected;
            this.fragment = fragment;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getIconResid() {
            return iconResid;
        }

        public void setIconResid(int iconResid) {
            this.iconResid = iconResid;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Builds through the public no-argument constructor and keeps the result, so later calls
         * return the same fragment. A failure, including having no class set, is printed and
         * leaves null to be returned.
         */
        public Fragment createFragment() {
            if (fragment == null) {
                try {
                    Constructor constructor = fragmentClass.getConstructor();
                    fragment = (Fragment) constructor.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return fragment;
        }

        public int getNewMsg() {
            return newMsg;
        }

        public void setNewMsg(int newMsg) {
            this.newMsg = newMsg;
        }

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public Class getFragmentClass() {
            return fragmentClass;
        }

        public void setFragmentClass(Class fragmentClass) {
            this.fragmentClass = fragmentClass;
        }
    }

    public class ShareAction extends ActionBar.AbstractAction {
        public ShareAction() {
            super(R.drawable.icon_share72);
        }

        @Override
        public void performAction(View view) {
            // Opens the share panel from Fetch's social service, passing the app name as the
            // title.
            Fetch.getUMSocialService(getActivity(), getString(R.string.app_name), "", "", 0).openShare(getActivity(), false);
        }
    }

    public class LeftButton extends ActionBar.AbstractAction {
        public LeftButton() {
            super(R.drawable.icon_btn_more);
        }

        @Override
        public void performAction(View view) {
            // Opens MainActivity's menu when the action bar's home button is pressed.
            FragmentMain.this.context.menu.showMenu(true);
        }
    }

    private class ViewHolder {
        private GridView gridView1;
        private ActionBar actionBar;

        public ViewHolder(View v) {
            actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
            actionBar.setTitle(R.string.app_name);
            actionBar.setHomeAction(new LeftButton());
            actionBar.addAction(new ShareAction());
            gridView1 = (GridView) v.findViewById(R.id.gridView1);
            gridView1.setAdapter(adapter);

            // The adapter is still empty here, so InitView sets the column count again once the
            // items are added.
            gridView1.setNumColumns(adapter.getCount());
            gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // The grid position is the tab index passed to switchPage.
                    switchPage(position);
                }
            });
        }
    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep the fragment
     * alive; messages arriving after it is collected are dropped.
     */
    static class MessageHandler extends Handler {

        WeakReference<FragmentMain> mActivity;

        MessageHandler(FragmentMain activity) {
            mActivity = new WeakReference<FragmentMain>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentMain activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // The action code comes from the "Method" int in the message's Bundle; codes other
            // than USERINFO_CHANGE are ignored.
            int Method = msg.getData().getInt("Method");
            Log.d(tag, "收到消息 method=" + Method);
            switch (Method) {
                case Define.USERINFO_CHANGE:
                    activity.ReloadUserInfo();
                    break;
            }
        }

    }
}
