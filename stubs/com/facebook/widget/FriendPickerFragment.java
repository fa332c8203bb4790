/* Stand-in of the Facebook SDK 3.x (a sign-in service, not rebuilt here): only the members that the app calls. */
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Picks among the account's friends.
 */
public class FriendPickerFragment extends PickerFragment<GraphUser> {

	public FriendPickerFragment(Bundle args) {
		setArguments(args);
	}

	@Override
	List<GraphUser> getItems() {
		List<GraphUser> friends = new ArrayList<GraphUser>();
		// Friends come from the account file, not a Graph request; a missing list gives no
		// friends.
		JSONArray array = Session.account().optJSONArray("friends");
		for (int i = 0; array != null && i < array.length(); i++)
			friends.add(GraphObject.Factory.create(array.optJSONObject(i), GraphUser.class));
		return friends;
	}

	@Override
	String getText(GraphUser item) {
		return item.getInnerJSONObject().optString("name");
	}
}
