/*
 * Plain holder for one contact entry's display and ID fields, with no table mapping.
 */
package com.mellatra.model;

public class EContacts {
	
	public int icon;
	
	public int kind;
	
	public String name;
	
	public String alif; 
	/**
	 * 界面布局类型
	 */
	public int layout;
	public Long id;
	public Long peerUserid;
	public Long userid;

	
	public EContacts(){}


}
