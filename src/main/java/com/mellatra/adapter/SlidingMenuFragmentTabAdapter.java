package com.mellatra.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * Shows one of MainActivity's content fragments at a time in one container. A fragment is added the
 * first time it is shown and hidden, not removed, when another one is shown. The first one shows
 * at once.
 */
public class SlidingMenuFragmentTabAdapter {
	private FragmentActivity activity;
	private List<EFragment> fragments;
	private int containerId;
	private int currentIndex = -1;

	public SlidingMenuFragmentTabAdapter(Context context, List<EFragment> fragments, int containerId) {
		this.activity = (FragmentActivity) context;
		this.fragments = fragments;
		this.containerId = containerId;
		SwitchFragmentByIndex(0);
	}

	public void SwitchFragmentByID(int id) {
		for (int i = 0; i < fragments.size(); i++) {
			if (fragments.get(i).id == id) {
				SwitchFragmentByIndex(i);
				return;
			}
		}
	}

	public void SwitchFragmentByIndex(int index) {
		if (index < 0 || index >= fragments.size() || index == currentIndex)
			return;
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			EFragment item = fragments.get(i);
			if (i == index) {
				if (item.added)
					ft.show(item.fragment);
				else
					ft.add(containerId, item.fragment);
				item.added = true;
			} else if (item.added) {
				ft.hide(item.fragment);
			}
		}
		ft.commitAllowingStateLoss();
		currentIndex = index;
	}

	public static class EFragment {
		public int id;
		public Fragment fragment;
		private boolean added;

		public EFragment(int id, Fragment fragment) {
			this.id = id;
			this.fragment = fragment;
		}
	}
}
