/* Stand-in of the Facebook SDK 3.x (a sign-in service, not rebuilt here): only the members that the app calls. */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

	private final JSONObject graphObject;

	Response(JSONObject graphObject) {
		this.graphObject = graphObject;
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		// Null data still gives a proxy here, where the SDK returns null.
		return GraphObject.Factory.create(graphObject, graphObjectClass);
	}
}
