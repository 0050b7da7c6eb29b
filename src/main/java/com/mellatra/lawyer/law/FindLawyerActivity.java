/*
 * Runs a two-step lawyer search in one frame, with a search form at index 0 and a results page at
 * index 1, swapped by SwitchPage. Callers set an ERequest through setRequest and then call
 * doSearch. doSearch moves to the results page and starts GetItemTask, which fetches a page of
 * lawyers through Lawyer off the UI thread, merges it into the shared list and hands the list to
 * the results fragment. Back navigation steps back one page and closes the activity from the first
 * page.
 */
package com.mellatra.lawyer.law;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.MyApplication;
import com.mellatra.bll.Lawyer;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.model.EFragment;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ERequest;
import com.mellatra.utils.IntentUtils;
import com.mellatra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class FindLawyerActivity extends FragmentActivity {
	/**
	 * Ordered pages; SwitchPage and currentIndex refer to positions in this list, and back
	 * navigation walks it downward.
	 */
	public List<EFragment> fragments = new ArrayList<EFragment>();
	public int currentIndex = 0;
	private MyApplication app;
	private Lawyer lawyer;
	private ERequest request;
	private GetItemTask getItemTask;
	private FiendLawyer_Step2 step2;
	private LoadingDialog loading;
	private HttpUtils httpUtils;
	/**
	 * Results kept across pages: page 1 replaces them and later pages append, so a successful
	 * fetch passes step2 every item loaded since the last page-1 search.
	 */
	private List<ELawyer> list = new ArrayList<ELawyer>();
	private String ApiUri;
	
	private void doClose(){
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_layout);
		
		ApiUri = IntentUtils.getString(getIntent(), "ApiUri");
		
		app = (MyApplication) getApplication();
		
		fragments.add(new EFragment(1, new FiendLawyer_Step1()));
		
		step2 = new FiendLawyer_Step2();
		fragments.add(new EFragment(2, step2));
		
		// Only the first page is attached here; the results page is added the first time
		// SwitchPage reaches it.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fragments.get(0).getFragment());
		ft.commitAllowingStateLoss();
		currentIndex = 0;
		
		lawyer = new Lawyer(this);
		loading = new LoadingDialog(this, getString(R.string.loading));
		httpUtils = HttpUtils.getInstance(this);
		
		// The menu_findlawyer request goes out only when the application reports a new version.
		if(app.isNewVersion())
			InitApi();
	}
	
	private void InitApi(){
		httpUtils.get("menu_findlawyer",null,new ResponseHandler(){
			
		});
	}
	
	@Override
	protected void onDestroy() {
		if(loading != null && loading.isShowing())
			loading.dismiss();
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void ShowLoading(boolean isShow){
    	if(isShow)
    		loading.show();
    	else
    		loading.dismiss();
    }
	
	public void doSearch(){
		// A new search always asks for page 1, which makes GetItemTask clear earlier results.
		SwitchPage(1);
		doSearch(1);
	}
	
	public void doSearch(int page){
		// Only one fetch runs at a time: calls made while a task is in flight are dropped, not
		// queued. The task clears this field when it finishes or is cancelled. request must be set
		// through setRequest first.
		if(getItemTask == null){
			request.CurrentPage = page;
			ShowLoading(true);
			getItemTask = new GetItemTask();
			getItemTask.execute();
		}
	}

    public void SwitchPage(final int index){
    	if(index < 0 || index>=fragments.size()){
    		return;
    	}
    	
    	FragmentTransaction _ft = getSupportFragmentManager().beginTransaction();
		Fragment fr = fragments.get(index).getFragment();
		// An already attached fragment gets onResume called directly so it can refresh; a new one
		// is added to the frame.
		if(fr.isAdded()){
			fr.onResume();
		}else
			_ft.add(R.id.content_frame, fr);
		_ft.commitAllowingStateLoss();
		
		// Each page gets its own transaction that shows the target and hides the rest.
		// currentIndex still holds the old page here, so all of them slide one way: 0 to 1 uses
		// slide_left, and 1 back to 0 uses slide_right.
		for (int i = 0; i < fragments.size(); i++) {
			FragmentTransaction ft = obtainFragmentTransaction(index);
			Fragment fragment = fragments.get(i).getFragment();
			if(index == i){
				ft.show(fragment);
			}else{
				ft.hide(fragment);
			}
			ft.commitAllowingStateLoss();
		}
		currentIndex = index;
    }
    private FragmentTransaction obtainFragmentTransaction(int index) {
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // 设置切换动画
        if (index > currentIndex) {
        	ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
        }
        return ft;
    }
	
	public ERequest getRequest() {
		return request;
	}

	public void setRequest(ERequest request) {
		this.request = request;
	}
	
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			if(currentIndex > 0){
				SwitchPage(currentIndex-1);
			}else{
				doClose();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if(currentIndex > 0){
			SwitchPage(currentIndex-1);
		}else{
			doClose();
		}
	}
	
	private class GetItemTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b=false;
			
			// Page 1 starts a fresh result set; any other page appends to what is already loaded.
			if(request.CurrentPage == 1)
				list.clear();
			
			try {
				list.addAll(lawyer.getRemoteItems(request));
				b=true;
			} catch (Exception e) {
				// On failure the error is printed and false is returned, so step2 is not given new
				// data.
				e.printStackTrace();
			}
			
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result)
				step2.setData(list);
			
			getItemTask=null;
			ShowLoading(false);
		}

		@Override
		protected void onCancelled() {
			ShowLoading(false);
			getItemTask = null;
		}
	}
}
