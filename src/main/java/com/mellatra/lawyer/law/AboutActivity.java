/*
 * Shows the installed version and rows that open client web pages, run an update check or open a
 * share panel. onCreate reads the package info once into pi, and the version row later reuses it
 * for its versionCode.
 */
package com.mellatra.lawyer.law;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.UpdateManager;

public class AboutActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance to the front and closes the activities
	 * above it instead of stacking a second copy.
	 */
	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, AboutActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	private PackageInfo pi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getTitle());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		
		this.pi = Fetch.getPackageInfo(this);
		TextView tversion = (TextView) findViewById(R.id.tversion);
		tversion.setText(this.pi.versionName);

		findViewById(R.id.version).setOnClickListener(this);
		findViewById(R.id.service_terms).setOnClickListener(this);
		findViewById(R.id.contactus).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.liveupdate).setOnClickListener(this);
		findViewById(R.id.ll_promotion).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each web row appends its own path to the same client base URL; the version row passes
		// the installed versionCode as Ver.
		String url = Config.getClientUrl();
		switch (v.getId()) {
		case R.id.version:
			doOpenUrl(url + "newVersion?Ver=" + this.pi.versionCode);
			break;
		case R.id.liveupdate:
			UpdateManager up = new UpdateManager(this);
			up.checkUpdate(app.getUpdateInfo());
			break;
		case R.id.service_terms:
			doOpenUrl(url + "serviceterms");
			break;
			case R.id.ll_promotion:
				doOpenUrl(url + "agreement_org?pk="+getPackageName());
				break;
		case R.id.contactus:
			doOpenUrl(url + "contactus");
			break;
		case R.id.share:
			Fetch.getUMSocialService(this,
					getString(R.string.app_name), "", "", 0).openShare(this, false);
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1006 from any activity started here closes this screen as well; other
		// codes are ignored.
		switch (resultCode) {
		case 1006:
			finish();
			break;

		default:
			break;
		}
	}
}
