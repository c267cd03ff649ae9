/*
 * Stand-in for linkedin-j's Education: {schoolName, degree, fieldOfStudy, notes, startDate,
 * endDate} of the profile file.
 */
package com.google.code.linkedinapi.schema;

import org.json.JSONObject;

public class Education {

	private final JSONObject json;

	Education(JSONObject json) {
		this.json = json;
	}

	public String getSchoolName() {
		return json.optString("schoolName", null);
	}

	public String getDegree() {
		return json.optString("degree", null);
	}

	public String getFieldOfStudy() {
		return json.optString("fieldOfStudy", null);
	}

	public String getNotes() {
		return json.optString("notes", null);
	}

	/**
	 * Each call wraps a new StartDate around the JSON, where the library returns one stored
	 * object.
	 */
	public StartDate getStartDate() {
		JSONObject object = json.optJSONObject("startDate");
		return object == null ? null : new StartDate(object);
	}

	public EndDate getEndDate() {
		JSONObject object = json.optJSONObject("endDate");
		return object == null ? null : new EndDate(object);
	}
}
