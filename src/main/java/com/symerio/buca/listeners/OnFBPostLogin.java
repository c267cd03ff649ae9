package com.symerio.buca.listeners;

/**
 * HandlerFBPost calls the success method once the /me request returns a user, the failure method
 * when it returns none or the session closes without opening.
 */
public interface OnFBPostLogin {
	
	void onFBPostLoginSuccess();
	void onFBPostLoginFailed(String message);

}
