/*
 * Shows an about screen with an action bar, the installed version name and rows that open web
 * pages. onCreate stores the package info in a field before wiring the rows, because onClick later
 * reads its version code. onClick appends a path to the client URL and passes the result to
 * doOpenUrl. A child screen returning result code 1006 closes this one.
 */
package com.mellatra.activity.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.activity.BaseActivity;
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.Helper;

public class AboutActivity extends BaseActivity implements View.OnClickListener
{
	private PackageInfo pi;
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and drops the screens above it,
	 * so a second copy is not stacked.
	 */
	public static Intent createIntent(Context context)
	{
		Intent intent = new Intent(context, AboutActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionBar1);
		
		actionbar.setTitle(getTitle());
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeAction(new BackAction());

		pi = Helper.getPackageInfo(this);
		((TextView)findViewById(R.id.tversion)).setText(pi.versionName);
		findViewById(R.id.version).setOnClickListener(this);
		findViewById(R.id.user_guide).setOnClickListener(this);
		findViewById(R.id.service_terms).setOnClickListener(this);
		findViewById(R.id.contactus).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.liveupdate).setOnClickListener(this);

		
	}
	
	@Override
	public void onClick(View v){
		// Paths are appended with no separator, so the base URL must already end with one.
		String url = Config.getClientUrl();
		int id = v.getId();
		if(id == R.id.service_terms){//服务条款
			doOpenUrl(url +"serviceterms");
		}else if(id == R.id.contactus){//联系我们
			doOpenUrl(url+"contactus");
		}else if(id == R.id.user_guide){//用户向导
			doOpenUrl(url+"guide");
		}else if(id == R.id.version){//版本号
			// With versionCode 12 this appends newVersion?ver=12&packagename= followed by this
			// app's package name.
			doOpenUrl(url +"newVersion?ver="+pi.versionCode+"&packagename="+getPackageName());
		}
	}	
   
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch reads resultCode, not requestCode, so any child returning 1006 ends this
		// screen; other codes are ignored.
		switch(resultCode){
		case 1006:
			finish();
			break;
		}
	} 


}
