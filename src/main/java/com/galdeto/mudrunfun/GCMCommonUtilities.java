/*
 * Holds the constants for push messaging and a helper that turns one particular incoming message
 * into an in-app broadcast. displayMessage compares the text case-insensitively with "New Message"
 * and only on a match sends a broadcast with the MESSAGE_PROCESSED action, the default category
 * and the text under the "Action" extra; any other text is dropped.
 */
package com.galdeto.mudrunfun;

import android.content.Context;
import android.content.Intent;

public final class GCMCommonUtilities {
    /**
     * Base URL of the server.
     */
    static final String SERVER_URL = "http://api.host.example";
    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCM";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.galdeto.mudrunfun.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Broadcasts MESSAGE_PROCESSED when the message is "New Message".
     *
     * @param context application's context.
     * @param message received message.
     */
    static void displayMessage(Context context, String message) {
        // A receiver has to register for the MESSAGE_PROCESSED action, not DISPLAY_MESSAGE_ACTION,
        // to get this broadcast.
        if(message.equalsIgnoreCase("New Message")){
        	Intent intent = new Intent();
        	intent.setAction("com.galdeto.mudrunfun.MESSAGE_PROCESSED");
        	intent.addCategory(Intent.CATEGORY_DEFAULT);
        	intent.putExtra("Action", message);
        	context.sendBroadcast(intent); 
         } 
    }
}
