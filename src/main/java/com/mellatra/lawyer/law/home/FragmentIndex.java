/*
 * Builds the lawyer home screen: a header with avatar, name, id and ranking, two icon grids loaded
 * from asset JSON, a switch for taking orders, and notice and tip bars driven by a stored config
 * and stored chat messages. onCreate prepares adapters, config and handlers before onCreateView
 * builds the ViewHolder, which binds to them. onActivityCreated sets the created flag, binds
 * cached lawyer data and schedules a server refresh. While resumed, two registered handlers re-run
 * the tip display or the badge-count reload when the app forwards matching messages. Toggling the
 * switch updates push tags, a preference and the server.
 */
package com.mellatra.lawyer.law.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Define;
import com.mellatra.Config;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Lawyer;
import com.mellatra.core.domain.Link;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.AssetUtils;
import com.mellatra.core.util.IntegerUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.task.AutoAcceptActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EConfig;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.widget.GuideDialog;
import com.mellatra.widget.MyGridView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class FragmentIndex extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	private static String tag = FragmentIndex.class.getSimpleName();

	private Adapter adapter1;
	private Adapter adapter2;
	private Lawyer lawyer;
	private ChatMessage chatMessage;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ViewHolder holder;
    /**
     * Values handed to every Link in doLink through setValues; filled once in onCreate from Config
     * and the app.
     */
    private Map<String, Object> defValues = new HashMap<String, Object>();
	private MessageHandler messageHandler;
	private TaskHandler taskHandler;
	private MainActivity context;
	private EConfig lawyerConfig;
	/**
	 * Set in onActivityCreated; reloadInfo and showTipMsg do nothing before it is true, since the
	 * grids and holder are not ready.
	 */
	private boolean created;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");
		defValues.put("homeUrl", Config.getHomeUrl());
		defValues.put("apiUrl", Config.getApiUrl());
		defValues.put("apiUri", Config.getApi(""));
		defValues.put("userid", app.getUserid());
		defValues.put("appVersion", app.getAppVersion());
		defValues.put("avatarUri", com.mellatra.Config.getAvatarUri());
		
		// These fields must be set here, before onCreateView, because the ViewHolder constructor
		// hands adapter1 and adapter2 to the grids and reads lawyerConfig.
		context =(MainActivity) getActivity();
		lawyer = Lawyer.getInstance(context);
		adapter1 = new Adapter(context);
		adapter2 = new Adapter(context);
		chatMessage = ChatMessage.getInstance(context);
		lawyerConfig = com.mellatra.bll.Config.getInstance(getActivity()).getItem("law_config_v2");
		messageHandler = new MessageHandler(this);
		taskHandler = new TaskHandler(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Handlers are keyed by this fragment's id and removed in onPause, so pushed tip and task
		// messages reach it only while it is resumed.
		app.setHandler(Define.HANDLER_HOME, getId(), messageHandler);
		app.setHandler(Define.HANDLER_TASK, getId(), taskHandler);
		reloadInfo();
		showTipMsg();
		Log.d(tag, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		app.removeHandler(Define.HANDLER_HOME, getId());
		app.removeHandler(Define.HANDLER_TASK, getId());
		Log.d(tag, "onPause");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_index, container, false);
		holder = new ViewHolder(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated=" + isCreated());
		setCreated(true);
		DataBind(app.getLawyerInfo());
		// The remote profile fetch runs 500 ms after the cached data is bound, so the header first
		// shows local values and is then overwritten.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				LoadRemoteUserInfo();
			}
		}, 500);
		new ArrayList<Link>();
		List<Link> list;
		AssetUtils asset = AssetUtils.getInstance(context);
		Type t = new TypeToken<List<Link>>(){}.getType();
		try {
			list = JsonUtils.fromJson(asset.getString("home_item1.json"), t);
			adapter1.setData(list);
			// Columns equal the item count, capped at 3: two items give two columns, five give
			// three.
			if (list.size() < 3) {
				holder.myGridView1.setNumColumns(list.size());
			} else {
				holder.myGridView1.setNumColumns(3);
			}
			list = JsonUtils.fromJson(asset.getString("home_item2.json"), t);
			adapter2.setData(list);
		} catch (IOException e) {
			e.printStackTrace();
		}
		GuideDialog.ShowGuide(getActivity(), getId(), R.drawable.guide_direction3);
	}
	
	/**
	 * Shape the getinfo response is parsed into; any section absent from the response stays null
	 * and is skipped in LoadRemoteUserInfo.
	 */
	class AllInfo {
		private ELawyer Lawyer;
		private EUserInfo UserInfo;
		private ELawfirm LawFirm;
		
		public ELawyer getLawyer() {
			return Lawyer;
		}
		public void setLawyer(ELawyer lawyer) {
			Lawyer = lawyer;
		}
		public EUserInfo getUserInfo() {
			return UserInfo;
		}
		public void setUserInfo(EUserInfo userInfo) {
			UserInfo = userInfo;
		}
		public ELawfirm getLawFirm() {
			return LawFirm;
		}
		public void setLawFirm(ELawfirm lawFirm) {
			LawFirm = lawFirm;
		}
		
	}
	
	/**
	 * Posts method=getinfo for the current user, then refreshes the header, stores the lawyer and
	 * user info locally and adds push tags for the law firm hierarchy.
	 */
	public void LoadRemoteUserInfo() {
		RequestParams data = new RequestParams();
        data.put("userid", app.getUserID());
        data.put("method", "getinfo");
		httpUtils.post("", Config.getApi("lawyer"), data, true, new ResponseHandler() {
    		
    		@Override
            public void onSuccess(Response response, String responseBody) {
    			try {
    				AllInfo data = JsonUtils.fromJson(responseBody, AllInfo.class);
                	if (data.getLawyer() != null) {
                		DataBind(data.getLawyer());
                		lawyer.Insert(data.getLawyer());
                		app.setLawyerInfo(data.getLawyer());
                		//lawyer status
                		if (((data.getLawyer().Status|0x400) == data.getLawyer().Status) && !holder.toggleButton1.isChecked()) {
                			holder.toggleButton1.setChecked(true);
                		} else if (((data.getLawyer().Status|0x400) != data.getLawyer().Status) && holder.toggleButton1.isChecked()) {
                			holder.toggleButton1.setChecked(false);
                		}
                	}
                	if (data.getUserInfo() != null) {
                		userinfo.Insert(data.getUserInfo());
                	}
                	if (data.getLawFirm() != null) {
                		// Tags are "org_" plus the firm id, each non-empty id in the comma list
                		// Parents, and UnionID when positive; Parents "12,,34" yields org_12 and
                		// org_34.
                		app.AddTag("org_" + data.getLawFirm().UserID);
                		if (!TextUtils.isEmpty(data.getLawFirm().Parents)) {
	                		for (String str : data.getLawFirm().Parents.split(",")) {
	                			if (!TextUtils.isEmpty(str))
	                				app.AddTag("org_" + str);
	                		}
                		}
                		if (data.getLawFirm().UnionID > 0) {
                			app.AddTag("org_" + data.getLawFirm().UnionID);
                		}
                	}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
            }    		
    	});
	}
	
	/**
	 * Fetches the new-message counts for the lawyer and binds them to the grid badges, then
	 * reloads the avatar; called on resume and on task message 3001.
	 */
	public void reloadInfo() {
		if (isCreated()) {
			RequestParams data = new RequestParams();
			data.put("lawyerid", app.getUserid());
			httpUtils.get("", Config.getApiUrl()+"task?method=GetNewMsgCountNew", data, true, new ResponseHandler() {	
				@Override
	            public void onSuccess(Response response, String responseBody) {
	            	try {
	            		// Any exception in parsing or binding, including an empty grid list when
	            		// DataBind reads item 0, is caught and printed here.
	            		DataBind(JsonUtils.fromJson(responseBody, countInfo.class));
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            }    		
	    	});
			imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()), holder.iv_face, Config.getHeadOption());
		}
	}
	
	/**
	 * Target of the GetNewMsgCountNew response; todayTaskCount and lastAccept are objects so an
	 * absent value stays null and is left out of the summary text.
	 */
	class countInfo {
		private int freeorderscount;
		private int employorderscount;
		private int comorderscount;
		private int myorderscount;
		private int giftcount;
		private int PRValue;
		private Integer todayTaskCount;
		private Date lastAccept;
	}

	/**
	 * Puts freeorderscount on the first item of grid 1, myorderscount on the first of grid 2 and
	 * giftcount on the item keyed "sendmind" if present, then stores a summary string.
	 */
	private void DataBind(countInfo model) {
		if (model != null) {
			adapter1.getItem(0).setNewMsg(model.freeorderscount);
			adapter1.notifyDataSetChanged();
			adapter2.getItem(0).setNewMsg(model.myorderscount);
			Link link = adapter2.getItem("sendmind");
			if (link != null) {
				link.setNewMsg(model.giftcount);
			}
			adapter2.notifyDataSetChanged();
			
			holder.tv_ranking.setText(String.valueOf(model.PRValue));
			String str = "";
			if (model.todayTaskCount == null) {
				str = "";
			} else {
				// With todayTaskCount 5 and no lastAccept, the stored string is the prefix
				// followed by 5 and the unit; lastAccept appends a second part formatted as month,
				// day, hour and minute.
				str = String.format("今日接单数: %1$s单", model.todayTaskCount);
			}
			if (model.lastAccept != null) {
				str += " &nbsp;&nbsp;&nbsp;上次接单:" + TimeUtils.toString(model.lastAccept, "MM月dd日 HH:mm");
			}
			// Kept in app hash data under "my_today_order" for other screens; a null
			// todayTaskCount with no lastAccept stores an empty string.
			app.setHashData("my_today_order", str);
		}
	}
	
	/**
	 * Fills the header from a lawyer record, called with cached data at start and with the server
	 * copy later.
	 */
	private void DataBind(ELawyer model) {
		imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()), holder.iv_face, Config.getHeadOption());
		holder.tv_nickname.setText(model.FullName);
		// Shows BUserID in brackets when it is positive, else UserID: BUserID 0 and UserID 57 give
		// "(57)".
		holder.tv_userid.setText("("+String.valueOf(model.BUserID>0?model.BUserID:model.UserID)+")");
		// A ranking of zero or less hides the ranking view; the count binding later sets its text
		// without changing visibility.
		if (model.PRValue > 0) {
			holder.tv_ranking.setText(String.valueOf(model.PRValue));
			holder.tv_ranking.setVisibility(View.VISIBLE);
		} else {
			holder.tv_ranking.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Looks up every header, grid, notice and tip view once and routes clicks, item clicks and the
	 * switch back to this fragment.
	 */
	class ViewHolder {
		private MyGridView myGridView1;
		private MyGridView myGridView2;
		private TextView tv_nickname;
		private TextView tv_userid;
		private ImageView iv_face;
		private TextView tv_ranking;
		private TextView tv_notice;
		private View ll_notice;
		private TextView tv_notice2;
		private View ll_notice2;
		private View line_notice2;
		private ToggleButton toggleButton1;
		private TextView tv_mid_tip_body;
		private TextView tv_mid_tip_title;
		private TextView tv_order_switch;
		private View ll_top_tips;
		private TextView tv_top_tips;
		private TextView tv_top_tips_btn;

		private View ll_bottom_tips;
		private TextView tv_bottom_tips;
		private TextView tv_bottom_tips_btn;
		public ViewHolder(View v) {
			tv_notice2 = ViewUtils.findViewById(v, R.id.tv_notice2);
			ll_notice2 = ViewUtils.findViewById(v, R.id.ll_notice2);
			line_notice2 = ViewUtils.findViewById(v, R.id.line_notice2);
			tv_notice2.setOnClickListener(FragmentIndex.this);
			iv_face = ViewUtils.findViewById(v, R.id.iv_face);
			iv_face.setOnClickListener(FragmentIndex.this);
			tv_nickname = ViewUtils.findViewById(v, R.id.tv_nickname);
			tv_userid = ViewUtils.findViewById(v, R.id.tv_userid);
			toggleButton1 = ViewUtils.findViewById(v, R.id.toggleButton1);
			toggleButton1.setOnCheckedChangeListener(FragmentIndex.this);
			tv_ranking = ViewUtils.findViewById(v, R.id.tv_ranking);
			tv_notice = ViewUtils.findViewById(v, R.id.tv_notice);
			tv_notice.setOnClickListener(FragmentIndex.this);
			ll_notice = ViewUtils.findViewById(v, R.id.ll_notice);
			tv_order_switch = ViewUtils.findViewById(v, R.id.tv_order_switch);
			tv_order_switch.setVisibility(View.GONE);
			myGridView1 = ViewUtils.findViewById(v, R.id.myGridView1);
			myGridView1.setAdapter(adapter1);
			myGridView1.setOnItemClickListener(FragmentIndex.this);
			myGridView2 = ViewUtils.findViewById(v, R.id.myGridView2);
			myGridView2.setAdapter(adapter2);
			myGridView2.setOnItemClickListener(FragmentIndex.this);
			tv_order_switch.setOnClickListener(FragmentIndex.this);
			ll_top_tips = ViewUtils.findViewById(v, R.id.ll_top_tips);
			tv_top_tips = ViewUtils.findViewById(v, R.id.tv_top_tips);
			tv_top_tips_btn = ViewUtils.findViewById(v, R.id.tv_top_tips_btn);
			tv_top_tips.setOnClickListener(FragmentIndex.this);
			tv_top_tips_btn.setOnClickListener(FragmentIndex.this);

			ll_bottom_tips = ViewUtils.findViewById(v, R.id.ll_bottom_tips);
			tv_bottom_tips = ViewUtils.findViewById(v, R.id.tv_bottom_tips);
			tv_bottom_tips_btn = ViewUtils.findViewById(v, R.id.tv_bottom_tips_btn);
			tv_bottom_tips.setOnClickListener(FragmentIndex.this);
			tv_bottom_tips_btn.setOnClickListener(FragmentIndex.this);
			tv_mid_tip_body = ViewUtils.findViewById(v, R.id.tv_mid_tip_body);
			tv_mid_tip_title = ViewUtils.findViewById(v, R.id.tv_mid_tip_title);
			try {
				if (lawyerConfig != null) {
					// The order switch link is hidden by default and shown when "autoordera" is
					// missing or true; a config value read as false keeps it hidden.
					if (lawyerConfig.get("autoordera") == null || lawyerConfig.getBoolean("autoordera")) {
						tv_order_switch.setVisibility(View.VISIBLE);
					}
					String str = lawyerConfig.getString("mid_tip_title");
					// Blank or missing config text falls back to the built-in title and body
					// strings.
					tv_mid_tip_title.setText(TextUtils.isEmpty(str) ? "咨询单" : str);
					str = lawyerConfig.getString("mid_tip_body");
					tv_mid_tip_body.setText(TextUtils.isEmpty(str) ? "接单可提高公知度" : str);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_face:
			Intent intent = new Intent(getActivity(), MyInfoActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.tv_top_tips:
		case R.id.tv_top_tips_btn:
		case R.id.tv_notice:
		case R.id.tv_notice2:
		case R.id.tv_bottom_tips:
		case R.id.tv_bottom_tips_btn:
			// These views carry their target URL in the tag set by showTipMsg; a null or empty tag
			// makes the click do nothing.
			if (v.getTag() != null && !TextUtils.isEmpty(v.getTag().toString())) {
				doOpenUrl(v.getTag().toString());
			}
			break;
		case R.id.tv_order_switch:
			intent = new Intent(getActivity(), AutoAcceptActivity.class);
			startActivityForResult(intent, 65);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Link item = (Link) parent.getItemAtPosition(position);
		// Ids 1 to 3 switch the activity's right-hand page, 1003 opens the gift plugin for this
		// user, 11334 only shows a message, and any other id goes through doLink.
		switch (item.getId()) {
		case 1:
		case 2:
		case 3:
			context.menu.showSecondaryMenu();
			context.switchRightPage(item.getId());
			break;
		case 1003://礼物
			Bundle bundle = new Bundle();
			bundle.putString("entry", Config.getApiUrl()+"gift?method=getitems&TargetID="+app.getUserID());
			bundle.putString("avatarUri", com.mellatra.Config.getAvatarUri());
			app.RunPlugins("com.mellatra.plugin.client", "com.mellatra.plugin.gift.ReceiveActivity", bundle);
			break;
		case 11334:
			showMessage("敬请期待");
			break;
		default:
			doLink(item);
			break;
		}
	}
	
	/**
	 * An activity name takes priority over a URL; with no plugin the activity is started by class
	 * name using the item id as request code, otherwise the plugin runner starts it. An item with
	 * neither does nothing.
	 */
	private void doLink(Link item) {
		item.setValues(defValues);
        if (!TextUtils.isEmpty(item.getActivityName())) {
	        if (TextUtils.isEmpty(item.getPlugin())) {
				Intent intent = new Intent();
				intent.setClassName(context, item.getActivityName());
				if (item.getBundle() != null) {
					intent.putExtras(item.getBundle());
				}
				context.startActivityForResult(intent, item.getId());
	        } else {
	        	app.RunPlugins(item.getPlugin(), item.getActivityName(), item.getBundle());
	        }
        } else if (!TextUtils.isEmpty(item.getUrl())){
	        doOpenUrl(item.getUrl(), item.isUseCache());
        }
	}
	
	/**
	 * Backs both icon grids; each holds its own copy of the list passed to setData.
	 */
	class Adapter extends BaseAdapter {
		private int iconSize;
		private LayoutInflater inflater;
    	private Resources res;
		private List<Link> list = new ArrayList<Link>();

		public Adapter(Context context) {
			inflater = LayoutInflater.from(context);
    		res = context.getResources();
    		iconSize = IntegerUtils.dip2px(context, 46f);
		}
		
		/**
		 * Replaces the contents instead of keeping the caller's list, so later changes to that
		 * list do not reach the grid.
		 */
		public void setData(List<Link> data) {
			list.clear();
			list.addAll(data);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Link getItem(int position) {
			return list.get(position);
		}
		
		/**
		 * Linear search by key, returning the first match or null when none matches.
		 */
		public Link getItem(String key) {
			for (int i = 0; i < getCount(); i++) {
				Link item = getItem(i);
				if (item.getKey().equals(key)) {
					return item;
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks are told apart by the Link's own id in onItemClick.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Link item = getItem(position);
			if (view == null) {
				view = inflater.inflate(R.layout.link_item8, null);
				new ItemHolder(view).DataBind(item);
			} else {
				((ItemHolder) view.getTag()).DataBind(item);
			}
			return view;
		}
    	
		
		class ItemHolder {
			private TextView tv_count;
			private TextView tv_title;
			private ImageView iv_right_corner;
			
			public ItemHolder(View v) {
				tv_title = ViewUtils.findViewById(v, R.id.tv_title);
				tv_count = ViewUtils.findViewById(v, R.id.tv_count);
				iv_right_corner = ViewUtils.findViewById(v, R.id.iv_right_corner);
				v.setTag(this);
			}
			
			public void DataBind(Link item) {
				tv_title.setText(item.getTitle());
				
				// The icon is resolved by drawable name on every bind and its id written back into
				// the Link; the drawable is sized to 46dp from iconSize.
				item.setIconResid(res.getIdentifier(item.getIcon(), "drawable", context.getPackageName()));
				Drawable drawable = res.getDrawable(item.getIconResid());
				drawable.setBounds(1, 1, iconSize, iconSize);
				tv_title.setCompoundDrawables(null, drawable, null, null);
				// The badge hides for counts below 1 and shows the number otherwise.
				if (item.getNewMsg() < 1) {
					tv_count.setVisibility(View.GONE);
				} else {
					tv_count.setText(String.valueOf(item.getNewMsg()));
					tv_count.setVisibility(View.VISIBLE);
				}
				// The corner image is optional in the layout; a name that resolves to no drawable
				// leaves the view visible with its previous image.
				if (iv_right_corner != null) {
					if (TextUtils.isEmpty(item.getRightCorner())) {
						iv_right_corner.setVisibility(View.GONE);
					} else {
						iv_right_corner.setVisibility(View.VISIBLE);
						int resId = res.getIdentifier(item.getRightCorner(), "drawable", context.getPackageName());
						if (resId > 0) {
							iv_right_corner.setImageResource(resId);
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * Shows or hides four bars from stored chat messages of data type 4: notice 125, notice2 127,
	 * top 126 or 124, bottom 123. Each bar is shown only when its config key is true, because each
	 * flag holds the negation of that key.
	 */
	private void showTipMsg() {
		Log.i(tag, "show tips");
		if (lawyerConfig!=null && isCreated()) {
			boolean showtop = false;
			boolean showbottom = false;
			boolean shownote = false;
			boolean showbigfansboard = false;
			boolean shownote2 = false;
			try {
				// If a key lookup throws, that flag and the ones after it stay false, so their
				// bars are processed as enabled.
				showtop = lawyerConfig.getBoolean("showtop")?false:true;
				showbottom = lawyerConfig.getBoolean("shownote")?false:true;
				shownote = lawyerConfig.getBoolean("showprranking")?false:true;
				showbigfansboard = lawyerConfig.getBoolean("showbigfansboard")?false:true;
				shownote2 = lawyerConfig.getBoolean("shownote2")?false:true;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (shownote == false) {
				Log.i(tag, "shownote");
				EChatMessage msg = chatMessage.getItem(4, 125, 0);
				if (msg != null) {
					holder.ll_notice.setVisibility(View.VISIBLE);
					holder.tv_notice.setText(msg.Body);
					String url = "";
					if (msg.Data != null) {
						try {
							if (!msg.Data.isNull("url")) {
								url = msg.Data.getString("url");							
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The tag holds the message's "url", or an empty string, which onClick treats
					// as no link.
					holder.tv_notice.setTag(url);
				} else {
					holder.ll_notice.setVisibility(View.GONE);
					Log.e(tag, "note msg is null");
				}
			}
			
			if (shownote2 == false) {
				Log.i(tag, "shownote2");
				EChatMessage msg = chatMessage.getItem(4, 127, 0);
				if (msg != null) {
					holder.ll_notice2.setVisibility(View.VISIBLE);
					holder.tv_notice2.setText(msg.Body);
					String url = "";
					if (msg.Data != null) {
						try {
							if (!msg.Data.isNull("url")) {
								url = msg.Data.getString("url");							
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					holder.tv_notice2.setTag(url);
					// The divider above notice2 is hidden when the first notice is visible and
					// shown otherwise.
					if (holder.ll_notice.getVisibility() == View.VISIBLE) {
						holder.line_notice2.setVisibility(View.GONE);
					} else {
						holder.line_notice2.setVisibility(View.VISIBLE);
					}
				} else {
					holder.ll_notice2.setVisibility(View.GONE);
					Log.e(tag, "note2 msg is null");
				}
			}

			if (showtop == false || showbigfansboard == false) {
				Log.i(tag, "显示通知" + showtop + " " + showbigfansboard);
				EChatMessage msg = null;
				// When both top keys are enabled, message 126 is used and 124 is not looked up.
				if (showbigfansboard == false) {
					msg = chatMessage.getItem(4, 126, 0);
				} else {
					msg = chatMessage.getItem(4, 124, 0);
				}
				if (msg != null) {
					holder.ll_top_tips.setVisibility(View.VISIBLE);
					holder.tv_top_tips.setText(msg.Body);
					String url = "";
					if (msg.Data != null) {
						try {
							if (!msg.Data.isNull("url")) {
								url = msg.Data.getString("url");							
							}
							if (!msg.Data.isNull("righttext")) {
								holder.tv_top_tips_btn.setText(msg.Data.getString("righttext"));							
							}
							// The button opens "righturl" when present and otherwise the same URL
							// as the tip text.
							if (!msg.Data.isNull("righturl")) {
								holder.tv_top_tips_btn.setTag(msg.Data.getString("righturl"));							
							} else {
								holder.tv_top_tips_btn.setTag(url);							
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					holder.tv_top_tips.setTag(url);
				} else {
					holder.ll_top_tips.setVisibility(View.GONE);
					Log.e(tag, "msg is null");
				}
			}
			if (showbottom == false) {
				EChatMessage msg = chatMessage.getItem(4, 123, 0);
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
			
		} else {
			Log.i(tag, "exit " + (lawyerConfig == null) + " " + isCreated());
			// When config or layout is not ready, nothing is drawn; a missing config is reloaded
			// so the next call can draw the bars.
			if (lawyerConfig == null) {
				lawyerConfig = com.mellatra.bll.Config.getInstance(getActivity()).getItem("law_config_v2");
			}
		}
		
	}
	
	public boolean isCreated() {
		return created;
	}
	
	public void setCreated(boolean created) {
		this.created = created;
	}

	/**
	 * Holds the fragment weakly so a queued message does not keep it alive.
	 */
	static class MessageHandler extends Handler {
		WeakReference<FragmentIndex> mActivity;

		MessageHandler(FragmentIndex activity) {
			mActivity = new WeakReference<FragmentIndex>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentIndex activity =  mActivity.get();
			int Method;
			// Accepts either a pushed EChatMessage with DataType 4 or a Bundle with an int
			// "Method"; in both forms codes 123 to 127 redraw the tips.
			if (msg.obj != null && msg.obj instanceof EChatMessage) {
				Fetch.Debug(tag, "收到推送对象");
				EChatMessage model = (EChatMessage) msg.obj;
				if (model.DataType == 4) {
					Method = model.MsgType; 
					switch (Method) {
					case 123:
					case 124:
					case 125:
					case 126:
					case 127:
						activity.showTipMsg();
						break;
					default:
						break;
					}
				}
			} else {
				Method = msg.getData().getInt("Method");
				Log.d(tag, "收到消息 method=" + Method);
				switch (Method) {
				case 123:
				case 124:
				case 125:
				case 126:
				case 127:
					activity.showTipMsg();
					break;
				default:
					break;
				}
			}
		}
	}
	
	static class TaskHandler extends Handler {
		WeakReference<FragmentIndex> mActivity;

		TaskHandler(FragmentIndex activity) {
			mActivity = new WeakReference<FragmentIndex>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentIndex activity =  mActivity.get();
			// Only Method 3001 acts, reloading the badge counts and avatar.
			int Method = msg.getData().getInt("Method");
			switch (Method) {
			case 3001:
				activity.reloadInfo();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Turning on requires CheckUserData to return Code 200. Otherwise a tip is shown and the
		// switch is reverted, which calls this method again with false and runs the off path; a
		// 404 also opens the logon screen.
		if (isChecked) { //开始接单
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
		// The lawyer's RegionID is taken from stored user info, when present, before it is used in
		// the region tag.
		EUserInfo _user = userinfo.getItem(app.getUserID());
		if (_user != null) {
			app.getLawyerInfo().RegionID = _user.RegionID;
		}
		if (isChecked) {
			// Turning on adds the column tags, "lawyer", "cell" and the region tag; turning off
			// removes all of these but the column tags and shows a message.
			String[] tags = lawyer.getColumnTags(app.getLawyerInfo());
			if (tags != null) {
				app.AddTag(tags);
			}
			app.AddTag("lawyer");
			app.AddTag("region_" + app.getLawyerInfo().RegionID);
			app.AddTag("cell");
			isVisible();
		} else {
			app.removeTag("lawyer");
			app.removeTag("cell");
			app.removeTag("region_" + app.getLawyerInfo().RegionID);
			showMessage(getString(R.string.law_task_receive_enabled_false));
		}
		
		SwitchReceive(isChecked);
		
	}
	
	/**
	 * Saves the receive state in the app and in preferences, where commit writes synchronously,
	 * then posts method=setreceive; the empty handler means the reply is not used.
	 */
	private void SwitchReceive(boolean isChecked) {
		app.setReceiving(isChecked);
		user_shp.edit().putBoolean("law_ReceiveSwitch", isChecked).commit();
		RequestParams data = new RequestParams();
        data.put("userid", app.getUserID());
        data.put("value", isChecked);
        data.put("method", "setreceive");
		httpUtils.post("", Config.getApi("lawyer"), data, true, new ResponseHandler() {
        });
	}
}
