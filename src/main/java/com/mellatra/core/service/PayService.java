/*
 * Contract for a payment, either returned directly or delivered to a PayResultHandler.
 */
package com.mellatra.core.service;

import com.mellatra.core.domain.Pay;
import com.mellatra.core.protocol.PayResultHandler;

public interface PayService {
	public Pay doPay(Pay bean);

	public void AsyncPay(Pay bean, PayResultHandler resultHandler);
}
