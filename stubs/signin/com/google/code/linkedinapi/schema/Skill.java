/*
 * Stand-in for linkedin-j's Skill: one name of the profile file's "skills".
 */
package com.google.code.linkedinapi.schema;

public class Skill {

	private final NameType skill;

	Skill(NameType skill) {
		this.skill = skill;
	}

	public NameType getSkill() {
		return skill;
	}
}
