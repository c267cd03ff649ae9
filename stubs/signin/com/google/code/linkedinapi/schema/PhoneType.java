/*
 * Stand-in for linkedin-j's PhoneType: the kinds of phone number a profile names.
 */
package com.google.code.linkedinapi.schema;

public enum PhoneType {
	HOME, WORK, MOBILE
}
