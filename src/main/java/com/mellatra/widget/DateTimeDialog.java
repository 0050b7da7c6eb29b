/*
 * Shows a dialog with a date and time wheel picker. Init loads the layout, collects its views in a
 * ViewHolder and wraps the picker view in a WheelMain that also receives the screen height.
 * Callers pass dates in through setDate, attach handlers to the two buttons, and read the chosen
 * dates back through getTime, getBeginTime or getEndTime. Each date call is forwarded to
 * WheelMain. Views that the layout lacks stay null and are skipped by the button and title
 * setters.
 */
package com.mellatra.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mellatra.lawyer.lib.R;
import com.mellatra.widget.time.WheelMain;

import java.util.Date;

public class DateTimeDialog extends Dialog {

	/**
	 * Created in Init, so it is set once any constructor returns, and every date setter and getter
	 * depends on it.
	 */
	private WheelMain wheelMain;

	public ViewHolder holder;

	/**
	 * Kept for the string lookups and the window service query in Init.
	 */
	private Context context = null;

	public DateTimeDialog(Context context) {
		// Uses the AlertDialog style with the stock dialog_date_time layout.
		super(context, R.style.AlertDialog);
		this.context = context;
		Init(R.layout.dialog_date_time);
	}

	public DateTimeDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		Init(R.layout.dialog_date_time);
	}

	/**
	 * A custom layout works only through the ids that ViewHolder looks up; any id it lacks leaves
	 * that holder field null.
	 */
	public DateTimeDialog(Context context, int theme, int layoutResId) {
		super(context, theme);
		this.context = context;
		Init(layoutResId);
	}

	/**
	 * The empty body means the base Dialog code does not run on focus changes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	/**
	 * setContentView has to run first, because ViewHolder finds its views inside the dialog's
	 * content.
	 */
	private void Init(int layoutResId) {
		setContentView(layoutResId);
		holder = new ViewHolder(this);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		setCanceledOnTouchOutside(false);
		// By default the left button reads OK and the right button reads Cancel.
		setLeftButtonText(context.getString(R.string.btn_ok));
		setRightButtonText(context.getString(R.string.btn_cancel));
		// The default display's height in pixels is handed to the wheel as screenheight.
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		wheelMain = new WheelMain(holder.timePicker1);
		wheelMain.screenheight = dm.heightPixels;
	}

	/**
	 * Passes a start and end date to the wheel; getBeginTime and getEndTime read them back.
	 */
	public void setDate(Date stime,Date etime) {
		wheelMain.initDateTimePicker(stime,etime);
	}

	/**
	 * Passes a single date and a flag straight to the wheel's initDateTimePicker.
	 */
	public void setDate(Date time,int flag) {
		wheelMain.initDateTimePicker(time,flag);
	}
	
	public Date getTime() {
		return wheelMain.getTime();
	}
	
	public Date getBeginTime() {
		return wheelMain.getBeginTime();
	}
	
	public Date getEndTime() {
		return wheelMain.getEndTime();
	}

	/**
	 * Returns this so calls can be chained; it does nothing if the layout has no title view.
	 */
	public DateTimeDialog setTitile(String title) {
		if (holder.dialog_title != null) {
			holder.dialog_title.setText(title);
		}
		return this;
	}

	public void setLeftButtonText(CharSequence text) {
		if (holder.left_button != null) {
			holder.left_button.setText(text);
		}
	}

	public void setRightButtonText(CharSequence text) {
		if (holder.right_button != null) {
			holder.right_button.setText(text);
		}
	}

	/**
	 * Setting a handler also shows the button and the button group. The divider appears only if
	 * the right button is already visible. For example, setting left first and then right shows
	 * the divider on the second call.
	 */
	public void setLeftButtonOnClickListener(View.OnClickListener l) {
		if (holder.left_button != null) {
			holder.left_button.setOnClickListener(l);
			holder.left_button.setVisibility(View.VISIBLE);
			if (holder.right_button != null && holder.dialog_split_v != null
					&& holder.right_button.getVisibility() == View.VISIBLE) {
				holder.dialog_split_v.setVisibility(View.VISIBLE);
			}
			if (holder.dialog_button_group != null) {
				holder.dialog_button_group.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Mirrors the left-button setter, checking the left button before it shows the divider.
	 */
	public void setRightButtonOnClickListener(View.OnClickListener l) {
		if (holder.right_button != null) {
			holder.right_button.setOnClickListener(l);
			holder.right_button.setVisibility(View.VISIBLE);
			if (holder.left_button != null && holder.dialog_split_v != null
					&& holder.left_button.getVisibility() == View.VISIBLE) {
				holder.dialog_split_v.setVisibility(View.VISIBLE);
			}
			if (holder.dialog_button_group != null) {
				holder.dialog_button_group.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each field is found by id on the given dialog and stays null if that id is absent.
	 */
	public class ViewHolder {
		public Button left_button; // 左下角按钮
		public Button right_button; // 右下角按钮
		public View dialog_split_v; // 分隔符
		public RadioGroup rg;
		public View dialog_button_group; // 按钮组
		public TextView dialog_title; // 内置的标题控件,可以使用自定义控件
		public TextView dialog_message; // 内置的内容提示控件
		public FrameLayout dialog_content_view; // 真正的布局容器,按照要求,合理放置控件位置可以使用自定义控件来构建Dialog样式

		public View timePicker1;

		public ViewHolder(Dialog d) {
			this.left_button = (Button) d.findViewById(R.id.left_button);
			this.right_button = (Button) d.findViewById(R.id.right_button);
			this.dialog_split_v = d.findViewById(R.id.dialog_split_v);
			this.dialog_title = (TextView) d.findViewById(R.id.dialog_title);
			this.dialog_message = (TextView) d
					.findViewById(R.id.dialog_message);
			this.dialog_button_group = d
					.findViewById(R.id.dialog_button_group);
			this.dialog_content_view = (FrameLayout) d
					.findViewById(R.id.dialog_content_view);
			timePicker1 = d.findViewById(R.id.timePicker1);
		}
	}

}
