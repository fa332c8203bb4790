/*
 * Robolectric tests of SetupActivity, the sign-in screen, against the app's server. They cover GCM
 * registration, sign-in that opens MainActivity, the preferences it saves, the 15-day auto-login
 * rule and push messages. start() runs each activity through its full lifecycle. The server's work
 * and the async tasks run off the main thread, so results are awaited with waitFor rather than
 * checked at once.
 */
package com.galdeto.mudrunfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import appserver.AppServer;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SetupActivityTest extends AppTest {

	static final String TOKEN = "CAAStandInLongLivedToken10001";
	/**
	 * Its shadow records the services and broadcasts the activity starts, so the tests can inspect
	 * and run them.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() runs create, start and resume, so onCreate side effects have happened by the time
	 * this returns: the queued GCM service and any auto-login Intent.
	 */
	static SetupActivity start() {
		return Robolectric.buildActivity(SetupActivity.class).setup().get();
	}

	@Test
	public void startRegistersWithGcmThenWithTheServerAndExitCloses() throws Exception {
		SetupActivity setup = start();
		assertTrue(setup.findViewById(R.id.login_button) instanceof LoginButton);
		// Robolectric only records a started service, so the test runs the recorded intent through
		// GCMIntentService itself.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Registration with the server finishes on another thread, so the test polls instead of
		// asserting at once.
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
		String regId = GCMRegistrar.getRegistrationId(app);
		// The server holds that id exactly once.
		assertEquals(Arrays.asList(regId), AppServer.gcmIds);

		// the next start finds the id stored but not on the server: its AsyncTask registers it there
		GCMRegistrar.setRegisteredOnServer(app, false);
		AppServer.gcmIds.clear();
		SetupActivity second = start();
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(Arrays.asList(regId), AppServer.gcmIds);
		// With an id already stored, the second start only re-posts it and queues no new
		// registration service.
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(second).clickMenuItem(R.id.options_exit);
		assertTrue(second.isFinishing());
	}

	@Test
	public void signInPostsTheUserAndOpensMain() throws Exception {
		// The Intent tapLogin returns must name MainActivity, and the checks that follow cover
		// every preference the sign-in writes.
		Intent main = tapLogin(start());
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(TOKEN, prefs.getString("AppToken", ""));
		assertEquals("10001", prefs.getString("FB_UserID", ""));
		// Dates are stored as LocalDate.toString() text (yyyy-MM-dd), which is how the 15-day rule
		// reads them back.
		assertEquals(LocalDate.now().toString(), prefs.getString("LastSubmittedToServer", ""));
		assertEquals(TOKEN, data.getJSONObject("Users").getJSONObject("10001").getString("access_token"));
		// the login asked for each read permission by its own name
		assertEquals(Arrays.asList("public_profile", "user_friends", "email", "user_birthday"), Session.getActiveSession().getPermissions());
	}

	@Test
	public void aFirstSignInThatTheServerFailsIsNoAutoLogin() throws Exception {
		// Without a Users object the server cannot store the user, so the post fails, the date
		// stays empty and a later start does not auto-login.
		data.remove("Users");
		tapLogin(start());
		assertEquals("", prefs.getString("LastSubmittedToServer", ""));
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void aFailedProfileRequestClosesTheDialogAndStays() throws Exception {
		File account = File.createTempFile("account", ".json");
		account.deleteOnExit();
		// A file holding only an access_token, named by the facebook.account system property,
		// makes the profile request fail.
		Files.write(account.toPath(), ("{access_token: '" + TOKEN + "'}").getBytes("UTF-8"));
		System.setProperty("facebook.account", account.getPath());
		SetupActivity setup = start();
		setup.findViewById(R.id.login_button).performClick();
		// The progress dialog must close even on failure; the activity then starts nothing and
		// saves no user id.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(setup).getNextStartedActivity());
		assertEquals("", prefs.getString("FB_UserID", ""));
	}

	@Test
	public void signInKeepsTheFirstUserIdAndOpensMainWhenTheServerRefuses() throws Exception {
		// Twenty days is past the 15-day limit, so the start does not jump to MainActivity before
		// the login tap.
		String old = LocalDate.now().minusDays(20).toString();
		prefs.edit().putString("FB_UserID", "555").putString("LastSubmittedToServer", old).commit();
		account("10001", "");
		Intent main = tapLogin(start());
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("555", prefs.getString("FB_UserID", ""));
		// the server answered Error: the date of the last successful post stays
		assertEquals(old, prefs.getString("LastSubmittedToServer", ""));
	}

	@Test
	public void autoLoginOpensMainAndLogoutClearsTheIds() throws Exception {
		SetupActivity setup = start();
		tapLogin(setup);
		// signed in and posted: the next start opens MainActivity at once, and back from it shows this screen
		ActivityController<SetupActivity> next = Robolectric.buildActivity(SetupActivity.class).setup();
		assertEquals(MainActivity.class.getName(), shadowOf(next.get()).getNextStartedActivity().getComponent().getClassName());
		next.pause().stop().restart().start().resume();
		assertNull(shadowOf(next.get()).getNextStartedActivity());

		// A click while signed in logs out. Reading with a default of "x" shows that the keys were
		// set to "" rather than removed.
		setup.findViewById(R.id.login_button).performClick();
		assertEquals("", prefs.getString("FB_UserID", "x"));
		assertEquals("", prefs.getString("AppToken", "x"));
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void canAutoLoginWithin15DaysWithBothIds() {
		// The columns are days since the last post, FB_UserID, AppToken and the expected
		// auto-login. Day 15 still opens MainActivity, day 16 does not, and an empty id or token
		// blocks it even on day 0.
		String[][] cases = {
			{ "15", "10001", TOKEN, "true" },
			{ "16", "10001", TOKEN, "false" },
			{ "0", "", TOKEN, "false" },
			{ "0", "10001", "", "false" } };
		for (String[] c : cases) {
			prefs.edit().putString("LastSubmittedToServer", LocalDate.now().minusDays(Integer.parseInt(c[0])).toString())
					.putString("FB_UserID", c[1]).putString("AppToken", c[2]).commit();
			ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
			// The message names the failing case.
			assertEquals(Arrays.toString(c), Boolean.parseBoolean(c[3]), shadowOf(setup.get()).getNextStartedActivity() != null);
			// Each activity is destroyed so the next case starts from its own preferences.
			setup.pause().stop().destroy();
		}
	}

	@Test
	public void daysSinceLastSubmitted() {
		SetupActivity setup = start();
		prefs.edit().remove("LastSubmittedToServer").commit();
		// none stored: nothing was ever posted
		assertEquals(365, setup.GetDaysSinceLastSubmitted());
		assertEquals("", prefs.getString("LastSubmittedToServer", ""));
		prefs.edit().putString("LastSubmittedToServer", LocalDate.now().minusDays(3).toString()).commit();
		assertEquals(3, setup.GetDaysSinceLastSubmitted());
		// Text that is not a date gives 0, so a bad value counts as posted today.
		prefs.edit().putString("LastSubmittedToServer", "soon").commit();
		assertEquals(0, setup.GetDaysSinceLastSubmitted());
	}

	@Test
	public void pushMessageIsProcessedAndDisplayMessageLogged() throws Exception {
		// The service answers a RECEIVE intent by broadcasting MESSAGE_PROCESSED, with the text
		// under the "Action" extra.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New Message");
		Robolectric.buildIntentService(GCMIntentService.class, message).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.galdeto.mudrunfun.MESSAGE_PROCESSED".equals(i.getAction()) && "New Message".equals(i.getStringExtra("Action"))));

		// The activity's DISPLAY_MESSAGE receiver logs the text under tag GCM, followed by a
		// newline.
		start().sendBroadcast(new Intent("com.galdeto.mudrunfun.DISPLAY_MESSAGE").putExtra("message", "Race day moved"));
		waitFor(() -> ShadowLog.getLogsForTag("GCM").stream().anyMatch(l -> l.msg.equals("Race day moved\n")));
	}
}
