/*
 * Builds a centred dialog from a layout with a title, a message, an optional custom content area
 * and a two-button bar, and routes left and right button clicks to an Alert.OnClickListener. Every
 * constructor runs Init, which caches the layout's views in a ViewHolder; the setters below work
 * on those cached views and skip any view the layout lacks. The static create methods remember the
 * last dialog they built so that the static close can dismiss it. A static display flag records
 * the most recent onStart or onStop across all instances.
 */
package com.mellatra.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.Helper;

/**
 * 一般的提示窗口
 */
public class Alert extends Dialog implements android.view.View.OnClickListener{
	private Context context = null;
	public ViewHolder holder;
	private int Index = 0;
	/**
	 * Last dialog returned by a create method; close dismisses it and clears this reference.
	 */
	private static Alert mCustomProgressDialog;
	/**
	 * Shared by every Alert: true after any instance's onStart, false after any instance's onStop.
	 */
	private static boolean display;
	private int LayoutID;

	public Alert(Context context) {
		super(context, R.style.AlertDialog);
		this.context = context;
		LayoutID = R.layout.dialog_alert;
		Init();
	}

	public Alert(Context context, int theme) {
		super(context, theme);
		this.context = context;
		LayoutID = R.layout.dialog_alert;
		Init();
	}

	public Alert(Context context, int theme, int LayoutID) {
		super(context, theme);
		this.context = context;
		this.LayoutID = LayoutID;
		Init();
	}

	private void Init() {
		// The content view must be set before the ViewHolder is built, or its findViewById lookups
		// return null.
		setContentView(LayoutID);
		holder = new ViewHolder(this);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		setCanceledOnTouchOutside(false);
		// Default labels, which callers can overwrite later with the button text setters.
		setLeftButtonText(context.getString(R.string.btn_ok));
		setRightButtonText(context.getString(R.string.btn_cancel));
	}

	public class ViewHolder {
		public Button left_button, right_button;
		public View dialog_button_group;
		public FrameLayout dialog_content_view;
		public View dialog_split_v;
		public TextView dialog_title;
		public TextView dialog_message;
		public RadioGroup rg;

