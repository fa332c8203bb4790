/* Stand-in of the Facebook SDK 3.x (a sign-in service, not rebuilt here): only the members that the app calls. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	/** The objects posted so far, under their graph paths. */
	public static final Map<String, List<JSONObject>> posted = new HashMap<String, List<JSONObject>>();
	private static int lastId = 1000;

	private final String graphPath;
	private GraphObject graphObject;
	private GraphUserCallback userCallback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Session, parameters and method are ignored here; the SDK sends all three with the request.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.graphPath = graphPath;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		Request request = new Request(session, "me", null, null);
		request.userCallback = callback;
		return request;
	}

	public void setGraphObject(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	/** Answers the me request on the main thread with the account's user; an account without one fails it. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject user = Session.account().optJSONObject("user");
				userCallback.onCompleted(user == null ? null : GraphObject.Factory.create(user, GraphUser.class), new Response(user));
			}
		});
	}

	/** Keeps the posted object under its path and answers the new action's id. */
	public Response executeAndWait() {
		JSONObject answer = new JSONObject();
		synchronized (posted) {
			if (!posted.containsKey(graphPath))
				posted.put(graphPath, new ArrayList<JSONObject>());
			// Nothing goes over the network here, unlike the SDK; the answer's id is just a local
			// counter.
			posted.get(graphPath).add(graphObject.getInnerJSONObject());
			try {
				answer.put("id", String.valueOf(++lastId));
			} catch (JSONException e) {
				throw new FacebookException(e.getMessage());
			}
		}
		return new Response(answer);
	}
}
