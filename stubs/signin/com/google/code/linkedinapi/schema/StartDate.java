/*
 * Stand-in for linkedin-j's StartDate: {year, month, day} of the profile file; a missing part is null.
 */
package com.google.code.linkedinapi.schema;

import org.json.JSONObject;

public class StartDate {

	private final JSONObject json;

	StartDate(JSONObject json) {
		this.json = json;
	}

	public Long getYear() {
		return number("year");
	}

	public Long getMonth() {
		return number("month");
	}

	public Long getDay() {
		return number("day");
	}

	private Long number(String key) {
		return json.has(key) ? Long.valueOf(json.optLong(key)) : null;
	}
}