		public ViewHolder(Dialog dialog) {
			left_button = (Button) dialog.findViewById(R.id.left_button);
			right_button = (Button) dialog.findViewById(R.id.right_button);
			dialog_split_v = dialog.findViewById(R.id.dialog_split_v);
			dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
			dialog_message = (TextView) dialog.findViewById(R.id.dialog_message);
			dialog_button_group = dialog.findViewById(R.id.dialog_button_group);
			dialog_content_view = (FrameLayout) dialog.findViewById(R.id.dialog_content_view);
			// Both buttons first report to this Alert's onClick, which forwards them to the
			// listener given to setOnClickListener.
			if (left_button != null) {
				left_button.setOnClickListener(Alert.this);
			}
			if (right_button != null) {
				right_button.setOnClickListener(Alert.this);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	/**
	 * 设置窗口显示标题
	 */
	public Alert setTitile(CharSequence title) {
		if (holder.dialog_title != null) {
			holder.dialog_title.setText(title);
		}
		return this;
	}

	/**
	 * 设置窗口显示内容
	 */
	public Alert setContent(CharSequence content) {
		if (holder.dialog_message != null) {
			holder.dialog_message.setText(content);
			// An empty message hides the message view, so no blank line shows in the dialog.
			if(TextUtils.isEmpty(content))
				holder.dialog_message.setVisibility(View.GONE);
			else
				holder.dialog_message.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public Alert setContent(Spanned content) {
		if (holder.dialog_message != null) {
			holder.dialog_message.setText(content);
			if(TextUtils.isEmpty(content))
				holder.dialog_message.setVisibility(View.GONE);
			else
				holder.dialog_message.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public void addView(View view,FrameLayout.LayoutParams param){
		holder.dialog_content_view.addView(view,param);
		// Adding a view also makes the content area visible.
		holder.dialog_content_view.setVisibility(View.VISIBLE);
	}
	
	public void addView(View view){
		holder.dialog_content_view.addView(view);
		holder.dialog_content_view.setVisibility(View.VISIBLE);
	}
	
	public void addView(int resId){
		// Inflated without a parent and then added through addView(View).
		View view = LayoutInflater.from(context).inflate(resId, null);
		if(view!=null){
			addView(view);
		}
	}
	/**
	 * 显示一个提示窗口
	 */
	public static Alert show(Context context, CharSequence title, CharSequence content,
			boolean CanceledOnTouchOutside) {
		Alert progressDialog = create(context, title, content, CanceledOnTouchOutside);
		progressDialog.show();
		return progressDialog;
	}

	public static Alert create(Context context, CharSequence title, CharSequence content,
			boolean CanceledOnTouchOutside) {
		Alert progressDialog = createDialog(context);
		progressDialog.setTitile(title);
		progressDialog.setContent(content);
		progressDialog.setCanceledOnTouchOutside(CanceledOnTouchOutside);
		mCustomProgressDialog = progressDialog;
		return progressDialog;
	}

	public static Alert create(Context context, CharSequence title, CharSequence content,
			boolean CanceledOnTouchOutside, OnClickListener l) {
		// Unlike the overload above, this builds with the default layout directly and sets title
		// and content only when they are non-empty, so the layout's own text stays for empty ones.
		Alert progressDialog = new Alert(context);
		if (!TextUtils.isEmpty(title))
			progressDialog.setTitile(title);
		if (!TextUtils.isEmpty(content))
			progressDialog.setContent(content);
		progressDialog.setCanceledOnTouchOutside(CanceledOnTouchOutside);
		// This also shows both buttons and the divider, through setOneButton(false).
		progressDialog.setOnClickListener(l);
		mCustomProgressDialog = progressDialog;
		return progressDialog;
	}

	public static void close() {
		if (mCustomProgressDialog != null) {
			// Only the dialog from the latest create call is closed; earlier ones are no longer
			// tracked.
			mCustomProgressDialog.dismiss();
			mCustomProgressDialog.hide();
			mCustomProgressDialog = null;
		}
	}

	public static Alert createDialog(Context context) {
		return createDialog(context, R.layout.dialog_alert);
	}

	public static Alert createDialog(Context context, int LayoutID) {
		// Returns null for a null context instead of building a dialog.
		if (context == null) {
			return null;
		} else {
			Alert dialog = new Alert(context, R.style.AlertDialog, LayoutID);
			return dialog;
		}
	}

	/**
	 * 设置到按钮1显示的内容
	 */
	public void setLeftButtonText(CharSequence text) {
		if (holder.left_button != null)
			holder.left_button.setText(text);
	}

	/**
	 * 设置到按钮2显示的内容
	 */
	public void setRightButtonText(CharSequence text) {
		if (holder.right_button != null)
			holder.right_button.setText(text);
	}

	/**
	 * 设置按钮1的点击事件
	 */
	public void setLeftButtonOnClickListener(View.OnClickListener l) {
		if (holder.left_button != null) {
			// Replaces the Alert's own handler on this button, so its clicks no longer reach the
			// Alert.OnClickListener; a null listener hides the button.
			holder.left_button.setOnClickListener(l);
			holder.left_button.setVisibility(l == null ? View.GONE : View.VISIBLE);
			// The divider is shown only when the other button is visible too.
			if(holder.right_button.getVisibility()==View.VISIBLE)
				holder.dialog_split_v.setVisibility(View.VISIBLE);
			holder.dialog_button_group.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置按钮2的点击事件
	 */
	public void setRightButtonOnClickListener(View.OnClickListener l) {
		if (holder.right_button != null) {
			// As with the left button, this listener replaces the route to the
			// Alert.OnClickListener.
			holder.right_button.setOnClickListener(l);
			holder.right_button.setVisibility(l == null ? View.GONE : View.VISIBLE);
			if(holder.left_button.getVisibility()==View.VISIBLE)
				holder.dialog_split_v.setVisibility(View.VISIBLE);
			
			holder.dialog_button_group.setVisibility(View.VISIBLE);
		}
	}

	public EditText setEditBox(CharSequence title, CharSequence text) {
		LayoutInflater inflate = LayoutInflater.from(context);
		// The edit layout goes into the content area, and the returned EditText is how callers
		// read what the user typed.
		View v = inflate.inflate(R.layout.dialog_alert_edit, null);
		TextView tv = (TextView) v.findViewById(R.id.tv_title);
		tv.setText(title);
		EditText et = (EditText) v.findViewById(R.id.et_edit);
		et.setText(text);
		addView(v);
		return et;
	}

	/**
	 * 显示一个单选显示框
	 */
	public void setSingleChoiceItems(int SelectIndex, RadioGroup.OnCheckedChangeListener listener, String... data) {
		LayoutInflater inflate = LayoutInflater.from(context);
		holder.rg = (RadioGroup) inflate.inflate(R.layout.radio_groups, null);
		int i = 0;
		// 10 dp side margin for each radio button, converted to pixels.
		int m = Helper.dip2px(context, 10);
		// Each item adds a 1 px divider line and then a radio button whose id is the item's index;
		// for items "A","B" with SelectIndex 1 the group holds line, A (id 0), line, B (id 1,
		// checked).
		for (String d : data) {
			// 显示一个分割线
			View line = new View(context);
			line.setBackgroundResource(R.drawable.shape_line);
			RadioGroup.LayoutParams line_p = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1);
			holder.rg.addView(line, line_p);
			RadioButton rb = (RadioButton) inflate.inflate(R.layout.radio_button, null);
			rb.setText(d);
			rb.setId(i);
			rb.setChecked(i == SelectIndex);
			RadioGroup.LayoutParams param = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT);
			param.setMargins(m, 0, m, 0);
			holder.rg.addView(rb, param);
			i++;
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		if (listener != null)
			holder.rg.setOnCheckedChangeListener(listener);
		addView(holder.rg, lp);
	}
	
	public interface OnClickListener {
		void onLeftClick(Alert dialog, View v);
		
		void onRightClick(Alert dialog, View v);
	}

	public int getRadioSelectID() {
		// Returns the checked button's id, which is its item index from setSingleChoiceItems, or 0
		// when no group was built; RadioGroup reports -1 when nothing is checked.
		if (holder.rg != null && holder.rg.getChildCount() >= 1) {
			return holder.rg.getCheckedRadioButtonId();
		}
		return 0;
	}

	public int getIndex() {
		return Index;
	}

	/**
	 * Plain value kept for callers; the dialog itself never reads it.
	 */
	public void setIndex(int index) {
		Index = index;
	}

	@Override
	public void onClick(View v) {
		if (onClickListener != null) {
			// Only clicks on the two cached buttons are forwarded, and nothing happens without a
			// listener; the dialog is not dismissed here.
			if (v.getId() == R.id.left_button) {
				onClickListener.onLeftClick(this, v);
			} else if (v.getId() == R.id.right_button) {
				onClickListener.onRightClick(this, v);
			}
		}
	}

	private OnClickListener onClickListener;

	/**
	 * true shows only the left button, and false shows both with the divider; the button bar is
	 * made visible either way.
	 */
	public void setOneButton(boolean bool) {
		holder.dialog_button_group.setVisibility(View.VISIBLE);
		if (bool) {
			holder.left_button.setVisibility(View.VISIBLE);
			holder.dialog_split_v.setVisibility(View.GONE);
			holder.right_button.setVisibility(View.GONE);
		} else {
			holder.left_button.setVisibility(View.VISIBLE);
			holder.dialog_split_v.setVisibility(View.VISIBLE);
			holder.right_button.setVisibility(View.VISIBLE);
		}

	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		setOneButton(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		setDisplay(true);
		Log.d("Alert", "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		setDisplay(false);
		Log.d("Alert", "onStop");
	}

	public static boolean isDisplay() {
		return display;
	}

	public static void setDisplay(boolean display) {
		Alert.display = display;
	}
}
