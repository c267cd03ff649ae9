package com.symerio.buca.listeners;

/**
 * Callback for adding a contact; each outcome carries one string.
 */
public interface OnAddContact {
	void onSuccess(String in);
	void onFailure(String in);
}
