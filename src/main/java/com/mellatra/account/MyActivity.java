/*
 * Account screen for the signed-in user: a header with user number, face picture, full name and an
 * authentication button, above two lists of menu rows. onCreate builds the ViewHolder, which looks
 * up the views and wires the face clicks. It then builds both link lists, sends the menu request
 * only when app.isNewVersion() is true, and finally fills the header. Row taps and face taps both
 * end in goLink or in starting MyInfoActivity, and results from started screens come back through
 * onActivityResult, which either replays a first-list row or refreshes the header.
 */
package com.mellatra.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.controller.UMSocialService;
import com.mellatra.Config;
import com.mellatra.adapter.LinkAdapter;
import com.mellatra.bll.ApiCache;
import com.mellatra.bll.Lawyer;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.law.AboutActivity;
import com.mellatra.lawyer.law.BaseActivity;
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

public class MyActivity extends BaseActivity implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener {

	Context context;
	Dialog dialog;
	/**
	 * Kept as a field, unlike the second list, because adapter indexes into it when
	 * onActivityResult replays a row.
	 */
	private List<ELink> link1;
	private LinkAdapter adapter;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	ViewHolder holder;
	private ApiCache apiCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_my);
		context = this;
		// Must follow setContentView, since the ViewHolder constructor calls findViewById, and
		// must precede InitPager and InitUserInfo, which both read its views.
		holder = new ViewHolder();
		apiCache=ApiCache.getInstance(this);
		InitPager();
		if(app.isNewVersion()){
			IniApi();
		}
		InitUserInfo();
		
	}
	
	/**
	 * Issues a GET for the "menu_my" key with no parameters; the handler overrides nothing, so the
	 * response does not touch this screen.
	 */
	public void IniApi(){
        httpUtils.get("menu_my", null, new ResponseHandler(){
			
		});
	}
	
	@Override
	protected void onDestroy() {
		if (dialog!= null) {
			dialog.dismiss();
		}
		super.onDestroy();
		
	}
	
	private void InitUserInfo() {
		// The user number and face are set only for a stored user with a positive UserID;
		// otherwise those views keep their layout contents.
		EUserInfo model = userinfo.getItem(app.getUserID());
		if (model != null&&model.UserID>0) {
			holder.tv_userid.setText("律伴号："
					+userinfo.getUserID(model));
			// Picks the face source: the URI cached under "home_lawyer_head_pic" on the new
			// version, otherwise a URL built from the user ID.
			if(app.isNewVersion()){
				imageLoader.displayImage(apiCache.getUri("home_lawyer_head_pic"), holder.face,HeadOptions);
			}else{
				imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()), holder.face,HeadOptions);
			} 
		}
		
		ELawyer lawyerModel = Lawyer.getInstance(this).getItem(app.getUserID());
		if (lawyerModel != null) {
			holder.tv_nickname.setText(lawyerModel.FullName);
			holder.tv_nickname.setVisibility(View.VISIBLE);
			// status bit 4 marks an authenticated lawyer
			if((lawyerModel.Status|4)==lawyerModel.Status){
				// Reached when OR-ing 4 leaves Status unchanged, i.e. that bit is set: Status 5
				// gives 5|4=5 and lands here, while Status 3 gives 7 and takes the else branch
				// with the button disabled.
				holder.btn_auth.setText("律伴认证");
				holder.btn_auth.setEnabled(true);
			}else{
				holder.btn_auth.setText("未认证");
				holder.btn_auth.setEnabled(false);
			}
		}
	}

	/**
	 * Each row is parsed from a brace-formatted text filled by positional %n$ arguments; the first
	 * and last rows of each list get their own backgrounds and the middle rows share one.
	 */
	private void InitPager() {
		link1 = new ArrayList<ELink>();

		int Color = com.mellatra.core.R.color.subtitle;
		int Bg_first = R.drawable.selector_edit_first;
		int Bg = R.drawable.selector_edit;
		int Bg_last = R.drawable.selector_edit_last;

		// Has a Url and NeedLogin=true, so in goLink's default branch the Session parameter is
		// appended before the page opens.
		link1.add(new ELink(String.format("{Title=\"账户查询\",Background=%1$d,Color=%2$d,Icon=%3$d,NeedLogin=true,Url=\"%4$s\"}",
				Bg_first, Color,
				R.drawable.user_icon_nav17,Config.getHomeUrl()+"Settlement"))
				);
		// A row given an Activity opens that class directly in goLink, and its ID is then not
		// consulted.
		link1.add(new ELink(String.format("{ID=1,Title=\"我的资料\",Background=%1$d,Color=%2$d,Icon=%3$d,NeedLogin=true}",
				Bg, Color, R.drawable.user_icon_nav1)).setActivity(MyInfoActivity.class));
		
		link1.add(new ELink(String.format("{ID=2,Title=\"我的订单\",Background=%1$d,Color=%2$d,Icon=%3$d,NeedLogin=true}",
				Bg, Color, R.drawable.user_icon_nav12)).setActivity(TaskListActivity.class));

		// ID 222 is handled in goLink by opening UserInfoActivity with PageIndex 3.
		link1.add(new ELink(String.format("{ID=222,Title=\"律伴设置\",Background=%1$d,Color=%2$d,Icon=%3$d}",
				Bg_last, Color, R.drawable.user_icon_nav15)));
		
		adapter = new LinkAdapter(link1, this, R.layout.profile_item2,
				R.dimen.profile_item_size);
		// Both adapters use the same direction and icon size so the two lists look alike.
		adapter.setDirection(4);
		adapter.setIconSize(52);
		holder.listView1.setAdapter(adapter);
		holder.listView1.setOnItemClickListener(this);

		List<ELink> link2 = new ArrayList<ELink>();

		link2.add(new ELink(String.format("{ID=5,Title=\"律伴客服\",Background=%1$d,Color=%2$d,Icon=%3$d}",
				Bg_first, Color, R.drawable.user_icon_nav6)));

		link2.add(new ELink(String.format("{ID=11,Title=\"修改密码\",Background=%1$d,Color=%2$d,Icon=%3$d,NeedLogin=true}",
				Bg, Color, R.drawable.user_icon_nav11)));
		link2.add(new ELink(String.format("{ID=7,Title=\"关于律伴\",Background=%1$d,Color=%2$d,Icon=%3$d}",
				Bg, Color, R.drawable.user_icon_nav8)).setActivity(AboutActivity.class));
		 
		
			link2.add(new ELink(String.format("{ID=9,Title=\"一键分享\",Background=%1$d,Color=%2$d,Icon=%3$d}",
					Bg, Color, R.drawable.user_icon_nav10)));
		
		// Carries version code and user ID in its query, e.g. home URL plus
		// "Feedback?Kind=2&Version=<code>&UserID=<id>"; with no NeedLogin, no session is added.
		link2.add(new ELink(String.format("{Title=\"意见反馈\",Background=%1$d,Color=%2$d,Icon=%3$d,Url=\"%4$sFeedback?Kind=2&Version=%5$s&UserID=%6$s\"}",
		Bg, Color,
		R.drawable.user_icon_nav14,Config.getHomeUrl(),Fetch.getPackageInfo(this).versionCode,app.getUserID())));
		
		link2.add(new ELink(String.format("{ID=999,Title=\"注销\",Background=%1$d,Color=%2$d,Icon=%3$d}",
				Bg_last, Color, R.drawable.user_icon_nav16)));
		LinkAdapter adapter2 = new LinkAdapter(link2, this,
				R.layout.profile_item2, R.dimen.profile_item_size);
		adapter2.setDirection(4);
		adapter2.setIconSize(52);
		holder.listView2.setAdapter(adapter2);
		holder.listView2.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both lists share this listener; reading the item from parent resolves it against
		// whichever list was tapped.
		ELink item = (ELink) parent.getItemAtPosition(position);
		goLink(item);
	}

	/**
	 * A null item does nothing; a set Activity wins over the ID, and only rows without one reach
	 * the switch.
	 */
	public void goLink(ELink item) {
		if (item != null) {
			if (item.Activity != null) {
				Intent intent = new Intent(this, item.Activity);
				startActivity(intent);
			} else {
				switch (item.ID) {
				case 8:
					UpdateManager up = new UpdateManager(this);
					up.checkUpdate(app.getUpdateInfo());
					break;
				case 9:
					UMSocialService mController = Fetch.getUMSocialService(this,getString(com.mellatra.core.R.string.app_name), "", "", 0);
					mController.openShare(this, false);
					break;
				case 5:
					// Declared final so the dialog's anonymous listener can use it; an empty
					// number means no dialog appears at all.
					final String Telephone = app.getAppInfo().Telephone;
					if(!TextUtils.isEmpty(Telephone)){
						Alert.create(this, "联系客服",Html.fromHtml(String.format("是否现在拨打客服电话？<br />客服热线：%1$s<br />服务时间：%2$s",Telephone,app.getAppInfo().ServiceTime)),false, new Alert.OnClickListener() {
							
							@Override
							public void onRightClick(Alert sender, View v) {
								sender.dismiss();
							}
							
							@Override
							public void onLeftClick(Alert sender, View v) {
								sender.dismiss();
								// Only the view with id left_button places the call; ACTION_CALL
								// dials at once and needs the CALL_PHONE permission.
								if(v.getId()==com.mellatra.libs.doc.R.id.left_button)
								{
									Intent phoneIntent = new Intent("android.intent.action.CALL",
									Uri.parse("tel:"+Telephone));
									MyActivity.this.startActivity(phoneIntent);
									sender.dismiss();
								}
							}
						}).show();
					}
					break;
				case 11:
					Intent passwordIntent = new Intent(this, ChangePasswordActivity.class);
					startActivity(passwordIntent);
					break;
				case 222:
					Intent settingsIntent = new Intent(this, UserInfoActivity.class);
					settingsIntent.putExtra("PageIndex", 3);
					startActivity(settingsIntent);
					break;
				case 999:
					Logout();
					break;
				default:
					// The session value comes from user_shp under "SessionID", falling back to an
					// empty string.
					UrlHelper url=new UrlHelper(item.Url);
					if(item.NeedLogin)
						url.AddParams("Session="+user_shp.getString("SessionID", ""));
					// Passes the negation of NeedLogin, so login-only rows are opened with false
					// here.
					doOpenUrl(url.toString(), !item.NeedLogin);
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Face image and its container both open MyInfoActivity with request code 0.
		case R.id.rl_face:
		case R.id.face:
			Intent intent = new Intent(this, MyInfoActivity.class);
			startActivityForResult(intent, 0);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-negative code with RESULT_OK replays the first-list row at that index: the face
		// screen uses code 0, so an OK result opens the account query row; any other result
		// refreshes the header and reaches the superclass.
		if (requestCode >= 0 && resultCode == RESULT_OK) {
			goLink(adapter.getItem(requestCode));
		} else{
			InitUserInfo();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Inner class so its constructor can call the activity's findViewById; besides caching the
	 * views it sets the action bar title and back action and registers the activity as click
	 * listener on the face and its container.
	 */
	class ViewHolder {
		private ListView listView1, listView2;
		private TextView tv_nickname;
		private TextView tv_userid;
		private RoundImageView face;
		private Button btn_auth;

		public ViewHolder() {
			this.listView1 = (ListView) findViewById(R.id.listView1);
			this.listView2 = (ListView) findViewById(R.id.listView2);
			this.tv_nickname = (TextView) findViewById(R.id.tv_nickname);
			this.tv_userid = (TextView) findViewById(R.id.tv_userid);
			this.face = (RoundImageView) findViewById(R.id.face);
			this.btn_auth = (Button) findViewById(R.id.btn_auth);
			ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
			actionBar.setTitle("我的律伴");
			actionBar.setHomeAction(new BackAction());

			face.setOnClickListener(MyActivity.this);
			findViewById(R.id.rl_face).setOnClickListener(MyActivity.this);
		}
	}

}
