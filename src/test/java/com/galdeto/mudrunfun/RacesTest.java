/*
 * Tests the races list and the race page against the sample data, with its dates moved to today.
 * open signs in and waits for the first list. choose picks a list in the spinner and waits for its
 * search to start and end. racePage makes the pager create page 2. Some tests hold the AppServer
 * class lock to delay the server's answers while the screen is destroyed. Others call setDetails
 * directly on edited copies of sample races to check each display branch.
 */
package com.galdeto.mudrunfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import appserver.AppServer;

import com.facebook.Request;
import com.facebook.Session;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RacesTest extends AppTest {

	MainActivity main;
	PageFragment_Races races;
	ViewGroup list;

	/** Signs in and waits for the races page's first list. */
	void open() throws Exception {
		main = signIn();
		// The pager builds the current page and its neighbour, so page 1 exists right after setup.
		races = (PageFragment_Races) main.findFragmentByPosition(1);
		list = (ViewGroup) races.getView().findViewById(R.id.llListItems);
		// Rows alone could show while the search is still running, so the flag is awaited too.
		waitFor(() -> list.getChildCount() > 0 && !races.bIsSearching);
	}

	List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvEventTitle)).getText().toString());
		return titles;
	}

	/** Chooses a list in the spinner and waits for its search. */
	void choose(String racesmenu) throws Exception {
		waitFor(() -> !races.bIsSearching);
		races.spRaces.setSelection(Arrays.asList(main.getResources().getStringArray(R.array.racesmenu)).indexOf(racesmenu));
		// Waiting for the new search to start first keeps the next wait from passing on the idle
		// state before it.
		waitFor(() -> racesmenu.equals(prefs.getString("racesmenu", "")) && races.bIsSearching);
		waitFor(() -> !races.bIsSearching);
	}

	PageFragment_Race racePage() throws Exception {
		// Showing page 1 makes the pager build its neighbour, page 2.
		main.mViewPager.setCurrentItem(1);
		waitFor(() -> main.findFragmentByPosition(2) != null);
		return (PageFragment_Race) main.findFragmentByPosition(2);
	}

	/** Taps a row, as a finger reaches the row's own view inside the fragment's frame. */
	void tap(int row) {
		((View) list.getChildAt(row).findViewById(R.id.tvEventTitle).getParent().getParent()).performClick();
	}

	static String date(int days) {
		// Matches the sample data, whose dates SampleData moves relative to today.
		return LocalDate.now().plusDays(days).toString();
	}

	static boolean lit(ImageView star) {
		// A star counts as lit when its drawable was made from R.drawable.star.
		return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star;
	}

	@Test
	public void homeShowsTheTipFirstThenTheAdWithItsLink() throws Exception {
		main = signIn();
		String titles = "";
		for (int i = 0; i < main.mViewPager.getAdapter().getCount(); i++)
			titles += main.mViewPager.getAdapter().getPageTitle(i) + " ";
		assertEquals("Home Races Race Friends ", titles);
		ImageView tip = (ImageView) main.findViewById(R.id.ad);
		waitFor(() -> tip.getDrawable() != null);
		// The first start of the signed-in screen shows the tip image.
		assertEquals(R.drawable.tip, shadowOf(((BitmapDrawable) tip.getDrawable()).getBitmap()).getCreatedFromResId());

		// A second screen, after the tip has been shown, loads the ad: a 320-pixel-wide bitmap
		// whose click opens the ad's link.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView ad = (ImageView) again.findViewById(R.id.ad);
		waitFor(() -> ad.getDrawable() != null && ad.hasOnClickListeners());
		assertEquals(320, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
		ad.performClick();
		assertEquals("http://www.mudrunfun.example/", shadowOf(again).getNextStartedActivity().getDataString());
	}

	@Test
	public void leavingTheMainScreenWhileItLoads() throws Exception {
		Intent intent = signInIntent();
		// With the tip marked as seen, the home page asks for the ad.
		prefs.edit().putString("tip", "tip").commit();
		// the ad arrives, then the search ends, after the screen is gone
		ActivityController<MainActivity> left;
		// the server's answers wait while its lock is held
		synchronized (AppServer.class) {
			// Setup runs under the lock, so the screen's requests are sent but not answered.
			left = Robolectric.buildActivity(MainActivity.class, intent).setup();
		}
		PageFragment_Races gone = (PageFragment_Races) left.get().findFragmentByPosition(1);
		// Spins until the main looper has work queued, meaning an answer was posted; it fails
		// after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(5))
			assertTrue(System.currentTimeMillis() < end);
		// The screen is destroyed with that work still waiting; the search must still end and
		// clear its flag.
		left.pause().stop().destroy();
		waitFor(() -> !gone.bIsSearching);

		// a review whose save ends after the screen is gone
		left = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = left.get();
		PageFragment_Race race = racePage();
		race.btnSave.performClick();
		synchronized (AppServer.class) {
			// This tap is made under the lock, so its save can't finish before the screen is
			// destroyed; its dialog must still end up closed.
			race.btnSave.performClick();
			left.pause().stop().destroy();
		}
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingBeforeTheRowsLoadTheirLogos() throws Exception {
		// no ad: the rows' logos are the first images to load
		data.put("Ads", new JSONArray());
		Intent intent = signInIntent();
		prefs.edit().putString("tip", "tip").commit();
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class, intent).setup();
		ViewGroup rows = (ViewGroup) left.get().findViewById(R.id.llListItems);
		// Runs due work without moving the clock, so the logos' delayed loads stay pending while
		// the rows appear.
		for (long end = System.currentTimeMillis() + 20000; rows.getChildCount() == 0; Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// gone within the 50 ms before they load
		left.pause().stop().destroy();
		// Lets the delayed logo loads run after the screen is gone; the test passes if nothing
		// throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void racesPageListsTheStatesRacesInViga() throws Exception {
		open();
		// The default Races list shows the state's three races, and the same three are cached
		// under Races.
		assertEquals(Arrays.asList("Orlando Mud Dash", "Tampa Bay Mud Run", "Gator Slog 5K"), titles());
		// A row's subtitle is the city and state, then the start and end dates.
		assertEquals("Tampa, Florida - " + date(32) + " thru " + date(33), ((TextView) list.getChildAt(1).findViewById(R.id.tvSubTitle)).getText().toString());
		assertEquals(3, new JSONObject(prefs.getString("Races", "")).getJSONArray("Events").length());
		ImageView logo = (ImageView) list.getChildAt(0).findViewById(R.id.imgLogo);
		// Logos load in the background; the sample logo is 96 pixels wide.
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 96);
		// assertSame holds because FontFactory hands out one cached Typeface per asset path.
		Typeface viga = FontFactory.getInstance().getFont("Viga regular.ttf");
		assertSame(viga, ((TextView) list.getChildAt(0).findViewById(R.id.tvEventTitle)).getTypeface());
		assertSame(viga, ((TextView) races.spStates.getAdapter().getView(0, null, races.spStates)).getTypeface());
		assertSame(viga, ((TextView) races.spRaces.getAdapter().getDropDownView(0, null, races.spRaces)).getTypeface());

		// the loader plays every frame of the GIF
		GifAnimationDrawable loader = (GifAnimationDrawable) ((ImageView) races.getView().findViewById(R.id.imgLoader)).getDrawable();
		assertEquals(3, loader.getNumberOfFrames());
		// Frame 1's GIF delay of 15 hundredths becomes 150 ms.
		assertEquals(150, loader.getDuration(1));
		// the first frame's dot is at x 12, the second one's at x 24
		assertTrue(((BitmapDrawable) loader.getFrame(0)).getBitmap().getPixel(12, 24) != ((BitmapDrawable) loader.getFrame(1)).getBitmap().getPixel(12, 24));

		// Changing the state starts a new search for it.
		races.spStates.setSelection(Arrays.asList(main.getResources().getStringArray(R.array.states)).indexOf("Texas"));
		waitFor(() -> titles().equals(Arrays.asList("Austin Mud Mile", "Houston Sludge Run")));
	}

	@Test
	public void eachListSearchesItsOwnRaces() throws Exception {
		// User 10001 attends events 3 and 4, has 10002 as a favourite and has reviewed event 5.
		JSONObject me = new JSONObject("{Attends: [3, 4], Favs: ['10002'], Reviews: [{EventID: 5, Stars: 2, Review: 'Deep pit.'}]}");
		data.getJSONObject("Users").put("10001", me);
		open();
		choose("My Friends Races");
		assertEquals(Arrays.asList("Orlando Mud Dash", "Toronto Bog Run"), titles());
		// Friends' races aren't chosen by state, so the state spinner is hidden.
		assertEquals(View.GONE, races.spStates.getVisibility());
		choose("My Races");
		// Only one of the two attended events is listed; event 4 shows instead among the past
		// races in My Reviews.
		assertEquals(Arrays.asList("Gator Slog 5K"), titles());
		// Each list keeps its own cache, under its menu label.
		assertTrue(prefs.getString("My Races", "").contains("Gator Slog 5K"));
		choose("My Reviews");
		// the past three months in the state, newest first, orange when attending, a star when reviewed
		assertEquals(Arrays.asList("Miami Muck Trot", "Pensacola Pit Run"), titles());
		TextView miami = (TextView) list.getChildAt(0).findViewById(R.id.tvEventTitle);
		TextView pensacola = (TextView) list.getChildAt(1).findViewById(R.id.tvEventTitle);
		assertEquals(main.getResources().getColor(R.color.mrforange), miami.getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.lightgray), pensacola.getCurrentTextColor());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imgStar).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imgStar).getVisibility());
		assertTrue(prefs.getString("Reviews", "").contains("Deep pit."));
	}

	@Test
	public void listsComeFromTheCacheUntilRefresh() throws Exception {
		open();
		data.getJSONArray("Races").getJSONObject(0).put("EventTitle", "Orlando Mud Dash II");
		// This refresh answers from the cache, so the title changed on the server isn't shown.
		races.RefreshRaces(false, true);
		waitFor(() -> !races.bIsSearching);
		assertEquals("Orlando Mud Dash", titles().get(0));
		// The refresh button fetches anew and shows the change.
		races.getView().findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> titles().get(0).equals("Orlando Mud Dash II"));
	}

	@Test
	public void emptyListsToastAndRefusedSearchesKeepTheList() throws Exception {
		open();
		main.mViewPager.setCurrentItem(1);
		choose("My Races");
		// An empty result empties the list and shows a toast.
		assertEquals(0, list.getChildCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No races were found."));
		choose("My Friends Races");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("None of your facebook friends"));

		choose("Races");
		// The server refuses this token: its error answer is cached under Races, the loader hides
		// and the list keeps its three rows.
		prefs.edit().putString("AppToken", "expired").commit();
		races.getView().findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> prefs.getString("Races", "").contains("NOT AUTHORIZED"));
		waitFor(() -> races.getView().findViewById(R.id.imgLoader).getVisibility() == View.GONE);
		assertEquals(3, list.getChildCount());
	}

	@Test
	public void aTappedRaceFillsTheRacePage() throws Exception {
		open();
		PageFragment_Race race = racePage();
		// the first race of the list is loaded by itself
		assertEquals("Orlando Mud Dash", race.tvEventTitle.getText().toString());
		// Tapping a row fills the race page and moves the pager to it.
		tap(1);
		assertEquals(2, main.mViewPager.getCurrentItem());
		assertEquals("Tampa Bay Mud Run", race.tvEventTitle.getText().toString());
		assertEquals(date(32) + " thru " + date(33), race.tvDate2.getText().toString());
		assertEquals("No", race.tvPromo2.getText().toString());
		assertEquals("No", race.tvKidsCourse2.getText().toString());
		assertEquals("TBA 1 Bayshore Blvd\nTampa, Florida", race.tvAddress2.getText().toString());
		assertEquals("Two days of mud pits, walls and rope climbs.", race.tvDescription.getText().toString());
		assertFalse(race.cbGoing.isChecked());
		assertEquals(View.GONE, race.llFavs.getVisibility());

		race.btnWebsite.performClick();
		// With no website, the button only shows a toast.
		assertEquals("Hmm.. this races hasn't given us their website.", ShadowToast.getTextOfLatestToast());
		race.btnMap.performClick();
		// The map button opens a geo URI whose query is the address, form-encoded, without its TBA
		// mark.
		assertEquals("geo:0,0?q=1+Bayshore+BlvdTampa%2C+Florida", shadowOf(main).getNextStartedActivity().getDataString());

		// Back from the race page goes to the races list.
		main.onBackPressed();
		assertEquals(1, main.mViewPager.getCurrentItem());
		tap(0);
		race.btnWebsite.performClick();
		assertEquals("http://www.orlandomuddash.example", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** A race of the sample data with these changes. */
	JSONObject race(int index, String changes) throws Exception {
		// Copied through its string so edits leave the server's data alone; bAttend and Favs are
		// reset, then each change overrides its key.
		JSONObject race = new JSONObject(data.getJSONArray("Races").getJSONObject(index).toString());
		race.put("bAttend", false);
		race.put("Favs", new JSONArray());
		JSONObject more = new JSONObject(changes);
		for (java.util.Iterator<String> keys = more.keys(); keys.hasNext();) {
			String key = keys.next();
			race.put(key, more.get(key));
		}
		return race;
	}

	String show(PageFragment_Race race, JSONObject me) {
		race.me = me;
		race.setDetails();
		return race.tvPromo2.getText() + "|" + race.tvAddress2.getText();
	}

	@Test
	public void racePageBranches() throws Exception {
		open();
		PageFragment_Race race = racePage();
		// Without a promo code the field says No.
		assertEquals("No|4800 Lake Underhill Rd\nOrlando, Florida 32807", show(race, race(0, "{Promocode: ''}")));
		// A code with no description says Yes, and an empty zip code leaves the city line without
		// one.
		assertEquals("Yes|4800 Lake Underhill Rd\nOrlando, Florida", show(race, race(0, "{PromocodeDesc: '', Zipcode: ''}")));
		assertEquals("10% off the entry fee|4800 Lake Underhill Rd\nOrlando, Florida 32807", show(race, race(0, "{CountryID: ''}")));
		assertEquals("MUD10|100 Queens Quay\nToronto, Ontario", show(race, race(7, "{Promocode: 'MUD10', bAttend: true}")));
		assertTrue(race.cbGoing.isChecked());
		// showing a race's own value is no tap on "I'm going": nothing is asked or posted
		assertFalse(Session.getActiveSession().getPermissions().contains("publish_actions"));

		show(race, race(0, "{Favs: ['1', '2', '3', '4', '5', '6', '7']}"));
		// Seven favourites show the sixth image; two favourites show the second and hide the
		// third.
		assertEquals(View.VISIBLE, race.myView.findViewById(R.id.imgFav6).getVisibility());
		show(race, race(0, "{Favs: ['1', '2']}"));
		assertEquals(View.VISIBLE, race.myView.findViewById(R.id.imgFav2).getVisibility());
		assertEquals(View.GONE, race.myView.findViewById(R.id.imgFav3).getVisibility());

		// review mode: the stored review's stars and text, or three stars
		race.EventIDToReview = 1;
		// EventIDToReview matching this race's id, 1, puts the page in review mode.
		show(race, race(0, "{}"));
		assertEquals(View.VISIBLE, race.myView.findViewById(R.id.llReview).getVisibility());
		assertEquals(View.GONE, race.cbGoing.getVisibility());
		assertEquals(View.GONE, race.myView.findViewById(R.id.rl4).getVisibility());
		// With no stored review, three stars are lit and the text is empty.
		assertTrue(lit(race.stars[2]) && !lit(race.stars[3]));
		assertEquals("", race.etReview.getText().toString());
		// A stored review of event 1 gives its stars and its text.
		prefs.edit().putString("Reviews", "{Reviews: [{EventID: 1, Stars: 4, Review: 'Muddy.'}]}").commit();
		show(race, race(0, "{}"));
		assertTrue(lit(race.stars[3]) && !lit(race.stars[4]));
		assertEquals("Muddy.", race.etReview.getText().toString());

		// a tapped star lights it and the ones before it
		race.stars[1].performClick();
		assertTrue(lit(race.stars[1]) && !lit(race.stars[2]));
		// bstars records which stars are lit, index 0 first.
		assertEquals("[true, true, false, false, false]", Arrays.toString(race.bstars));
	}

	@Test
	public void imGoingPostsTheAttendanceOnceAllowed() throws Exception {
		open();
		PageFragment_Race race = racePage();
		race.cbGoing.performClick();
		// The first tap checks the box and shows the promo code.
		assertEquals("MUD10", race.tvPromo2.getText().toString());
		// the first tap only asks for publish_actions
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertNull(Request.posted.get("me/mudrunfun:attend"));
		// Unchecks the box; the next tap checks it with the permission already held.
		race.cbGoing.performClick();

		JSONArray attends = data.getJSONObject("Users").getJSONObject("10001").getJSONArray("Attends");
		// Checking with the permission posts the attendance to the server and a Facebook attend
		// action carrying the race's URL.
		race.cbGoing.performClick();
		waitFor(() -> attends.toString().equals("[1]"));
		assertEquals("http://api.host.example/Race/1", Request.posted.get("me/mudrunfun:attend").get(0).getJSONObject("mud_run").getString("url"));
		// the cached list holds the race as attended
		assertTrue(new JSONObject(prefs.getString("Races", "")).getJSONArray("Events").getJSONObject(0).getBoolean("bAttend"));

		race.cbGoing.performClick();
		waitFor(() -> attends.length() == 0);
		// Unchecking removes the attendance on the server but posts nothing more to Facebook.
		assertEquals(1, Request.posted.get("me/mudrunfun:attend").size());

		// a race without its URL sends nothing: the dialog closes and nothing is recorded
		race.me.remove("URL_Race");
		race.cbGoing.performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, Request.posted.get("me/mudrunfun:attend").size());
		assertEquals(0, attends.length());
	}

	@Test
	public void anAttendanceShowsInMyRacesAndInAFriendsFriendsRaces() throws Exception {
		open();
		PageFragment_Race race = racePage();
		// Three taps, as in the test above, leave the race attended.
		race.cbGoing.performClick();
		race.cbGoing.performClick();
		race.cbGoing.performClick();
		JSONArray attends = data.getJSONObject("Users").getJSONObject("10001").getJSONArray("Attends");
		waitFor(() -> attends.length() == 1);
		choose("My Races");
		assertEquals(Arrays.asList("Orlando Mud Dash"), titles());

		// on another device, 10002, whose favourites hold 10001, logs the open session out and signs in
		prefs.edit().clear().commit();
		// The next sign-in uses user 10002 and its own token.
		account("10002", "CAAStandInLongLivedToken10002");
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		setup.findViewById(R.id.login_button).performClick();
		main = Robolectric.buildActivity(MainActivity.class, tapLogin(setup)).setup().get();
		races = (PageFragment_Races) main.findFragmentByPosition(1);
		list = (ViewGroup) races.getView().findViewById(R.id.llListItems);
		waitFor(() -> list.getChildCount() > 0);
		choose("My Friends Races");
		// 10002 sees the race that 10001 attends among its friends' races.
		assertEquals(Arrays.asList("Orlando Mud Dash"), titles());
	}

	@Test
	public void aSavedReviewIsStoredSharedAndStarred() throws Exception {
		open();
		PageFragment_Race race = racePage();
		choose("My Reviews");
		// A row tapped in My Reviews opens the race in review mode, with the save button shown.
		tap(0);
		assertEquals("Miami Muck Trot", race.tvEventTitle.getText().toString());
		assertEquals(View.VISIBLE, race.btnSave.getVisibility());
		race.stars[4].performClick();
		race.etReview.setText("Sand everywhere.");
		// Save is tapped twice, as in the other save test; once the save ends, the pager goes back
		// to the races list.
		race.btnSave.performClick();
		race.btnSave.performClick();
		waitFor(() -> main.mViewPager.getCurrentItem() == 1);

		JSONObject review = new JSONObject(prefs.getString("Reviews", "")).getJSONArray("Reviews").getJSONObject(0);
		// The review is stored first in the Reviews cache, the fifth star giving 5.
		assertEquals("{\"EventID\":4,\"Stars\":5,\"Review\":\"Sand everywhere.\"}", review.toString());
		JSONObject shared = Request.posted.get("me/mudrunfun:wrote").get(0).getJSONObject("review");
		assertEquals(5, shared.getInt("stars"));
		// The Facebook wrote action carries the stars and a review URL built from the user id and
		// the event id.
		assertEquals("http://api.host.example/Review/10001/4", shared.getString("url"));
		// The list reloads, and the reviewed race's row shows its star.
		waitFor(() -> list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.imgStar).getVisibility() == View.VISIBLE);
	}
}
