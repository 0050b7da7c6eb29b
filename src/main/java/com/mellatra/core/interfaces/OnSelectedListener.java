/*
 * Callback that receives a selected object together with its position index.
 */
package com.mellatra.core.interfaces;

public interface OnSelectedListener {
	void OnSelected(Object param, int position);
}
