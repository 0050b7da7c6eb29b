/*
 * Builds the About screen: an action bar with a home action, the installed version name, and five
 * clickable rows. All five rows are routed to onClick, which opens pages under the client URL,
 * runs an update check or opens a share panel. Page start and end are reported to analytics under
 * PageName in onResume and onPause.
 */
package com.mellatra.lawyer.law;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Config;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.UpdateManager;

public class FragmentAbout extends BaseFragment implements View.OnClickListener {
	private PackageInfo pi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PageName = "关于我们";
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_about, container, false);
		ActionBar actionBar = (ActionBar)view.findViewById(R.id.actionBar1);
		actionBar.setTitle(getString(R.string.text_about));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BaseFragment.HomeAction());
		
		// pi is filled here and read again by onClick for the version code; clicks can only arrive
		// once this view exists.
		pi = Fetch.getPackageInfo(getActivity());
		((TextView)view.findViewById(R.id.tversion)).setText(pi.versionName);
		
		view.findViewById(R.id.version).setOnClickListener(this);
		view.findViewById(R.id.service_terms).setOnClickListener(this);
		view.findViewById(R.id.contactus).setOnClickListener(this);
		view.findViewById(R.id.share).setOnClickListener(this);
		view.findViewById(R.id.liveupdate).setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		String url = Config.getClientUrl();
		switch (v.getId()) {
		case R.id.version:
			// The version code goes into the query, so for versionCode 12 the URL ends in
			// newVersion?Ver=12.
			doOpenUrl(url + "newVersion?Ver=" + pi.versionCode);
			break;
		case R.id.liveupdate:
			UpdateManager up = new UpdateManager(getActivity());
			// The check runs against the update info held by app.
			up.checkUpdate(app.getUpdateInfo());
			break;
		case R.id.service_terms:
			doOpenUrl(url + "serviceterms");
			break;
		case R.id.contactus:
			doOpenUrl(url + "contactus");
			break;
		case R.id.share:
			// The share panel is built with the app name.
			Fetch.getUMSocialService(getActivity(), getString(R.string.app_name), "", "", 0)
					.openShare(getActivity(), false);
			break;
		}
	}
	
}
