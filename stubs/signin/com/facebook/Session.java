/*
 * Stand-in for the Facebook SDK's Session: no Facebook server can be reached from here. A session
 * that is asked to open does so on the main looper when the system property facebook.profile names
 * a profile file (see Request); without it the login ends as cancelled.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI)
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/** The permissions granted: those asked for when the session opened. */
	public List<String> getPermissions() {
		return permissions;
	}

	public void closeAndClearTokenInformation() {
		// Only the state and the permissions change here; the SDK also reports the close to the
		// session's status callbacks, which this stub never calls again after opening.
		state = SessionState.CLOSED;
		permissions.clear();
	}

	public void openForRead(OpenRequest request) {
		// Unlike the SDK, which refuses a publish or manage permission in a read request, this
		// stub accepts any permission.
		open(request);
	}

	/** As the SDK, a publish request refuses a read permission (one not publish*, manage*, ads_management, create_event or rsvp_event). */
	public void openForPublish(OpenRequest request) {
		for (String permission : request.permissions)
			if (!permission.startsWith("publish") && !permission.startsWith("manage")
					&& !Arrays.asList("ads_management", "create_event", "rsvp_event").contains(permission))
				throw new FacebookException("Cannot pass a read permission (" + permission + ") to a request for publish authorization");
		open(request);
	}

	/** The login answers on the main looper, without a login screen, so there is no result to take. */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	private void open(final OpenRequest request) {
		// No check of the current state is made, unlike the SDK, which throws when a session that
		// is already opening or open is opened again; a repeated open here adds its permissions to
		// those already granted.
		state = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Exception exception = null;
				if (System.getProperty(Request.PROFILE_PROPERTY) != null) {
					state = SessionState.OPENED;
					permissions.addAll(request.permissions);
				} else {
					state = SessionState.CLOSED_LOGIN_FAILED;
					exception = new FacebookOperationCanceledException("Log in cancelled");
				}
				if (request.callback != null)
					request.callback.call(Session.this, state, exception);
			}
		});
	}

	public static class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {

		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
