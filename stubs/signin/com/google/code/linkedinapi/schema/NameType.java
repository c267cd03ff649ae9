/*
 * Stand-in for linkedin-j's NameType: a skill's name.
 */
package com.google.code.linkedinapi.schema;

public class NameType {

	private final String name;

	NameType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
