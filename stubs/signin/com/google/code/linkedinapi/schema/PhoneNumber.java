/*
 * Stand-in for linkedin-j's PhoneNumber: {phoneType, phoneNumber} of the profile file.
 */
package com.google.code.linkedinapi.schema;

import java.util.Locale;

import org.json.JSONObject;

public class PhoneNumber {

	private final JSONObject json;

	PhoneNumber(JSONObject json) {
		this.json = json;
	}

	public String getPhoneNumber() {
		return json.optString("phoneNumber", null);
	}

	/**
	 * An unknown phoneType throws here; the library returns its stored enum.
	 */
	public PhoneType getPhoneType() {
		String type = json.optString("phoneType", null);
		return type == null ? null : PhoneType.valueOf(type.toUpperCase(Locale.ROOT));
	}
}
