/*
 * Stand-in for the Facebook SDK's GraphUser: one user object as the Request stand-in read it.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {

	/**
	 * Only the raw object is kept; the SDK's GraphUser is an interface with getters such as getId
	 * and getName.
	 */
	private final JSONObject json;

	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
