package com.symerio.buca.listeners;

import com.symerio.buca.model.Users;

/**
 * On success passes the user together with a file path string.
 */
public interface OnResubmitDigitalCard {
	
	void onSubmitted(Users user,String filepath);
	void onFailed(String in);

}
