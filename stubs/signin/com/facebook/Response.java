/*
 * Stand-in for the Facebook SDK's Response: the app only receives it, so it carries nothing.
 */
package com.facebook;

public class Response {

	Response() {
	}
}
