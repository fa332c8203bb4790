/*
 * Working replacement of the app's own server, which can't be had here. It listens on
 * 127.0.0.1:443 for HTTPS and 127.0.0.1:80 for HTTP (a hosts setting for the JVM points
 * api.host.example there) and does the real work on its data: the JSON calls under /App.svc/
 * (API.URL_Base), over HTTPS only, POST /register (GCMCommonUtilities.SERVER_URL) and the image
 * files of stubs/images. HTTPS uses the JVM's default SSLContext, whose key store the
 * javax.net.ssl.keyStore settings name (see pom.xml). Start it in the app's JVM:
 * AppServer.start(AppServer.load("stubs/appserver-data.json")).
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

	private static HttpServer server;
	/** Races, Ads, and Users by FB_UserID: Attends (EventIDs), Favs (FB_UserIDs), Reviews. */
	private static JSONObject data;
	/** The GCM ids registered through /register. */
	public static final List<String> gcmIds = new ArrayList<String>();

	public static JSONObject load(String path) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	/** Serves this data from now on; the first call starts the server. */
	public static synchronized void start(JSONObject startData) throws IOException {
		data = startData;
		gcmIds.clear();
		if (server == null) {
			HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			try {
				secure.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			for (HttpServer listener : new HttpServer[] { secure, server }) {
				listener.createContext("/", new HttpHandler() {
					@Override
					public void handle(HttpExchange exchange) throws IOException {
						AppServer.handle(exchange);
					}
				});
				listener.setExecutor(Executors.newCachedThreadPool());
				listener.start();
			}
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			body.write(buffer, 0, n);
		String text = body.toString("UTF-8");
		int status = 200;
		byte[] answer;
		String type = "application/json";
		try {
			if (path.startsWith("/images/")) {
				File file = new File("stubs" + path);
				if (file.isFile()) {
					answer = Files.readAllBytes(file.toPath());
					type = path.endsWith(".gif") ? "image/gif" : "image/png";
				} else {
					status = 404;
					answer = "NOT FOUND".getBytes(StandardCharsets.UTF_8);
					type = "text/plain";
				}
			} else if (path.equals("/register")) {
				String regId = "";
				for (String pair : text.split("&")) {
					if (pair.startsWith("regId="))
						regId = URLDecoder.decode(pair.substring(6), "UTF-8");
				}
				synchronized (AppServer.class) {
					if (!regId.equals("") && !gcmIds.contains(regId))
						gcmIds.add(regId);
				}
				status = regId.equals("") ? 400 : 200;
				answer = (status == 200 ? "OK" : "NO regId").getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else if (path.startsWith("/App.svc/") && exchange instanceof HttpsExchange) {
				answer = answer(path.substring("/App.svc/".length()), text).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/App.svc/")) {
				status = 403;
				answer = error("HTTPS ONLY").toString().getBytes(StandardCharsets.UTF_8);
			} else {
				answer = error("UNKNOWN CALL").toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			answer = error("BAD REQUEST: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		// The JSON calls' answers are sent in chunks, without a Content-Length
		exchange.sendResponseHeaders(status, path.startsWith("/App.svc/") ? 0 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static JSONObject error(String description) {
		JSONObject answer = new JSONObject();
		try {
			answer.put("Error", true);
			answer.put("Description", description);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return answer;
	}

	static synchronized JSONObject answer(String call, String body) throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("Error", false);
		answer.put("Description", "");
		JSONObject users = data.getJSONObject("Users");

		if (call.startsWith("GetAd/")) {
			String[] parts = call.split("/");
			JSONArray ads = data.getJSONArray("Ads");
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				if (parts.length == 3 && ad.getString("place").equals(parts[1]) && ad.getString("region").equals(parts[2])) {
					answer.put("URI_Image", ad.getString("URI_Image"));
					answer.put("URI_Link", ad.getString("URI_Link"));
					return answer;
				}
			}
			return error("NO AD");
		}

		JSONObject in = new JSONObject(body);
		if (call.equals("ReceiveUser")) {
			String id = in.getString("id");
			if (id.equals("") || in.getString("access_token").equals(""))
				return error("NO USER");
			JSONObject user = users.optJSONObject(id);
			if (user == null) {
				user = new JSONObject();
				user.put("Attends", new JSONArray());
				user.put("Favs", new JSONArray());
				user.put("Reviews", new JSONArray());
				users.put(id, user);
			}
			user.put("User", in);
			user.put("access_token", in.getString("access_token"));
			user.put("GCM", in.optString("GCM"));
			return answer;
		}

		// GetFavs and GetMyReviews post the Credentials object itself
		JSONObject credentials = in.has("Credentials") ? in.getJSONObject("Credentials") : in;
		JSONObject user = users.optJSONObject(credentials.optString("FB_UserID"));
		String token = user == null ? null : user.optString("access_token", null);
		if (token == null || !token.equals(credentials.optString("FB_AccessToken")))
			return error("NOT AUTHORIZED");
		JSONArray attends = user.getJSONArray("Attends");
		JSONArray favs = user.getJSONArray("Favs");
		JSONArray reviews = user.getJSONArray("Reviews");

		if (call.equals("SearchEvents")) {
			answer.put("Events", search(in, users, attends, favs));
		} else if (call.equals("Attend/MudRun")) {
			int EventID = Integer.parseInt(in.getString("EventID"));
			remove(attends, EventID);
			if (in.getBoolean("bAttend"))
				attends.put(EventID);
		} else if (call.equals("Review/MudRun")) {
			int EventID = Integer.parseInt(in.getString("EventID"));
			for (int i = reviews.length() - 1; i >= 0; i--) {
				if (reviews.getJSONObject(i).getInt("EventID") == EventID)
					reviews.remove(i);
			}
			JSONObject review = new JSONObject();
			review.put("EventID", EventID);
			review.put("Stars", in.getInt("Stars"));
			review.put("Review", in.getString("Review"));
			review.put("FB_ObjectID", in.optString("FB_ObjectID"));
			reviews.put(review);
			answer.put("Description", "http://api.host.example/Review/" + credentials.getString("FB_UserID") + "/" + EventID);
			answer.put("Reviews", myReviews(reviews));
		} else if (call.equals("GetMyReviews")) {
			answer.put("Reviews", myReviews(reviews));
		} else if (call.equals("GetFavs")) {
			JSONArray strings = new JSONArray();
			for (int i = 0; i < favs.length(); i++)
				strings.put(favs.getString(i));
			answer.put("Strings", strings);
		} else if (call.equals("SetFavs")) {
			JSONArray ids = in.getJSONArray("FB_UserIDs");
			for (int i = 0; i < ids.length(); i++) {
				String id = ids.getString(i);
				remove(favs, id);
				if (in.getBoolean("bAddFavs"))
					favs.put(id);
			}
		} else {
			return error("UNKNOWN CALL");
		}
		return answer;
	}

	private static JSONArray search(JSONObject in, JSONObject users, JSONArray attends, JSONArray favs) throws JSONException {
		String State = in.optString("State"), AfterDate = in.optString("AfterDate"), BeforeDate = in.optString("BeforeDate");
		String exclude = "," + in.optString("ExcludeEventIDs").replace(" ", "") + ",";
		JSONArray races = data.getJSONArray("Races");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < races.length(); i++) {
			JSONObject race = races.getJSONObject(i);
			int EventID = race.getInt("EventID");
			String DateStart = race.getString("DateStart");
			if (!State.equals("") && !State.equals(race.getString("State")))
				continue;
			if (!AfterDate.equals("") && DateStart.compareTo(AfterDate) < 0)
				continue;
			if (!BeforeDate.equals("") && DateStart.compareTo(BeforeDate) > 0)
				continue;
			if (in.optBoolean("bPromocodesOnly") && race.getString("Promocode").equals(""))
				continue;
			if (in.optBoolean("bHasKidsCourse") && !race.getBoolean("bHasKidsCourse"))
				continue;
			if (exclude.contains("," + EventID + ","))
				continue;
			boolean bAttend = contains(attends, EventID);
			JSONArray Favs = new JSONArray();
			for (int j = 0; j < favs.length(); j++) {
				JSONObject fav = users.optJSONObject(favs.getString(j));
				if (fav != null && contains(fav.getJSONArray("Attends"), EventID))
					Favs.put(favs.getString(j));
			}
			if (in.optBoolean("bAttendingOnly") && !bAttend)
				continue;
			if (in.optBoolean("bFriendsAttendingOnly") && Favs.length() == 0)
				continue;
			JSONObject event = new JSONObject(race.toString());
			event.put("bAttend", bAttend);
			event.put("Favs", Favs);
			found.add(event);
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("DateStart").compareTo(b.optString("DateStart"));
			}
		});
		return new JSONArray(found);
	}

	private static JSONArray myReviews(JSONArray reviews) throws JSONException {
		JSONArray answer = new JSONArray();
		for (int i = 0; i < reviews.length(); i++) {
			JSONObject review = reviews.getJSONObject(i);
			JSONObject copy = new JSONObject();
			copy.put("EventID", review.getInt("EventID"));
			copy.put("Stars", review.getInt("Stars"));
			copy.put("Review", review.getString("Review"));
			answer.put(copy);
		}
		return answer;
	}

	private static boolean contains(JSONArray array, Object value) {
		for (int i = 0; i < array.length(); i++) {
			if (String.valueOf(array.opt(i)).equals(String.valueOf(value)))
				return true;
		}
		return false;
	}

	private static void remove(JSONArray array, Object value) {
		for (int i = array.length() - 1; i >= 0; i--) {
			if (String.valueOf(array.opt(i)).equals(String.valueOf(value)))
				array.remove(i);
		}
	}
}
