/*
 * Stand-in for linkedin-j's OAuth service, which the app names in this package: no LinkedIn server
 * can be reached from here. getOAuthRequestToken issues a request token whose authorization URL is
 * the callback URL as LinkedIn would call it back: with oauth_token and oauth_verifier when the
 * system property linkedin.profile names a profile file (the user allows at once), with
 * oauth_problem=user_refused without it. getOAuthAccessToken exchanges a token and the verifier
 * issued with it for an access token.
 */
package com.symerio.buca;

import android.net.Uri;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInApiConsumer;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;

import java.util.concurrent.atomic.AtomicInteger;

public class LinkedInOAuthServiceImpl {

	private static final AtomicInteger issued = new AtomicInteger();

	public LinkedInOAuthServiceImpl(LinkedInApiConsumer apiConsumer) {
	}

	public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
		String token = "request-" + issued.incrementAndGet();
		Uri.Builder url = Uri.parse(callbackUrl).buildUpon();
		if (System.getProperty(LinkedInApiClient.PROFILE_PROPERTY) != null)
			url.appendQueryParameter("oauth_token", token).appendQueryParameter("oauth_verifier", "verifier-" + token);
		else
			url.appendQueryParameter("oauth_problem", "user_refused");
		return new LinkedInRequestToken(token, "secret-" + token, url.build().toString());
	}

	public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier) {
		if (requestToken == null || !("verifier-" + requestToken.getToken()).equals(oauthVerifier))
			throw new IllegalStateException("LinkedIn authorization refused");
		return new LinkedInAccessToken("access-" + requestToken.getToken(), "secret-access-" + requestToken.getToken());
	}
}
