/*
 * Shows the chat sessions of one data type, loaded from the ChatSession store into a list that the
 * inner adapter shares and renders. Subclasses supply Init, which runs first in onCreate before
 * the request exists, onCreated, which runs after the first Reload, and the item click handling.
 * The calls must run in lifecycle order: onCreate builds the request and adapter and registers a
 * handler, and onCreateView binds the action bar, list, empty view and session store. Reload needs
 * all of these. Reload runs again when the registered handler gets a message and when a dialog
 * request returns, and the overflow menu can clear every session.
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
import com.mellatra.activity.BaseFragment;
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
public abstract class AbstractGroupFragment extends BaseFragment
		implements PopupMenu.OnMenuItemClickListener,
		AdapterView.OnItemClickListener {

	public ImageLoader imageLoader = ImageLoader.getInstance();

	private ERequest request;
	private SessionAdapter adapter;
	private ChatSession session;
	/**
	 * The adapter is given this same list instance, so Reload and the clear action change it in
	 * place; assigning a new list would leave the adapter showing the old one.
	 */
	private List<EChatSession> data = new ArrayList<EChatSession>();
	private Context context;
	private PopupMenu popup;
	protected ListView lv;
	private View rl_nodata;
	/**
	 * Built when the field is set up, so it already exists when onCreate registers it with the
	 * app.
	 */
	private SessionHandler sessionHandler = new SessionHandler(this);

	private int userid;
	private int dataType;

	/**
	 * Only set in onCreateView, so setTitle works only after the view has been created.
	 */
	private ViewHolder holder;

	/**
	 * Runs before context and request are assigned, so a data type given through setDataType here
	 * goes into the filter; setUserid writes into the request and so needs onCreate to have
	 * finished.
	 */
	public abstract void Init();

	public abstract void onCreated();

	public abstract void onItemClick(AdapterView<?> parent, View v,
			int position, long id);

	public void setTitle(CharSequence title) {
		holder.actionBar.setTitle(title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Init();

		context = getActivity();

		request = new ERequest();
		request.UserID = app.getUserID();
		// The data type is read once here, so a dataType of 2 gives "DataType IN(2)"; calling
		// setDataType later does not change this filter, although the clear action reads the
		// current value.
		request.CustomCondition = "DataType IN(" + getDataType() + ")";
		adapter = new SessionAdapter(context, data);
		// Any message sent under this key reloads the list through SessionHandler; onDestroy
		// removes the registration.
		app.setHandler(Define.HANDLER_MESSAGE, Define.PAGE_CHAT_SESSION, sessionHandler);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs before onCreated, so the subclass hook already sees the filled list.
		Reload();
		onCreated();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.im_session_list, container, false);

		// The holder constructor also gets the session store, finds the list and empty view, and
		// attaches the adapter, which Reload and notifyDataSetChanged depend on.
		holder = new ViewHolder(view);

		return view;
	}

	private void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
		// With zero items the list is hidden and the empty placeholder is shown instead.
		if (data.size() < 1) {
			lv.setVisibility(View.GONE);
			rl_nodata.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.VISIBLE);
			rl_nodata.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroy() {
		app.removeHandler(Define.HANDLER_MESSAGE, Define.PAGE_CHAT_SESSION);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the dialog request code reloads, whatever the result code is.
		switch (requestCode) {
		case Define.CHAT_OPEN_DIALOG:
			Reload();
			break;
		}
	}

	/**
	 * Clears and refills the shared list synchronously from the session store, using the filter
	 * built in onCreate.
	 */
	public void Reload() {
		data.clear();
		data.addAll(session.getItems(request));
		notifyDataSetChanged();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_clear) {

			final Alert alert = Alert.create(context, "温馨提示",
					"删除全部联系人，是否同时清除消息记录？", true);
			// Choice index 0, which is preselected, means the stored message records are deleted
			// too; the other choice keeps them.
			alert.setSingleChoiceItems(0, new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					alert.setIndex(checkedId);
				}
			}, "清除", "不清除");
			alert.setOnClickListener(new Alert.OnClickListener() {
				@Override
				public void onLeftClick(Alert sender, View v) {
					if (sender.getIndex() == 0) {
						// Message records are cleared for the app's current user, not for the
						// userid field.
						ChatMessage.getInstance(context).ClearItems(
								app.getUserID(), getDataType());
					}
					session.ClearItems(getDataType());
					// The in-memory list is emptied directly instead of being queried again after
					// the store is cleared.
					data.clear();
					notifyDataSetChanged();
					sender.dismiss();
				}

				@Override
				public void onRightClick(Alert sender, View v) {
					sender.dismiss();
				}

			});
			alert.show();
		}
		// Returns false for every item, including the clear item it handles.
		return false;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
		// Also changes the user in the live request, so the next Reload queries this user.
		request.UserID = userid;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	class SessionAdapter extends BaseAdapter {

		/**
		 * The constructor replaces this initial list with the fragment's shared list.
		 */
		private List<EChatSession> list = new ArrayList<EChatSession>();
		private LayoutInflater inflater;
		private Context context;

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
			// The row position serves as the id, so ids change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A row view is inflated only when none can be recycled, and its holder is kept in the
			// tag so later calls skip the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.im_session_list_item,
						null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			EChatSession item = getItem(position);
			holder.tv_title.setText(item.Title);
			holder.tv_intro.setText(item.Intro);
			// Only hour and minute are shown, whatever the date of the update.
			holder.tv_time.setText(TimeHelper.toString(item.Updated, "HH:mm"));
			// The unread badge appears only for a positive count and is hidden otherwise, because
			// a recycled row may still show an old badge.
			if (item.NewMsg > 0) {
				holder.tv_new_msg.setText(String.valueOf(item.NewMsg));
				holder.tv_new_msg.setVisibility(View.VISIBLE);
			} else {
				holder.tv_new_msg.setVisibility(View.GONE);
			}
			imageLoader.displayImage(Config.getUserFaceUrl(item.DestUserID),
					holder.iv_face, HeadOptions, imageLoadingListener);
			return convertView;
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
	 * Holds the fragment only through a weak reference, and ignores the message content: any
	 * message triggers Reload.
	 */
	static class SessionHandler extends Handler {

		WeakReference<AbstractGroupFragment> context;

		SessionHandler(AbstractGroupFragment context) {
			this.context = new WeakReference<AbstractGroupFragment>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			AbstractGroupFragment activity = context.get();
			activity.Reload();
		}
	}

	public class RightMenuAction extends ActionBar.AbstractAction {

		public RightMenuAction() {
			super(R.drawable.icon_menu_more);
		}

		@Override
		public void performAction(View v) {
			// The popup is built once, anchored to the first view that was clicked, and is reused
			// on later clicks; its item clicks go to onMenuItemClick.
			if (popup == null) {
				popup = new PopupMenu(context, v);
				popup.getMenuInflater().inflate(R.menu.im_session_list,
						popup.getMenu());
				popup.setOnMenuItemClickListener(AbstractGroupFragment.this);
			}
			popup.show();
		}
	}

	class ViewHolder {
		private ActionBar actionBar;

		public ViewHolder(View v) {

			actionBar = (ActionBar) v.findViewById(R.id.actionBar1);

			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.addAction(new RightMenuAction());

			session = ChatSession.getInstance(context);
			lv = (ListView) v.findViewById(R.id.listView1);
			rl_nodata = v.findViewById(R.id.rl_nodata);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(AbstractGroupFragment.this);

		}
	}

	/**
	 * Returns the dialog screen's class name for the current data type: DialogActivity by default,
	 * and a fixed class name string for data type 5.
	 */
	private String getDialogActivityName() {
		String result = DialogActivity.class.getName();
		switch (getDataType()) {
		case 5:
			result = "com.mellatra.lawshop.ConsultDialogActivity";
			break;
		}
		return result;
	}

}
