/*
 * Abstract payment callback base; its three hooks receive a Pay and do nothing by default.
 */
package com.mellatra.core.protocol;

import com.mellatra.core.domain.Pay;

public abstract class PayResultHandler {

	public void onSuccess(Pay bean) {
	}

	public void onFailure(Pay bean) {

	}

	public void onPay(Pay bean) {

	}

}
