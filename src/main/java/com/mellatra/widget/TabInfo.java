package com.mellatra.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One tab of an IndicatorFragmentActivity or IndicatorFragment: its title and its fragment, made
 * from the class on the first createFragment call unless it was given ready-made.
 */
public class TabInfo {
	public int id;
	public String title;
	public Fragment fragment;
	private Class<?> fragmentClass;
	private Bundle args;

	public TabInfo(int id, String title, Class<? extends Fragment> fragmentClass) {
		this(id, title, fragmentClass, null);
	}

	public TabInfo(int id, String title, Class<?> fragmentClass, Bundle args) {
		this.id = id;
		this.title = title;
		this.fragmentClass = fragmentClass;
		this.args = args;
	}

	public TabInfo(int id, String title, Fragment fragment) {
		this.id = id;
		this.title = title;
		this.fragment = fragment;
	}

	public Fragment createFragment() {
		if (fragment == null) {
			try {
				fragment = (Fragment) fragmentClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			if (args != null)
				fragment.setArguments(args);
		}
		return fragment;
	}
}
