/*
 * Shows lawyer search results in a pull-to-refresh list and gets more pages through the host
 * FindLawyerActivity, which holds the shared request. Pulling down asks the activity for page 1,
 * and pulling up asks for the next page until the last page is reached. The activity hands results
 * back through setData, which ends the refresh animation and switches between the list and an
 * empty-state view. Tapping a row opens that lawyer's details, and the back action moves the
 * activity to its previous page.
 */
package com.mellatra.lawyer.law;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.adapter.LawyerListAdapter;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ERequest;

import java.util.ArrayList;
import java.util.List;

public class FiendLawyer_Step2 extends BaseFragment{
	private FindLawyerActivity activity;
	private LawyerListAdapter adapter;
	private List<ELawyer> list=new ArrayList<ELawyer>();
	private ListView mListView;
	public PullToRefreshListView mPullRefreshListView;
	private Handler mHandler=new Handler();
	private View rl1;
	
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=(FindLawyerActivity) getActivity();
		// The adapter is built over the initial empty list before any view exists, and
		// onCreateView attaches it to the list view.
		adapter=new LawyerListAdapter(getActivity(), app.getUserID(), list);
		this.PageName="查找律师结果";
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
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
		View view = inflater.inflate(R.layout.pull_to_refresh_list, container, false);
		view.findViewById(R.id.include1).setVisibility(View.VISIBLE);
		 ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
		 actionBar.setDisplayHomeAsUpEnabled(true);
		 actionBar.setHomeAction(new BackAction());
		 actionBar.setTitle(getString(R.string.chat_friend_add_lawyer));
		 rl1=view.findViewById(R.id.rl1);
		 mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		 // BOTH enables the pull-down and pull-up gestures handled below.
		 mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		 mPullRefreshListView.setShowIndicator(true);
		 mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
	            @Override
	            public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
	            	activity.doSearch(1);
	            }

	            @Override
	            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
	                ERequest request=activity.getRequest();
	                // on the last page only end the refresh animation
	                if (request.CurrentPage>=request.PageCount) {
	                	 mHandler.postDelayed(new Runnable() {
		                    @Override
		                    public void run() {
		                        refreshView.onRefreshComplete();
		                    }
		                }, 500);
					}else {
						activity.doSearch(request.CurrentPage+1);
					}
	            }
	        });
		 mListView=mPullRefreshListView.getRefreshableView();
		 mListView.setAdapter(adapter);
		 mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ELawyer item=(ELawyer) parent.getItemAtPosition(position);
					// A row with no item behind it is ignored, so no details screen opens.
					if (item != null) {
						Intent intent=new Intent(getActivity(),LawyerDetailsActivity.class);
						intent.putExtra("UserID", item.UserID);
						startActivity(intent);
					}
				}
			});
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	/**
	 * setData reaches mListView, mPullRefreshListView and rl1, which are set in onCreateView, so
	 * it must only be called after the view has been created.
	 */
	public void setData(List<ELawyer> list){
		this.list=list;	
		DataSetChanged();
	}
	
	private void DataSetChanged(){
		synchronized (mListView) {
			// Ending the refresh here stops the spinner once results arrive, whichever pull
			// direction started it.
			mPullRefreshListView.onRefreshComplete();
			mListView.requestLayout();
			adapter.setData(list);
			// An empty result shows rl1 in place of the list.
			if (list.size()<1) {
				rl1.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
			}else {
				rl1.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public class BackAction extends ActionBar.AbstractAction {
	    public BackAction() {
	      super(R.drawable.arrow_left);
	    }
	    @Override
	    public void performAction(View view) {
	    	// Back moves the host activity to the page before currentIndex instead of finishing
	    	// it.
	    	activity.SwitchPage(activity.currentIndex-1);
	    }
	  }
}
