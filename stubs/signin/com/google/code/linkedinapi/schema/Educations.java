/*
 * Stand-in for linkedin-j's Educations: the "educations" array of the profile file.
 */
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Educations {

	private final JSONArray array;

	Educations(JSONArray array) {
		this.array = array;
	}

	public List<Education> getEducationList() {
		List<Education> list = new ArrayList<Education>();
		for (int i = 0; i < array.length(); i++)
			list.add(new Education(array.optJSONObject(i)));
		return list;
	}
}
