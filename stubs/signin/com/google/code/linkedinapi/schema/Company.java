/*
 * Stand-in for linkedin-j's Company: {name} of the profile file.
 */
package com.google.code.linkedinapi.schema;

import org.json.JSONObject;

public class Company {

	private final JSONObject json;

	Company(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return json.optString("name", null);
	}
}
