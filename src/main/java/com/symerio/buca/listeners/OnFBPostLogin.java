package com.symerio.buca.listeners;

/**
 * HandlerFBPost calls the success method once the /me request returns a user.
 */
public interface OnFBPostLogin {
	
	void onFBPostLoginSuccess();
	void onFBPostLoginFailed(String message);

}
