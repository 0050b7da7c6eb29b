/*
 * Drives the lawyer home screen: it shows the profile and audit status, the list of unfinished
 * orders, the notice banners, and the switch that turns order receiving on or off. Two data paths
 * exist, chosen by app.isNewVersion(). The old path loads local data in Init/Reload and then
 * fetches the profile over HTTP in LoadRemoteUserInfo. The new path waits for HomeHandler
 * messages, which call InitApi, ReLoadUserInfo or ReLoadUnfinishorders. Status is read as bit
 * flags: bit 4 selects the normal panel, bits 2, 8 and 1 select audit messages, and bit 0x400 is
 * kept in step with the receive switch, whose listener updates push tags and sends the new state
 * to the server.
 */
package com.mellatra.lawyer.law;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Define;
import com.mellatra.Config;
import com.mellatra.account.MyActivity;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.adapter.TaskAdapter;
import com.mellatra.bll.ApiCache;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.ChatSession;
import com.mellatra.bll.ColumnRelation;
import com.mellatra.bll.Lawfirm;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.lawyer.law.task.TaskListActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EConfig;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.RoundImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class FragmentIndex extends BaseFragment implements View.OnClickListener{

	private static String TAG = FragmentIndex.class.getSimpleName();
	/**
	 * Passed to the TaskAdapter built in ViewHolder; Reload replaces it with task.getItems and
	 * hands the new list to the adapter with setData.
	 */
	private List<ETaskInfo> list = new ArrayList<ETaskInfo>();
	/**
	 * Created inside the ViewHolder constructor, so it stays null until onCreateView has run;
	 * Reload and ReLoadUnfinishorders must not run before that.
	 */
	private TaskAdapter adapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Set in onCreate by casting the host activity, so this fragment only works inside
	 * MainActivity; LeftButton and the list click path use its menu and ShowLoading.
	 */
	private MainActivity context;
	private ColumnRelation columnRelation;
	private Lawyer lawyer;
	private Task task;

	public ActionBar actionBar;
	/**
	 * Cached profile of the logged-in user; ocl and SwitchReceive create a bare one holding only
	 * UserID when it is still null.
	 */
	private ELawyer LawyerInfo;
	/**
	 * Built in onCreateView; every method that touches views goes through it, so those methods
	 * need the view to exist.
	 */
	private ViewHolder holder;
	/**
	 * Registered in onCreate under Define.HANDLER_HOME and removed in onDestroy, so it receives
	 * messages for the whole life of the fragment, even while it is paused.
	 */
	private HomeHandler homeHandler;
	/**
	 * Supplies the head picture URI and the order-details API URI for the new data path.
	 */
	private ApiCache apiCache;
	/**
	 * 消息模型
	 */
	private ChatMessage chatMessage;
	@SuppressWarnings("unused")
	private ChatSession chatSession;
	/**
	 * Registered only between onResume and onPause, so push messages are handled only while the
	 * page is in the foreground.
	 */
	private MessageHandler messageHandler;

	/**
	 * Home action of the action bar; it opens the main side menu of MainActivity through
	 * context.menu.
	 */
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
	 * Both are created up front so showback can remove and add the same instances; share is added
	 * when the ViewHolder is built.
	 */
	BackAction back = new FragmentIndex.BackAction();
	ShareAction share = new ShareAction();
	
	
	/**
	 * Back action that showback puts in place of share; its performAction does nothing.
	 */
	public class BackAction extends ActionBar.AbstractAction {
		
		public BackAction() {
			super(R.drawable.arrow_left);
		}
		@Override
		public void performAction(View view) {}
		
	}
	/**
	 * 切换接受订单
	 */
	private CompoundButton.OnCheckedChangeListener ocl = new CompoundButton.OnCheckedChangeListener() {
		// Runs both on user taps and on programmatic setChecked calls from DataBind and
		// LoadRemoteUserInfo. Each run changes push tags and ends in SwitchReceive, so every
		// change of the switch is sent to the server.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Helper.Debug(TAG, "onCheckedChanged");
			if (isChecked) {
				// Only turning on is checked. When the check fails, setChecked(false) below fires
				// this listener again with false, and that call runs the removal branch and
				// SwitchReceive(false) before this call returns.
				EMessage msg = lawyer.CheckUserData(app.getUserID());
				if (msg.Code != 200) {
					showTips(R.drawable.tips_warning, msg.Message);
					buttonView.setChecked(false);
					// 404 opens the logon screen with request code 4004; onActivityResult will
					// call Reload when it returns.
					if (msg.Code == 404) {
						Intent intent = new Intent(getActivity(),
								LogonActivity.class);
						startActivityForResult(intent, 4004);// 请求登录
					}
					app.removeTag("lawyer");
					return;
				}
			}
			// The region tag uses RegionID from the stored user info. If that record is missing,
			// the value already held in LawyerInfo is used.
			EUserInfo _user = userinfo.getItem(app.getUserID());
			if (LawyerInfo == null) {
				LawyerInfo = new ELawyer();
				LawyerInfo.UserID = app.getUserID();
			}
			if (_user != null) {
				LawyerInfo.RegionID = _user.RegionID;
			}
			// Tags come from the column relations of the lawyer, plus fixed "lawyer" and "cell"
			// tags and "region_<RegionID>". With RegionID 12 the tag is "region_12", and the off
			// branch removes that same name.
			if (isChecked) {
				String[] tags = lawyer.getColumnTags(app.getLawyerInfo());
				if (tags != null) {
					app.AddTag(tags);
				}
				app.AddTag("lawyer");
				app.AddTag("region_" + LawyerInfo.RegionID);
				app.AddTag("cell");
				showMessage(getString(R.string.law_task_receive_enabled_true));
				// CheckNew is only called while the fragment is visible; afterwards the secondary
				// menu of MainActivity is opened.
				if (isVisible()) {
					CheckNew();
				}
				((MainActivity) getActivity()).menu.showSecondaryMenu();
			} else {
				Fetch.Debug(TAG, "\u5f00\u59cb\u79fb\u9664\u6807\u7b7e");
				app.removeTag("lawyer");
				app.removeTag("cell");
				app.removeTag("region_" + LawyerInfo.RegionID);
				showMessage(getString(R.string.law_task_receive_enabled_false));
			}

			SwitchReceive(isChecked);
		}
	};
	
	/**
	 * Saves the receive flag in app first, then reports it to the server on whichever of the two
	 * protocols is active.
	 */
	private void SwitchReceive(final boolean isChecked){
		app.setReceiving(isChecked);
		Fetch.Debug(TAG, isChecked?"Checked":"unChecked");
		// New protocol: the server replies with a full Status value. Both the local preference and
		// the local lawyer row are taken from that reply, not from isChecked.
		if(app.isNewVersion()){
			RequestParams data = new RequestParams();
			data.put("userid", app.getUserid());
			data.put("isopen", isChecked);
			httpUtils.get("set_accept_status",data, new ResponseHandler() {
				@Override
				public void onSuccess(Response response,String responseBody) {
					if(response.getCode() == 200)
					{
						final int status = Integer.parseInt(response.getCustom("status", "0"));
						// (status|0x400)==status is true only when bit 0x400 is already set.
						// Status 0x405 gives true and 0x005 gives false, so the saved preference
						// follows the server.
						user_shp.edit().putBoolean("law_ReceiveSwitch", (status|0x400)==status).commit();
						if(LawyerInfo==null){
							LawyerInfo = new ELawyer();
							LawyerInfo.UserID = app.getUserID();
						}
						LawyerInfo.Status = status;
						
						// Writes only the Status column of the local lawyer row.
						lawyer.Update(LawyerInfo, "","Status","");
					}
				}
			});
		}else{
			// Old protocol: the preference is saved at once from the switch state, and the HTTP
			// reply is only logged.
			user_shp.edit().putBoolean("law_ReceiveSwitch", isChecked).commit();
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			params.put("userid", app.getUserID());
			params.put("value", isChecked);
			HttpHelper.invoke("lawyer", "setreceive", true, "", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
							error.printStackTrace();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
							String tmp = new String(responseBody);
							Helper.Debug(TAG, tmp);
						}
					});
		}
	}
	/**
	 * Looks up the singleton data helpers and registers the home handler under getId(), the same
	 * key that onDestroy uses to remove it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = ((MainActivity) getActivity());
		homeHandler = new HomeHandler(this);
		app.setHandler(Define.HANDLER_HOME, getId(), homeHandler);

		PageName = "\u9996\u9875";

		lawyer = Lawyer.getInstance(this.context);
		LawyerInfo = lawyer.getItem(app.getUserID());
		columnRelation = ColumnRelation.getInstance(this.context);
		task = Task.getInstance(this.context);
		chatMessage = ChatMessage.getInstance(context);
		messageHandler = new MessageHandler(this);
		chatSession = ChatSession.getInstance(context);
		
		apiCache = ApiCache.getInstance(context);
	}

	@Override
	public void onDestroy() {
		if(alert!=null && alert.isShowing()){
			alert.dismiss();
		}
		// Any open alert is dismissed first, and the home handler is unregistered before the
		// superclass tears the fragment down.
		app.removeHandler(Define.HANDLER_HOME, getId());
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
		// The page-end analytics event and removing the message handler pair with onResume.
		app.removeHandler(Define.HANDLER_MESSAGE, this.getId());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
		// The message handler is registered again and the banners are refreshed, because push
		// messages may have arrived while the page was paused.
		app.setHandler(Define.HANDLER_MESSAGE, this.getId(), messageHandler);
		showTipMsg();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lawyer_index, container, false);
		// Building the holder also creates the adapter and wires every listener, including ocl on
		// the receive switch.
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		addGuideImage(getId(), R.drawable.guide_direction2);
		// On the new protocol nothing loads here; data arrives when HomeHandler receives message
		// 9005 and calls InitApi.
		if(!app.isNewVersion()){
			Init();
			LoadRemoteUserInfo();
		}
	}
	
	/**
	 * New-protocol entry point from HomeHandler; it refreshes the banners, the order list and the
	 * profile in that order.
	 */
	private void InitApi(){
		if(app.isNewVersion())
		{
			showTipMsg();
			ReLoadUnfinishorders();
			ReLoadUserInfo();
		}
	}
	
	private void ReLoadUserInfo(){
		// Handler messages can arrive when the fragment is not attached, so this returns early
		// rather than touching views or resources.
		if(!isAdded()){
			return;
		}
		// The head picture is only loaded when the API cache has a URI for it; otherwise the
		// current image stays.
		if(!TextUtils.isEmpty(apiCache.getUri("home_lawyer_head_pic"))){
			imageLoader.displayImage(apiCache.getUri("home_lawyer_head_pic"), holder.vFace, HeadOptions);
		}
		
		DataBind(lawyer.getItem(app.getUserID()));
	}
	
	private void ReLoadUnfinishorders(){
		if(app.isNewVersion()){
			httpUtils.get("home_get_unfinishorders", null, new ResponseHandler() {
				@Override
				public void onSuccess(Response response,String responseBody) {
					int code = response.getCode();
					try {
						if (code == 200) {
							// The result is a JSON array of tasks. A JSONException is caught and
							// printed, and the list on screen is left unchanged.
							JSONArray arr = new JSONArray(response.getResult());
							// This local list shadows the field; only the adapter receives it.
							List<ETaskInfo> list = new ArrayList<ETaskInfo>();
							for (int i = 0; i < arr.length(); i++) {
								list.add(ETaskInfo.fromJson(arr.getJSONObject(i).toString()));
							}
							// An empty array hides the list and shows the no_data view.
							holder.switchNoData(list.size()>0);
							FragmentIndex.this.adapter.setData(list);
							FragmentIndex.this.adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Reads a server-supplied text from the home response of MainActivity, passing defValue for
	 * when the key is absent.
	 */
	private String getResText(String key,String defValue){
		Response res = context.homeResponse;
		// When no home response has arrived, an empty Response is used instead of dereferencing
		// null.
		if(res == null){
			res = new Response();
		}
		return res.getCustom(key, defValue);
	}
	
	/**
	 * New-protocol binding of the profile. Unlike InitUserInfo, its audit texts can be overridden
	 * by the server through getResText, and it also syncs the receive switch to bit 0x400.
	 */
	private void DataBind(ELawyer model){
		if(model!=null){
			holder.tv_nickname.setText(model.FullName);
			holder.tv_userid.setText(String.format("\u5f8b\u4f34\u53f7:%1$s", userinfo.getUserID(model.UserID)));
			 // Bits are tested in a fixed order: 4, then 2, 8 and 1. Status 6 (4|2) shows the
			 // normal panel ll1, and status 10 (8|2) shows the bit 2 texts, because bit 2 is
			 // tested before bit 8.
			 if((model.Status|4)==model.Status){
				 holder.ll1.setVisibility(View.VISIBLE);
				 holder.ll2.setVisibility(View.GONE);
			 }else{
				 if((model.Status|2)==model.Status){
					Drawable drawable= getResources().getDrawable(R.drawable.icon_wait);
					drawable.setBounds(1, 1, 50, 50);
					holder.audit_title.setCompoundDrawables(drawable,null,null,null);//只放左边
					
					holder.audit_title.setText(getResText("lawyer_statustext_title_1","\u6b63\u5728\u5ba1\u6838\u4e2d..."));
					holder.audit_tip.setText(getResText("lawyer_statustext_description_1","\u60a8\u7684\u8d44\u6599\u5df2\u63d0\u4ea4\uff0c\u6211\u4eec\u5c06\u5c3d\u5feb\u4e3a\u60a8\u5ba1\u6838\u8d44\u6599!"));

					holder.button1.setText("\u67e5\u770b\u8d44\u6599");
				}else if((model.Status|8)==model.Status){
					Drawable drawable= getResources().getDrawable(R.drawable.icon_tips);
					drawable.setBounds(1, 1, 50, 50);
					holder.audit_title.setCompoundDrawables(drawable,null,null,null);//只放左边
					// The server text for the remark replaces AuditRemark when present, and both
					// are rendered as HTML.
					holder.audit_tip.setText(Html.fromHtml(getResText("lawyer_statustext_description_remark_3",model.AuditRemark)));
					holder.audit_title.setText(getResText("lawyer_statustext_description_3","\u5f88\u62b1\u6b49\uff0c\u60a8\u7684\u8d26\u53f7\u5ba1\u6838\u672a\u901a\u8fc7\uff01"));
					holder.button1.setText("\u91cd\u65b0\u586b\u5199");
				}else if((model.Status|1)==model.Status){
					 Drawable drawable= getResources().getDrawable(R.drawable.icon_question);
					 drawable.setBounds(1, 1, 50, 50);
					 holder.audit_title.setCompoundDrawables(drawable,null,null,null);//只放左边
					 holder.audit_title.setText(getResText("lawyer_statustext_title_0","\u8d44\u6599\u672a\u5b8c\u5584..."));
					 holder.audit_tip.setText(getResText("lawyer_statustext_description_0","\u60a8\u7684\u8d26\u53f7\u8fd8\u672a\u5ba1\u6838\uff0c\u8bf7\u586b\u5199\u8d44\u6599\u540e\u63d0\u4ea4\u5ba1\u6838."));
					 holder.button1.setText("\u7acb\u5373\u586b\u5199");
					 // A new alert is created only when none is showing, so repeated binds do not
					 // stack dialogs.
					 if(alert== null || !alert.isShowing())
					 {
						 alert = Alert.create(getActivity(), "\u6e29\u99a8\u63d0\u793a", "",false);
						 String content =  "\u60a8\u7684\u8d26\u53f7\u8fd8\u672a\u5ba1\u6838\uff0c\u8bf7\u586b\u5199\u8d44\u6599\u540e\u63d0\u4ea4\u5ba1\u6838.";
						 alert.setContent(Html.fromHtml(content));
						 alert.setLeftButtonText("\u7acb\u5373\u586b\u5199");
						 alert.setLeftButtonOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								 Intent intent = new Intent(getActivity(),MyInfoActivity.class);
								 startActivityForResult(intent, 2);
								 alert.dismiss();
							}
						});							
						 alert.show();
					 }
				}
				holder.ll1.setVisibility(View.GONE);
				holder.ll2.setVisibility(View.VISIBLE);
			 }
			 // The switch is changed only when it disagrees with bit 0x400. A change fires ocl,
			 // which updates tags and calls SwitchReceive.
			 if((model.Status|0x400)==model.Status && !holder.vReceiveSwitch.isChecked()){
				holder.vReceiveSwitch.setChecked(true);
			 }else if((model.Status|0x400)!=model.Status && holder.vReceiveSwitch.isChecked()){
				 holder.vReceiveSwitch.setChecked(false);
			 }
		}
	}
	
	
	/**
	 * 初始化加载本地数据
	 */
	public void Init() {
		// Needs both the attached state and the holder, because Reload writes to views and the
		// adapter.
		if (!isAdded())
			return;
		Reload();
		showTipMsg();
	}

	/**
	 * The icons of the shortcut row are refreshed every time the fragment starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		ReloadNewMsg();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Fetch.Debug(TAG, "\u4fdd\u5b58\u72b6\u6001");
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * 重载数据
	 */
	public void Reload() {
		// Old protocol only; on the new protocol Reload does nothing, including when
		// onActivityResult calls it.
		if(!app.isNewVersion())
		{
			ReLoadSharedPreferences();
			LawyerInfo = lawyer.getItem(app.getUserID());
			@SuppressWarnings("rawtypes")
			ERequest request = new ERequest();
			request.SessionID = user_shp.getString("SessionID", "");
			request.LawyerID = app.getUserID();
			// These filter values are sent to task.getItems as given; the first page of 10 items
			// is requested.
			request.IsHistory = -1;
			request.CurrentPage = 1;
			request.Status = -14;
			request.PageSize = 10;
	
			// With no logged-in user (ID 0 or less) the list is cleared, and the visibility of the
			// list and no_data views is left unchanged.
			if (app.getUserID() > 0) {
				list = task.getItems(request);
				if (list.size() > 0) {
					holder.listView1.setVisibility(View.VISIBLE);
					holder.no_data.setVisibility(View.GONE);
				} else {
					holder.listView1.setVisibility(View.GONE);
					holder.no_data.setVisibility(View.VISIBLE);
				}
			} else {
				list.clear();
			}
			adapter.setData(list);
			adapter.notifyDataSetChanged();
	
			// The head picture loads from a URL built from the user ID, then the cached profile is
			// bound; InitUserInfo skips a null profile.
			LoadUserInfo();
			InitUserInfo(LawyerInfo);
		}
	}

	/**
	 * 加载用户头像
	 */
	public void LoadUserInfo() {
		// Fetches the head picture from the URL that Config builds from the user ID.
		imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()),
				holder.vFace, HeadOptions);
	}

	/**
	 * 重新加载用户信息
	 */
	public void OnUserInfoChange() {
		// Ignored on the new protocol, where HomeHandler handles Define.USERINFO_CHANGE through
		// ReLoadUserInfo.
		if(app.isNewVersion()){
			return;
		}
		LawyerInfo = lawyer.getItem(app.getUserID());
		InitUserInfo(LawyerInfo);
	}

	/**
	 * Every result, whatever the request code, triggers a reload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Reload();
	}

	public void CheckNew() {
	}

	/**
	 * 加载自己的用户信息
	 */
	public void LoadRemoteUserInfo() {
		// Old protocol profile fetch; the reply may hold Lawyer, UserInfo and LawFirm objects, and
		// each one is handled only when present and not null.
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("userid", app.getUserID());
		HttpHelper.invoke("lawyer", "getinfo", true, "", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String res = new String(responseBody);
						try {
							JSONObject json = new JSONObject(res);
							if (!json.isNull("Lawyer")) {
								ELawyer model = new ELawyer(json
										.getJSONObject("Lawyer"));
								// Only a record for the current user is stored and bound; a reply
								// for another ID is ignored.
								if (model != null
										&& model.UserID == app.getUserID()) {
									lawyer.Insert(model);
									InitUserInfo(model);
									// The same switch sync as in DataBind: a change fires ocl and
									// sends the state back to the server.
									if ((model.Status | 0x400) == model.Status
											&& !holder.vReceiveSwitch
													.isChecked()) {
										holder.vReceiveSwitch.setChecked(true);
									} else if ((model.Status | 0x400) != model.Status
											&& holder.vReceiveSwitch
													.isChecked()) {
										holder.vReceiveSwitch.setChecked(false);
									}
								}
							}
							if (!json.isNull("UserInfo")) {
								EUserInfo model = new EUserInfo(
										json.getJSONObject("UserInfo"));
								if (model != null
										&& model.UserID == app.getUserID()) {
									userinfo.Insert(model);
								}

							}
							// The law firm record is stored and used for "org_" push tags, with no
							// check of its owner ID.
							if (!json.isNull("LawFirm")) {
								ELawfirm model = new ELawfirm(
										json.getJSONObject("LawFirm"));
								if (model != null) {
									Lawfirm.getInstance(getActivity()).Insert(
											model);
									app.AddTag("org_" + model.UserID);
									// Parents is a comma list; empty items are skipped. Parents
									// "12,,7" adds "org_12" and "org_7".
									if (!TextUtils.isEmpty(model.Parents)) {
										for (String s : model.Parents
												.split(",")) {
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
				});
	}

	/**
	 * 加载用户基本信息
	 * 
	 * @param model
	 */
	private void InitUserInfo(ELawyer model) {
		// Old-protocol binding; it also publishes the model to app and LawyerInfo, so later tag
		// logic in ocl uses it.
		if (model != null) {
			try {
				Helper.Debug(TAG, "InitUserInfo");
				app.setLawyerInfo(model);
				LawyerInfo = model;
				holder.tv_nickname.setText(model.FullName);
				holder.tv_userid.setText(String.format("\u5f8b\u4f34\u53f7:%1$s",
						userinfo.getUserID(model.UserID)));
				// Locally computed statistics take priority, and the counts on the model are used
				// only when none exist.
				ELawyer stat = task.getStatistics(app.getUserID());
				if (stat != null) {
					holder.vTaskStatus1.setText(String.format("\u5f85\u5904\u7406 %1$d",
							stat.TaskCount1));
					holder.vTaskStatus2.setText(String.format("\u5904\u7406\u4e2d %1$d",
							stat.TaskCount2));
					// The third label adds two counts: TaskCount3 of 2 and TaskCount4 of 3 show 5.
					holder.vTaskStatus3.setText(String.format("\u5df2\u5b8c\u6210 %1$d",
							stat.TaskCount3 + stat.TaskCount4));
				} else {
					holder.vTaskStatus1.setText(String.format("\u5f85\u5904\u7406 %1$d",
							model.TaskCount1));
					holder.vTaskStatus2.setText(String.format("\u5904\u7406\u4e2d %1$d",
							model.TaskCount2));
					holder.vTaskStatus3.setText(String.format("\u5df2\u5b8c\u6210 %1$d",
							model.TaskCount3 + model.TaskCount4));
				}

				// Bits are tested in the same order as in DataBind, but with the fixed texts; any
				// exception in this block is caught and printed, leaving the views partly updated.
				if ((model.Status | 4) == model.Status) {
					holder.ll1.setVisibility(View.VISIBLE);
					holder.ll2.setVisibility(View.GONE);
				} else {
					if ((model.Status | 2) == model.Status) {
						Drawable drawable = getResources().getDrawable(
								R.drawable.icon_wait);
						drawable.setBounds(1, 1, 50, 50);
						holder.audit_title.setCompoundDrawables(drawable, null,
								null, null);// 只放左边
						holder.audit_title.setText("\u6b63\u5728\u5ba1\u6838\u4e2d...");
						holder.audit_tip.setText("\u60a8\u7684\u8d44\u6599\u5df2\u63d0\u4ea4\uff0c\u6211\u4eec\u5c06\u5c3d\u5feb\u4e3a\u60a8\u5ba1\u6838\u8d44\u6599!");
						holder.button1.setText("\u67e5\u770b\u8d44\u6599");

					} else if ((model.Status | 8) == model.Status) {
						Drawable drawable = getResources().getDrawable(
								R.drawable.icon_tips);
						drawable.setBounds(1, 1, 50, 50);
						holder.audit_title.setCompoundDrawables(drawable, null,
								null, null);// 只放左边
						holder.audit_tip
								.setText(Html.fromHtml(model.AuditRemark));
						holder.audit_title.setText("\u5f88\u62b1\u6b49\uff0c\u60a8\u7684\u8d26\u53f7\u5ba1\u6838\u672a\u901a\u8fc7\uff01");
						holder.button1.setText("\u91cd\u65b0\u586b\u5199");

					} else if ((model.Status | 1) == model.Status) {
						Drawable drawable = getResources().getDrawable(
								R.drawable.icon_question);
						drawable.setBounds(1, 1, 50, 50);
						holder.audit_title.setCompoundDrawables(drawable, null,
								null, null);// 只放左边
						holder.audit_title.setText("\u8d44\u6599\u672a\u5b8c\u5584...");
						holder.audit_tip.setText("\u60a8\u7684\u8d26\u53f7\u8fd8\u672a\u5ba1\u6838\uff0c\u8bf7\u586b\u5199\u8d44\u6599\u540e\u63d0\u4ea4\u5ba1\u6838.");
						holder.button1.setText("\u7acb\u5373\u586b\u5199");
						// A new alert is created only when none is showing; its button opens
						// MyInfoActivity with request code 2.
						if (alert == null || !alert.isShowing()) {
							alert = Alert.create(getActivity(), "\u6e29\u99a8\u63d0\u793a", "",false);
							String content = "\u60a8\u7684\u8d26\u53f7\u8fd8\u672a\u5ba1\u6838\uff0c\u8bf7\u586b\u5199\u8d44\u6599\u540e\u63d0\u4ea4\u5ba1\u6838.";
							alert.setContent(Html.fromHtml(content));
							alert.setLeftButtonText("\u7acb\u5373\u586b\u5199");
							alert
									.setLeftButtonOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													getActivity(),
													MyInfoActivity.class);
											startActivityForResult(intent, 2);
											alert.dismiss();
										}
									});
							alert.show();
						}
					}
					holder.ll1.setVisibility(View.GONE);
					holder.ll2.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示通知信息
	 */
	private void showTipMsg() {
		// Banner settings come from the stored config item "law_config_v1"; when it is missing,
		// neither banner is touched.
		EConfig c = com.mellatra.bll.Config.getInstance(getActivity()).getItem(
				"law_config_v1");
		if (c != null) {
			boolean shownote = false, showbottom = false;
			try {
				// Each flag is negated when read and negated again in the test below, so a section
				// runs when the config value is true. If reading throws, the flag stays false and
				// that section also runs.
				shownote = !c.getBoolean("shownote");
				showbottom = !c.getBoolean("showbottom");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (!shownote) {
				Helper.Debug("Index", "\u663e\u793a\u901a\u77e5");
				// The top banner uses the stored message with the keys 4 and 123, the bottom
				// banner the one with 124. MessageHandler refreshes them when a message with those
				// types arrives.
				EChatMessage msg = chatMessage.getItem(4, 123, 0);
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
								holder.tv_top_tips_btn.setText(msg.Data
										.getString("righttext"));
							}
							// The right button opens "righturl" when it is given and otherwise
							// falls back to "url"; onClick reads these tags.
							if (!msg.Data.isNull("righturl")) {
								holder.tv_top_tips_btn.setTag(msg.Data
										.getString("righturl"));
							} else {
								holder.tv_top_tips_btn.setTag(url);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The text itself always gets the "url" value, which is empty when Data or the
					// key is missing, and onClick then ignores the tap.
					holder.tv_top_tips.setTag(url);
				} else {
					holder.ll_top_tips.setVisibility(View.GONE);
				}
			}
			// The bottom banner follows the same rules as the top one, using message type 124.
			if (!showbottom) {
				EChatMessage msg = chatMessage.getItem(4, 124, 0);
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
								holder.tv_bottom_tips_btn.setText(msg.Data
										.getString("righttext"));
							}
							if (!msg.Data.isNull("righturl")) {
								holder.tv_bottom_tips_btn.setTag(msg.Data
										.getString("righturl"));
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

	/**
	 * The single audit dialog, shared by DataBind and InitUserInfo so that only one shows at a
	 * time and onDestroy can dismiss it.
	 */
	private Alert alert;

	/**
	 * 统计栏点击，打开对应状态的任务列表
	 */
	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), TaskListActivity.class);
			context.ShowLoading(true, "");
			// rl1, rl2 and rl3 map to the status values 4, 8 and 16 passed to TaskListActivity;
			// any other ID would send 0.
			int status = 0;
			switch (v.getId()) {
			case R.id.rl1:
				status = 4;
				break;
			case R.id.rl2:
				status = 8;
				break;
			case R.id.rl3:
				status = 16;
				break;
			}
			intent.putExtra("Status", status);
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Handles the clicks wired in ViewHolder; most targets open an activity with request code 2,
	 * so onActivityResult then calls Reload.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			Intent intent = new Intent(getActivity(), MyInfoActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.button2:
			// The server-supplied number wins over the one in the app info. When both are empty,
			// no dialog is shown.
			String Telephone = getResText("lawyer_service_telphone",app.getAppInfo().Telephone);
			if(!TextUtils.isEmpty(Telephone)){
				String _body = String.format("\u662f\u5426\u73b0\u5728\u62e8\u6253\u5ba2\u670d\u7535\u8bdd\uff1f<br />\u5ba2\u670d\u70ed\u7ebf\uff1a%1$s<br />\u670d\u52a1\u65f6\u95f4\uff1a%2$s",Telephone,app.getAppInfo().ServiceTime);
				Alert.create(getActivity(), "\u8054\u7cfb\u5ba2\u670d", Html.fromHtml(_body), false,new Alert.OnClickListener() { 
					@Override 
					public void onLeftClick(Alert sender, View v) { 
						sender.dismiss(); 
						if(v.getId()==R.id.left_button){ 
							// The left button places the call directly with ACTION_CALL to "tel:"
							// plus the number.
							Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + Telephone)); 
							startActivity(phoneIntent); 
							sender.dismiss(); 
						} 
					} 
					@Override 
					public void onRightClick(Alert sender, View v) { 
						sender.dismiss(); 
					} 
				}).show(); 
			}

			break;
		case R.id.btn1:
			intent = new Intent(getActivity(), MyInfoActivity.class);
			intent.putExtra("PageIndex", 1);
			startActivityForResult(intent, 2);
			break;
		case R.id.tv_bottom_tips:
		case R.id.tv_bottom_tips_btn:
		case R.id.tv_top_tips:
		case R.id.tv_top_tips_btn:
			// Banner taps open the URL stored in the tag and do nothing when the tag is null or
			// empty.
			if (v.getTag() != null && !TextUtils.isEmpty(v.getTag().toString())) {
				doOpenUrl(v.getTag().toString());
			}
			break;
		case R.id.btn2:
			intent = new Intent(getActivity(), MyInfoActivity.class);
			intent.putExtra("PageIndex", 2);
			startActivityForResult(intent, 2);
			break;
		case R.id.ll_neworder:
			intent = new Intent(getActivity(), TaskListActivity.class);
			intent.putExtra("Status", 4);
			startActivityForResult(intent, 2);
			break;
		case R.id.ll_newmsg:
			// The placeholders are filled in: $appver with the package version code, and $islogin
			// with "0" when the user ID is 0 and "1" otherwise.
			String strtmp = Config.getHomeUrl() + "searchengine?appver=$appver&islogin=$islogin";
			strtmp = strtmp.replace("$appver",String.valueOf(Fetch.getPackageInfo(context).versionCode));
			strtmp = strtmp.replace("$islogin", app.getUserid()==0?"0":"1");
			doOpenUrl(strtmp);
			break;
		// Opens the secondary menu of MainActivity instead of starting an activity.
		case R.id.ll_freeorder:
			((MainActivity) getActivity()).menu.showSecondaryMenu(true);
			break;
		}
	}

	/**
	 * Holds the fragment weakly so the handler does not keep it alive; it reacts only to messages
	 * whose obj is an EChatMessage.
	 */
	static class MessageHandler extends Handler {
		WeakReference<FragmentIndex> mActivity;

		MessageHandler(FragmentIndex activity) {
			mActivity = new WeakReference<FragmentIndex>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			FragmentIndex activity = mActivity.get();
			if (msg.obj != null && msg.obj instanceof EChatMessage) {
				Fetch.Debug("FragmentIndex", "\u6536\u5230\u63a8\u9001\u5bf9\u8c61");
				EChatMessage model = (EChatMessage) msg.obj;
				activity.ReloadNewMsg();
				// Only messages with DataType 4 and MsgType 123 or 124 match the banners read in
				// showTipMsg; others only refresh the icons.
				if (model.DataType == 4
						&& (model.MsgType == 123
								|| model.MsgType == 124)) {
					activity.showTipMsg();
				}
			}
		}
	}

	/**
	 * Looks up the views of lawyer_index once and wires their listeners, so the rest of the
	 * fragment works through these fields.
	 */
	private class ViewHolder {
		private TextView audit_tip;
		private TextView audit_title;
		private RoundImageView vFace;
		private View no_data;
		private ListView listView1;
		private Button button1;
		private Button button2;
		private View btn1;
		private View btn2;
		private ToggleButton vReceiveSwitch;

		private TextView tv_newmsg;
		private TextView tv_neworder;
		private TextView tv_freeorder;
		private View ll_neworder;
		private View ll_newmsg;
		private View ll_freeorder;
		private View ll_top_tips;
		private View ll_bottom_tips;
		private TextView tv_top_tips;
		private TextView tv_nickname;
		private TextView tv_userid;
		private TextView tv_top_tips_btn;
		private TextView tv_bottom_tips_btn;
		private TextView tv_bottom_tips;
		private TextView vTaskStatus1;
		private TextView vTaskStatus2;
		private TextView vTaskStatus3;
		private View ll1;
		private View ll2;

		/**
		 * The constructor also creates the adapter and sets up the action bar; it runs from
		 * onCreateView.
		 */
		public ViewHolder(View v) {

			tv_newmsg = (TextView) v.findViewById(R.id.tv_newmsg);
			tv_neworder = (TextView) v.findViewById(R.id.tv_neworder);
			tv_freeorder = (TextView) v.findViewById(R.id.tv_freeorder);

			ll_neworder = v.findViewById(R.id.ll_neworder);
			ll_newmsg = v.findViewById(R.id.ll_newmsg);
			ll_freeorder = v.findViewById(R.id.ll_freeorder);

			ll_neworder.setOnClickListener(FragmentIndex.this);
			ll_newmsg.setOnClickListener(FragmentIndex.this);
			ll_freeorder.setOnClickListener(FragmentIndex.this);

			ll_bottom_tips = v.findViewById(R.id.ll_bottom_tips);
			tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
			tv_userid = (TextView) v.findViewById(R.id.tv_userid);
			tv_bottom_tips_btn = (TextView) v
					.findViewById(R.id.tv_bottom_tips_btn);
			tv_bottom_tips_btn.setOnClickListener(FragmentIndex.this);

			tv_top_tips = (TextView) v.findViewById(R.id.tv_top_tips);
			tv_top_tips.setOnClickListener(FragmentIndex.this);

			tv_top_tips_btn = (TextView) v.findViewById(R.id.tv_top_tips_btn);
			tv_top_tips_btn.setOnClickListener(FragmentIndex.this);

			ll_top_tips = v.findViewById(R.id.ll_top_tips);
			tv_bottom_tips = (TextView) v.findViewById(R.id.tv_bottom_tips);
			tv_bottom_tips.setOnClickListener(FragmentIndex.this);

			ll1 = v.findViewById(R.id.ll1);
			ll2 = v.findViewById(R.id.ll2);

			btn1 = v.findViewById(R.id.btn1);
			btn2 = v.findViewById(R.id.btn2);
			button1 = (Button) v.findViewById(R.id.button1);
			button2 = (Button) v.findViewById(R.id.button2);

			btn1.setOnClickListener(FragmentIndex.this);
			btn2.setOnClickListener(FragmentIndex.this);
			button1.setOnClickListener(FragmentIndex.this);
			button2.setOnClickListener(FragmentIndex.this);
			audit_tip = (TextView) v.findViewById(R.id.audit_tip);

			audit_title = (TextView) v.findViewById(R.id.audit_title);
			vFace = (RoundImageView) v.findViewById(R.id.roundImageView1);
			no_data = v.findViewById(R.id.no_data);
			vTaskStatus1 = (TextView) v.findViewById(R.id.task_status_1);
			vTaskStatus2 = (TextView) v.findViewById(R.id.task_status_2);
			vTaskStatus3 = (TextView) v.findViewById(R.id.task_status_3);
			vReceiveSwitch = (ToggleButton) v.findViewById(R.id.toggleButton1);
			// Attaching ocl here means later setChecked calls from DataBind and LoadRemoteUserInfo
			// also run it.
			vReceiveSwitch.setOnCheckedChangeListener(ocl);
			actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
			actionBar.setTitle(R.string.app_name);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new LeftButton());
			actionBar.addAction(share);
			vFace.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							MyActivity.class);
					startActivityForResult(intent, 2);
				}
			});

			// The adapter is created on the shared list field and set to the layout and mode used
			// for lawyers.
			adapter = new TaskAdapter(getActivity(), list);
			adapter.setLayout(R.layout.task_item4);
			adapter.setIsLawyer(true);
			listView1 = (ListView) v.findViewById(R.id.listView1);
			listView1.setAdapter(adapter);
			listView1
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							ETaskInfo item = (ETaskInfo) parent
									.getItemAtPosition(position);
							// New protocol: the details screen gets an API URI built from the
							// cached "lawyer_orders_process" URI with primarykey set to the task
							// ID, and request code 2.
							if(app.isNewVersion()){
								RequestParams data = new RequestParams();
								data.put("primarykey", item.TaskID);
								Intent intent = new Intent(context,
										TaskDetailsActivity.class);
								intent.putExtra("TaskID", item.TaskID);
								String uri = apiCache.getUri("lawyer_orders_process");
								uri = data.toUri(httpUtils.getTodo(), uri);
								intent.putExtra("ApiUri", uri);
								startActivityForResult(intent, 2);
							}else{
								// Old protocol: a loading indicator is shown, and the details
								// screen opens on page 1 with request code 3002.
								context.ShowLoading(true, "");
								Intent intent = new Intent(
										view.getContext().getApplicationContext(),
										TaskDetailsActivity.class);
								intent.putExtra("TaskID", item.TaskID);
								intent.putExtra("PageIndex", 1);
								startActivityForResult(intent, 3002);
							}
						}
					});
			// One ClickListener serves all three statistics rows; it picks the status from the
			// view ID.
			ClickListener listener = new ClickListener();
			v.findViewById(R.id.rl1).setOnClickListener(listener);
			v.findViewById(R.id.rl2).setOnClickListener(listener);
			v.findViewById(R.id.rl3).setOnClickListener(listener);
		}

		/**
		 * True shows the list and hides no_data, false does the reverse.
		 */
		public void switchNoData(boolean b) {
			if (b) {
				listView1.setVisibility(View.VISIBLE);
				no_data.setVisibility(View.GONE);
			} else {
				listView1.setVisibility(View.GONE);
				no_data.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets the three shortcut icons at a fixed 1–56 bound; any exception, such as resources being
	 * unavailable, is caught and printed.
	 */
	private void ReloadNewMsg() {
		try {
			Drawable d1 = getResources().getDrawable(R.drawable.icon_st_case);
			d1.setBounds(1, 1, 56, 56);
			holder.tv_newmsg.setCompoundDrawables(d1, null, null, null);
			Drawable d2;
			// The order icon switches to its dotted form when task.getCount for the user and type
			// 2 is above zero.
			if (task.getCount(app.getUserid(), 2) > 0) {
				// 新工单
				d2 = getResources().getDrawable(R.drawable.platform_order_dot);
			} else {
				d2 = getResources().getDrawable(R.drawable.platform_order);
			}
			d2.setBounds(1, 1, 56, 56);
			holder.tv_neworder.setCompoundDrawables(d2, null, null, null);

			Drawable d3 = getResources().getDrawable(
					R.drawable.platform_freeorder);
			d3.setBounds(1, 1, 56, 56);
			holder.tv_freeorder.setCompoundDrawables(d3, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the fragment weakly and drops messages once it is collected or detached; the action is
	 * taken from the "Method" int in the bundle.
	 */
	static class HomeHandler extends Handler {
		WeakReference<FragmentIndex> mActivity;

		HomeHandler(FragmentIndex activity) {
			mActivity = new WeakReference<FragmentIndex>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentIndex context = mActivity.get();
			if (context == null || !context.isAdded()) {
				return;
			}
			Bundle bun = msg.getData();
			// Messages without a "Method" entry are ignored; unknown values fall to the default
			// case and do nothing.
			if(bun.get("Method")!=null){
				int Method = bun.getInt("Method");
				Helper.Debug(TAG, "\u6536\u5230\u6d88\u606f"+Method);
				switch (Method) {
				// 9005 starts the new-protocol load through InitApi.
				case 9005:
					context.InitApi();
					break;
				case Define.USERINFO_CHANGE:
					context.ReLoadUserInfo();
					break;
				case Define.MSG_LOGON_SUCCESS:
					context.ReLoadUnfinishorders();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Swaps the action on the right of the action bar between back and share.
	 */
	public void showback(boolean isshowback){
		Helper.Debug(TAG, "isshowback:"+isshowback);
		// Both actions are removed first, so only the one chosen below is added afterwards.
		actionBar.removeAction(back);
		actionBar.removeAction(share);
		if(isshowback){
			actionBar.addAction(back);
		}else{
			actionBar.addAction(share);
		}
	}
}
