/*
 * Gives the process-wide FontFactory this application's asset manager as soon as the application
 * is created.
 */
package com.galdeto.mudrunfun;

import android.app.Application;

public class FriendPickerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The fonts are read from this application's assets
		FontFactory.getInstance().assets = getAssets();
	}
}
