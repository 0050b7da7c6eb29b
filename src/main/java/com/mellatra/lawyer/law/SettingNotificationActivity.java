/*
 * Edits the message-notification preferences in default_shp: three toggles stored as rec_new_msg,
 * rec_new_msg_sound and rec_new_msg_shock, and a DoNotDisturb choice stored as an index into
 * set_do_not_disturb_values. ReLoad copies the stored values into the widgets and shows the ll1
 * group only while the new-message toggle is on. Toggle changes and dialog picks are written
 * through one Editor, committed, and followed by ReLoad.
 */
package com.mellatra.lawyer.law;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.utils.TextHelper;

public class SettingNotificationActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private ViewHolder holder;
	private SharedPreferences.Editor edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_notification);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getString(R.string.text_msg_notifications));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());

		edit = default_shp.edit();
		// Created after setContentView because ViewHolder's field initialisers call findViewById.
		holder = new ViewHolder(this);

		ReLoad();
	}

	private void ReLoad() {
		// When nothing is stored, the DoNotDisturb index defaults to 2 and all three toggles
		// default to on.
		holder.tv_do_not_disturb.setText(TextHelper.getArrayValue(this,
				R.array.set_do_not_disturb_values,
				default_shp.getInt("DoNotDisturb", 2)));

		holder.tb_rec_new_msg
				.setChecked(default_shp.getBoolean("rec_new_msg", true));
		holder.tb_rec_new_msg_sound.setChecked(default_shp.getBoolean(
				"rec_new_msg_sound", true));
		holder.tb_rec_new_msg_shock.setChecked(default_shp.getBoolean(
				"rec_new_msg_shock", true));

		// Reads the toggle just set, so ll1 follows the stored rec_new_msg value.
		holder.ll1.setVisibility(holder.tb_rec_new_msg.isChecked() ? View.VISIBLE : View.GONE);
	}

	class ViewHolder {
		private ToggleButton tb_rec_new_msg = (ToggleButton) findViewById(R.id.tb_rec_new_msg);
		private ToggleButton tb_rec_new_msg_sound = (ToggleButton) findViewById(R.id.tb_rec_new_msg_sound);
		private ToggleButton tb_rec_new_msg_shock = (ToggleButton) findViewById(R.id.tb_rec_new_msg_shock);

		private View rl_do_not_disturb = findViewById(R.id.rl_do_not_disturb);
		private TextView tv_do_not_disturb = (TextView) findViewById(R.id.tv_do_not_disturb);
		
		private View ll1 = findViewById(R.id.ll1);

		public ViewHolder(SettingNotificationActivity that) {
			tb_rec_new_msg.setOnCheckedChangeListener(that);

			tb_rec_new_msg_sound.setOnCheckedChangeListener(that);
			tb_rec_new_msg_shock.setOnCheckedChangeListener(that);

			rl_do_not_disturb.setOnClickListener(that);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.tb_rec_new_msg:
			edit.putBoolean("rec_new_msg", isChecked);
			// Visibility is set at once here, then set again by ReLoad below from the committed
			// value.
			holder.ll1.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			break;
		case R.id.tb_rec_new_msg_sound:
			edit.putBoolean("rec_new_msg_sound", isChecked);
			break;
		case R.id.tb_rec_new_msg_shock:
			edit.putBoolean("rec_new_msg_shock", isChecked);
			break;
		}
		edit.commit();
		// ReLoad calls setChecked with the values just committed. The toggles already match, so
		// CompoundButton reports no further change, which keeps this callback from recursing.
		ReLoad();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_do_not_disturb:
			doSelectItems(getString(R.string.set_do_not_disturb), getResources()
					.getStringArray(R.array.set_do_not_disturb_values),
					default_shp.getInt("DoNotDisturb", 2),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the chosen index; for example, the first option stores 0.
							// The stored index, default 2, is what doSelectItems received along
							// with the options.
							edit.putInt("DoNotDisturb", which).commit();
							ReLoad();
							dialog.dismiss();
						}
					});
			break;
		}
	}
}
