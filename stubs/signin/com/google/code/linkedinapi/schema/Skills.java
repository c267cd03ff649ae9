/*
 * Stand-in for linkedin-j's Skills: the "skills" array (of names) of the profile file.
 */
package com.google.code.linkedinapi.schema;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Skills {

	private final JSONArray array;

	Skills(JSONArray array) {
		this.array = array;
	}

	public List<Skill> getSkillList() {
		List<Skill> list = new ArrayList<Skill>();
		for (int i = 0; i < array.length(); i++)
			list.add(new Skill(new NameType(array.optString(i, null))));
		return list;
	}
}
