/*
 * Checks API's static helpers, the JSON request objects it builds from the stored credentials and
 * postJSON's cache. All run against the server replacement and the prefs that AppTest resets
 * before each test.
 */
package com.galdeto.mudrunfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class APITest extends AppTest {

	API oAPI = API.getInstance();

	@Test
	public void publicHelpers() throws Exception {
		assertEquals("0cc175b9c0f1b6a831c399e269772661", API.md5("a"));
		assertEquals("a, b, c", API.join(new String[] { "a", "b", "c" }, ", "));
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity("{\"a\":1}\n{\"b\":2}\n"));
		// The body's lines come back joined by newlines, without the trailing one.
		assertEquals("{\"a\":1}\n{\"b\":2}", API.getContent(response));
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// GetGMTTime gives the current GMT time as yyyy-MM-dd HH:mm:ss; the check allows a
		// minute's difference.
		assertTrue(Math.abs(gmt.parse(API.GetGMTTime()).getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void requestObjectsCarryTheStoredCredentials() throws Exception {
		prefs.edit().putString("FB_UserID", "10001").putString("AppToken", "token").commit();
		String credentials = "{\"FB_UserID\":\"10001\",\"FB_AccessToken\":\"token\",\"Device\":\"android\"}";
		// The stored AppToken is sent as FB_AccessToken, beside the user id and the device name.
		assertEquals(credentials, API.GetCredentials(prefs).toString());
		JSONObject favs = oAPI.ReturnFavsReceivedObject(prefs, new JSONArray("['10002']"), false);
		// The expected strings fix the key order of toString as well as the values.
		assertEquals("{\"Credentials\":" + credentials + ",\"FB_UserIDs\":[\"10002\"],\"bAddFavs\":false}", favs.toString());
		JSONObject attend = oAPI.ReturnAttendReceiveObject(prefs, "3", true, "77");
		assertEquals("{\"Credentials\":" + credentials + ",\"EventID\":\"3\",\"FB_ObjectID\":\"77\",\"bAttend\":true}", attend.toString());
		JSONObject review = oAPI.ReturnReviewReceiveObject(prefs, "3", 4, "Fun", "");
		// The last argument becomes FB_ObjectID, sent as given even when it is empty.
		assertEquals("{\"Credentials\":" + credentials + ",\"EventID\":\"3\",\"FB_ObjectID\":\"\",\"Stars\":4,\"Review\":\"Fun\"}", review.toString());
		JSONObject search = API.GetSearchEventsReceived(prefs);
		assertEquals(credentials, search.getJSONObject("Credentials").toString());
		// With no stored state, the search's State is the empty string.
		assertEquals("", search.getString("State"));

		// the user object keeps its own keys only, with the timezone as a string
		JSONObject user = oAPI.ApplyReceiveUserObject(new JSONObject("{id: '10001', timezone: -5, hometown: 'Ocala'}"));
		assertEquals("10001", user.getString("id"));
		assertEquals("-5", user.get("timezone"));
		assertEquals("", user.getString("email"));
		assertTrue(!user.has("hometown"));
	}

	@Test
	public void postJsonAnswersFromItsCacheKey() throws Exception {
		prefs.edit().putString("Races", "{\"Events\":[]}").commit();
		// A stored answer under the key is returned as it is, in place of the server's.
		assertEquals("{\"Events\":[]}", oAPI.postJSON(prefs, "SearchEvents", "{}", "Races"));
		// no cached answer: the server answers and the answer is kept under the key
		String answer = oAPI.postJSON(prefs, "SearchEvents", API.GetSearchEventsReceived(prefs).toString(), "My Races");
		// The prefs hold no user id or token here, and the server's error answer is still stored
		// under the key.
		assertEquals("{\"Error\":true,\"Description\":\"NOT AUTHORIZED\"}", answer);
		assertEquals(answer, prefs.getString("My Races", ""));
		prefs.edit().putString("My Races", "").commit();
		// With null prefs there is no cache: the server answers again and nothing is written back.
		assertEquals(answer, oAPI.postJSON(null, "SearchEvents", "{}", "My Races"));
		assertEquals("", prefs.getString("My Races", "x"));
	}
}
