package com.mellatra.core.domain;

import com.mellatra.core.annotation.DbColumn;
import com.mellatra.core.annotation.DbTable;

import java.io.Serializable;

/** A region (province, city, district); parentId 0 is the top level. */
@DbTable("regions")
public class Region implements Serializable {
	private static final long serialVersionUID = 1L;
	public static String TABLE_NAME = "regions";

	@DbColumn(IsPrimaryKey = true)
	private Long id;
	@DbColumn(length = 50)
	private String name;
	@DbColumn(length = 50)
	private String shortName;
	@DbColumn
	private Long parentId = 0L;
	@DbColumn
	private int depth;
	@DbColumn
	private boolean municipality;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public boolean isMunicipality() {
		return municipality;
	}

	public void setMunicipality(boolean municipality) {
		this.municipality = municipality;
	}
}
