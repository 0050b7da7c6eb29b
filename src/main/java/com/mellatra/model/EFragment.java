/*
 * Pairs an integer id and a title with a support-library Fragment, which is either given directly
 * or built later by reflection from a class and an intent. getFragment returns the held fragment
 * or calls createFragment. createFragment instantiates the class through its public no-argument
 * constructor, hands it the intent's extras as arguments and caches the result.
 */
package com.mellatra.model;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.lang.reflect.Constructor;

public class EFragment {
	
	
	private Intent intent;
	private Class clazz;
	
	private int id;
	private Fragment fragment = null;
	private String Title;
	public EFragment(int id,Fragment fragment){
		this.id = id;
		this.fragment = fragment;
	}
	public EFragment(int id, String title,Fragment fragment){
		this.id = id;
		this.fragment = fragment;
		this.Title = title;
	}
	public EFragment(int id, String title,Class clazz,
			 Intent intent){
		this.id = id;
		this.Title = title;
		this.clazz = clazz;
		this.intent = intent;
		
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Fragment getFragment() {
		return fragment==null?createFragment():fragment;
	}
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
	public Fragment createFragment(){
		if (this.fragment==null) {
			try {
				// If construction fails, the error is logged and null is returned, so a later call
				// tries again.
				Constructor constructor = this.clazz.getConstructor();
				this.fragment = (Fragment) constructor.newInstance();
				if (this.intent!=null) {
					this.fragment.setArguments(intent.getExtras());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.fragment;
	}
	
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	
	

}
