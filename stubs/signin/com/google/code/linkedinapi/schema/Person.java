/*
 * Stand-in for linkedin-j's Person: one person of the profile file that the LinkedInApiClient
 * stand-in reads. Its JSON keys: id, firstName, lastName, headline, summary, industry, pictureUrl,
 * emailAddress, mainAddress, publicProfileUrl (strings); phoneNumbers [{phoneType (home, work or
 * mobile), phoneNumber}]; location {name, country {code}, address {street1, street2, city, state,
 * countryCode}}; educations [{schoolName, degree, fieldOfStudy, notes, startDate, endDate}];
 * positions [{title, company {name}, isCurrent, description, summary, startDate, endDate}], each
 * date {year, month, day} (numbers); skills [names]; connections [persons]. A missing key reads
 * as null.
 */
package com.google.code.linkedinapi.schema;

import org.json.JSONArray;
import org.json.JSONObject;

public class Person {

	private final JSONObject json;

	public Person(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getFirstName() {
		return json.optString("firstName", null);
	}

	public String getLastName() {
		return json.optString("lastName", null);
	}

	public String getHeadline() {
		return json.optString("headline", null);
	}

	public String getSummary() {
		return json.optString("summary", null);
	}

	public String getIndustry() {
		return json.optString("industry", null);
	}

	public String getPictureUrl() {
		return json.optString("pictureUrl", null);
	}

	public String getEmailAddress() {
		return json.optString("emailAddress", null);
	}

	public String getMainAddress() {
		return json.optString("mainAddress", null);
	}

	public String getPublicProfileUrl() {
		return json.optString("publicProfileUrl", null);
	}

	public PhoneNumbers getPhoneNumbers() {
		JSONArray array = json.optJSONArray("phoneNumbers");
		return array == null ? null : new PhoneNumbers(array);
	}

	public Location getLocation() {
		JSONObject object = json.optJSONObject("location");
		return object == null ? null : new Location(object);
	}

	public Educations getEducations() {
		JSONArray array = json.optJSONArray("educations");
		return array == null ? null : new Educations(array);
	}

	public Skills getSkills() {
		JSONArray array = json.optJSONArray("skills");
		return array == null ? null : new Skills(array);
	}

	public Positions getPositions() {
		JSONArray array = json.optJSONArray("positions");
		return array == null ? null : new Positions(array);
	}

	public Connections getConnections() {
		JSONArray array = json.optJSONArray("connections");
		return array == null ? null : new Connections(array);
	}
}
