/*
 * Lets a lawyer turn on a store-wide option for paying with coins and pick a default ratio between
 * 1 and 100. The on/off state is the bit of value 2 in ActivityTag on lawyerModel, which DataBind
 * reflects in the toggle row, the button text and the ratio label. The plus and minus buttons step
 * the ratio on a tap, or repeat every 100 ms while held, through a Timer and a Handler. doSave
 * posts the flag and ratio. Before any change, ActivityTag is copied to tagBeforeSave so a failed
 * or rejected save can restore it. On success, the model is stored locally, pushed into the app
 * and announced with an app message.
 */
package com.mellatra.lawshop;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.bll.Lawyer;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.Power;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抵用券设置
 * 
 */
public class SettingIntegralActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	private ActionBar actionBar;
	private ViewHolder holder;
	private LoadingDialog loading;
	private Lawyer lawyer;
	private ELawyer lawyerModel;
	/**
	 * Set just before ActivityTag is changed, by the save button or the dialog's confirm, so
	 * doSave knows what to roll back to.
	 */
	private int tagBeforeSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_setting_integral);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
		actionBar.setTitle("超市设置");
		loading = new LoadingDialog(this);
		lawyer = Lawyer.getInstance(this);
		holder = new ViewHolder();

		// Reads the stored record for the current user; a null result falls back to the app's
		// in-memory info without updating any view.
		DataBind(lawyer.getItem(app.getUserID()));
	}

	private void DataBind(ELawyer model) {
		if (model == null) {
			lawyerModel = app.getLawyerInfo();
		} else {
			lawyerModel = model;

			// OR-ing with 2 changes the value only when that bit is clear, so this tests for
			// "off": tag 5 gives 7, which differs, so the row is hidden and the button invites
			// opening; tag 6 gives 6, so the row is shown.
			if ((model.ActivityTag | 2) != model.ActivityTag) {
				holder.rl_enabled.setVisibility(View.GONE);
				holder.btn_save.setText("同意开通");
			} else {
				holder.rl_enabled.setVisibility(View.VISIBLE);
				holder.btn_save.setText("提交保存");
			}

			// A zero ratio is written back as 10 on the model itself, so a later save sends 10
			// rather than 0.
			if (model.DefIntegralRatio == 0) {
				model.DefIntegralRatio = 10;
			}
			holder.tv_num.setText(String.valueOf(model.DefIntegralRatio));
		}
	}

	@Override
	protected void onDestroy() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		// Stops a hold-to-repeat timer that could still be posting ticks.
		if (timer1 != null) {
			timer1.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Acts only while the bit of value 2 is clear, and re-binds afterwards so the row and button
	 * text follow the adjusted tag.
	 */
	private void doOpen() {

		if ((lawyerModel.ActivityTag | 2) != lawyerModel.ActivityTag) {
			lawyerModel.ActivityTag = Power.PlusValue(lawyerModel.ActivityTag,
					1);
			DataBind(lawyerModel);
		}
	}

	private void doSave() {
		// Copied at call time, so a later confirm that overwrites tagBeforeSave cannot change this
		// request's rollback value.
		final int restoreTag = tagBeforeSave;
		RequestParams params = new RequestParams();
		params.put("userid", app.getUserID());
		// Sent as true exactly when the bit of value 2 is set after any adjustment made before the
		// call.
		params.put("value",
				(lawyerModel.ActivityTag | 2) == lawyerModel.ActivityTag);
		params.put("ratio", lawyerModel.DefIntegralRatio);
		HttpHelper.invoke("lawyer", "setintegralratio",  true,"",
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						loading.setlayoutId(com.mellatra.libs.doc.R.layout.tips_loading_small);
						loading.setText("正在保存设置...");
						loading.show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						loading.dismiss();
						lawyerModel.ActivityTag = restoreTag;
						DataBind(lawyerModel);
						TipsToast.makeText_2(SettingIntegralActivity.this,
								"保存失败", Toast.LENGTH_SHORT)
								.setIcon(R.drawable.icon_error_white_72)
								.show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						loading.dismiss();
						String res = new String(responseBody);
						EMessage msg = null;
						try {
							msg = new EMessage(new JSONObject(res));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Both an unparseable body and a non-200 code restore the old tag; only a
						// parsed message gets a toast, so a bad body rolls back silently.
						if (msg == null || msg.Code != 200) {
							lawyerModel.ActivityTag = restoreTag;
							DataBind(lawyerModel);
						}
						if (msg != null) {
							if (msg.Code == 200) {
								// Both changed fields are named so the local update covers the
								// ratio as well as the flag.
								lawyer.Update(lawyerModel, "",
										"ActivityTag,DefIntegralRatio", "");
								msg.Message = "设置成功";
								app.setLawyerInfo(lawyerModel);
								app.SendMessage(
										2009L, 2008);
							}
							TipsToast.makeText_2(SettingIntegralActivity.this,
									msg.Message, Toast.LENGTH_SHORT)
									.setIcon(
											msg.Code == 200 ? R.drawable.icon_ok_white_72
													: R.drawable.icon_error_white_72)
									.show();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_plus:
			setNum(1);
			break;
		case R.id.iv_minus:
			setNum(-1);
			break;
		// The tag is remembered first; when the option is off, doOpen adjusts it before the
		// request, so the same button both opens the feature and saves the ratio.
		case R.id.btn_save:
			tagBeforeSave = lawyerModel.ActivityTag;
			if ((lawyerModel.ActivityTag | 2) != lawyerModel.ActivityTag) {
				doOpen();
			}
			doSave();
			break;
		case R.id.rl_enabled:
			String[] _text = { "打开", "关闭" };
			// The first option ("打开") is preselected when the bit is set, and the second ("关闭")
			// when it is clear.
			final Alert d = Alert.create(SettingIntegralActivity.this,
					"律金币抵钱开关", " ", false);

			// 单选组件...
			d.setSingleChoiceItems(
					((lawyerModel.ActivityTag | 2) != lawyerModel.ActivityTag) ? 1
							: 0, new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
						}
					}, _text);

			// 确定按钮操作
			d.setRightButtonText("确定");
			d.setRightButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the state before the choice; a request is sent only when the choice
					// differs from it, for example picking "打开" while already on sends nothing,
					// though the tag is still adjusted and re-bound.
					boolean old = (lawyerModel.ActivityTag | 2) == lawyerModel.ActivityTag;
					tagBeforeSave = lawyerModel.ActivityTag;

					if (d.getRadioSelectID() == 0) {
						lawyerModel.ActivityTag = Power.PlusValue(
								lawyerModel.ActivityTag,
								1);
						if (!old) {
							doSave();
						}
					} else {
						lawyerModel.ActivityTag = Power.MinusValue(
								lawyerModel.ActivityTag,
								1);
						if (old) {
							doSave();
						}
					}
					d.dismiss();
					DataBind(lawyerModel);

				}
			});

			d.setLeftButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
				}
			});
			d.setLeftButtonText("取消");
			d.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the ratio within 1 to 100. At a bound, the else branch cancels the repeat timer:
	 * holding plus at 100 stops the ticks instead of changing anything.
	 */
	private void setNum(int val) {
		if (val > 0 && lawyerModel.DefIntegralRatio < 100) {
			lawyerModel.DefIntegralRatio++;
			holder.tv_num.setText(String.valueOf(lawyerModel.DefIntegralRatio));
		} else if (val < 0 && lawyerModel.DefIntegralRatio > 1) {
			lawyerModel.DefIntegralRatio--;
			holder.tv_num.setText(String.valueOf(lawyerModel.DefIntegralRatio));
		} else {
			timer1.cancel();
		}
	}

	/**
	 * Shared by onTouch, which replaces it, and by setNum and onDestroy, which cancel it.
	 */
	private Timer timer1 = null;

	/**
	 * Timer ticks arrive on a background thread and are passed through this handler before setNum
	 * touches views; the weak reference lets the activity be collected, after which ticks are
	 * dropped.
	 */
	static class SetNumHandler extends Handler {
		WeakReference<SettingIntegralActivity> mActivity;

		SetNumHandler(SettingIntegralActivity activity) {
			mActivity = new WeakReference<SettingIntegralActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingIntegralActivity activity = mActivity.get();
			if (activity != null)
				activity.setNum(msg.what);
		}
	}

	private SetNumHandler setNumHandler = new SetNumHandler(this);

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		switch (event.getAction()) {
		// Any running timer is replaced, then a step fires after 100 ms and every 100 ms after
		// that: plus one for iv_plus, minus one for the other button.
		case MotionEvent.ACTION_DOWN:
			if (timer1 != null) {
				timer1.cancel();
			}
			timer1 = new Timer();
			timer1.schedule(new TimerTask() {
				@Override
				public void run() {
					setNumHandler.sendEmptyMessage(v.getId() == R.id.iv_plus ? 1
							: -1);
				}
			}, 100, 100);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			Log.d(TAG, "ACTION_UP");
			if (timer1 != null) {
				timer1.cancel();
			}
			break;
		default:
			break;
		}
		// Returning false leaves the click listener active, so a tap still changes the ratio by
		// one through onClick, and a longer hold adds timer steps on top.
		return false;
	}

	/**
	 * Created after setContentView. It wires the buttons, the toggle row and the save button to
	 * the activity, and sets the formatted intro text.
	 */
	class ViewHolder {
		private View rl_enabled;
		private View iv_plus;
		private View iv_minus;
		private TextView tv_intro;
		private TextView tv_enabled;
		private TextView tv_num;
		private Button btn_save;

		public ViewHolder() {
			rl_enabled = findViewById(R.id.rl_enabled);
			iv_plus = findViewById(R.id.iv_plus);
			iv_minus = findViewById(R.id.iv_minus);
			tv_enabled = (TextView) findViewById(R.id.tv_enabled);
			tv_num = (TextView) findViewById(R.id.tv_num);
			btn_save = (Button) findViewById(R.id.btn_save);
			iv_plus.setOnClickListener(SettingIntegralActivity.this);
			iv_minus.setOnClickListener(SettingIntegralActivity.this);
			iv_plus.setOnTouchListener(SettingIntegralActivity.this);
			iv_minus.setOnTouchListener(SettingIntegralActivity.this);
			rl_enabled.setOnClickListener(SettingIntegralActivity.this);
			btn_save.setOnClickListener(SettingIntegralActivity.this);
			tv_intro = (TextView) findViewById(R.id.tv_intro);
			tv_intro.setText(Html
					.fromHtml("开通后<font color=\"#ff0000\">全店法律产品</font>支持用户使用律金币抵扣现金；<br />开通全店活动后，可以继续对单品设置不同的抵扣比例。"));
		}
	}
}
