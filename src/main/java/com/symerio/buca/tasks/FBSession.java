/*
 * Drives Facebook login through the session API on two paths: reading the profile, where status
 * changes go to HandlerFBStatus, and publishing, where they go to HandlerFBPost. Each constructor
 * takes the listener for one path and leaves the other null. The caller runs initSessin or
 * initPostSession, then forwards its activity result to onResponseHandle or onPostResponseHandle.
 * Those show a progress dialog and reopen the session so the handler's callback fires. The session
 * field tracks the SDK's active session and is shared by every method.
 */
package com.symerio.buca.tasks;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.symerio.buca.listeners.OnFBPostLogin;
import com.symerio.buca.listeners.OnFacebookProfilelistener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FBSession {

	public Session session;
	private Activity activity;
	private OnFacebookProfilelistener fbProfileListener;
	private OnFBPostLogin postCallback;
	private List<String> permissions = new ArrayList<String>();
	/**
	 * Built in initSessin only when a profile listener exists; onResponseHandle builds one if it
	 * is still null.
	 */
	private HandlerFBStatus handleFB;
	private HandlerFBPost handlePostSession;

	public FBSession(Activity activity, OnFacebookProfilelistener fbProfileListener){
		this.activity = activity;
		this.fbProfileListener = fbProfileListener;
		initMe();
	}
	
	public FBSession(Activity activity, OnFBPostLogin callback) {
		this.activity = activity;
		this.postCallback = callback;
		initMe();
	}
	
	/**
	 * Called once per instance from the constructors; the read path requests this list, the publish
	 * path publish_actions, as a publish request takes no read permission.
	 */
	private void initMe() {
		permissions.add("user_about_me");
		permissions.add("basic_info");
		permissions.add("email");
		permissions.add("user_hometown");
		permissions.add("user_location");
		permissions.add("user_education_history");
		permissions.add("user_work_history");
		permissions.add("user_website");
		permissions.add("read_friendlists");
		permissions.add("friends_about_me");
	}

	/**
	 * Ensures an active session exists and builds the read handler, then opens the session for
	 * read with the permission list. When the session is already opened or closed, it reopens
	 * through openActiveSession with the login UI allowed.
	 */
	public void initSessin() {
		session = Session.getActiveSession();
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(activity).build();
			Session.setActiveSession(session);
		}
		if(handleFB == null && fbProfileListener != null)
			handleFB = new HandlerFBStatus(activity,fbProfileListener);

		// A session still in OPENING is closed, its token is cleared, and a new session replaces
		// it as the active one.
		if (session.getState().toString().equals("OPENING")) {
			session.closeAndClearTokenInformation();
			session = null;
			if (session == null || session.getState().isClosed()) {
				session = new Session.Builder(activity).build();
				Session.setActiveSession(session);
			}
		}

		// A new session is neither opened nor closed, so it gets openForRead with the listed
		// permissions; any other session goes through openActiveSession.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(activity).setPermissions(permissions).setCallback(handleFB));
		} else {
			Session.openActiveSession(activity, true, handleFB);
		}
	}
	
	/**
	 * Mirrors initSessin, but routes status changes to HandlerFBPost.
	 */
	public void initPostSession() {
		session = Session.getActiveSession();
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(activity).build();
			Session.setActiveSession(session);
		}
		if(handlePostSession == null)
			handlePostSession = new HandlerFBPost(activity,postCallback);

		if (session.getState().toString().equals("OPENING")) {
			session.closeAndClearTokenInformation();
			session = null;
			if (session == null || session.getState().isClosed()) {
				session = new Session.Builder(activity).build();
				Session.setActiveSession(session);
			}
		}

		if (!session.isOpened() && !session.isClosed()) {
			session.openForPublish(new Session.OpenRequest(activity).setPermissions(Arrays.asList("publish_actions")).setCallback(handlePostSession));
		} else {
			Session.openActiveSession(activity, true, handlePostSession);
		}
	}
	
	/**
	 * The read path's activity result goes here; HandlerFBStatus dismisses the dialog shown first
	 * when /me completes or the session closes.
	 */
	public void onResponseHandle(int requestCode, int resultCode, Intent data){
		if(handleFB == null){
			handleFB = new HandlerFBStatus(activity,fbProfileListener);
		}
		handleFB.showProgress();
		
		if(session == null){
			session = Session.getActiveSession();
		}
		if(session != null){
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
		Session currentSession = Session.getActiveSession();
		// With no usable active session, a new one becomes both active and this.session, so the
		// isOpened check below never sees null.
		if (currentSession == null || currentSession.getState().isClosed()) {
			currentSession = new Session.Builder(activity).build();
			Session.setActiveSession(currentSession);
			this.session = currentSession;
		}
		// Only an opened session is reopened, which makes HandlerFBStatus request /me.
		if (this.session.isOpened()) {
			Session.openActiveSession(activity, true, handleFB);
		}
	}
	
	/**
	 * Publish-path twin of onResponseHandle, using HandlerFBPost.
	 */
	public void onPostResponseHandle(int requestCode, int resultCode, Intent data){
		if(handlePostSession == null){
			handlePostSession = new HandlerFBPost(activity,postCallback);
		}
		handlePostSession.showProgress();
		
		if(session == null){
			session = Session.getActiveSession();
		}
		if(session != null){
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
		Session currentSession = Session.getActiveSession();
		if (currentSession == null || currentSession.getState().isClosed()) {
			currentSession = new Session.Builder(activity).build();
			Session.setActiveSession(currentSession);
			this.session = currentSession;
		}
		if (this.session.isOpened()) {
			Session.openActiveSession(activity, true, handlePostSession);
		}
	}

	/**
	 * Closes the active session and clears its token. With no active session, one is created for
	 * the activity only to be cleared. The session field is left as it was.
	 */
	public void closeSession() {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			session = new Session(activity);
			Session.setActiveSession(session);

			session.closeAndClearTokenInformation();
		}
	}
	
	/**
	 * Needs handleFB and session already set by initSessin or onResponseHandle; results arrive
	 * through onFBContactLoaded.
	 */
	public void fetchFriends(){
		handleFB.showProgress();
		handleFB.fetchFriends(session, session.getState());
	}
	
}
