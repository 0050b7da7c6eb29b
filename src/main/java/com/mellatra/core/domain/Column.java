package com.mellatra.core.domain;

/** A service column as the column list reply sends it. */
public class Column {
	private long id;
	private long parentId;
	private String title;

	public long getId() {
		return id;
	}

	public long getParentId() {
		return parentId;
	}

	public String getTitle() {
		return title;
	}
}
