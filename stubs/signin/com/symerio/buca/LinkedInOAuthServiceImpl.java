/*
 * Stand-in for linkedin-j's OAuth service, which the app names in this package: no LinkedIn server
 * can be reached from here. getOAuthRequestToken issues a request token whose authorization URL is
 * LinkedIn's plain authorization page for that token. What that page does (the user allowing or
 * refusing, then LinkedIn calling the callback URL back with oauth_token and oauth_verifier, or with
 * oauth_problem) is played by the caller, here the tests. getOAuthAccessToken exchanges a token it
 * issued and the verifier that the callback carries for an access token.
 */
package com.symerio.buca;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInApiConsumer;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LinkedInOAuthServiceImpl {

	public static final String AUTHORIZATION_URL = "https://www.linkedin.com/uas/oauth/authorize?oauth_token=";

	private static final AtomicInteger count = new AtomicInteger();
	private static final Set<String> issued = ConcurrentHashMap.newKeySet();

	/**
	 * The consumer is ignored here; linkedin-j signs its requests with its key and secret.
	 */
	public LinkedInOAuthServiceImpl(LinkedInApiConsumer apiConsumer) {
	}

	/**
	 * callbackUrl is ignored here; the real service sends it to LinkedIn.
	 */
	public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
		String token = "request-" + count.incrementAndGet();
		issued.add(token);
		return new LinkedInRequestToken(token, "secret-" + token, AUTHORIZATION_URL + token);
	}

	public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier) {
		if (requestToken == null || !issued.contains(requestToken.getToken()) || oauthVerifier == null || oauthVerifier.isEmpty())
			throw new IllegalStateException("LinkedIn authorization refused");
		return new LinkedInAccessToken("access-" + requestToken.getToken(), "secret-access-" + requestToken.getToken());
	}
}
