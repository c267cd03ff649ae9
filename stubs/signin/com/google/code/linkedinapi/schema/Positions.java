/*
 * Stand-in for linkedin-j's Positions: the "positions" array of the profile file.
 */
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Positions {

	private final JSONArray array;

	Positions(JSONArray array) {
		this.array = array;
	}

	public List<Position> getPositionList() {
		List<Position> list = new ArrayList<Position>();
		for (int i = 0; i < array.length(); i++)
			list.add(new Position(array.optJSONObject(i)));
		return list;
	}
}
