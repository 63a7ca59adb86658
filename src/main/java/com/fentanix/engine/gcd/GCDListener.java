/*
 * Callback contract with one method, gcdUpdated, for update notifications.
 */
package com.fentanix.engine.gcd;

public abstract interface GCDListener
{
	public abstract void gcdUpdated();
}
