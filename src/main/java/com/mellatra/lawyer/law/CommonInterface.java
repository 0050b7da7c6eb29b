/*
 * Declares two callbacks: Reload, and CanBack, which returns a boolean.
 */
package com.mellatra.lawyer.law;

public interface CommonInterface {
	public void Reload();

	public boolean CanBack();

}
