/* Stand-in of the Facebook SDK 3.x (a sign-in service, not rebuilt here): only the members that the app calls. */
package com.facebook;

public enum HttpMethod {
	POST
}
