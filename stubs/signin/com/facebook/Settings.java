/*
 * Stand-in for the Facebook SDK's Settings: the stand-ins log nothing, so logging behaviours are
 * taken and dropped.
 */
package com.facebook;

public class Settings {

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
