/*
 * Fills TaskFragment's query hook: tags itself by its simple class name and requests orderType 5
 * with neworder true.
 */
package com.mellatra.lawyer.law.home;

import com.mellatra.core.protocol.RequestParams;

public class FragmentEntOrder extends TaskFragment {
    @Override
    public void onQuery(RequestParams request) {
        setMyid(this.getClass().getSimpleName());
        request.put("orderType", 5);
        request.put("neworder",true);
    }


}
