/*
 * Builds an alphabet-indexed region list from myletter_listview1 and records the RegionID of the
 * last tapped row, which other code reads through getRegionid. Touching a letter on the side bar
 * shows that letter in a floating overlay TextView and hides it again 1500 ms later. The same
 * touch jumps the list to the letter's position in alphaIndexer, the map that is also handed to
 * RegionListAdapter.
 */
package com.mellatra.holder;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.RegionListAdapter;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ERegion;
import com.mellatra.widget.MyLetterListView;

import java.util.HashMap;

public class RegionHolder {
	private Context context;
	private View view;
	private ViewHolder holder;
	private WindowManager windowManager;
	private TextView overlay;
	private OverlayThread overlayThread;
	private Handler handler;
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Starts at 0, the same RegionID given to the 不限 top row, so reading it before any tap gives
	 * that row's ID.
	 */
	private int regionid;

	public RegionHolder(Context context, View event) {
		this.context = context;
		
		view = LayoutInflater.from(context).inflate(R.layout.myletter_listview1, null, false);
		alphaIndexer = new HashMap<String, Integer>();
		overlayThread = new OverlayThread();
		// new Handler() binds to the current thread's Looper, so the constructor must run on a
		// thread that has one, such as the UI thread; alphaIndexer is created before ViewHolder
		// because the adapter receives it.
		handler = new Handler();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		initOverlay();
		holder=new ViewHolder(view);
		
	}

	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(context);
		overlay = (TextView) inflater.inflate(R.layout.text_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// The overlay is added straight to the window manager as a non-focusable, non-touchable
		// window, so it floats over the list without taking touches or keys; it stays invisible
		// until a letter is touched.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(overlay, lp);
	}

	public String getString(int resId) {
		return context.getString(resId);
	}
	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
	
	public class ViewHolder {
	
		 private ActionBar actionBar1;
		 private MyLetterListView myLetterListView1;
		 private ListView listView1;

		public ViewHolder(View view) {
			actionBar1 = (ActionBar) view.findViewById(R.id.actionBar1);
			actionBar1.setVisibility(View.GONE);
			myLetterListView1=(MyLetterListView) view.findViewById(R.id.myLetterListView1);
			myLetterListView1.setOnTouchingLetterChangedListener(new LetterListViewListener());
			
			RegionListAdapter adapter =new RegionListAdapter(context, alphaIndexer, null,
					"vIFO_Province");
			listView1 = (ListView) view.findViewById(R.id.listView1);
			listView1.setAdapter(adapter);
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ERegion obj = (ERegion) parent
							.getItemAtPosition(position);
					// Rows with kind 4 are ignored and leave the previous regionid in place.
					if (obj.kind != 4)
						setRegionid(obj.RegionID);
				}

			});
			ERegion region =new ERegion();
			region.RegionID=0;
			region.Name="不限";
			region.Alif="☆";
			region.ShortAlif="☆";
			region.kind=1;
			// Puts a 不限 row with ID 0 and the ☆ index mark at the top of the list.
			adapter.addTopItem(region, true);
			
			view.setTag(this);
		}
	}
	
	
	private class OverlayThread implements Runnable {
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			handler.postDelayed(overlayThread, 1500);
			// Scrolls only when the touched letter has an entry in alphaIndexer and the list
			// exists; otherwise only the overlay shows.
			if (alphaIndexer.get(s) == null || holder.listView1 == null)
				;
			else {
				int position = alphaIndexer.get(s);
				holder.listView1.setSelection(position);
			}
		}
	}
	
	public void setTitle(CharSequence title) {
		holder.actionBar1.setTitle(title);
	}

	public int getRegionid() {
		return regionid;
	}

	public void setRegionid(int regionid) {
		this.regionid = regionid;
	}

}
