/*
 * Stand-in for Google Play services' GoogleCloudMessaging: no push service can be reached from
 * here and nothing registers with one. A push message is the Intent that the service would
 * broadcast to the app's receiver: action com.google.android.c2dm.intent.RECEIVE, category
 * com.symerio.buca, the message's data as String extras, and for a notice the extra
 * "message_type" ("deleted_messages" or "send_error").
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	/** Nothing is registered with a push service here, so there is nothing to undo. */
	public void unregister() throws IOException {
	}

	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
