/*
 * Runs the main screen: an action bar over a one-row grid of four bottom tabs, each backed by a
 * BottomItem whose fragment is placed in fragment_container. onCreateView builds the grid, then
 * InitView fills the tabs and commits the first tab's fragment, chosen from the lawyer Status bit.
 * Grid clicks go to switchPage, which hides the current fragment and shows the chosen one. While
 * resumed, MessageHandler is registered with app, and a Method 10801 message runs ReloadUserInfo,
 * which may swap the first tab and reset the selection to it.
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

public class CopyOfFragmentMain extends BaseFragment  {
	private static String tag = CopyOfFragmentMain.class.getSimpleName();
	private MainActivity context;
	private int currentIndex = 0;
	private Adapter adapter;
	private FragmentIndex fragIndex;
	private ViewHolder holder;
	private MessageHandler messageHandler;
	private boolean isResurgence;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isResurgence = savedInstanceState!=null;
		Log.d(tag,"isResurgence ="+isResurgence);
		context = (MainActivity) getActivity();
		// The adapter must exist before onCreateView, because ViewHolder binds it to the grid and
		// InitView fills it.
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
		StatInterface.onResume(getActivity(),"主页");
		Log.d(tag, "onResume ");
		// Registers the handler with app under key 1L and this fragment's id; onPause removes it
		// with the same keys, so the registration spans resume to pause.
		app.setHandler(1L, getId(), messageHandler);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatInterface.onPause();
		Log.d(tag, "onPause ");
		app.removeHandler(1L, getId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		// ViewHolder binds the grid while the adapter is still empty, so InitView must run after
		// it to add the tabs and reset the column count.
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
	 * Makes the first tab match the user's current Status: a FragmentIndex when approved,
	 * otherwise a FragmentNotAuth, which is reloaded in place if it is already there. Swapping the
	 * slot resets the selection and currentIndex to 0. A missing record changes nothing, and any
	 * exception is printed and swallowed.
	 */
	private void ReloadUserInfo(){
		try {
			if(context==null)
				return;
			Log.d(tag, "ReloadUserInfo  " + isAdded());
			if (!isAdded()) {
				// not attached yet: retry via a delayed status-changed message
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						// MessageHandler maps Method 10801 back to ReloadUserInfo.
						app.SendMessage(1L, 10801);
					}

				}, 300);
				return;
			}
			ELawyer law = lawyer.getItem(app.getUserID());
			if (law != null) {
				int _status = law.Status;
				Log.d(tag, "Status=" + _status);
				FragmentTransaction trx = context.getSupportFragmentManager()
						.beginTransaction();
				// Tests the bit with value 4: for Status 5, 5|4 is 5, so this branch runs; for
				// Status 3, 3|4 is 7, so the else branch runs.
				if ((_status | 4) == _status) {//审核通过
					// createFragment builds the slot-0 fragment if only its class was set, so the
					// check sees a real instance; if it is already a FragmentIndex, nothing
					// changes.
					if (!(adapter.getItem(0).createFragment() instanceof FragmentIndex)) {
						Log.d(tag,"切换主页");
						fragIndex = new FragmentIndex();
						BottomItem item = new BottomItem();
						item.setTitle("主页");
						item.setFragment(fragIndex);
						item.setIconResid(R.drawable.btn_0);
						item.setSelected(true);
						// Removing and then inserting at 0 replaces the first tab, keeping the
						// other tabs in place and the count unchanged.
						adapter.remove(0);
						adapter.put(0, item);
						for (int i = 1; i < adapter.getCount(); i++)
							adapter.getItem(i).setSelected(false);
						currentIndex = 0;
						adapter.notifyDataSetChanged();
						trx.replace(R.id.fragment_container, fragIndex);
						trx.show(fragIndex).commitAllowingStateLoss();
					}
				} else //未审核通过
				{
					if (adapter.getItem(0).createFragment() instanceof FragmentNotAuth) {
						((FragmentNotAuth) adapter.getItem(0).createFragment())
								.reload();
						Log.d(tag,"重载消息");
					} else {
						BottomItem item = new BottomItem();
						item.setTitle("主页");
						item.setFragment(new FragmentNotAuth());
						item.setIconResid(R.drawable.btn_0);
						item.setSelected(true);
						adapter.remove(0);
						adapter.put(0, item);
						for (int i = 1; i < adapter.getCount(); i++)
							adapter.getItem(i).setSelected(false);
						currentIndex = 0;
						adapter.notifyDataSetChanged();
						trx.replace(R.id.fragment_container,
								item.createFragment());
						trx.show(item.createFragment()).commitAllowingStateLoss();
						Log.d(tag,"切换审核页");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void reloadTask() {

	}

	public void OnUserInfoChange() {

	}

	/**
	 * Builds the tabs in order: the first from Status, then shop, exchange and "my" by class, so
	 * their fragments are created lazily. A missing lawyer record counts as Status 0 and takes the
	 * not-approved path. Only the first tab's fragment enters the container here; switchPage adds
	 * the others the first time they are selected.
	 */
	private void InitView() {
		int _status;
		if (app.getLawyerInfo() == null) {
			_status = 0;
		} else
			_status = app.getLawyerInfo().Status;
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
			item.setFragmentClass(FragmentNotAuth.class);

			adapter.put(item);
		}
		BottomItem item = new BottomItem();
		item.setTitle("法律超市");
		item.setIconResid(R.drawable.btn_1);
		item.setFragmentClass(FragmentShop.class);
		adapter.put(item);

		BottomItem item1 = new BottomItem();
		item1.setTitle("律师交流");
		item1.setFragmentClass(FragmentExchange.class);
		item1.setIconResid(R.drawable.btn_2);
		adapter.put(item1);

		BottomItem item2 = new BottomItem();
		item2.setTitle("我的律伴");
		item2.setFragmentClass(FragmentMy.class);
		item2.setIconResid(R.drawable.btn_3);
		adapter.put(item2);
		adapter.notifyDataSetChanged();
		// One column per tab keeps all tabs on a single row; ViewHolder set this while the adapter
		// was still empty.
		holder.gridView1.setNumColumns(adapter.getCount());
		// Both createFragment calls return the same cached instance, so replace and show act on
		// one fragment.
		context.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container,
						adapter.getItem(0).createFragment())
				.show(adapter.getItem(0).createFragment()).commit();
		
	}

	/**
	 * Hides the tab at currentIndex, adds the target fragment the first time it is shown, then
	 * shows it and moves the selection marker. Choosing the current tab does nothing, so at start
	 * a click on tab 0 is ignored.
	 */
	private void switchPage(int index) {
		Log.d(tag, "switchPage=" + index + ";currentIndex=" + currentIndex);
		if (currentIndex != index) {
			FragmentTransaction trx = obtainFragmentTransaction(index);
			if (currentIndex >= 0 && currentIndex < adapter.getCount()) {
				trx.hide(adapter.getItem(currentIndex).createFragment());
			}
			Fragment fragment = adapter.getItem(index).createFragment();
			if (!fragment.isAdded()) {
				trx.add(R.id.fragment_container, fragment);
			}
			trx.show(fragment).commit();
			for (int i = 0; i < adapter.getCount(); i++) {
				BottomItem item = adapter.getItem(i);
				item.setSelected(i == index);
			}
			adapter.notifyDataSetChanged();
			currentIndex = index;
		}
	}

	/**
	 * Picks the slide direction from the move: going from tab 0 to 2 uses the slide-left
	 * animations, from 3 to 1 the slide-right ones. It must run before currentIndex is updated.
	 */
	private FragmentTransaction obtainFragmentTransaction(int index) {
		FragmentTransaction ft = context.getSupportFragmentManager()
				.beginTransaction();
		if (index > currentIndex) {
			ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		} else {
			ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return ft;
	}

	/**
	 * Keeps the ordered BottomItem list shown by the grid; a tab's list position is the index used
	 * by switchPage and ReloadUserInfo. Callers call notifyDataSetChanged after changing the list.
	 */
	class Adapter extends BaseAdapter {

		private Context context;
		private List<BottomItem> list = new ArrayList<BottomItem>();

		public void remove(int location) {
			list.remove(location);
		}

		public void put(int location, BottomItem item) {
			list.add(location, item);
		}

		public void put(BottomItem item) {
			list.add(item);
		}

		public Adapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public BottomItem getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return list.get(arg0).getId();
		}

		@Override
		public View getView(int arg0, View v, ViewGroup arg2) {
			if (v == null) {
				v = LayoutInflater.from(context).inflate(
						R.layout.home_bottom_item1, null);
				ItemHolder holder = new ItemHolder(v);
				holder.DataBind(getItem(arg0));
			} else {
				ItemHolder holder = (ItemHolder) v.getTag();
				holder.DataBind(getItem(arg0));
			}
			return v;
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

			/**
			 * Icon id 0 means none was set, so the image is left as it is. Badge counts above 99
			 * show as 99, and a count of 0 or less hides the badge.
			 */
			public void DataBind(BottomItem item) {
				tv_title.setText(item.getTitle());
				if (item.getIconResid() > 0)
					iv_icon.setImageResource(item.getIconResid());
				iv_icon.setSelected(item.isSelected());
				if (item.getNewMsg() > 0) {
					tv_new_msg.setVisibility(View.VISIBLE);
					if (item.getNewMsg() > 99)
						tv_new_msg.setText("99");
					else
						tv_new_msg.setText(String.valueOf(item.getNewMsg()));
				} else {
					tv_new_msg.setVisibility(View.GONE);
				}
			}
		}
	}

	class BottomItem {
		private Integer index;
		private long id;
		private String title;
		private int iconResid;
		private boolean selected;
		private Fragment fragment;
		private Class fragmentClass = null;
		private int newMsg = 0;

		public BottomItem() {
			super();
		}

		public BottomItem(int id, String title, int iconResid,
				boolean selected, Fragment fragment) {
			super();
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
		 * Returns the cached fragment, creating it on the first call through the class's public
		 * no-arg constructor. The cache matters because callers compare, hide and show by
		 * instance. If creation fails, the error is printed and null is returned.
		 */
		public Fragment createFragment() {
			if (fragment == null) {
				Constructor constructor;
				try {
					constructor = fragmentClass.getConstructor();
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

	private class ViewHolder {

		private ActionBar actionBar;
		private GridView gridView1;

		/**
		 * Adds the menu and share actions to the action bar and binds the grid to the adapter;
		 * each grid click passes its position to switchPage.
		 */
		public ViewHolder(View v) {
			actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
			actionBar.setTitle(R.string.app_name);
			actionBar.setHomeAction(new LeftButton());
			actionBar.addAction(new ShareAction());

			gridView1 = (GridView) v.findViewById(R.id.gridView1);
			gridView1.setAdapter(adapter);
			gridView1.setNumColumns(adapter.getCount());
			gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					switchPage(position);
				}
			});
		}

	}

	public class ShareAction extends ActionBar.AbstractAction {

		public ShareAction() {
			super(R.drawable.icon_share72);
		}

		@Override
		public void performAction(View view) {
			Fetch.getUMSocialService(getActivity(), getString(R.string.app_name), "", "", 0)
					.openShare(getActivity(), false);
		}
	}

	public class LeftButton extends ActionBar.AbstractAction {

		public LeftButton() {
			super(R.drawable.icon_btn_more);
		}

		@Override
		public void performAction(View view) {
			context.menu.showMenu(true);
		}
	}


	/**
	 * Dispatches on the int stored under "Method" in the message data. 10801 reloads the user
	 * info; any other value is ignored, including the 0 that getInt returns when the key is
	 * missing. The weak reference keeps queued messages from holding the fragment alive.
	 */
	static class MessageHandler extends Handler {
		WeakReference<CopyOfFragmentMain> mActivity;

		MessageHandler(CopyOfFragmentMain activity) {
			mActivity = new WeakReference<CopyOfFragmentMain>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CopyOfFragmentMain activity = mActivity.get();
			Bundle b = msg.getData();
			int Method = b.getInt("Method");
			Log.d(tag, "收到消息 method=" + Method);
			switch (Method) {
			case 10801:
				activity.ReloadUserInfo();
				break;
			default:
				break;
			}
		}

	}

}
