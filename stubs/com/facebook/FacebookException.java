/* Stand-in of the Facebook SDK 3.x (a sign-in service, not rebuilt here): only the members that the app calls. */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
