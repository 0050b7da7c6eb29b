/*
 * Chat dialog screen that adds an action bar button to send a friend request when the other user
 * is not yet a friend. The request runs on a background task behind a loading dialog, and the
 * addTask field allows only one request at a time.
 */
package com.mellatra.im;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

public class DialogActivity extends AbstractDialog {

	private AddTask addTask = null;
	private doAddFriendAction addFriend;
	private LoadingDialog loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loading =new LoadingDialog(this);
		
		if (!IsFriend) {
			addFriend = new doAddFriendAction();
			addAction(addFriend);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loading!=null&&loading.isShowing()) {
			loading.dismiss();
		}
	}

	private void doAddFriend() {
		if (addTask == null) {

			ELawyer model = app.getLawyerInfo();
			// The request goes ahead only when the 4 bit is set in Status: a Status of 5 gives 5|4
			// = 5 and passes, while 3 gives 7 and shows the warning.
			if (model == null || (model.Status | 4) != model.Status) {
				showTips(R.drawable.tips_warning,
						getString(R.string.account_unaudited_unavailable));
				return;
			}
			loading.setlayoutId(R.layout.tips_loading_small);
			loading.setText("正在提交请求");
			loading.show();

			addTask = new AddTask();
			addTask.execute();
		}
	}

	public class AddTask extends AsyncTask<Void, Void, Boolean> {

		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			msg = friend.doAdd(app.getUserID(), DestUserID);

			return (msg != null) ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Clearing the field first lets the user retry once this task has finished.
			addTask = null;
			if (loading!=null&&loading.isShowing()) {
				loading.dismiss();
			}
			// A null reply leaves the button so the user can retry; any reply removes it, even one
			// whose Code is not 200, after the failure has been analysed.
			if (result) {

				if (msg.Code != 200)
					friend.AnalyzeFailure(msg, app.getUserID(), DestUserID);

				TipsToast
						.makeText_2(context, msg.Message, 0)
						.setIcon((msg.Code == 200) ? R.drawable.icon_ok_white_72
								: R.drawable.icon_error_white_72).show();
				removeAction(addFriend);
			}
		}
	}

	public class doAddFriendAction extends ActionBar.AbstractAction {

		public doAddFriendAction() {
			super(0, R.string.friend_add);
		}

		@Override
		public void performAction(View view) {
			doAddFriend();
		}
	}

	@Override
	protected void onBeginSend(EChatMessage model) {

	}
}
