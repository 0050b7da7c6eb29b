/*
 * Shows another user's profile and offers the friend actions that fit that user's relation to the
 * signed-in account. onCreate picks a path from the launching intent. A positive user id is bound
 * from the local cache, then refreshed from the server when the entry is missing or older than
 * five minutes. A bare phone number only offers an SMS invite. The DataBind overloads switch on
 * buttons and sections as user, lawyer, law firm and friend records arrive, and the add, accept
 * and reject tasks share one progress dialog and reload the profile when they finish.
 */
package com.mellatra.lawyer.law;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.Config;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawfirm;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.im.DialogActivity;
import com.mellatra.model.EFriend;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserDetailsActivity extends BaseActivity implements
		OnClickListener {

	private ViewHolder viewHolder;

	/**
	 * Id of the user being shown. It stays 0 until set from the intent or from bound user data,
	 * and the friend tasks and the avatar viewer read it.
	 */
	private int PeerUserID = 0;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private UserInfo userinfo;
	private Lawyer lawyer;

	private LoadingDialog loading;
	private Friend friend;
	/**
	 * Phone number used by the invite SMS; only the phone-number path sets it.
	 */
	private String CellPhone;
	/**
	 * Receiver id passed to the chat screen; set when user info is bound.
	 */
	private int FriendUserID;
	/**
	 * Each task field is non-null only while its task runs, which keeps a second tap from starting
	 * a duplicate request.
	 */
	private AcceptTask acceptTask = null;
	private AddTask addTask = null;
	private RejectTask rejectTask;

	/**
	 * Progress dialog shared by all three tasks: each start replaces it and each finish cancels
	 * whichever one is current.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_friend_details);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
		actionBar.setTitle(getString(R.string.chat_details));
		loading = new LoadingDialog(this);
		Intent intent = getIntent();
		// Shown here and dismissed by whichever load path completes.
		loading.show();

		userinfo = UserInfo.getInstance(this);
		lawyer = Lawyer.getInstance(this);

		friend = new Friend(this);
		// ViewHolder looks up its views in field initialisers, so it must be built after
		// setContentView; built earlier, every field would be null.
		viewHolder = new ViewHolder();
		viewHolder.doAdd.setOnClickListener(this);
		viewHolder.doAgree.setOnClickListener(this);
		viewHolder.doReject.setOnClickListener(this);
		viewHolder.doSendMessage.setOnClickListener(this);
		viewHolder.doInvite.setOnClickListener(this);

		// A positive user id wins; the phone number is read only when the id is missing or not
		// positive.
		PeerUserID = intent.getIntExtra("UserID", 0);
		if (PeerUserID > 0) {
			LoadData(PeerUserID);
		} else {
			String CellPhone = intent.getStringExtra("CellPhone");
			if (!TextUtils.isEmpty(CellPhone)) {
				LoadData(CellPhone);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Closes any dialog still open so it does not outlive the activity window.
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		super.onDestroy();
	}

	/**
	 * Path for someone with no known account: every friend and chat button and the lawyer section
	 * stay hidden, only invite is shown, and the name comes from the intent's Name extra.
	 */
	private void LoadData(String CellPhone) {
		viewHolder.doAdd.setVisibility(View.GONE);
		viewHolder.doAgree.setVisibility(View.GONE);
		viewHolder.doReject.setVisibility(View.GONE);
		viewHolder.doSendMessage.setVisibility(View.GONE);
		viewHolder.doInvite.setVisibility(View.GONE);
		viewHolder.law_info.setVisibility(View.GONE);
		// 设置数据
		this.CellPhone = CellPhone;
		// Clears the gender icon, since no gender is known on this path.
		viewHolder.tvNickName.setCompoundDrawables(null, null, null, null);
		viewHolder.tvNickName.setText(getIntent().getStringExtra("Name"));
		viewHolder.tvAccount.setText(" 手机号码:" + CellPhone);
		viewHolder.tvArea.setVisibility(View.GONE);
		viewHolder.doAdd.setVisibility(View.GONE);
		viewHolder.doInvite.setVisibility(View.VISIBLE);
		viewHolder.btn_auth.setVisibility(View.GONE);
		loading.dismiss();
	}

	/**
	 * Hides every action button first, so only the buttons the DataBind calls switch back on end
	 * up visible.
	 */
	private void LoadData(int uid) {
		// 加载数据
		viewHolder.doAdd.setVisibility(View.GONE);
		viewHolder.doAgree.setVisibility(View.GONE);
		viewHolder.doReject.setVisibility(View.GONE);
		viewHolder.doSendMessage.setVisibility(View.GONE);
		viewHolder.doInvite.setVisibility(View.GONE);
		// 设置数据
		EUserInfo user = userinfo.getItem(uid);
		// On a cache miss the record is fetched from the server, and the request callback
		// dismisses the loading dialog.
		if (user == null) {
			GetRemoteItem(uid);
		} else {
			// 绑定数据
			DataBind(user);
			// Cached entries older than 300000 ms (five minutes) are shown at once and then
			// refreshed; an entry updated six minutes ago is bound, then fetched again.
			if (TimeHelper.getDate().getTime() - user.LastUpdated.getTime() > 300000) {
				// 更新数据
				GetRemoteItem(uid);
			} else {
				loading.dismiss();
			}
		}
		PeerUserID = uid;

		// 律师信息
		ELawyer law = lawyer.getItem(uid);
		if (law != null) {
			DataBind(law);
		}
	}

	/**
	 * Asks the lawyer getinfo endpoint for one user; both the failure and the success callback end
	 * by dismissing the loading dialog.
	 */
	public void GetRemoteItem(int uid) {
		RequestParams params = new RequestParams();
		params.put("userid", uid);
		HttpHelper.invoke("lawyer", "getinfo", true, "", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						loading.dismiss();

					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						// The reply may hold a Lawyer and a UserInfo object. Each one present is
						// bound to the screen and, when its UserID is positive, stored in the
						// local cache for later visits.
						String res = new String(arg2);
						try {
							JSONObject json = new JSONObject(res);
							if (json != null) {
								// Lawyer is bound before UserInfo, so a reply with only a lawyer
								// still fills the lawyer section.
								if (!json.isNull("Lawyer")) {
									ELawyer model = new ELawyer(
											json.getJSONObject("Lawyer"));
									DataBind(model);
									if (model != null && model.UserID > 0) {
										lawyer.Insert(model);
									}
								}
								if (!json.isNull("UserInfo")) {
									EUserInfo model = new EUserInfo(
											json.getJSONObject("UserInfo"));
									DataBind(model);
									if (model != null && model.UserID > 0) {
										userinfo.Insert(model);
									}
								}
							}
						} catch (JSONException e) {
							// A malformed reply is only logged; the screen keeps whatever was
							// already bound.
							e.printStackTrace();
						}
						loading.dismiss();
					}

				});
	}

	/**
	 * 绑定用户
	 * 
	 * @param model
	 */
	private void DataBind(EUserInfo model) {
		// A null record or a UserID below 1 means the user does not exist: a message is shown, a
		// 404 is reported through Friend.AnalyzeFailure and the activity closes.
		if (model != null && model.UserID >= 1) {
			PeerUserID = model.UserID;
			// Falls back to the phone number when there is no real name.
			if (TextUtils.isEmpty(model.RealName)) {
				viewHolder.tvNickName.setText(model.CellPhone);
			} else {
				viewHolder.tvNickName.setText(model.RealName);
			}

			viewHolder.tvAccount.setText(String.format(
					getString(R.string.account_format),
					userinfo.getUserID(model)));
			int Gender = model.Gender;
			// Gender 1 selects the man icon; any other value, 0 included, selects the woman icon.
			Drawable drawable = getResources().getDrawable(
					Gender == 1 ? R.drawable.icon_man : R.drawable.icon_woman);
			// setCompoundDrawables draws with the bounds already set on the drawable, so a 32 by
			// 32 box is given first.
			drawable.setBounds(0, 0, 32, 32);
			viewHolder.tvNickName.setCompoundDrawables(null, null, drawable,
					null);

			viewHolder.tvArea.setText(String.format("%1$s %2$s", model.Province,
					model.City));

			FriendUserID = model.UserID;
			// The ImageView tag records whether the avatar finished loading. It is true only on
			// completion and false on start, failure or cancel, and the avatar click handler reads
			// it.
			imageLoader.displayImage(Config.getUserFaceUrl(PeerUserID),
					viewHolder.ivHead, HeadOptions, new ImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							viewHolder.ivHead.setTag(false);
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
							viewHolder.ivHead.setTag(true);
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							viewHolder.ivHead.setTag(false);
						}

						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							viewHolder.ivHead.setTag(false);
						}
					});

			// On the user's own profile the add and message buttons stay hidden.
			if (app.getUserID() == model.UserID) {
				viewHolder.doAdd.setVisibility(View.GONE);
				viewHolder.doSendMessage.setVisibility(View.GONE);
			}

			// Role 20 also loads a law firm record from the local cache; DataBind(ELawfirm)
			// ignores a null result.
			if (model.UserRole == 20) {
				ELawfirm law = Lawfirm.getInstance(this).getItem(model.UserID);
				DataBind(law);
			}
		} else {
			showMessage("用户不存在");
			friend.AnalyzeFailure(new EMessage(404), app.getUserID(),
					PeerUserID);
			finish();
		}
	}

	/**
	 * Chooses the friend buttons from the relation record, reading Status as bit flags. With bit 2
	 * set the users are already friends: Status 6 gives 6|2 = 6, so add is hidden, while Status 1
	 * gives 3 and falls through. If the peer sent the request to the current user, accept and
	 * reject replace add.
	 */
	private void DataBind(EFriend _friend) {
		if (_friend == null) {
			// 申请
			if (app.getUserID() != PeerUserID) {
				viewHolder.doAdd.setVisibility(View.VISIBLE);
			}
		} else if ((_friend.Status | 2) == _friend.Status) {
			// 已添加
			viewHolder.doAdd.setVisibility(View.GONE);
		} else if (_friend.PeerUserID == app.getUserID()) {
			// 接受或拒绝
			viewHolder.doAdd.setVisibility(View.GONE);
			viewHolder.doAgree.setVisibility(View.VISIBLE);
			viewHolder.doReject.setVisibility(View.VISIBLE);
		} else {
			// 已经添加处理中
			if (new Date(System.currentTimeMillis()).getTime()
					- _friend.Updated.getTime() < 300000) {
				// An outgoing request updated less than five minutes ago keeps add visible but
				// disabled, so it cannot be sent again at once.
				viewHolder.doAdd.setEnabled(false);
			}
			viewHolder.doAdd.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the firm section and its HTML details, plus the message button unless the profile is
	 * the user's own.
	 */
	private void DataBind(ELawfirm model) {
		if (model != null) {
			viewHolder.lawfirm_info.setVisibility(View.VISIBLE);
			if (app.getUserID() != PeerUserID) {
				viewHolder.doSendMessage.setVisibility(View.VISIBLE);
			}
			viewHolder.tv_lawfirm_details.setText(Html.fromHtml(model.Details));
		}

	}

	private void DataBind(ELawyer model) {
		// A null record hides both lawyer sections.
		if (model == null) {
			viewHolder.llLawfirm.setVisibility(View.GONE);
			viewHolder.law_info.setVisibility(View.GONE);
		} else {
			if (app.getUserID() != model.UserID) {
				viewHolder.doSendMessage.setVisibility(View.VISIBLE);
			}
			// Bit 4 of Status marks a verified lawyer; without it the auth button's text is
			// replaced and the button is disabled. For Status 3, 3|4 = 7, which differs, so that
			// lawyer counts as unverified.
			if ((model.Status | 4) != model.Status) {
				viewHolder.btn_auth.setText("未认证");
				viewHolder.btn_auth.setEnabled(false);
			}
			viewHolder.law_info.setVisibility(View.VISIBLE);
			viewHolder.llLawfirm.setVisibility(View.VISIBLE);
			viewHolder.tvLawfirm.setText(model.LawFirmName);
			// Each optional field hides its row when empty.
			if (TextUtils.isEmpty(model.ColumnIds)) {
				viewHolder.tv_law_profession.setVisibility(View.GONE);
			} else {
				viewHolder.tv_law_profession.setText(lawyer.getColumnNames(model.ColumnIds, ""));
				viewHolder.tv_law_profession.setVisibility(View.VISIBLE);
			}

			if (TextUtils.isEmpty(model.ImportantCase)) {
				viewHolder.ll_law_important_case.setVisibility(View.GONE);
			} else {
				viewHolder.tv_law_important_case
						.setText(model.ImportantCase);
				viewHolder.ll_law_important_case.setVisibility(View.VISIBLE);
			}
			// Level and work age show "-" unless they are positive.
			viewHolder.tv_law_type
					.setText(model.LawyerLevel > 0 ? lawyer
							.getLawyerType(model.LawyerLevel) : "-");
			viewHolder.tv_law_workage
					.setText(model.WorkAge > 0 ? lawyer.getWorkAge(model.WorkAge)
							: "-");
			// 申请状态
			EFriend _friend = friend.getItem(app.getUserID(), model.UserID);
			if (_friend == null) {
				_friend = friend.getVerifyItem(app.getUserID(), model.UserID);
			}
			DataBind(_friend);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.doAdd:
			doAdd();
			break;
		case R.id.doInvite:
			// The invite is addressed to the stored phone number, and its body carries the current
			// user's id so the receiver can add them.
			Uri smsToUri = Uri.parse("smsto:" + CellPhone);
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			intent.putExtra(
					"sms_body",
					"分享一款法律服务产品(律伴)给亲,用后感:海量精细行业划分客户资源和各领域专业律师,值得看看."
							+ "下载地址:http://d.example/downlawyer/" + " 记得安装后加我的律伴号："
							+ app.getUserID());
			startActivity(intent);
			break;
		case R.id.doAgree:
			doAgree();
			break;
		case R.id.doReject:
			doReject();
			break;
		case R.id.doSendMessage:
			// Chatting needs the signed-in user's own lawyer profile with bit 4 of Status set;
			// otherwise a warning tip is shown instead.
			ELawyer model = app.getLawyerInfo();
			if (model != null && (model.Status | 4) == model.Status) {
				intent = new Intent(this, DialogActivity.class);
				intent.putExtra("GroupID", 0);
				intent.putExtra("DestUserName", viewHolder.tvNickName.getText()
						.toString());
				intent.putExtra("DestUserID", FriendUserID);
				startActivity(intent);
			} else {
				showTips(R.drawable.tips_warning,
						getString(R.string.account_unaudited_unavailable));
			}
			break;
		}
	}

	class ViewHolder {
		public TextView tv_lawfirm_details = (TextView) findViewById(R.id.tv_lawfirm_details);
		public View lawfirm_info = findViewById(R.id.lawfirm_info);
		public ImageView ivHead = (ImageView) findViewById(R.id.iv_head); // 头像
		public TextView tvNickName = (TextView) findViewById(R.id.tv_nickname); // 昵称
		public TextView tvAccount = (TextView) findViewById(R.id.tv_account); // 账号
		public TextView tvArea = (TextView) findViewById(R.id.tv_area); // 地区
		public TextView tvLawfirm = (TextView) findViewById(R.id.tv_lawfirm); // 律所名称
		public LinearLayout llLawfirm = (LinearLayout) findViewById(R.id.ll_lawfirm);
		public Button doAdd = (Button) findViewById(R.id.doAdd);
		public Button doAgree = (Button) findViewById(R.id.doAgree);
		public Button doReject = (Button) findViewById(R.id.doReject);
		public Button doSendMessage = (Button) findViewById(R.id.doSendMessage);
		public Button doInvite = (Button) findViewById(R.id.doInvite);
		public Button btn_auth = (Button) findViewById(R.id.btn_auth);
		public TextView tv_law_workage = (TextView) findViewById(R.id.tv_law_workage);
		public TextView tv_law_type = (TextView) findViewById(R.id.tv_law_type);
		public TextView tv_law_profession = (TextView) findViewById(R.id.tv_law_profession);
		public TextView tv_law_important_case = (TextView) findViewById(R.id.tv_law_important_case);
		public View law_info = findViewById(R.id.law_info);
		public View ll_law_important_case = findViewById(R.id.ll_law_important_case);

		public ViewHolder() {
			// The lawyer section stays hidden until lawyer data is bound.
			law_info.setVisibility(View.GONE);
			ivHead.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the picture viewer only once the tag reads true, which means the
					// avatar has loaded; a null or false tag does nothing. The large and small
					// avatar URLs are each passed as a one-item list.
					if (v.getTag() != null
							&& Boolean.valueOf(v.getTag().toString())) {
						List<String> data = new ArrayList<String>();
						List<String> small = new ArrayList<String>();
						data.add(Config.getUserFaceBigUrl(PeerUserID));
						small.add(Config.getUserFaceUrl(PeerUserID));
						Intent intent = new Intent(ChatUserDetailsActivity.this,
								com.mellatra.activity.ShowPicturesActivity.class);
						intent.putExtra("items", (Serializable) data);
						intent.putExtra("small", (Serializable) small);
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Runs the Friend call off the main thread and returns true only when a message came back;
	 * with a null message the task does nothing beyond closing the dialog.
	 */
	public class AcceptTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			msg = friend.doAccept(app.getUserID(), PeerUserID);
			if (msg != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			acceptTask = null;
			if (dialog != null) {
				dialog.cancel();
			}
			if (result) {
				// A non-200 code goes to AnalyzeFailure before the message is shown, then the
				// profile is reloaded to reflect the new relation.
				if (msg.Code != 200) {
					friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
				}
				showMessage(msg.Message);
				LoadData(PeerUserID);
			}
		}
	}

	public class AddTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			msg = friend.doAdd(app.getUserID(), PeerUserID);
			if (msg != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			addTask = null;
			if (dialog != null) {
				dialog.cancel();
			}
			if (result) {
				if (msg.Code != 200) {
					friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
				}
				LoadData(PeerUserID);
				// Add is disabled after the reload, since DataBind(EFriend) may have made it
				// visible again.
				viewHolder.doAdd.setEnabled(false);
			}
		}
	}

	public class RejectTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			msg = friend.doReject(app.getUserID(), PeerUserID);
			if (msg != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			rejectTask = null;
			if (dialog != null) {
				dialog.cancel();
			}
			if (result) {
				if (msg.Code != 200) {
					friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
				}
				// Rejecting reloads the profile without showing the server message.
				LoadData(PeerUserID);
			}
		}
	}

	/**
	 * Starts only when no accept task is running, and stores the progress dialog in the shared
	 * field so the task can cancel it.
	 */
	private void doAgree() {
		if (acceptTask == null) {
			dialog = ProgressDialog
					.show(this, null, getString(R.string.chat_friend_send_request));
			acceptTask = new AcceptTask();
			acceptTask.execute();
		}
	}

	private void doReject() {
		if (rejectTask == null) {
			dialog = ProgressDialog
					.show(this, null, getString(R.string.chat_friend_send_request));
			rejectTask = new RejectTask();
			rejectTask.execute();
		}
	}

	/**
	 * Adding needs the same verified lawyer profile as messaging; without it a warning tip is
	 * shown and no request starts.
	 */
	private void doAdd() {
		if (addTask == null) {
			ELawyer model = app.getLawyerInfo();
			if (model != null && (model.Status | 4) == model.Status) {
				dialog = ProgressDialog
						.show(this, null, getString(R.string.chat_friend_send_request));
				addTask = new AddTask();
				addTask.execute();
			} else {
				showTips(R.drawable.tips_warning,
						getString(R.string.account_unaudited_unavailable));
			}
		}
	}
}
