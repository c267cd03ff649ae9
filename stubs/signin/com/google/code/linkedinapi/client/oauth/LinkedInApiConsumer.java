/*
 * Stand-in for linkedin-j's LinkedInApiConsumer: the application's key and secret, which no
 * LinkedIn server checks here.
 */
package com.google.code.linkedinapi.client.oauth;

public class LinkedInApiConsumer {

	/**
	 * Both arguments are dropped here, whereas linkedin-j's consumer keeps the key and secret.
	 */
	public LinkedInApiConsumer(String consumerKey, String consumerSecret) {
	}
}
