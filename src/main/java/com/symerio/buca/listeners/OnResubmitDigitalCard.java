package com.symerio.buca.listeners;

import com.symerio.buca.model.Users;

/**
 * On success passes the user together with a message string.
 */
public interface OnResubmitDigitalCard {
	
	void onSubmitted(Users user,String message);
	void onFailed(String message);

}
