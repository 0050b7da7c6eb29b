package com.mellatra.core.domain;

import com.mellatra.core.annotation.DbColumn;
import com.mellatra.core.annotation.DbTable;
import com.mellatra.core.util.JsonUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * A chat message from fromUserid to toUserid about itemid. status bit 8 marks it as reported back
 * to the server.
 */
@DbTable("messages")
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;
	public static String TABLE_NAME = "messages";

	@DbColumn(IsPrimaryKey = true)
	private Long id;
	@DbColumn
	private Long fromUserid;
	@DbColumn(length = 50)
	private String fromUserName;
	@DbColumn
	private Long toUserid;
	@DbColumn
	private Long itemid;
	@DbColumn
	private Integer kind;
	@DbColumn
	private int msgType;
	@DbColumn
	private Integer status = 0;
	@DbColumn
	private String body;
	@DbColumn
	private JSONObject data;
	@DbColumn
	private Date created;
	@DbColumn
	private Date updated;

	public static Message fromJson(String json) {
		return JsonUtils.fromJson(json, Message.class);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getFromUserid() {
		return fromUserid;
	}

	public void setFromUserid(Long fromUserid) {
		this.fromUserid = fromUserid;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public Long getToUserid() {
		return toUserid;
	}

	public void setToUserid(Long toUserid) {
		this.toUserid = toUserid;
	}

	public Long getItemid() {
		return itemid;
	}

	public void setItemid(Long itemid) {
		this.itemid = itemid;
	}

	public Integer getKind() {
		return kind;
	}

	public void setKind(Integer kind) {
		this.kind = kind;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
}
