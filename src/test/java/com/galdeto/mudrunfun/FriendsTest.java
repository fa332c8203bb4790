/*
 * Tests the friends page and the friend picker. Each test seeds user 10001's favourites in the
 * server data, signs in and moves to page 3. pickFromPage taps Select or Deselect, builds the
 * PickerActivity from the intent sent for a result, ticks boxes by their labels and taps Done. It
 * then feeds the picker's result code back to MainActivity. The assertions read the count text,
 * the FriendIDs and RemoveFriendIDs prefs, and, after waiting for the background post, the
 * server's Favs array.
 */
package com.galdeto.mudrunfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class FriendsTest extends AppTest {

	MainActivity main;
	PageFragment_Friends friends;

	/** Signs in with these favourites on the server and opens the friends page. */
	void open(String favs) throws Exception {
		// Set before sign-in, so the page's first count comes from these favourites.
		data.getJSONObject("Users").put("10001", new JSONObject("{Attends: [], Reviews: [], Favs: " + favs + "}"));
		main = signIn();
		main.mViewPager.setCurrentItem(3);
		// The page is made only once the pager comes near it, so this waits for the fragment.
		waitFor(() -> main.findFragmentByPosition(3) != null);
		friends = (PageFragment_Friends) main.findFragmentByPosition(3);
	}

	String count() {
		return ((TextView) friends.getView().findViewById(R.id.tvFriends)).getText().toString();
	}

	static void views(View view, List<View> found) {
		found.add(view);
		// Depth first, parent before children, so views come out in layout order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			views(((ViewGroup) view).getChildAt(i), found);
	}

	/** The friends that the picker lists; taps those named, then Done. */
	static List<String> pick(PickerActivity picker, String... names) {
		List<View> found = new ArrayList<View>();
		views(picker.findViewById(R.id.picker_fragment), found);
		List<String> listed = new ArrayList<String>();
		View done = null;
		for (View view : found) {
			if (view instanceof CheckBox) {
				listed.add(((CheckBox) view).getText().toString());
				if (Arrays.asList(names).contains(((CheckBox) view).getText().toString()))
					view.performClick();
			} else if (view instanceof Button && ((Button) view).getText().toString().equals("Done"))
				done = view;
		}
		// Done ends the picker with the result that the picker itself sets.
		done.performClick();
		return listed;
	}

	/** Taps Select or Deselect, picks in the picker that opens and hands its result back. */
	List<String> pickFromPage(int button, String... names) {
		friends.getView().findViewById(button).performClick();
		IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, sent.intent).setup().get();
		List<String> listed = pick(picker, names);
		assertTrue(picker.isFinishing());
		// The result goes back with no data; MainActivity reads the selection from the
		// application, not from the intent.
		shadowOf(main).receiveResult(sent.intent, shadowOf(picker).getResultCode(), null);
		return listed;
	}

	@Test
	public void friendsPageCountsTheFavouritesAndOpensThePicker() throws Exception {
		open("['10002', '10003']");
		waitFor(() -> count().equals("2 Friends"));
		// The favourites are stored as a JSON array of ids under FriendIDs.
		assertEquals("[\"10002\",\"10003\"]", prefs.getString("FriendIDs", ""));
		friends.getView().findViewById(R.id.btnSelect).performClick();
		Intent select = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PickerActivity.FRIEND_PICKER, select.getData());
		assertTrue(select.getBooleanExtra("bNew", false));
		friends.getView().findViewById(R.id.btnDeselect).performClick();
		// Deselect sends bNew false, where Select sent true; both use the FRIEND_PICKER data URI.
		assertEquals(false, shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra("bNew", true));
	}

	@Test
	public void selectAddsTheChosenFriends() throws Exception {
		open("['10002']");
		waitFor(() -> count().equals("1 Friends"));
		// Select lists only the friends not yet in the favourites, two of the three here.
		assertEquals(Arrays.asList("Lee Chen", "Pat Kowalski"), pickFromPage(R.id.btnSelect, "Lee Chen"));
		// The chosen id goes first in FriendIDs, ahead of the one already there.
		assertEquals("[\"10003\",\"10002\"]", prefs.getString("FriendIDs", ""));
		assertEquals("2 Friends", count());
		JSONArray favs = data.getJSONObject("Users").getJSONObject("10001").getJSONArray("Favs");
		// The server's copy changes only once the background post ends, so this waits for both
		// ids.
		waitFor(() -> favs.length() == 2 && favs.toString().contains("10003"));
	}

	@Test
	public void deselectRemovesTheChosenFriends() throws Exception {
		open("['10002', '10003']");
		waitFor(() -> count().equals("2 Friends"));
		// Deselect lists only the current favourites, in their stored order.
		assertEquals(Arrays.asList("Sam Ortiz", "Lee Chen"), pickFromPage(R.id.btnDeselect, "Sam Ortiz"));
		assertEquals("[\"10003\"]", prefs.getString("FriendIDs", ""));
		assertEquals("1 Friends", count());
		JSONArray favs = data.getJSONObject("Users").getJSONObject("10001").getJSONArray("Favs");
		// RemoveFriendIDs leaves the prefs once the server has removed the friend.
		waitFor(() -> favs.toString().equals("[\"10003\"]") && prefs.getString("RemoveFriendIDs", null) == null);
	}

	@Test
	public void pickerListsEveryFriendWhenNoneIsStoredAndShowsErrors() throws Exception {
		// No sign-in and no stored favourites; the picker is opened directly in deselect mode.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class).setData(PickerActivity.FRIEND_PICKER).putExtra("bNew", false);
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
		// With nothing stored every friend is listed; the picked one, 10004, goes into
		// RemoveFriendIDs while FriendIDs stays an empty array.
		assertEquals(Arrays.asList("Sam Ortiz", "Lee Chen", "Pat Kowalski"), pick(picker, "Pat Kowalski"));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("[]", prefs.getString("FriendIDs", ""));
		assertEquals("[\"10004\"]", prefs.getString("RemoveFriendIDs", ""));

		// An account file that doesn't exist makes the picker's friend load fail.
		System.setProperty("facebook.account", "stubs/no-such-account.json");
		Robolectric.buildActivity(PickerActivity.class, intent).setup();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The failure is shown in an alert titled Error.
		assertTrue(error.isShowing());
		assertEquals("Error", shadowOf(error).getTitle().toString());
	}
}
