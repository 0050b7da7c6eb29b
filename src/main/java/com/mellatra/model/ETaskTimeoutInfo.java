/*
 * Extends the task row with timeout data for the TimeoutList table. It reads the inherited task
 * columns first and then four timeout columns from the same cursor row.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import java.util.Date;

@TableInfo("TimeoutList")
public class ETaskTimeoutInfo extends ETaskInfo {

	public ETaskTimeoutInfo() {
		super();
	}

	public ETaskTimeoutInfo(Cursor c) {
		// Exceptions inside super(c) are caught there, but the four reads below have no try block
		// and propagate.
		super(c);
		TimeoutCreated = new Date(c.getLong(c.getColumnIndex("TimeoutCreated")));
		ID = c.getInt(c.getColumnIndex("ID"));
		LeftTaskID = c.getInt(c.getColumnIndex("LeftTaskID"));
		
		LawyerID = c.getInt(c.getColumnIndex("LawyerID"));
	}

	@FieldInfo
	public Date TimeoutCreated;
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int ID;
	@FieldInfo
	public int LeftTaskID;
	
	@FieldInfo
	public int LawyerID;
	
}
