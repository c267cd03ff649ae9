/*
 * Stand-in for the Facebook SDK's LoggingBehavior: the one behaviour the app names.
 */
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
