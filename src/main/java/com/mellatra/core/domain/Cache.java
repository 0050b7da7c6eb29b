package com.mellatra.core.domain;

import com.mellatra.core.annotation.DbColumn;
import com.mellatra.core.annotation.DbTable;

import java.util.Date;

/** A cached text value stored under a key. */
@DbTable("caches")
public class Cache {
	public static String TABLE_NAME = "caches";

	@DbColumn(IsPrimaryKey = true, length = 100)
	private String key;
	@DbColumn
	private String data;
	@DbColumn
	private Date created;
	@DbColumn
	private Date updated;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
}
