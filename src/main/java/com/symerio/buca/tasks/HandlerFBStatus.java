/*
 * Turns Facebook session status changes into profile data for an OnFacebookProfilelistener. When
 * the session is open, call requests /me asynchronously, copies the user's JSON into a Users
 * object with work and education lists, and passes it to onProfileLoaded along with the session,
 * state, exception and this handler. fetchFriends separately joins friend names into one
 * comma-separated string for onFBContactLoaded. A single progress dialog, shown by showProgress,
 * is dismissed when a response arrives or the session closes.
 */
package com.symerio.buca.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.symerio.buca.listeners.OnFacebookProfilelistener;
import com.symerio.buca.model.EducationDetails;
import com.symerio.buca.model.Users;
import com.symerio.buca.model.WorkDetails;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandlerFBStatus implements Session.StatusCallback {

	private Activity activity;
	private OnFacebookProfilelistener fbProfileListener;
	private ProgressDialog pDialog;

	/**
	 * Lets the anonymous callback hand this handler to the listener, where a plain this would be
	 * the callback object.
	 */
	private HandlerFBStatus handleSelf;

	public HandlerFBStatus(Activity activity,OnFacebookProfilelistener fbProfileListener) {
		this.activity = activity;
		this.fbProfileListener = fbProfileListener;
		handleSelf = this;
	}

	@Override
	public void call(final Session session, final SessionState state,
			final Exception exception) {

		// make request to the /me API
		if (session.isOpened()) {
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (pDialog != null)
						pDialog.dismiss();
					pDialog = null;
					// A null user reaches no listener; only the dialog is dismissed.
					if (user != null) {

						String jsonstr = user.getInnerJSONObject().toString();
						
						try {
							// Parses a copy of the JSON text; any JSONException from parseJson,
							// such as a missing id, is printed, and no profile is delivered.
							JSONObject json = new JSONObject(jsonstr);
							Users userDetails = parseJson(json);
							fbProfileListener.onProfileLoaded(userDetails,session,state,exception,handleSelf);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}

				// Copies only keys that are present, so absent ones keep the Users defaults, and
				// marks the result as a Facebook user.
				private Users parseJson(JSONObject json) throws JSONException {
					Users user = new Users();
					user.isFacebook = true;
					if (json.has("location")) {
						user.address = json.getJSONObject("location").getString("name");
					}
					if (json.has("website")) {
						user.website = json.getString("website");
					}
					if (json.has("link")) {
						user.link_facebook = json.getString("link");
					}
					if (json.has("bio")) {
						user.summary = json.getString("bio");
					}
					if (json.has("email")) {
						user.email = json.getString("email");
					}
					if (json.has("name")) {
						user.fullName = json.getString("name");
					}
					// id is read without a has check; if it is missing, getString throws and the
					// whole parse fails.
					user.imagePath = "http://graph.facebook.com/"+json.getString("id")+"/picture?type=large";
					int i;
					if (json.has("work")) {
						JSONArray workJson = json.getJSONArray("work");
						for (i = 0; i < workJson.length(); i++) {
							JSONObject wJson = workJson.getJSONObject(i);
							WorkDetails work = new WorkDetails();
							if (wJson.has("employer")) {
								work.companyName = wJson.getJSONObject("employer").getString("name");
							}
							if (wJson.has("position")) {
								work.position = wJson.getJSONObject("position").getString("name");
							}
							// A short date is padded once with "-00", so "2010-05" becomes
							// "2010-05-00" and a bare "2010" becomes "2010-00"; a missing start
							// date becomes "0000-00-00".
							if (wJson.has("start_date")) {
								work.startYear = wJson.getString("start_date");
								if(work.startYear.length() < 10)
									work.startYear = work.startYear+"-00";
							} else {
								work.startYear = "0000-00-00";
							}
							if (wJson.has("end_date")) {
								// The end date is kept as sent, with no padding.
								work.endYear = wJson.getString("end_date");
							} else {
								work.endYear = "0000-00-00";
							}
							if (wJson.has("description")) {
								work.description = wJson.getString("description");
							}
							user.workList.add(work);
						}
					}
					if (json.has("education")) {
						JSONArray eduJson = json.getJSONArray("education");
						for (i = 0; i < eduJson.length(); i++) {
							JSONObject eJson = eduJson.getJSONObject(i);
							EducationDetails details = new EducationDetails();
							if (eJson.has("school")) {
								details.name = eJson.getJSONObject("school").getString("name");
							}
							if (eJson.has("concentration")) {
								JSONArray cJArr = eJson.getJSONArray("concentration");
								// Only the first concentration's name becomes the degree; an empty
								// array leaves the degree unset.
								if(cJArr.length()>0){
									details.degree = cJArr.getJSONObject(0).getString("name");
								}
							}
							if (eJson.has("year")) {
								details.endYear = eJson.getJSONObject("year").getString("name");
								
								// A bare year gains "-00-00", so "2008" becomes "2008-00-00"; a
								// value that already contains a dash is kept as it is.
								if(!details.endYear.contains("-"))
									details.endYear = details.endYear + "-00-00"; 
								
							}
							// This data gives no start year, so every entry gets the zero date.
							details.startYear = "0000-00-00";
							user.educationList.add(details);
						}
					}
					return user;
				}

			});
		} else if (state.isClosed() && pDialog != null) {
			// On close, only the dialog is dismissed; the listener is not told.
			pDialog.dismiss();
			pDialog = null;
		}

	}

	/*
	 * This is for showing progress; a dialog still shown is replaced.
	 */
	public void showProgress() {
		if (pDialog != null)
			pDialog.dismiss();
		pDialog = ProgressDialog.show(activity, "", "loading...");
	}

	/**
	 * Does nothing unless the session is open; otherwise it lists friends asynchronously.
	 */
	public void fetchFriends(final Session session, SessionState status) {
		if (session.isOpened()) {
			Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {

				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
					if (users != null) {
						StringBuilder contactsBuilder = new StringBuilder();
						for (GraphUser user : users) {
							if (user != null) {
								JSONObject json = user.getInnerJSONObject();
								if (json.has("name")) {
									try {
										contactsBuilder.append(json.getString("name")).append(",");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						String connections = contactsBuilder.toString();
						// A trailing comma means at least one name was added. Names Ann and Bo
						// give "Ann,Bo,", trimmed to "Ann,Bo" with hasContacts true; no names give
						// "" and false.
						if (connections.endsWith(",")) {
							connections = connections.substring(0, connections.length() - 1);
							fbProfileListener.onFBContactLoaded(connections, true);
						} else {
							fbProfileListener.onFBContactLoaded(connections, false);
						}
					} else {
						// A null list also reports "" with false.
						fbProfileListener.onFBContactLoaded("", false);
					}
					if (pDialog != null)
						pDialog.dismiss();
				}
			});
		}
	}
}
