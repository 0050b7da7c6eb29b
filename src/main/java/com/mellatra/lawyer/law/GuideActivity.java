/*
 * Shows a five-page swipeable welcome guide with a row of dots marking the current page. initViews
 * inflates one welcome layout per page and sets its image from the drawable named welcome_<index>.
 * It reveals go_now on the last page and hands the pages and the application's handler to
 * GuideAdapter. initDots then builds one dot per page, which onPageSelected keeps in step; setup
 * errors are printed, not thrown.
 */
package com.mellatra.lawyer.law;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellatra.MyApplication;
import com.mellatra.adapter.GuideAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ViewPager vp;
	private GuideAdapter vpAdapter;
	private List<View> views;
	private int currentIndex;
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = ((MyApplication)getApplication()).getHandler2();
		setContentView(R.layout.activity_guide);

		try {
			//load welcome_0...welcome_4
			initViews(5);
			initDots();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initViews(int size) {
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();

		for (int i = 0; i < size; i++) {
			RelativeLayout tmp = (RelativeLayout) inflater
					.inflate(R.layout.welcome, null);

			// The image must stay the first child of the welcome layout.
			ImageView img = (ImageView) tmp.getChildAt(0);
			int _id = getImage("welcome_" + i);
			img.setBackgroundResource(_id);
			if (i == size - 1) {
				Button btn = (Button) tmp.findViewById(R.id.go_now);
				btn.setVisibility(View.VISIBLE);
			}

			views.add(tmp);
		}
		vpAdapter = new GuideAdapter(views, this,mHandler);
		vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(vpAdapter);
		vp.setOnPageChangeListener(this);
	}
	
	/**
	 * Back is swallowed, so the back key cannot leave the guide.
	 */
	@Override
	public void onBackPressed() {
		// do nothing.
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		setCurrentDot(arg0);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	/**
	 * Looks up a drawable id by field name through reflection on R.drawable; a blank name or a
	 * missing field falls back to ic_launcher.
	 */
	public static int getImage(String pic) {
		int i = R.drawable.ic_launcher;
		if (pic == null || pic.trim().equals(""))
			return i;

		Class<R.drawable> draw = R.drawable.class;
		try {
			Field field = draw.getDeclaredField(pic);
			// R fields are static, so the object passed to getInt is ignored.
			i = field.getInt(pic);
		} catch (SecurityException | NoSuchFieldException
				| IllegalArgumentException | IllegalAccessException e) {
		}
		return i;
	}

	private ImageView[] dots;
	
	
	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		dots = new ImageView[views.size()];
		for (int i = 0; i < views.size(); i++) {
			ImageView tmp = new ImageView(this);
			tmp.setImageResource(R.drawable.dot);
			tmp.setPadding(15, 15, 15, 15);
			// A disabled dot marks the current page; dot 0 starts disabled to match currentIndex's
			// default of 0.
			tmp.setEnabled(i != 0);
			ll.addView(tmp);
			dots[i] = tmp;
		}
	}
	
	private void setCurrentDot(int position) {
		// Out-of-range or unchanged positions are ignored. Going from page 0 to 2 disables
		// dots[2], re-enables dots[0] and stores 2.
		if (position < 0 || position > views.size() - 1
				|| currentIndex == position) {
			return;
		}
		dots[position].setEnabled(false);
		dots[currentIndex].setEnabled(true);
		currentIndex = position;
	}
}
