/*
 * Receives the GCM callbacks in a service. A new registration id is logged and then posted to the
 * app's server through GCMServerUtilities.register. The text of each push message is read from the
 * EXTRA_MESSAGE extra, logged and handed to GCMCommonUtilities.displayMessage.
 */
package com.galdeto.mudrunfun;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the GCM registration id and the push messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(GCMCommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(GCMCommonUtilities.TAG, "Device registered: regId = " + registrationId);
		GCMServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// getStringExtra gives null when the extra is absent; that null is still logged and passed
		// on.
		String message = intent.getStringExtra(GCMCommonUtilities.EXTRA_MESSAGE);
		Log.i(GCMCommonUtilities.TAG, "Received message: " + message);
		GCMCommonUtilities.displayMessage(context, message);
	}
}
