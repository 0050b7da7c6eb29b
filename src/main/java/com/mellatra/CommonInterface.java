/*
 * Declares two callbacks: Reload, and CanBack returning a yes/no answer.
 */
package com.mellatra;

public interface CommonInterface {
	void Reload();
	boolean CanBack();
}
