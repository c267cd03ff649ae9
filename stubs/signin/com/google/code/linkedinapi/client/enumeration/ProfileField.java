/*
 * Stand-in for linkedin-j's ProfileField: the profile fields that the profile file can hold (the
 * app asks for all of them).
 */
package com.google.code.linkedinapi.client.enumeration;

public enum ProfileField {
	ID, FIRST_NAME, LAST_NAME, HEADLINE, SUMMARY, INDUSTRY, PICTURE_URL, EMAIL_ADDRESS, MAIN_ADDRESS,
	PUBLIC_PROFILE_URL, PHONE_NUMBERS, LOCATION, EDUCATIONS, SKILLS, POSITIONS, CONNECTIONS
}
