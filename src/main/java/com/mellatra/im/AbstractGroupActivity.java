/*
 * Base activity that lists the chat sessions of one DataType, read from the intent, in a ListView
 * that swaps to a no-data view when empty. onCreate calls the subclass hook Init, sets up the
 * action bar and title, and builds an ERequest whose CustomCondition limits the query to that
 * DataType. It then fills the list through Reload and calls onCreated. The list reloads when a
 * CHAT_OPEN_DIALOG result returns or when the app delivers any message to the registered
 * SessionHandler, which onDestroy removes. The overflow menu clears all sessions of the type,
 * optionally with their messages, and row taps are left to subclasses.
 */
package com.mellatra.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.Define;
import com.mellatra.activity.BaseActivity;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.ChatSession;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EChatSession;
import com.mellatra.model.ERequest;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public abstract class AbstractGroupActivity extends BaseActivity implements
		PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener {
	private Context context;
	private PopupMenu popup;
	private ActionBar actionBar;
	protected ListView lv;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private SessionAdapter adapter;
	private ChatSession session;
	private ERequest request;
	/**
	 * Shared by reference with SessionAdapter, so Reload and the clear action change the adapter's
	 * rows by editing this list and then notifying.
	 */
	private List<EChatSession> data = new ArrayList<EChatSession>();
	private SessionHandler sessionHandler = new SessionHandler(this);
	private View rl_nodata;
	private int DataType;

	/**
	 * Returns the class name of DialogActivity, except that DataType 5 maps to the lawshop
	 * ConsultDialogActivity name.
	 */
	private String getDialogActivityName() {
		String name = DialogActivity.class.getName();
		switch (DataType) {
		case 5:
			name = "com.mellatra.lawshop.ConsultDialogActivity";
			break;
		}
		return name;
	}

	@Override
	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_session_list);
		// Init runs before context and actionBar are assigned, so a subclass's Init must not call
		// setTitle or use those fields.
		Init();
		context = this;
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new RightMenuAction());

		session = ChatSession.getInstance(context);

		Intent intent = getIntent();
		// A missing extra gives DataType 0, which uses the intent's Title; DataType 5 ignores
		// Title and uses a fixed consult heading.
		DataType = intent.getIntExtra("DataType", 0);
		String title = intent.getStringExtra("Title");
		switch (DataType) {
		case 5:
			setTitle("咨询消息");
			break;
		case 1:
		default:
			setTitle(title);
			break;
		}

		request = new ERequest();
		request.UserID = app.getUserID();
		// For example, DataType 5 yields the condition DataType IN(5).
		request.CustomCondition = "DataType IN(" + DataType + ")";

		lv = (ListView) findViewById(R.id.listView1);
		rl_nodata = findViewById(R.id.rl_nodata);

		adapter = new SessionAdapter(this, data);

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(this);
		Reload();
		// Registered after the first Reload; the handler holds only a weak reference, and
		// onDestroy removes it under the same two keys.
		app.setHandler(Define.HANDLER_MESSAGE, Define.PAGE_CHAT_SESSION, sessionHandler);
		onCreated();
	}

	private void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
		// Empty data hides the list and shows rl_nodata; any rows reverse that.
		if (data.size() < 1) {
			lv.setVisibility(View.GONE);
			rl_nodata.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.VISIBLE);
			rl_nodata.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		app.removeHandler(Define.HANDLER_MESSAGE, Define.PAGE_CHAT_SESSION);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Define.CHAT_OPEN_DIALOG:
			Reload();
			break;
		}
	}

	public class RightMenuAction extends ActionBar.AbstractAction {
		public RightMenuAction() {
			super(R.drawable.icon_menu_more);
		}

		@Override
		public void performAction(View view) {
			// The popup menu is built on the first tap and reused on later taps.
			if (popup == null) {
				popup = new PopupMenu(context, view);
				popup.getMenuInflater().inflate(R.menu.im_session_list,
						popup.getMenu());
				popup.setOnMenuItemClickListener(AbstractGroupActivity.this);
			}
			popup.show();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_clear) {
			final Alert d = Alert.create(context, "温馨提示",
					"删除全部联系人，是否同时清除消息记录？", true);
			d.setSingleChoiceItems(0,
					new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							d.setIndex(checkedId);
						}

					}, "清除", "不清除");
			d.setOnClickListener(new Alert.OnClickListener() {

				@Override
				public void onLeftClick(Alert sender, View v) {
					// Messages for this user and DataType are deleted only when the chosen index
					// is 0 (清除); the sessions of the type and the local list are cleared in either
					// case.
					if (sender.getIndex() == 0)
						ChatMessage.getInstance(context).ClearItems(
								app.getUserID(), DataType);
					session.ClearItems(DataType);
					data.clear();
					notifyDataSetChanged();
					sender.dismiss();
				}

				@Override
				public void onRightClick(Alert sender, View v) {
					sender.dismiss();
				}

			});
			d.show();
		}
		return false;
	}

	class SessionAdapter extends BaseAdapter {
		private Context context;
		private List<EChatSession> list = new ArrayList<EChatSession>();
		private LayoutInflater inflater;

		public SessionAdapter(Context context, List<EChatSession> list) {
			setContext(context);
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public EChatSession getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles row views, keeping their child lookups in a ViewHolder stored as the tag, so
		 * only newly inflated rows call findViewById.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.im_session_list_item, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			EChatSession session = getItem(position);

			holder.tv_title.setText(session.Title);
			holder.tv_intro.setText(session.Intro);
			// Only the hour and minute are shown, for example 14:05, without the date.
			holder.tv_time.setText(TimeHelper.toString(session.Updated,
					"HH:mm"));
			// The unread badge shows the count only when NewMsg is above zero and is removed from
			// layout otherwise, which recycled rows need.
			if (session.NewMsg > 0) {
				holder.tv_new_msg.setText(String.valueOf(session.NewMsg));
				holder.tv_new_msg.setVisibility(View.VISIBLE);
			} else
				holder.tv_new_msg.setVisibility(View.GONE);

			imageLoader.displayImage(Config.getUserFaceUrl(session.DestUserID),
					holder.iv_face, HeadOptions, imageLoadingListener);

			return view;
		}

		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		class ViewHolder {
			private ImageView iv_face;
			private TextView tv_new_msg;
			private TextView tv_title;
			private TextView tv_intro;
			private TextView tv_time;

			public ViewHolder(View v) {
				iv_face = (ImageView) v.findViewById(R.id.iv_face);
				tv_new_msg = (TextView) v.findViewById(R.id.tv_new_msg);
				tv_title = (TextView) v.findViewById(R.id.tv_title);
				tv_intro = (TextView) v.findViewById(R.id.tv_intro);
				tv_time = (TextView) v.findViewById(R.id.tv_time);

			}
		}
	}

	/**
	 * Subclasses handle row taps; lv is registered with this activity as its item-click listener.
	 */
	public abstract void onItemClick(AdapterView<?> parent, View view,
			int position, long id);

	public abstract void Init();

	public abstract void onCreated();

	/**
	 * Replaces the rows with a fresh ChatSession query for the current request, then refreshes the
	 * list and the empty view.
	 */
	private void Reload() {
		data.clear();
		data.addAll(session.getItems(request));
		notifyDataSetChanged();
	}

	static class SessionHandler extends Handler {
		/**
		 * Weak, so the handler held by the app does not keep a destroyed activity in memory.
		 */
		private WeakReference<AbstractGroupActivity> context;

		SessionHandler(AbstractGroupActivity context) {
			this.context = new WeakReference<AbstractGroupActivity>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			AbstractGroupActivity activity = context.get();
			// The activity may already have been collected
			if (activity != null)
				activity.Reload();
		}
	}
}
