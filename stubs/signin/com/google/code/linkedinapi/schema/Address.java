/*
 * Stand-in for linkedin-j's Address: {street1, street2, city, state, countryCode} of the profile
 * file.
 */
package com.google.code.linkedinapi.schema;

import org.json.JSONObject;

public class Address {

	private final JSONObject json;

	Address(JSONObject json) {
		this.json = json;
	}

	public String getStreet1() {
		return json.optString("street1", null);
	}

	public String getStreet2() {
		return json.optString("street2", null);
	}

	public String getCity() {
		return json.optString("city", null);
	}

	public String getState() {
		return json.optString("state", null);
	}

	public String getCountryCode() {
		return json.optString("countryCode", null);
	}
}
