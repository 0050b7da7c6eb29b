/*
 * Builds the profile page: a header with the user's id, avatar, name and a certification button,
 * plus two ListViews of ELink entries, each described by a formatted attribute string. Both lists
 * send clicks to goLink, which starts an entry's Activity when it has one, otherwise acts on its
 * ID, and in the default case opens its Url. The host must be a MainActivity, captured in
 * onCreate. apiCache is set in onActivityCreated before InitUserInfo reads it. Activity results
 * either re-run a first-list entry or refresh the header.
 */
package com.mellatra.lawyer.law.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.controller.UMSocialService;
import com.mellatra.Config;
import com.mellatra.account.ChangePasswordActivity;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.adapter.LinkAdapter;
import com.mellatra.bll.ApiCache;
import com.mellatra.bll.Lawyer;
import com.mellatra.lawyer.law.AboutActivity;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.UserInfoActivity;
import com.mellatra.lawyer.law.task.TaskListActivity;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ELink;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.UpdateManager;
import com.mellatra.utils.UrlHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 【我的】
 * @ClassName: FragmentMy 
 *
 */
public  class FragmentMy extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Created in onCreateView, so InitPager and InitUserInfo can only run after the view exists,
	 * as onActivityCreated guarantees.
	 */
	ViewHolder holder;
	private MainActivity context;
	private ApiCache apiCache;
	Dialog dialog;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the fragment is attached to any other activity;
		// this field is the Context for every Intent and adapter below.
		context = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_my, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onDestroy() {
		if(dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must precede InitUserInfo, which reads the head picture URI from this cache when
		// app.isNewVersion() is true.
		apiCache = ApiCache.getInstance(context);
		
		InitPager();
		
		InitUserInfo();
	}
	
	private void InitUserInfo(){
		EUserInfo model = userinfo.getItem(app.getUserID());

		// Id text and avatar are filled only for a cached record with a positive UserID; otherwise
		// those views keep their layout defaults.
		if(model != null && model.UserID > 0){
			holder.tv_userid.setText("律伴号："+userinfo.getUserID(model));
			
			if(app.isNewVersion()){
				imageLoader.displayImage(apiCache.getUri("home_lawyer_head_pic"), holder.face, HeadOptions);
			}else{
				imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()), holder.face, HeadOptions);
			}
		}
		// Name and certification button come from the separate Lawyer cache; with no record
		// tv_nickname is never made visible here.
		ELawyer lawyerModel = Lawyer.getInstance(context).getItem(app.getUserID());
		if(lawyerModel != null){
			
			holder.tv_nickname.setText(lawyerModel.FullName);
			holder.tv_nickname.setVisibility(View.VISIBLE);

			// Tests bit 0x04 of Status: for Status 5, 5|4 = 5 and the button is enabled; for
			// Status 2, 2|4 = 6 ≠ 2 and it is disabled.
			if((lawyerModel.Status | 0x04) == lawyerModel.Status){
				holder.btn_auth.setText("律伴认证");
				holder.btn_auth.setEnabled(true);
			}else{
				holder.btn_auth.setText("未认证");
				holder.btn_auth.setEnabled(false);
			}
		}
	}
	
	/**
	 * Kept as fields because onActivityResult looks entries up by position in this first list; the
	 * second list's adapter is local and is never indexed that way.
	 */
	private List<ELink> link1;
	private LinkAdapter adapter;
	private void InitPager(){
		link1 = new ArrayList<ELink>();
		// Each list uses Bg_first on its first entry, Bg_last on its last and Bg between, so
		// adding or reordering entries means moving these backgrounds too.
		int Color = R.color.subtitle;
		int Bg_first = R.drawable.selector_edit_first;
		int Bg = R.drawable.selector_edit;
		int Bg_last = R.drawable.selector_edit_last;
		// NeedLogin=true makes goLink's default branch append the stored session to this Url.
		link1.add(new ELink(String.format("{Title=\"账户查询\",Background=%1$d,Color=%2$d,Icon=%3$d,NeedLogin=true,Url=\"%4$s\"}",
				Bg_first,Color,R.drawable.user_icon_nav17,Config.getHomeUrl() + "Settlement")));
		
		// ID 1 is also used by the profile entry, but that one has an Activity so its ID is never
		// consulted; this one matches no case and opens its Url with the lawyer id appended.
		link1.add(new ELink(String.format("{ID=%1$d,Title=\"公知度\",Background=%2$d,Color=%3$d,Icon=%4$d,Url=\"%5$slawyerseo?lawyerid=%6$s\"}",
				1,Bg,Color,R.drawable.user_icon_seo,Config.getHomeUrl(),app.getUserid())));
		
		// Case 611 passes the user id to a plugin activity instead of opening a Url.
		link1.add(new ELink(String.format("{ID=%1$d,Title=\"用户评价\",Background=%2$d,Color=%3$d,Icon=%4$d}",611,Bg,Color,R.drawable.lawyer_ranking_05)));

		link1.add(new ELink(String.format("{ID=%1$d,Title=\"我的资料\",Background=%2$d,Color=%3$d,Icon=%4$d,NeedLogin=true}",1,Bg,Color,R.drawable.user_icon_nav1))
				.setActivity(MyInfoActivity.class));
		
		link1.add(new ELink(String.format("{ID=%1$d,Title=\"我的订单\",Background=%2$d,Color=%3$d,Icon=%4$d,NeedLogin=true}",2,Bg,Color,R.drawable.user_icon_nav12))
				.setActivity(TaskListActivity.class));
		
		// Case 222 opens UserInfoActivity on PageIndex 3.
		link1.add(new ELink(String.format("{ID=%1$d,Title=\"律伴设置\",Background=%2$d,Color=%3$d,Icon=%4$d}",222,Bg_last,Color,R.drawable.user_icon_nav15)));
		
	    adapter = new LinkAdapter(link1, context, R.layout.profile_item2, R.dimen.profile_item_size);
		adapter.setDirection(4);
		adapter.setIconSize(52);
		holder.listView1.setAdapter(adapter);
		holder.listView1.setOnItemClickListener(this);

		
		List<ELink> link2 = new ArrayList<ELink>();
		link2.add(new ELink(String.format("{ID=%1$d,Title=\"律伴客服\",Background=%2$d,Color=%3$d,Icon=%4$d}",5,Bg_first,Color,R.drawable.user_icon_nav6)));
		
		link2.add(new ELink(String.format("{ID=%1$d,Title=\"修改密码\",Background=%2$d,Color=%3$d,Icon=%4$d,NeedLogin=true}",11,Bg,Color,R.drawable.user_icon_nav11)));
		link2.add(new ELink(String.format("{ID=%1$d,Title=\"关于律伴\",Background=%2$d,Color=%3$d,Icon=%4$d}",7,Bg,Color,R.drawable.user_icon_nav8))
				.setActivity(AboutActivity.class));
		link2.add(new ELink(String.format("{ID=%1$d,Title=\"一键分享\",Background=%2$d,Color=%3$d,Icon=%4$d}",9,Bg,Color,R.drawable.user_icon_nav10)));
		// Kind=2, the app's versionCode and the user id are baked into the Url once, when
		// InitPager runs.
		link2.add(new ELink(String.format("{Title=\"意见反馈\",Background=%1$d,Color=%2$d,Icon=%3$d,Url=\"%4$sFeedback?Kind=2&Version=%5$s&UserID=%6$s\"}",
				Bg,Color,R.drawable.user_icon_nav14,Config.getHomeUrl(),Fetch.getPackageInfo(context).versionCode,app.getUserID())));
		// Case 999 logs out and returns to the logon screen.
		link2.add(new ELink(String.format("{ID=%1$d,Title=\"注销\",Background=%2$d,Color=%3$d,Icon=%4$d}",999,Bg_last,Color,R.drawable.user_icon_nav16)));
		
		LinkAdapter adapter2 = new LinkAdapter(link2, context, R.layout.profile_item2, R.dimen.profile_item_size);
		adapter2.setDirection(4);
		adapter2.setIconSize(52);
		holder.listView2.setAdapter(adapter2);
		holder.listView2.setOnItemClickListener(this);

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both lists share this listener; taking the item from parent picks it from whichever list
		// was tapped.
		ELink item = (ELink) parent.getItemAtPosition(position);
		goLink(item);
	}
	
	public void goLink(ELink item){
		if(item != null){
			// An Activity set through setActivity wins over the ID and is started with no extras.
			if(item.Activity != null){
				Intent intent = new Intent(context, item.Activity);
				startActivity(intent);
			}else{
				switch (item.ID) {
				case 5://联系客服
					final String Telephone = app.getAppInfo().Telephone;	
					// With no telephone in the app info the click does nothing.
					if(!TextUtils.isEmpty(Telephone)){
						String _body = String.format("是否现在拨打客服电话？<br />客服热线：%1$s<br />服务时间：%2$s"
								, Telephone
								, app.getAppInfo().ServiceTime);
						Alert.create(context, "联系客服", Html.fromHtml(_body), false
								 ,new Alert.OnClickListener() {
							
							@Override
							public void onRightClick(Alert sender, View v) {
								sender.dismiss();
							}
							
							@Override
							public void onLeftClick(Alert sender, View v) {
								sender.dismiss();
								// ACTION_CALL dials directly and needs the CALL_PHONE permission
								// at runtime.
								if (v.getId() == R.id.left_button) {
									Intent intent = new Intent("android.intent.action.CALL",
											Uri.parse("tel:" + Telephone));
									startActivity(intent);
									sender.dismiss();
								}
							}
						}).show();
						
					}
					break;
				case 222://律伴设置
					Intent intent222 = new Intent(context,UserInfoActivity.class);
					intent222.putExtra("PageIndex", 3);
					startActivity(intent222);
					break;
				case 8://检查更新
					UpdateManager up = new UpdateManager(context);
					up.checkUpdate(app.getUpdateInfo());
					break;
				case 9://一键分享
					UMSocialService mController = Fetch.getUMSocialService(context,
							getString(R.string.app_name), "", "", 0);
					mController.openShare(context, false);
					break;
				case 11:
					Intent intent = new Intent(context, ChangePasswordActivity.class);
					startActivity(intent);
					break;
				case 611:		
					Bundle data = new Bundle();
					data.putLong("userid", app.getUserid());
					app.RunPlugins("com.mellatra.plugin.activity","com.mellatra.plugin.activity.CommitListActivity",data);					
					break;
				case 999://注销
					
					// After logging out with code 1006 and clearing SessionID, the logon screen is
					// started and the host finished, so Back cannot return to this logged-out
					// page.
					app.Logout(1006);
					SessionID = "";
					
					Intent intent1 = new Intent(context, LogonActivity.class);
					startActivity(intent1);
					context.finish();
					
					break;
				default:
					// NeedLogin entries get Session from user_shp, an empty string when none is
					// stored, and doOpenUrl receives the negated flag as its second argument.
					UrlHelper url = new UrlHelper(item.Url);
					if(item.NeedLogin){
						url.AddParams("Session="+user_shp.getString("SessionID", ""));
					}
					doOpenUrl(url.toString(), !item.NeedLogin);
					break;
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.face:
		case R.id.rl_face:
			Intent intent = new Intent(context, MyInfoActivity.class);
			// Request code 0 is reused by onActivityResult as a position in the first list.
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Looks up the header and list views once and routes avatar taps to onClick.
	 */
	class ViewHolder{
		private ListView listView1;
		private ListView listView2;
		private TextView tv_nickname;
		private TextView tv_userid;
		private RoundImageView face;
		private Button btn_auth;
		
		public ViewHolder(View v){
			listView1 = (ListView) v.findViewById(R.id.listView1);
			listView2 = (ListView) v.findViewById(R.id.listView2);
            tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
            tv_userid = (TextView) v.findViewById(R.id.tv_userid);
            face = (RoundImageView) v.findViewById(R.id.face);
            btn_auth = (Button) v.findViewById(R.id.btn_auth);
            ((ActionBar) v.findViewById(R.id.actionBar1)).setVisibility(View.GONE);
            face.setOnClickListener(FragmentMy.this);
            v.findViewById(R.id.rl_face).setOnClickListener(FragmentMy.this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Trace: request code 0 with RESULT_OK gives adapter.getItem(0), the account entry, so its
		// session Url opens; any other outcome, such as a cancel, only refreshes the header and
		// passes the result to super.
		if(requestCode >= 0 && resultCode == Activity.RESULT_OK){
			ELink item = adapter.getItem(requestCode);
			goLink(item);
		}else{
			InitUserInfo();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
