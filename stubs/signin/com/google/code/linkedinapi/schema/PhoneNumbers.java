/*
 * Stand-in for linkedin-j's PhoneNumbers: the "phoneNumbers" array of the profile file.
 */
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PhoneNumbers {

	private final JSONArray array;

	PhoneNumbers(JSONArray array) {
		this.array = array;
	}

	public List<PhoneNumber> getPhoneNumberList() {
		List<PhoneNumber> list = new ArrayList<PhoneNumber>();
		for (int i = 0; i < array.length(); i++)
			list.add(new PhoneNumber(array.optJSONObject(i)));
		return list;
	}
}
