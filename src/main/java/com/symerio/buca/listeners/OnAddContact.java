/*
 * Callback pair for adding a contact, each outcome carrying a message.
 */
package com.symerio.buca.listeners;

public interface OnAddContact {
	void onSuccess(String message);
	void onFailure(String message);
}
