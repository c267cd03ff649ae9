/*
 * Stand-in for linkedin-j's LinkedInApiClient: no LinkedIn server can be reached from here.
 * getProfileForCurrentUser answers with the person in the JSON file that the system property
 * linkedin.profile names (the keys are listed in schema.Person). sendMessage keeps each message in
 * SENT_MESSAGES and, when the system property linkedin.outbox names a file, appends it there as one
 * JSON line: {"to": [ids], "subject": ..., "body": ...}.
 */
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.schema.Person;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedInApiClient {

	public static final String PROFILE_PROPERTY = "linkedin.profile";
	public static final String OUTBOX_PROPERTY = "linkedin.outbox";

	public static final List<JSONObject> SENT_MESSAGES = Collections.synchronizedList(new ArrayList<JSONObject>());

	LinkedInApiClient() {
	}

	public Person getProfileForCurrentUser(Set<ProfileField> profileFields) {
		// The requested fields are ignored and every key in the file comes back, where the real
		// client asks only for the named fields; a missing or unreadable file throws
		// IllegalStateException rather than the library's LinkedInApiClientException.
		String path = System.getProperty(PROFILE_PROPERTY);
		if (path == null)
			throw new IllegalStateException(PROFILE_PROPERTY + " is not set");
		try {
			return new Person(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Cannot read " + path, e);
		}
	}

	public void sendMessage(List<String> recipientIds, String subject, String message) {
		JSONObject sent = new JSONObject();
		try {
			sent.put("to", new JSONArray(recipientIds));
			sent.put("subject", subject);
			sent.put("body", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		SENT_MESSAGES.add(sent);
		String outbox = System.getProperty(OUTBOX_PROPERTY);
		if (outbox != null) {
			try (Writer writer = new FileWriter(outbox, StandardCharsets.UTF_8, true)) {
				writer.write(sent.toString() + "\n");
			} catch (IOException e) {
				throw new IllegalStateException("Cannot write " + outbox, e);
			}
		}
	}
}
