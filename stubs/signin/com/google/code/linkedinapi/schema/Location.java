/*
 * Stand-in for linkedin-j's Location: {name, country, address} of the profile file.
 */
package com.google.code.linkedinapi.schema;

import org.json.JSONObject;

public class Location {

	private final JSONObject json;

	Location(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return json.optString("name", null);
	}

	/**
	 * Each call builds a new Address, where the library keeps one stored object.
	 */
	public Address getAddress() {
		JSONObject object = json.optJSONObject("address");
		return object == null ? null : new Address(object);
	}

	public Country getCountry() {
		JSONObject object = json.optJSONObject("country");
		return object == null ? null : new Country(object);
	}
}
