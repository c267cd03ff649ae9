/*
 * Callback pair for a login: success without data, failure with a message.
 */
package com.symerio.buca.listeners;

public interface OnLoginListener {
	
	void onLoginSuccess();
	void onLoginFailed(String message);
}
