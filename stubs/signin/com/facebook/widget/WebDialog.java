/*
 * Stand-in for the Facebook SDK's WebDialog: no Facebook page is shown. show() keeps the dialog's
 * action and parameters in SHOWN (the action under the key "action") and completes on the main
 * looper: with the system property facebook.profile set, as sent ("request" holds an id for
 * "apprequests", "post_id" for other actions); without it, as cancelled.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class WebDialog {

	public static final List<Bundle> SHOWN = new ArrayList<Bundle>();

	private final String action;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	private WebDialog(String action, Bundle parameters, OnCompleteListener listener) {
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		Bundle shown = new Bundle(parameters);
		shown.putString("action", action);
		SHOWN.add(shown);
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (listener == null)
					return;
				if (System.getProperty(Request.PROFILE_PROPERTY) != null) {
					Bundle values = new Bundle();
					// The id is the number of dialogs shown so far, for example "2" after the
					// second show, not an id given by Facebook.
					values.putString("apprequests".equals(action) ? "request" : "post_id", String.valueOf(SHOWN.size()));
					listener.onComplete(values, null);
				} else {
					// A cancel here passes an empty Bundle; the SDK passes null values along with
					// the error.
					listener.onComplete(new Bundle(), new FacebookOperationCanceledException("Dialog cancelled"));
				}
			}
		});
	}

	public static class Builder {

		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.action = action;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(action, parameters, listener);
		}
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}
}
