/*
 * Stand-in of the Facebook SDK 3.x (a sign-in service that is not rebuilt here): only the members
 * that the app calls. The account comes from stubs/facebook-account.json, or from the file that
 * the system property facebook.account names.
 */
package com.facebook;

import android.support.v4.app.Fragment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	private static Session activeSession;
	static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private SessionState state;
	private String accessToken;
	private final List<String> permissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
			// The fragment is ignored, and setRequestCode drops its code.
			this.permissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		// Granted at once with no dialog, unlike the SDK, which asks the user first.
		grant(request.permissions);
		setState(SessionState.OPENED_TOKEN_UPDATED);
	}

	/** Opens a new active session for the account (the login button's tap). */
	public static void openForRead(List<String> readPermissions) {
		// Opens with no login screen, taking the token from the account file; the SDK shows its
		// login first.
		Session session = new Session();
		try {
			session.accessToken = account().getString("access_token");
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		session.grant(readPermissions);
		activeSession = session;
		session.setState(SessionState.OPENED);
	}

	public void close() {
		setState(SessionState.CLOSED);
	}

	/** Each name of the list is one permission, as given. */
	private void grant(List<String> names) {
		for (String name : names) {
			if (!permissions.contains(name))
				permissions.add(name);
		}
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, newState, null);
	}

	/** The signed-in user, its access token and its friends. */
	public static JSONObject account() {
		try {
			String path = System.getProperty("facebook.account", "stubs/facebook-account.json");
			return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new FacebookException(e.getMessage());
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
	}
}
