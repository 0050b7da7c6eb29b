/*
 * Callback for a load that reports progress, a final result, or failure with a cause.
 */
package com.mellatra.core.interfaces;

public interface OnLoadListener {
	void onLoading(Object current);
	void onCompleted(Object result);
	void onFailure(Object current,String message,Throwable error);
}
