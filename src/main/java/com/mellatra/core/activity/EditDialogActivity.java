/*
 * A dialog-style screen for editing a single text value, set up entirely from intent extras such
 * as title, prompt, hint, initial value, required flag and regex pattern. Saving first checks the
 * required rule, then the pattern. It returns the text under "StrValue" with RESULT_OK, or marks
 * the field with an error and stays open.
 */
package com.mellatra.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.core.R;
import com.mellatra.core.util.RegExp;

public class EditDialogActivity extends BaseActivity {

    /**
     * When true, saving an empty field shows RequirePrompt instead of returning.
     */
    private boolean Require = false;
    private String Prompt;
    private String EditPrompt;
    private String StrValue;

    private String Pattern;
    private String PatternPrompt;
    private String RequirePrompt;
    private boolean singleLine = false;
    public ImageLoader imageLoader = ImageLoader.getInstance();
 


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_dialog);

		
		Intent intent = getIntent();
		Require = intent.getBooleanExtra("Require",false);
		RequirePrompt =intent.getStringExtra("RequirePrompt");
		Prompt = intent.getStringExtra("Prompt");
		EditPrompt = intent.getStringExtra("EditPrompt");
		StrValue = intent.getStringExtra("StrValue");
		Pattern =intent.getStringExtra("Pattern");
		PatternPrompt = intent.getStringExtra("PatternPrompt");
		singleLine=intent.getBooleanExtra("singleLine", false);
		

		ActionBar actionBar =(ActionBar) this.findViewById(R.id.actionBar1);
		
		actionBar.setTitle(intent.getStringExtra("Title"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		
		actionBar.addAction(new doSaveBar());
		
			
		// Must come after setContentView, because the holder's field initialisers call
		// findViewById when it is created.
		holder=new ViewHolder();	
		
		Init();
	}

	private ViewHolder holder;
	
	class ViewHolder{
		/**
		 * This EditText field shares its name with the outer String StrValue. Init reads the
		 * string and writes it into this view.
		 */
		private EditText StrValue=(EditText)findViewById(R.id.editText1);
		private TextView textView1=(TextView)findViewById(R.id.textView1);
		private View single_edit=findViewById(R.id.single_edit);

		

		public String getStrValue() {
			return StrValue.getText().toString();
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();			
	}
	
	
	/**
	 * The prompt is rendered as HTML. The initial value is set only when it is non-empty.
	 */
	private void Init(){
		if (!TextUtils.isEmpty(Prompt)) {
			holder.textView1.setText(Html.fromHtml(Prompt));
		}
		if (!TextUtils.isEmpty(StrValue)) {
			holder.StrValue.setText(StrValue);
		}
		holder.StrValue.setHint(EditPrompt);
		holder.single_edit.setVisibility(View.VISIBLE);
		holder.StrValue.setSingleLine(singleLine);
	}
	
	private class doSaveBar extends ActionBar.AbstractAction {
		public doSaveBar(){
			super(0,"保存");
		}

		@Override
		public void performAction(View view) {
			// The required check takes precedence. For example, with Require true and an empty
			// field, RequirePrompt is shown even if a pattern is also set. A null or empty Pattern
			// skips the regex check.
			if (Require && holder.getStrValue().length() < 1) {
				holder.StrValue.setError(RequirePrompt);
				holder.StrValue.requestFocus();
				} else if (Pattern != null && !TextUtils.isEmpty(Pattern)
						&& !RegExp.Check(Pattern,holder.getStrValue())) {
					holder.StrValue.setError(PatternPrompt);
					holder.StrValue.requestFocus();
				} else {
						// Reached only when both checks pass. The caller reads the text back from
						// the "StrValue" extra.
						Intent data = new Intent();
						data.putExtra("StrValue", holder.getStrValue());
						setResult(RESULT_OK, data);
						finish();
					
				}
		}

	}
}
