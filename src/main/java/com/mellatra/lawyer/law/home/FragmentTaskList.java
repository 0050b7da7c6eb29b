/*
 * Lists tasks of orderType 3 with the newOrder flag set, keyed by its class name.
 */
package com.mellatra.lawyer.law.home;

import com.mellatra.core.protocol.RequestParams;

public class FragmentTaskList extends TaskFragment{

	@Override
	public void onQuery(RequestParams request) {
		request.put("orderType",3);
		request.put("newOrder",true);
		setMyid(this.getClass().getSimpleName());
	}

}
