package com.mellatra.lawyer.law;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;

/**
 * Collects free text and returns it to the caller as "Content" with result code 4005.
 */
public class PostDialogActivity extends BaseActivity {
	private EditText post_body;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_dialog);
		
		String title = getIntent().getStringExtra("title");
		// Falls back to the default comment title when the caller passes no title or an empty one.
		if(TextUtils.isEmpty(title))
			title = "评论";
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(title);
		actionBar.addAction(new doPostBar());
		
		post_body = (EditText)findViewById(R.id.post_body);
		
	}
	
	private class doPostBar extends ActionBar.AbstractAction {
        public doPostBar() {
                super(0, R.string.btn_submit);
        }
        @Override
        public void performAction(View view) {
        	String Content = post_body.getText().toString();
        	// Empty input keeps the screen open and refocuses the field. Text of only spaces is
        	// not empty and is returned.
        	if(TextUtils.isEmpty(Content)) {
        		showMessage("请输入内容");
        		post_body.requestFocus();
        	} else {
        		Intent data = new Intent();
        		data.putExtra("Content", Content);
            	setResult(4005, data);
        		finish();
        	}
        }
	}

}
