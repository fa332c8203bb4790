/*
 * Runs the whole start path on the host. SampleData prepares the server replacement's records with
 * their dates moved to today. waitFor drives the main looper between checks so that posted work
 * and background answers can land. start follows the manifest's launcher activity through the
 * login tap into MainActivity, printing what each stage shows.
 */
package com.galdeto.mudrunfun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its host, Robolectric: mvn test -Dtest=AppStart
 * Runs the server replacement on the sample data, launches the manifest's launcher activity,
 * taps the login button and prints the main screen's pages and races.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** The sample data with its races moved by the days from its "Today" to today. */
	public static JSONObject SampleData() throws Exception {
		JSONObject data = AppServer.load("stubs/appserver-data.json");
		// Days from the file's Today to now: if Today is 10 days ago the shift is 10, and every
		// race's start and end move 10 days later, so tests can state dates relative to today.
		long shift = ChronoUnit.DAYS.between(LocalDate.parse(data.getString("Today")), LocalDate.now());
		JSONArray races = data.getJSONArray("Races");
		for (int i = 0; i < races.length(); i++) {
			JSONObject race = races.getJSONObject(i);
			race.put("DateStart", LocalDate.parse(race.getString("DateStart")).plusDays(shift).toString());
			race.put("DateEnd", LocalDate.parse(race.getString("DateEnd")).plusDays(shift).toString());
		}
		return data;
	}

	/** Runs the main looper, its clock moving, until the condition holds, for up to 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the deadline, so one that turns true on the last round
		// still passes; the 10 ms sleep gives background threads real time to answer.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Advances the paused main looper's clock by 50 ms, running everything due by then,
			// delayed posts included.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void start() throws Exception {
		AppServer.start(SampleData());
		// An installed app is signed: the host gives the package a signature
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galdeto.mudrunfun").signatures = new Signature[] { new Signature("0a0b0c") };
		// The launcher class comes from the manifest, so whatever activity it names is the one
		// started.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.galdeto.mudrunfun");
		// setup() creates, starts and resumes the activity and makes it visible; asSubclass fails
		// unless the class is an Activity.
		Activity setup = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Started " + setup.getClass().getSimpleName() + "; tapping " + ((TextView) setup.findViewById(R.id.login_button)).getText());
		setup.findViewById(R.id.login_button).performClick();
		Intent[] next = new Intent[1];
		// A one-element array carries the intent out of the lambda, which can only capture
		// effectively final locals.
		waitFor(() -> (next[0] = shadowOf(setup).getNextStartedActivity()) != null);

		// Robolectric only records started activities, so MainActivity is built here from the
		// recorded intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		PagerAdapter pages = main.mViewPager.getAdapter();
		for (int i = 0; i < pages.getCount(); i++)
			System.out.println("Page " + i + ": " + pages.getPageTitle(i));
		ViewGroup list = (ViewGroup) main.findViewById(R.id.llListItems);
		// The list fills only after its search answers, so this waits for rows.
		waitFor(() -> list.getChildCount() > 0);
		System.out.println("Races page, " + main.getSharedPreferences("prefs", 0).getString("racesmenu", "") + " in " + main.getSharedPreferences("prefs", 0).getString("stateabbr", "") + ":");
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.tvEventTitle)).getText() + " - " + ((TextView) list.getChildAt(i).findViewById(R.id.tvSubTitle)).getText());
	}
}
