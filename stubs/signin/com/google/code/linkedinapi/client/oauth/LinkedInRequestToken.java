/*
 * Stand-in for linkedin-j's LinkedInRequestToken, as LinkedInOAuthServiceImpl issues it. It is
 * Serializable, as the app passes it in Intent extras.
 */
package com.google.code.linkedinapi.client.oauth;

import java.io.Serializable;

public class LinkedInRequestToken implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String token;
	private final String tokenSecret;
	private final String authorizationUrl;

	public LinkedInRequestToken(String token, String tokenSecret, String authorizationUrl) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.authorizationUrl = authorizationUrl;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}
}
