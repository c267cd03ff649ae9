/*
 * Receives Facebook results from HandlerFBStatus: the parsed profile with session, state,
 * exception and handler, and friend names as text with a found flag.
 */
package com.symerio.buca.listeners;

import com.facebook.Session;
import com.facebook.SessionState;
import com.symerio.buca.model.Users;
import com.symerio.buca.tasks.HandlerFBStatus;

public interface OnFacebookProfilelistener {
	
	void onProfileLoaded(Users user,Session session, SessionState state, Exception exception,HandlerFBStatus handler);
	void onFBContactLoaded(String contacts,boolean hasContacts);

}
