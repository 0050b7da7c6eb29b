/*
 * Order list that tags each query with its class name, the current lawyer's id and orderType -20.
 */
package com.mellatra.lawyer.law.home;

import com.mellatra.core.protocol.RequestParams;

/**
 * 律师个人的订单
 */
public class FragmentMyOrder extends TaskFragment {

    @Override
    public void onQuery(RequestParams req) {
        setMyid(getClass().getSimpleName());
        req.put("lawyerid", app.getUserid());
        req.put("orderType", Integer.valueOf(-20));
    }

}
