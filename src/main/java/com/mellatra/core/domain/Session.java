package com.mellatra.core.domain;

import com.mellatra.core.annotation.DbColumn;
import com.mellatra.core.annotation.DbTable;

import java.util.Date;

/** A chat session of userid with peerid about itemid, with its unread count. */
@DbTable("sessions")
public class Session {
	public static String TABLE_NAME = "sessions";

	@DbColumn(IsPrimaryKey = true)
	private Long id;
	@DbColumn
	private Long userid;
	@DbColumn
	private Long peerid;
	@DbColumn
	private Long itemid;
	@DbColumn(length = 100)
	private String title;
	@DbColumn
	private String intro;
	@DbColumn
	private Integer newMsg = 0;
	@DbColumn
	private Date created;
	@DbColumn
	private Date updated;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

	public void setPeerid(Long peerid) {
		this.peerid = peerid;
	}

	public void setItemid(Long itemid) {
		this.itemid = itemid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setNewMsg(Integer newMsg) {
		this.newMsg = newMsg;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
}
