/*
 * Edits three general preferences kept in default_shp: the ShowLaunch toggle, and the AutoUpdate
 * and Def_Font_Size choices, each stored as an index into a string array. ReLoad copies the stored
 * values into the widgets, and ViewHolder registers the activity as the widgets' listener. Every
 * change goes through one Editor and is committed; a pick from a dialog is also followed by ReLoad
 * to refresh the labels.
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

public class SettingGeneralActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private SharedPreferences.Editor edit;
	private ViewHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_general);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getString(R.string.text_general));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());

		// One Editor is kept for the life of the activity and is committed after each change.
		edit = default_shp.edit();
		// ViewHolder's fields call findViewById as they are initialised, so it must be created
		// after setContentView.
		holder = new ViewHolder(this);

		// ReLoad runs after the listeners are attached. If the stored ShowLaunch value differs
		// from the toggle's layout state, setChecked fires onCheckedChanged, which writes the same
		// value back.
		ReLoad();
	}

	private void ReLoad() {
		holder.tb_show_launch.setChecked(default_shp.getBoolean("ShowLaunch", false));

		// Each label comes from TextHelper.getArrayValue, using the same array that doSelectItems
		// offers and the stored index, which defaults to 1.
		holder.tv_auto_update.setText(TextHelper.getArrayValue(this, R.array.set_auto_update_values, default_shp.getInt("AutoUpdate", 1)));
		holder.tv_font_size.setText(TextHelper.getArrayValue(this, R.array.set_font_size_values, default_shp.getInt("Def_Font_Size", 1)));
	}

	class ViewHolder {
		private View rl_auto_update = findViewById(R.id.rl_auto_update);
		private View rl_font_size = findViewById(R.id.rl_font_size);
		private TextView tv_font_size = (TextView) findViewById(R.id.tv_font_size);
		private TextView tv_auto_update = (TextView) findViewById(R.id.tv_auto_update);
		private ToggleButton tb_show_launch = (ToggleButton) findViewById(R.id.tb_show_launch);

		public ViewHolder(SettingGeneralActivity that) {
			tb_show_launch.setOnCheckedChangeListener(that);
			rl_auto_update.setOnClickListener(that);
			rl_font_size.setOnClickListener(that);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.tb_show_launch:
			edit.putBoolean("ShowLaunch", isChecked);
			break;
		}
		// The commit runs on every callback, even for an id the switch does not handle.
		edit.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_font_size:
			doSelectItems(getString(R.string.set_font_size), getResources().getStringArray(R.array.set_font_size_values), default_shp.getInt("Def_Font_Size", 1),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the picked option's index; for example, choosing the third
							// font size stores 2. ReLoad then updates the label before the dialog
							// closes.
							edit.putInt("Def_Font_Size", which).commit();
							ReLoad();
							dialog.dismiss();
						}
					});
			break;
		case R.id.rl_auto_update:
			doSelectItems(getString(R.string.set_auto_update), getResources().getStringArray(R.array.set_auto_update_values), default_shp.getInt("AutoUpdate", 1),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							edit.putInt("AutoUpdate", which).commit();
							ReLoad();
							dialog.dismiss();
						}
					});
			break;
		}
	}
}
