/*
 * Lets a lawyer choose how orders are received and how messages notify, using two radio groups.
 * onCreate loads the current user's lawyer and user records from local stores, onCreateView builds
 * the holder, and onStart selects the buttons from those records. A user's check writes the new
 * code into the shared record and saves it locally. It then starts a background task that sends
 * that one field to the server while the activity shows a sending state.
 */
package com.mellatra.lawyer.law;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EUserInfo;
import com.xiaomi.mipush.sdk.MiPushClient;

public class UserInfo_Lawyer_Setting extends BaseFragment {
	protected String TAG = "UserInfo";

	private UserInfoActivity context;
	private ELawyer _Lawyer;
	private EUserInfo _userinfo;
	private ViewHolder holder;

	private Lawyer lawyer;
	private UserInfo userinfo;

	@Override
	public void onStart() {
		super.onStart();
		DataBind(_Lawyer);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lawyer = new Lawyer(getActivity());
		_Lawyer = lawyer.getItem(app.getUserID());

		userinfo = new UserInfo(getActivity());
		_userinfo = userinfo.getItem(app.getUserID());

		context = (UserInfoActivity) getActivity();
	}

	/**
	 * Returns early until both the record and the views exist, so a call before onCreateView does
	 * nothing. RecvType 0 counts as 30. Then 30 picks the first button, 16 the second, and any
	 * other value the third, so 14 lands on index 2.
	 */
	public void DataBind(ELawyer model) {
		if (model == null || holder == null)
			return;
		_Lawyer = model;

		int rt = model.RecvType;
		if (rt == 0)
			rt = 30;
		int i;
		if (rt == 30) {
			i = 0;
		} else if (rt == 16) {
			i = 1;
		} else {
			i = 2;
		}

		RadioButton rb = (RadioButton) holder.radioGroup1.getChildAt(i);
		rb.setChecked(true);

		// A messageSetting of 0 counts as 1. Then 2 picks index 1, 4 picks index 2, and 1 or any
		// other value picks index 0.
		if (_userinfo != null) {
			int rmsg = _userinfo.messageSetting;
			if (rmsg == 0) {
				rmsg = 1;
			}
			int msgindex = 0;
			if (rmsg == 2) {
				msgindex = 1;
			} else if (rmsg == 4) {
				msgindex = 2;
			}
			RadioButton rmsgbtn = (RadioButton) holder.rgmsg.getChildAt(msgindex);
			rmsgbtn.setChecked(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.userinfo_lawyer_setting, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class ViewHolder {
		private RadioGroup radioGroup1;
		private RadioGroup rgmsg;

		public ViewHolder(View v) {
			radioGroup1 = (RadioGroup) v.findViewById(R.id.radioGroup1);
			rgmsg = (RadioGroup) v.findViewById(R.id.rgmsg1);
			// Button ids map back to the codes DataBind reads: radio0, radio1 and radio2 give 30,
			// 16 and 14.
			radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int rt = 0;
					switch (checkedId) {
					case R.id.radio0:
						rt = 30;
						break;
					case R.id.radio1:
						rt = 16;
						break;
					case R.id.radio2:
						rt = 14;
						break;
					default:
						break;
					}
					// A check made while a SetLawyerTask is pending is stored and sent too. An id
					// not listed above leaves rt at 0.
					if (context.Inited && _Lawyer != null) {
						context.ShowSending(true);
						_Lawyer.RecvType = rt;
						lawyer.Update(_Lawyer, "", "RecvType", "");
						setLawyerTask = new SetLawyerTask(_Lawyer);
						setLawyerTask.execute(new String[] { "RecvType" });
					}
				}
			});
			rgmsg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int rt = 0;
					switch (checkedId) {
					case R.id.rmsg0:
						rt = 1;
						break;
					case R.id.rmsg1:
						rt = 2;
						break;
					case R.id.rmsg2:
						rt = 4;
						break;
					default:
						break;
					}
					// The codes 1, 2 and 4 match DataBind's mapping. The same value is stored,
					// handed to the push client as its local notification type, and then sent. A
					// check made while Inited is false changes only the view.
					if (context.Inited && _userinfo != null) {
						context.ShowSending(true);
						_userinfo.messageSetting = rt;
						userinfo.Update(_userinfo, "", "messageSetting", "");

						MiPushClient.setLocalNotificationType(context, rt);
						setUserTask = new SetUserTask(_userinfo);
						setUserTask.execute(new String[] { "messageSetting" });
					}
				}
			});
		}
	}

	private SetUserTask setUserTask = null;

	public class SetUserTask extends AsyncTask<String, Void, Boolean> {

		private EUserInfo model;

		public SetUserTask(EUserInfo model) {
			this.model = model;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Reports true when setRemoteItem gives a non-null result. onPostExecute clears the
			// sending state and the task field whatever the result.
			if (userinfo.setRemoteItem(model, params[0]) != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			context.ShowSending(false);
			setUserTask = null;
		}
	}

	public SetLawyerTask setLawyerTask = null;

	public class SetLawyerTask extends AsyncTask<String, Void, Boolean> {

		private ELawyer model;

		public SetLawyerTask(ELawyer model) {
			this.model = model;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Sends the named field and returns false whatever the call gives.
			lawyer.setRemoteItem(model, params[0]);
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			context.ShowSending(false);
			setLawyerTask = null;
		}
	}
}
