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
 * user returns.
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
					if(user != null){
						
						String jsonstr = user.getInnerJSONObject().toString();
						// The dialog exists only if showProgress ran, so dismissal is guarded.
						if(pDialog != null)
							pDialog.dismiss();
						pDialog = null;
						callback.onFBPostLoginSuccess();

					}

				}

			});
		}

	}
	
	/*
	 * This is for showing progress.
	 */
	public void showProgress(){
		pDialog = ProgressDialog.show(activity,"","loading...");
	}

}
