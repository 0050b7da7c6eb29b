/*
 * Builds a centred dialog with a title, content text and up to three buttons, and reports button
 * clicks to an OnClickListioner. createDialog sets the layout, caches the buttons, title and
 * checkbox in the ViewHolder, and makes the dialog their click handler. The constructors set no
 * layout, so the lookups in setTitile and setContent depend on a content view being set first. The
 * last dialog built by create is kept statically so that close can dismiss it.
 */
package com.mellatra.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mellatra.lawyer.lib.R;

public class CustomDialog extends Dialog implements android.view.View.OnClickListener
{
	private Context context = null;
	public ViewHolder holder;
	/**
	 * Latest dialog from create; close dismisses it and clears this reference.
	 */
	private static CustomDialog mCustomProgressDialog;	
	private OnClickListioner ClickListioner;
	public interface OnClickListioner
	{
		void onButton1Click(CustomDialog dialog);
		void onButton2Click(CustomDialog dialog);
		void onButton3Click(CustomDialog dialog);
	}
	
	public CustomDialog(Context context)
	{
		super(context);
		this.context = context;
		holder = new ViewHolder();
	}
	
	public CustomDialog(Context context, int theme)
	{
		super(context, theme);
		this.context = context;
		holder = new ViewHolder();
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    }
	
    public CustomDialog setTitile(CharSequence title)
    {
        // Looked up on each call instead of cached, so it is null and skipped when the layout has
        // no such view.
        TextView view = (TextView)findViewById(R.id.dialog_title);
        if(view!=null)
        	view.setText(title);
        return this;
    }
    
    public CustomDialog setContent(CharSequence content)
    {
    	TextView view = (TextView)findViewById(R.id.dialog_content);
    	if(view!=null)
    		view.setText(content);
        return this;
    }
    
	public void setOnClickListioner(OnClickListioner ClickListioner)
	{
		this.ClickListioner=ClickListioner;
	}
	
	public static CustomDialog show(Context context, CharSequence title, CharSequence content, boolean CanceledOnTouchOutside, OnClickListioner ClickListioner)
	{
		CustomDialog progressDialog = create(context, title, content, CanceledOnTouchOutside, ClickListioner);
		progressDialog.show();
		return progressDialog;
	}
	
	public static CustomDialog show(Context context, String title, String content, boolean CanceledOnTouchOutside)
	{
		// No listener is passed, so the buttons on this dialog neither report nor dismiss.
		return show(context, title, content, CanceledOnTouchOutside, null);
	}
	
	public static CustomDialog create(Context context, CharSequence title, CharSequence content, boolean CanceledOnTouchOutside, OnClickListioner ClickListioner)
	{
		CustomDialog progressDialog = createDialog(context);
		progressDialog.setOnClickListioner(ClickListioner);
		// Title and content are set only when non-empty, leaving the layout's own text otherwise.
		if(!TextUtils.isEmpty(title))
			progressDialog.setTitile(title);
		if(!TextUtils.isEmpty(content))
			progressDialog.setContent(content);
		progressDialog.setCanceledOnTouchOutside(CanceledOnTouchOutside);
		mCustomProgressDialog = progressDialog;
		return progressDialog;
	}
	
	public static void close()
	{
		if (mCustomProgressDialog != null)
		{
			mCustomProgressDialog.dismiss();
			mCustomProgressDialog.hide();
			mCustomProgressDialog = null;
		}
	}
	
	public static CustomDialog createDialog(Context context)
	{
		return createDialog(context, R.layout.my_dialog);
	}
	
	public static CustomDialog createDialog(Context context, int LayoutID)
	{
		if (context == null)
		{
			return null;
		}
		else 
		{
			// Always uses the CustomProgressDialog style; the caller chooses only the layout.
			CustomDialog dialog = new CustomDialog(context, R.style.CustomProgressDialog);
			dialog.setContentView(LayoutID);
			dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			dialog.setCanceledOnTouchOutside(false);
			dialog.holder.vBtn1 = (Button) dialog.findViewById(R.id.dialog_btn1);
			dialog.holder.vBtn2 = (Button) dialog.findViewById(R.id.dialog_btn2);
			dialog.holder.vBtn3 = (Button) dialog.findViewById(R.id.dialog_btn3);
			dialog.holder.vTitle = (TextView) dialog.findViewById(R.id.dialog_title);
			dialog.holder.vCheckBox1 = (CheckBox) dialog.findViewById(R.id.dialog_check);
			// The checkbox and the third button start hidden; callers must show them themselves.
			if(dialog.holder.vCheckBox1!=null)
				dialog.holder.vCheckBox1.setVisibility(View.GONE);
			if(dialog.holder.vBtn1!=null)
				dialog.holder.vBtn1.setOnClickListener(dialog);
			if(dialog.holder.vBtn2!=null)
				dialog.holder.vBtn2.setOnClickListener(dialog);
			if(dialog.holder.vBtn3!=null){
				dialog.holder.vBtn3.setVisibility(View.GONE);
				dialog.holder.vBtn3.setOnClickListener(dialog);
			}
			return dialog;
		}
	}
	
	public class ViewHolder
	{
		public Button vBtn1, vBtn2, vBtn3;
		public CheckBox vCheckBox1;
		public TextView vTitle;
	}

	public void setButton1Text(CharSequence text)
	{
		holder.vBtn1.setText(text);
	}
	
	public void setButton2Text(CharSequence text)
	{
		holder.vBtn2.setText(text);
	}
	
	public void setButton3Text(CharSequence text)
	{
		holder.vBtn3.setText(text);
	}
	
	public void setButton1OnClickListener(View.OnClickListener l)
	{
		// Replaces the dialog as this button's click handler, so the OnClickListioner and the
		// automatic dismiss in onClick no longer apply to it.
		if (holder.vBtn1 != null)
			holder.vBtn1.setOnClickListener(l);
	}
	
	public void setButton2OnClickListener(View.OnClickListener l)
	{
		if (holder.vBtn2 != null)
			holder.vBtn2.setOnClickListener(l);
	}
	public void setButton3OnClickListener(View.OnClickListener l)
	{
		if (holder.vBtn3 != null)
			holder.vBtn3.setOnClickListener(l);
	}
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Button 1 leaves the dialog open for the listener to handle, while buttons 2 and 3
		// dismiss it right after their callback; without a listener, no click does anything.
		if (ClickListioner != null)
		{
			if (id == R.id.dialog_btn1)
			{
				ClickListioner.onButton1Click(this);
			}
			else if (id == R.id.dialog_btn2)
			{
				ClickListioner.onButton2Click(this);
				this.dismiss();
			}
			else if (id ==R.id.dialog_btn3)
			{
				ClickListioner.onButton3Click(this);
				this.dismiss();
			}
		}
	}
	
	public interface OnClickListener {
		void onClick(CustomDialog dialog);
	}
}
