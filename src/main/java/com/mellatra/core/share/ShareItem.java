/*
 * Holds one share-menu entry: a numeric id that ShareUtils switches on to pick the share action, a
 * display title, and a drawable resource id for its icon.
 */
package com.mellatra.core.share;

public class ShareItem {
	/**
	 * 标题
	 */
	private String title;
	/**
	 * 图标id
	 */
	private int iconResid;
	private int id;

	public ShareItem() {
		super();
	}

	public ShareItem(int id, String title, int iconResid) {
		this.id = id;
		this.title = title;
		this.iconResid = iconResid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIconResid() {
		return iconResid;
	}

	public void setIconResid(int iconResid) {
		this.iconResid = iconResid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
