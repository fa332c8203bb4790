/*
 * Base class for the app's Robolectric tests. Before each test it clears the static state that
 * libraries keep across tests, gives the package a signature, and starts the server replacement on
 * a new copy of the sample data. The helpers follow the real sign-in path: they tap login on a
 * SetupActivity and build MainActivity from the intent it starts. Tests change data after the
 * start and read it back to see the server's writes.
 */
package com.galdeto.mudrunfun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;

import appserver.AppServer;

import com.facebook.Request;
import com.facebook.Session;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts each test on a fresh copy of the server replacement's sample data, signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	JSONObject data;
	SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		// Session keeps its active session and its callbacks in static fields; both are reset by
		// reflection so no test starts signed in or with another test's callbacks.
		Field active = Session.class.getDeclaredField("activeSession");
		active.setAccessible(true);
		active.set(null, null);
		Field callbacks = Session.class.getDeclaredField("callbacks");
		callbacks.setAccessible(true);
		((List<?>) callbacks.get(null)).clear();
		// Request.posted holds the actions posted to Facebook; tests count them, so each test
		// starts with none.
		Request.posted.clear();
		// a new process: no image loader yet
		Field picasso = Picasso.class.getDeclaredField("singleton");
		picasso.setAccessible(true);
		// Clearing Picasso's singleton makes its next use build a new image loader for this test's
		// application.
		picasso.set(null, null);
		// account sets this property; clearing it keeps one test's account out of the next.
		System.clearProperty("facebook.account");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galdeto.mudrunfun").signatures = new Signature[] { new Signature("0a0b0c") };
		// The same prefs file the app uses, so tests can seed it and read it directly.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
		data = AppStart.SampleData();
		// The server gets this object itself, so a test's later edits to data show in its answers,
		// and the server's writes show in data.
		AppServer.start(data);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		AppStart.waitFor(condition);
	}

	/** Signs in as this Facebook user with this token from here on. */
	static void account(String id, String token) throws Exception {
		// The account stub is copied, with this id and token, into a temp file that is deleted
		// when the JVM exits.
		JSONObject account = new JSONObject(new String(Files.readAllBytes(new File("stubs/facebook-account.json").toPath()), "UTF-8"));
		account.put("access_token", token);
		account.getJSONObject("user").put("id", id);
		File file = File.createTempFile("account", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), account.toString().getBytes("UTF-8"));
		// The property points later sign-ins at that file until startServer clears it.
		System.setProperty("facebook.account", file.getPath());
	}

	/** Taps the login button of a new SetupActivity and returns the activity that it starts. */
	static Intent tapLogin(SetupActivity setup) throws Exception {
		setup.findViewById(R.id.login_button).performClick();
		Intent[] next = new Intent[1];
		// Waits, driving the looper, until the tap has started an activity.
		waitFor(() -> (next[0] = shadowOf(setup).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Signs in from a new SetupActivity, which then goes to the background, and opens MainActivity. */
	static MainActivity signIn() throws Exception {
		return Robolectric.buildActivity(MainActivity.class, signInIntent()).setup().get();
	}

	/** Signs in from a new SetupActivity, which then goes to the background; returns its MainActivity intent. */
	static Intent signInIntent() throws Exception {
		ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
		Intent main = tapLogin(setup.get());
		// Pausing and stopping the setup screen puts it in the background, as it would be behind
		// MainActivity.
		setup.pause().stop();
		return main;
	}
}
