/*
 * Stand-in for linkedin-j's LinkedInApiClientFactory: makes the LinkedInApiClient stand-in.
 */
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;

public class LinkedInApiClientFactory {

	public static LinkedInApiClientFactory newInstance(String consumerKey, String consumerSecret) {
		return new LinkedInApiClientFactory();
	}

	public LinkedInApiClient createLinkedInApiClient(LinkedInAccessToken accessToken) {
		// The access token is ignored; the real client signs its calls with it.
		return new LinkedInApiClient();
	}
}
