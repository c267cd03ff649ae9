package com.symerio.buca.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.symerio.buca.listeners.OnFBPostLogin;

/**
 * Status callback for the publish session: once open, it requests /me and reports success when a
 * user returns; no user, or a session that closes instead, is reported as a failure.
 */
public class HandlerFBPost implements Session.StatusCallback {

	private Activity activity; 
	private ProgressDialog pDialog;
	private OnFBPostLogin callback;


	public HandlerFBPost(Activity activity, OnFBPostLogin callback) {
		this.activity = activity;
		this.callback = callback;

	}
	@Override
	public void call(final Session session, SessionState state,
			Exception exception) {
		
		// make request to the /me API
		if (session.isOpened()) {
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback(){

				@Override
				public void onCompleted(GraphUser user,
						Response response) {
					// The dialog exists only if showProgress ran, so dismissal is guarded.
					if(pDialog != null)
						pDialog.dismiss();
					pDialog = null;
					if(user != null){
						
						String jsonstr = user.getInnerJSONObject().toString();
						callback.onFBPostLoginSuccess();

					}else{
						callback.onFBPostLoginFailed("Facebook login failed");
					}

				}

			});
		} else if (state.isClosed()) {
			if(pDialog != null)
				pDialog.dismiss();
			pDialog = null;
			callback.onFBPostLoginFailed(exception != null ? exception.getMessage() : "Facebook login failed");
		}

	}
	
	/*
	 * This is for showing progress.
	 */
	public void showProgress(){
		pDialog = ProgressDialog.show(activity,"","loading...");
	}

}
