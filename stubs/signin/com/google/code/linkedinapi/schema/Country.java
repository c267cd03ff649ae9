/*
 * Stand-in for linkedin-j's Country: {code} of the profile file.
 */
package com.google.code.linkedinapi.schema;

import org.json.JSONObject;

public class Country {

	private final JSONObject json;

	Country(JSONObject json) {
		this.json = json;
	}

	public String getCode() {
		return json.optString("code", null);
	}
}
