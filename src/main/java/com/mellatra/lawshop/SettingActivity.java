/*
 * Shows a settings list with one row for price confidentiality. Tapping that row opens a
 * two-option dialog. On confirm, the chosen value is written into the app's shared lawyer info,
 * and doSavePriceTag sends it to the server. The previous value is kept in lastPriceTag so that
 * every failed or rejected save can put it back. The response handler runs after the dialog has
 * closed, so the field is the only state linking the two.
 */
package com.mellatra.lawshop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.adapter.LinkAdapter;
import com.mellatra.bll.Lawyer;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ELink;
import com.mellatra.model.EMessage;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ActionBar actionBar;
	private ViewHolder holder;
	private LinkAdapter adapter;
	private List<ELink> link1;
	private LoadingDialog loading;
	private Lawyer lawyer;
	/**
	 * Holds the PriceTag from just before the most recent confirm; only the response callbacks
	 * read it, to roll back.
	 */
	private int lastPriceTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_setting);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
		actionBar.setTitle("超市设置");
		loading = new LoadingDialog(this);
		// Used only after a successful save, to store the changed PriceTag locally.
		lawyer=Lawyer.getInstance(this);
		// Must follow setContentView, because the ViewHolder constructor looks up listView1 in the
		// inflated layout.
		holder = new ViewHolder();

		InitData();
	}

	@Override
	protected void onDestroy() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}

	private void InitData() {
		this.link1 = new ArrayList<ELink>();
		int Color = com.mellatra.core.R.color.subtitle;
		int Bg_last = R.drawable.selector_edit_last;

		// The row is built from a formatted descriptor string; its ID of 99 is what onItemClick
		// matches to open the price dialog.
		this.link1.add(new ELink(String.format(
				"{ID=99,Title=\"价格保密设置\",Background=%1$d,Color=%2$d,Icon=%3$d,NeedLogin=true}",
				Bg_last, Color, R.drawable.shop_menu_price)));
		// 执行绑定
		adapter = new LinkAdapter(this.link1, this, R.layout.profile_item2,
				R.dimen.profile_item_size);
		adapter.setDirection(4);
		adapter.setIconSize(52);
		holder.listView1.setAdapter(adapter);
		holder.listView1.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ELink item = (ELink) parent.getItemAtPosition(position);
		// Rows carrying a target Activity just navigate; all others are dispatched by their ID.
		if (item.Activity != null) {
			Intent intent = new Intent(this, item.Activity);
			startActivity(intent);
		} else {
			switch (item.ID) {
			case 99:
				String[] _text = { "价格公开", "价格保密" };
				// The radio index is PriceTag minus one, so PriceTag 1 preselects the first option
				// and 2 the second; the change listener is empty because the choice is read only
				// when confirm is pressed.
				final Alert d = Alert.create(SettingActivity.this, "设置价格状态",
						"设置为价格保密，同行律师之间无法查询您设置的产品价格.", false);

				// 单选组件...
				d.setSingleChoiceItems(app.getLawyerInfo().PriceTag - 1,
						new RadioGroup.OnCheckedChangeListener() {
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
						// The old value is saved before overwriting, and the new one is the radio
						// index plus one (index 1 gives PriceTag 2); doSavePriceTag then reads it
						// back from the shared info.
						lastPriceTag = app.getLawyerInfo().PriceTag;
						app.getLawyerInfo().PriceTag=d.getRadioSelectID()+1;
						d.dismiss();
						doSavePriceTag();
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
	}

	/**
	 * Sends only the PriceTag field, named in _Fields, to the SetInfo call, with a loading dialog
	 * shown from onStart until a callback dismisses it.
	 */
	private void doSavePriceTag() {
		RequestParams params = new RequestParams();
		params.put("PriceTag", app.getLawyerInfo().PriceTag);
		params.put("_Fields", "PriceTag");
		params.put("userid", app.getUserID());
		String url = Config.getApiUrl() + "Lawyer";
		HttpHelper.doInvoke(url, "SetInfo",true,"", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						loading.setlayoutId(com.mellatra.libs.doc.R.layout.tips_loading_small);
						loading.setText("正在保存设置...");
						loading.show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On failure the dialog is closed, the previous PriceTag is restored and an
						// error message is shown. Nothing is stored locally.
						if (loading != null && loading.isShowing()) {
							loading.dismiss();
						}
						app.getLawyerInfo().PriceTag = lastPriceTag;
						TipsToast.makeText_2(SettingActivity.this, "保存失败",
								Toast.LENGTH_SHORT)
								.setIcon(R.drawable.icon_error_white_72).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						loading.dismiss();
						String res = new String(responseBody);
						EMessage msg = null;
						try {
							// A body that is not valid JSON leaves msg null; the previous PriceTag
							// is then restored and an error toast is shown.
							msg = new EMessage(new JSONObject(res));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (msg != null) {
							// Only code 200 counts as success: the local record is updated and the
							// server message is replaced. Any other code restores lastPriceTag and
							// shows the server's own message with the error icon.
							if(msg.Code==200)
							{
								lawyer.Update(app.getLawyerInfo(), "","PriceTag", "");
								msg.Message="设置成功";
							}
							else
							{
								app.getLawyerInfo().PriceTag = lastPriceTag;
							}
							TipsToast.makeText_2(SettingActivity.this,
									msg.Message, Toast.LENGTH_SHORT)
									.setIcon(
											msg.Code == 200 ? R.drawable.icon_ok_white_72
													: R.drawable.icon_error_white_72)
									.show();
						}
						else
						{
							app.getLawyerInfo().PriceTag = lastPriceTag;
							TipsToast.makeText_2(SettingActivity.this, "保存失败",
									Toast.LENGTH_SHORT)
									.setIcon(R.drawable.icon_error_white_72).show();
						}

					}
				});
	}

	/**
	 * Looks up views through the enclosing activity, so it must be created after the layout is
	 * set.
	 */
	class ViewHolder {
		private ListView listView1;

		public ViewHolder() {
			listView1 = (ListView) findViewById(R.id.listView1);

		}
	}
}
