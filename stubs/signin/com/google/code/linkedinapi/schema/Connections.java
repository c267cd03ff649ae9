/*
 * Stand-in for linkedin-j's Connections: the "connections" array (of persons) of the profile file.
 */
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Connections {

	private final JSONArray array;

	Connections(JSONArray array) {
		this.array = array;
	}

	public List<Person> getPersonList() {
		List<Person> list = new ArrayList<Person>();
		for (int i = 0; i < array.length(); i++)
			list.add(new Person(array.optJSONObject(i)));
		return list;
	}
}
