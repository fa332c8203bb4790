/*
 * Posts a device's GCM registration id to SERVER_URL plus /register as the form field regId,
 * blocking until the server answers. Only an HTTP 200 answer counts: it is recorded through
 * GCMRegistrar.setRegisteredOnServer and gives true. Any other status or any exception is logged
 * and gives false.
 */
package com.galdeto.mudrunfun;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class GCMServerUtilities {

	/**
	 * Registers the GCM id with the app's server; returns whether the server took it.
	 */
	static boolean register(final Context context, final String regId) {
		try {
			// The id is form-encoded so that characters such as + or = can't break the body, and
			// the bytes are UTF-8 to match the charset named in the header.
			byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
			HttpURLConnection con = (HttpURLConnection) new URL(GCMCommonUtilities.SERVER_URL + "/register").openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
			// Reading the status waits for the server's answer; an IOException here falls to the
			// catch and gives false.
			int status = con.getResponseCode();
			con.disconnect();
			if (status == 200) {
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			}
			Log.e(GCMCommonUtilities.TAG, "Post failed with error code " + status);
		} catch (Exception e) {
			Log.e(GCMCommonUtilities.TAG, "Failed to register on the server", e);
		}
		return false;
	}
}
