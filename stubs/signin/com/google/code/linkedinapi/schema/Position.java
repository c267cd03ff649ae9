/*
 * Stand-in for linkedin-j's Position: {title, company, isCurrent, description, summary, startDate,
 * endDate} of the profile file.
 */
package com.google.code.linkedinapi.schema;

import org.json.JSONObject;

public class Position {

	private final JSONObject json;

	Position(JSONObject json) {
		this.json = json;
	}

	public String getTitle() {
		return json.optString("title", null);
	}

	public Company getCompany() {
		JSONObject object = json.optJSONObject("company");
		return object == null ? null : new Company(object);
	}

	public boolean isIsCurrent() {
		return json.optBoolean("isCurrent");
	}

	public String getDescription() {
		return json.optString("description", null);
	}

	public String getSummary() {
		return json.optString("summary", null);
	}

	/**
	 * Each call wraps a new StartDate, where the library returns one stored object.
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
