/*
 * Static LinkedIn application constants; the class is abstract, so it cannot be instantiated
 * directly and only its fields are read.
 */
package com.symerio.buca.util;

public abstract class Config {
	/**
	 * LinkedIn application key and secret; placeholders, to be filled with the values of a
	 * registered LinkedIn application.
	 */
	public static final String LINKEDIN_CONSUMER_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
	public static final String LINKEDIN_CONSUMER_SECRET = "YOUR_LINKEDIN_CONSUMER_SECRET";
}
