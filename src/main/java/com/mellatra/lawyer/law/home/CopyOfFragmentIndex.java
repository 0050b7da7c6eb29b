/*
 * Home screen for a lawyer: a tabbed page with a profile header, a toggle that turns order
 * receiving on or off, and top and bottom notice bars. onInited builds the view holder, shows the
 * cached lawyer info, fetches fresh profile data from the server and loads the avatar. The toggle
 * drives push tags, a stored preference and a server call. A remote profile can flip the toggle,
 * which runs that same path. Notices come from stored chat messages and refresh on resume or when
 * certain push messages arrive, and a broadcast receiver marks tabs with tips by fragment name.
 */
package com.mellatra.lawyer.law.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Lawfirm;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EConfig;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.GuideDialog;
import com.mellatra.widget.IndicatorFragment;
import com.mellatra.widget.TabInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyOfFragmentIndex extends IndicatorFragment implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {
	private static String tag = CopyOfFragmentIndex.class.getSimpleName();

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private MyApplication app;
	private ViewHolder holder;

	private Lawyer lawyer;
	private UserInfo userinfo;

	private ChatMessage chatMessage;

	private MainActivity context;
	private Receiver receiver;

	/**
	 * Maps tab fragment class names to tab indexes for the receiver. The dashboard maps to -1
	 * because it has no tab.
	 */
	private Map<String, Integer> fragments = new HashMap<String, Integer>();
	private int position = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (MainActivity) getActivity();
		userinfo = UserInfo.getInstance(context);
		app = (MyApplication) getActivity().getApplication();
		chatMessage = ChatMessage.getInstance(context);
		lawyer = Lawyer.getInstance(context);

		// Registered in onCreate and unregistered in onDestroy, so it lives as long as the
		// fragment rather than its view.
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter("com.mellatra.task_list_msg");
		context.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(receiver);
	}

	class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Helper.Debug(tag, "收到广播");
			String key = intent.getStringExtra("key");
			boolean value = intent.getBooleanExtra("value", false);
			// The key is a tab fragment's class name. The range check drops the dashboard's -1, so
			// only tabs 0 to 2 get a tip.
			int position = fragments.get(key);
			if (position >= 0 && position < fragments.size()) {
				mIndicator.updateChildTips(position, value);
			}
		}
	}

	@Override
	public void onInited() {
		super.onInited();
		Log.d(tag, "onInited");

		holder = new ViewHolder(getView());
		DataBind(app.getLawyerInfo());
		LoadRemoteUserInfo();
		imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()), holder.iv_face, com.mellatra.Config.getHeadOption());
		setSlideDirection();
		GuideDialog.ShowGuide(getActivity(), getId(), R.drawable.guide_direction3);

	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		this.position = position;
		setSlideDirection();

		// A page reloads at most once per reload_delay. A page never reloaded has time 0 and
		// reloads at once. After a reload at time t, returning at t+4s skips it and returning at
		// t+12s reloads again.
		if (reloadTimes.get(position, 0l) < System.currentTimeMillis() - reload_delay) {
			TaskFragment f = (TaskFragment) mTabs.get(position).fragment;
			if (f != null) {
				f.reload();
			}
			reloadTimes.append(position, System.currentTimeMillis());
		}
	}

	public void setSlideDirection() {
		context.setSlideDirection(3);
	}

	static class MessageHandler extends Handler {
		WeakReference<CopyOfFragmentIndex> mActivity;

		MessageHandler(CopyOfFragmentIndex activity) {
			mActivity = new WeakReference<CopyOfFragmentIndex>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CopyOfFragmentIndex activity = mActivity.get();
			// Only DataType 4 messages with MsgType 123, 124 or 125 refresh the notice bars.
			if (msg.obj != null && msg.obj instanceof EChatMessage) {
				Fetch.Debug(tag, "收到推送对象");
				EChatMessage model = (EChatMessage) msg.obj;

				if (model.DataType == 4) {
					switch (model.MsgType) {
					case 123:
						activity.showTipMsg();
						break;
					case 124:
						activity.showTipMsg();
						break;
					case 125:
						activity.showTipMsg();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private MessageHandler messageHandler;

	@Override
	protected int supplyTabs(List<TabInfo> tabs) {
		long position = 0l;
		fragments.put(FragmentTaskFreeDashboard.class.getSimpleName(), -1);
		fragments.put(FragmentEntOrder.class.getSimpleName(), 0);
		fragments.put(FragmentTaskList.class.getSimpleName(), 1);
		fragments.put(FragmentMyOrder.class.getSimpleName(), 2);

		tabs.add(new TabInfo(1, "企业咨询", new FragmentEntOrder()));
		tabs.add(new TabInfo(2, "聘请需求", new FragmentTaskList()));
		tabs.add(new TabInfo(3, "我的订单", new FragmentMyOrder()));
		return (int) position;
	}

	/**
	 * Ten seconds in milliseconds. reloadTimes holds the last reload time for each page index.
	 */
	private Long reload_delay = 10 * 1000l;
	private LongSparseArray<Long> reloadTimes = new LongSparseArray<Long>();

	public void reloadTask() {
		Helper.Debug(tag, "reloadTask");
		for (int i = 0; i < mTabs.size(); i++) {
		}
	}

	@Override
	protected void onCreated() {
		setLayoutResid(R.layout.fragment_index);
	}

	@Override
	public void onResume() {
		super.onResume();
		showTipMsg();
	}

	private void showTipMsg() {
		// The flags are negated twice, so the top notice shows when shownote is true and the
		// bottom one when showtop is true. If a read throws, that flag and any after it stay
		// false, and their bars are filled.
		EConfig c = com.mellatra.bll.Config.getInstance(getActivity()).getItem("law_config_v2");
		if (c != null) {
			boolean shownote = false;
			boolean showbottom = false;
			try {
				shownote = !c.getBoolean("shownote");
				showbottom = !c.getBoolean("showtop");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (!shownote) {
				Helper.Debug("Index", "显示通知");
				// The stored message with data type 4 and msg type 123 fills the top bar, and the
				// bar is hidden when there is none. The button's tag is righturl if present, else
				// url. The text's tag is url, which stays empty when Data lacks it.
				EChatMessage msg = chatMessage.getItem(4, 123, 0L);
				if (msg != null) {
					holder.ll_top_tips.setVisibility(View.VISIBLE);
					holder.tv_top_tips.setText(msg.Body);
					String url = "";
					if (msg.Data != null)
						try {
							if (!msg.Data.isNull("url")) {
								url = msg.Data.getString("url");
							}
							if (!msg.Data.isNull("righttext")) {
								holder.tv_top_tips_btn.setText(msg.Data.getString("righttext"));
							}
							if (!msg.Data.isNull("righturl")) {
								holder.tv_top_tips_btn.setTag(msg.Data.getString("righturl"));
							} else {
								holder.tv_top_tips_btn.setTag(url);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					holder.tv_top_tips.setTag(url);
				} else {
					holder.ll_top_tips.setVisibility(View.GONE);
				}
			}
			if (!showbottom) {
				// Same steps as the top bar, using msg type 124.
				EChatMessage msg = chatMessage.getItem(4, 124, 0L);
				if (msg != null) {
					holder.ll_bottom_tips.setVisibility(View.VISIBLE);
					holder.tv_bottom_tips.setText(msg.Body);

					String url = "";
					if (msg.Data != null) {
						try {
							if (!msg.Data.isNull("url")) {
								url = msg.Data.getString("url");
							}
							if (!msg.Data.isNull("righttext")) {
								holder.tv_bottom_tips_btn.setText(msg.Data.getString("righttext"));
							}
							if (!msg.Data.isNull("righturl")) {
								holder.tv_bottom_tips_btn.setTag(msg.Data.getString("righturl"));
							} else {
								holder.tv_bottom_tips_btn.setTag(url);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					holder.tv_bottom_tips.setTag(url);
				} else {
					holder.ll_bottom_tips.setVisibility(View.GONE);
				}
			}
		}

	}

	class ViewHolder {
		private TextView tv_nickname;
		private TextView tv_userid;
		private ImageView iv_face;
		private ToggleButton toggleButton1;

		private TextView tv_top_tips;
		private TextView tv_top_tips_btn;
		private View ll_top_tips;
		private View ll_bottom_tips;
		private TextView tv_bottom_tips;
		private TextView tv_bottom_tips_btn;

		public ViewHolder(View v) {
			tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
			tv_userid = (TextView) v.findViewById(R.id.tv_userid);
			iv_face = (ImageView) v.findViewById(R.id.iv_face);
			toggleButton1 = (ToggleButton) v.findViewById(R.id.toggleButton1);
			// This fragment receives toggle changes, including ones made by setChecked in code.
			toggleButton1.setOnCheckedChangeListener(CopyOfFragmentIndex.this);

			tv_top_tips = (TextView) v.findViewById(R.id.tv_top_tips);
			tv_top_tips_btn = (TextView) v.findViewById(R.id.tv_top_tips_btn);

			ll_top_tips = v.findViewById(R.id.ll_top_tips);

			tv_top_tips_btn.setOnClickListener(CopyOfFragmentIndex.this);
			tv_top_tips.setOnClickListener(CopyOfFragmentIndex.this);

			ll_top_tips = v.findViewById(R.id.ll_top_tips);
			ll_bottom_tips = v.findViewById(R.id.ll_bottom_tips);
			tv_bottom_tips = (TextView) v.findViewById(R.id.tv_bottom_tips);
			tv_bottom_tips_btn = (TextView) v.findViewById(R.id.tv_bottom_tips_btn);

			tv_bottom_tips.setOnClickListener(CopyOfFragmentIndex.this);
			tv_bottom_tips_btn.setOnClickListener(CopyOfFragmentIndex.this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Enabling first runs lawyer.CheckUserData. A non-200 code shows the message and unchecks
		// the button. That runs this method again with false, which removes the tags and turns
		// receiving off before the return. Code 404 also opens the logon screen with request code
		// 4004.
		if (isChecked) {
			EMessage msg = lawyer.CheckUserData(app.getUserID());
			if (msg.Code != 200) {
				showTips(R.drawable.tips_warning, msg.Message);
				buttonView.setChecked(false);
				if (msg.Code == 404) {
					Intent intent = new Intent(getActivity(), LogonActivity.class);
					startActivityForResult(intent, 4004);
				}
				app.removeTag("lawyer");
				return;
			}
		}
		// RegionID is copied from the user record first, so the region tag added or removed below
		// uses the current region.
		EUserInfo _user = userinfo.getItem(app.getUserID());
		if (_user != null) {
			app.getLawyerInfo().RegionID = _user.RegionID;
		}

		if (isChecked) {
			// Turning on adds the column tags plus lawyer, region_<RegionID> and cell, so RegionID
			// 12 gives region_12. Turning off removes the three fixed tags but not the column
			// tags.
			String[] tags = lawyer.getColumnTags(app.getLawyerInfo());
			if (tags != null) {
				app.AddTag(tags);
			}
			app.AddTag("lawyer");
			app.AddTag("region_" + app.getLawyerInfo().RegionID);
			app.AddTag("cell");
			showMessage(getString(R.string.law_task_receive_enabled_true));
			isVisible();
		} else {
			app.removeTag("lawyer");
			app.removeTag("cell");
			app.removeTag("region_" + app.getLawyerInfo().RegionID);
			showMessage(getString(R.string.law_task_receive_enabled_false));
		}
		SwitchReceive(isChecked);
	}

	private void SwitchReceive(boolean isChecked) {
		// The choice is kept in the app, in user_shp under law_ReceiveSwitch, and on the server. A
		// failed request is only logged.
		app.setReceiving(isChecked);
		user_shp.edit().putBoolean("law_ReceiveSwitch", isChecked).commit();

		RequestParams params = new RequestParams();
		params.put("userid", app.getUserID());
		params.put("value", isChecked);
		HttpHelper.invoke("lawyer", "setreceive", true, "", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			}
		});

	}

	public void OnUserInfoChange() {
		if (!app.isNewVersion())
			DataBind(lawyer.getItem(app.getUserID()));
	}

	private void DataBind(ELawyer model) {
		// Uses holder, so it must run after onInited has built it.
		holder.tv_userid.setText(String.format("律伴号：%1$s", userinfo.getUserID(model.UserID)));
		holder.tv_nickname.setText(model.FullName);
	}

	public void LoadRemoteUserInfo() {
		RequestParams params = new RequestParams();
		params.put("userid", app.getUserID());
		HttpHelper.invoke("lawyer", "getinfo", true, "", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String res = new String(responseBody);
				try {
					JSONObject json = new JSONObject(res);
					// Each part of the reply is optional. Lawyer and UserInfo records are stored
					// only when their UserID is the current user's, and the lawfirm record is
					// stored without that check.
					if (!json.isNull("Lawyer")) {
						ELawyer model = new ELawyer(json.getJSONObject("Lawyer"));
						if (model != null && model.UserID == app.getUserID()) {
							lawyer.Insert(model);
							DataBind(model);
							// status bit 0x400 mirrors the receive toggle
							if ((model.Status | 0x400) == model.Status && !holder.toggleButton1.isChecked()) {
								holder.toggleButton1.setChecked(true);
							} else if ((model.Status | 0x400) != model.Status && holder.toggleButton1.isChecked()) {
								holder.toggleButton1.setChecked(false);
							}
						}
					}
					if (!json.isNull("UserInfo")) {
						EUserInfo model = new EUserInfo(json.getJSONObject("UserInfo"));
						if (model != null && model.UserID == app.getUserID()) {
							userinfo.Insert(model);
						}
					}
					if (!json.isNull("LawFirm")) {
						ELawfirm model = new ELawfirm(json.getJSONObject("LawFirm"));
						if (model != null) {
							Lawfirm.getInstance(getActivity()).Insert(model);
							// Adds org_ tags for the firm, for every non-empty id in Parents, and
							// for UnionID when it is positive. Parents "12,,30" gives org_12 and
							// org_30.
							app.AddTag("org_" + model.UserID);
							if (!TextUtils.isEmpty(model.Parents)) {
								String[] split = model.Parents.split(",");
								for (String s : split) {
									if (!TextUtils.isEmpty(s)) {
										app.AddTag("org_" + s);
									}
								}
							}
							if (model.UnionID > 0) {
								app.AddTag("org_" + model.UnionID);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		// All four notice views fall through to one case. A non-empty tag, set by showTipMsg, is
		// opened as a URL.
		switch (v.getId()) {
		case R.id.tv_top_tips_btn:
		case R.id.tv_top_tips:

		case R.id.tv_bottom_tips_btn:
		case R.id.tv_bottom_tips:
			if (v.getTag() != null && !TextUtils.isEmpty(v.getTag().toString())) {
				doOpenUrl(v.getTag().toString());
			}
			break;
		}

	}

	public int getPosition() {
		return position;
	}
}
