/*
 * Stand-in for the Facebook SDK's Request: no Facebook server can be reached from here. The "me"
 * request answers on the main looper with the JSON object in the file that the system property
 * facebook.profile names (the /me fields: id, name, email, link, bio, website, location, work,
 * education), and the friends request with that object's "friends" array ([{"id", "name"}, ...]).
 * A file that cannot be read answers null.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public static final String PROFILE_PROPERTY = "facebook.profile";

	/**
	 * The session is ignored, where the SDK uses its access token; a failure gives a null user
	 * with an empty Response, where the SDK's Response holds the error.
	 */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				GraphUser user = null;
				try {
					user = new GraphUser(readProfile());
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onCompleted(user, new Response());
			}
		});
	}

	public static void executeMyFriendsRequestAsync(Session session, final GraphUserListCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				List<GraphUser> users = null;
				try {
					JSONArray friends = readProfile().optJSONArray("friends");
					users = new ArrayList<GraphUser>();
					for (int i = 0; friends != null && i < friends.length(); i++)
						users.add(new GraphUser(friends.getJSONObject(i)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onCompleted(users, new Response());
			}
		});
	}

	private static JSONObject readProfile() throws IOException, JSONException {
		String path = System.getProperty(PROFILE_PROPERTY);
		if (path == null)
			throw new IOException(PROFILE_PROPERTY + " is not set");
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}
}
