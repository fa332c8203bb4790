/* Stand-in of the Facebook SDK 3.x (a sign-in service, not rebuilt here): only the members that the app calls. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Every state change of the active session reaches the callback of each helper until onDestroy.
 */
public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
		Session.callbacks.add(callback);
	}

	/**
	 * Empty here; the SDK saves, restores and updates the session in these calls.
	 */
	public void onCreate(Bundle savedInstanceState) {}

	public void onResume() {}

	public void onPause() {}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public void onSaveInstanceState(Bundle outState) {}

	public void onDestroy() {
		Session.callbacks.remove(callback);
	}
}
