/*
 * Builds the JSON request bodies the app sends to its server and performs the network calls,
 * through one shared instance plus static helpers. Every request builder embeds the login values
 * read from SharedPreferences by GetCredentials under "Credentials". Callers serialize the result
 * and pass the text to postJSON, which posts it to URL_Base plus a method path and can cache the
 * reply in the same preferences. getURL does plain GETs for relative paths or absolute URLs. JSON
 * errors in the builders are printed, not thrown, so each builder always returns an object.
 */
package com.galdeto.mudrunfun;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton: the eager static instance and the private constructor mean every caller of
 * getInstance shares one URL_Base.
 */
public class API {
		 private static API instance = new API() ;
		 /**
		  * Relative paths given to getURL and every uri given to postJSON are appended directly to
		  * this, so it must keep its trailing slash.
		  */
		 private String URL_Base = "https://api.host.example/App.svc/";
		 
		 private API() {}
	
		  public static API getInstance()
		  {
		      return instance ;
		  }
		  

		  /**
		   * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
		   * digits, two per digest byte; it returns an empty string only if MD5 is unavailable.
		   */
		  public static String md5(String in) {
	            MessageDigest digest;
	            try {
	                    digest = MessageDigest.getInstance("MD5");
	                    digest.update(in.getBytes());
	                    byte[] messageDigest = digest.digest();
	                    StringBuffer hexString = new StringBuffer();
	                    for (int i = 0; i < messageDigest.length; i++) {
	                            // Masking maps each signed byte to 0..255 so it always gives
	                            // exactly two hex digits, e.g. byte -1 becomes 255 and prints as
	                            // "ff".
	                            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
	                    }
	                    return hexString.toString();
	            } catch (NoSuchAlgorithmException e) {
	                    e.printStackTrace();
	            }
	            return "";
	    }
		  /**
		   * Returns the content from a HTTP request.
		   * @param response - the HTTP response.
		   * @return the content as a string.
		   * @throws IOException
		   */
		  public static String getContent(HttpResponse response)  throws IOException {
			    // Reads the entity in the platform default charset, one line at a time.
			    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			    String body = "";
			    String content = "";
			    
			    while ((body = rd.readLine()) != null) 
			    {
			    	// Each line gets a newline back, and the final trim drops the last one plus
			    	// any outer whitespace, so lines "a" and "b" yield "a\nb".
			    	content += body + "\n";
			    }
			    return content.trim();
		  }
		  /**
			 * Returns the Facebook credentials stored in prefs.
			 * @param prefs
			 */
			public static JSONObject GetCredentials(SharedPreferences prefs)
			{
				// Missing preferences become empty strings, so the object always has all three
				// keys; the access token comes from the "AppToken" preference key.
				JSONObject Credentials = new JSONObject();
				try {
					Credentials.put("FB_UserID", prefs.getString("FB_UserID", ""));
					Credentials.put("FB_AccessToken", prefs.getString("AppToken",""));
					Credentials.put("Device", "android");
				} catch (JSONException e1) {
					e1.printStackTrace();
	
				}
				return Credentials;
			}
			public static JSONObject GetSearchEventsReceived(SharedPreferences prefs) 
			{
				JSONObject SearchEventsReceived = new JSONObject();
				try 
				{
					JSONObject Credentials = GetCredentials(prefs);
					
					// The timestamp changes every second, so bodies built in different seconds
					// never match.
					SearchEventsReceived.put("NoCache", GetGMTTime());
					SearchEventsReceived.put("Credentials", Credentials);
					// Only the credentials and timestamp vary between calls; every other field is
					// always sent empty or false.
					SearchEventsReceived.put("State", "");
					SearchEventsReceived.put("BeforeDate","");
					SearchEventsReceived.put("AfterDate", "");
					SearchEventsReceived.put("bPromocodesOnly", false);
					SearchEventsReceived.put("bAttendingOnly", false);
					SearchEventsReceived.put("bFriendsAttendingOnly", false);
					SearchEventsReceived.put("bHasKidsCourse", false);
					SearchEventsReceived.put("ExcludeEventIDs","");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				return SearchEventsReceived;
			}	
			/**
			 * Returns the current GMT time in format "yyyy-MM-dd HH:mm:ss"
			 */
			public static String GetGMTTime()
			{
				// A new formatter on each call means none is shared between the background tasks
				// that build requests.
				SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				//Time in GMT
				dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

				return dateFormatGmt.format(new Date());
			}
			
			/**
			 * Returns a receive user object filled with the matching values of FB_User
			 */
		  public JSONObject ApplyReceiveUserObject(JSONObject FB_User)
			   {
				  // Starting from the template keeps exactly the template's keys: values found in
				  // FB_User replace the blanks, keys only in FB_User are dropped, and absent keys
				  // keep their template value.
				  JSONObject oFB = ReturnReceiveUserObject();
				  try {
					  Iterator<String> keys = oFB.keys();
					  while( keys.hasNext() ) 
					  {
						  String key = keys.next();
						  if(key.equals("timezone") && FB_User.has(key))
						  {
							  // A numeric timezone such as -5 is stored as the string "-5".
							  oFB.put(key, String.valueOf(FB_User.get(key))); //timezone is sent as a string
						  }
						  else if(FB_User.has(key))
						  {
							  oFB.put(key, FB_User.get(key));
						  }
						  else
						  {
							  oFB.put(key, oFB.get(key));
						  }
					  }
				  }
				  catch (JSONException e) {
					e.printStackTrace();
				  }
				   return oFB;
			   }
			/**
			 * Returns an empty FB receive user object
			 */
		  
			public JSONObject ReturnReceiveUserObject()
			{
					// The location sub-object carries its own empty id and name.
					JSONObject myFB_User = new JSONObject();
					JSONObject myFB_Location = new JSONObject();
					   try {
						   myFB_Location.put("id", "");
						   myFB_Location.put("name", "");
						   
						   myFB_User.put("access_token", "");
						   myFB_User.put("birthday", "");
						   myFB_User.put("device", "");
						   myFB_User.put("email", "");
						   myFB_User.put("expires", "");
						   myFB_User.put("id", "");
						   myFB_User.put("first_name","");
						   myFB_User.put("last_name", "");
						   myFB_User.put("gender","");
						   myFB_User.put("name", "");
						   myFB_User.put("timezone","");
						   myFB_User.put("location", myFB_Location);
						   myFB_User.put("GCM", "");
						   // Putting "device" a second time replaces the earlier empty value, so
						   // the template always ends with "android".
						   myFB_User.put("device", "android");
					   } catch (JSONException e1) {
						e1.printStackTrace();
					   }
					   return myFB_User;
			}
			/**
			 * Returns an FavsReceived Object
			 */
			public JSONObject ReturnFavsReceivedObject(SharedPreferences prefs, JSONArray FB_UserIDs, boolean bAddFavs)
			{
				// bAddFavs tells the server whether FB_UserIDs are to be added or removed, as
				// PostSetFavs uses it.
				JSONObject Credentials = GetCredentials(prefs);

				JSONObject FavsReceived = new JSONObject();
				try {
					FavsReceived.put("Credentials", Credentials);
					FavsReceived.put("FB_UserIDs", FB_UserIDs);
					FavsReceived.put("bAddFavs", bAddFavs);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return FavsReceived;
			}
			/**
			 * Returns an attend received object
			 */
			public JSONObject ReturnAttendReceiveObject(SharedPreferences prefs, String EventID, boolean bAttend, String FB_ObjectID)
			{
				JSONObject Credentials = GetCredentials(prefs);

				JSONObject AttendReceived = new JSONObject();
				try {
					AttendReceived.put("Credentials", Credentials);
					AttendReceived.put("EventID", EventID);
					AttendReceived.put("FB_ObjectID", FB_ObjectID);
					AttendReceived.put("bAttend", bAttend);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return AttendReceived;

			}
			/**
			 * Returns a review received object
			 */
			public JSONObject ReturnReviewReceiveObject(SharedPreferences prefs, String EventID, int Stars, String Review, String FB_ObjectID)
			{
				JSONObject Credentials = GetCredentials(prefs);
				
				JSONObject ReviewReceived = new JSONObject();
				try {
					ReviewReceived.put("Credentials", Credentials);
					ReviewReceived.put("EventID", EventID);
					ReviewReceived.put("FB_ObjectID", FB_ObjectID);
					// Stars goes out as a JSON number, not a string.
					ReviewReceived.put("Stars", Stars);
					ReviewReceived.put("Review",Review);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return ReviewReceived;
			}
			
			/**
			 * Returns the response of a HTTP GET request.
			 * @param url - the destination as a string, relative to URL_Base unless absolute.
			 * @return the HTTP response as a string.
			 * @throws Exception
			 */
			public String getURL(String url) throws Exception 
			{
				// Any URL containing "http:" or "https:" anywhere is used as is; otherwise a path
				// such as "GetAd/Home/ALL" becomes URL_Base followed by that path.
				if(!url.toLowerCase().contains("http:") && !url.toLowerCase().contains("https:"))
					url = URL_Base+url;
				 
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	 
				// optional default is GET
				con.setRequestMethod("GET");
	 
				// getResponseCode sends the request; for an error status getInputStream below
				// throws IOException, which reaches the caller because nothing here catches it.
				int responseCode = con.getResponseCode();
				System.out.println("\nSending 'GET' request to URL : " + url);
				System.out.println("Response Code : " + responseCode);
	 
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
	 
				while ((inputLine = in.readLine()) != null) 
				{
					// Lines are joined without separators, so line breaks in the body do not
					// survive.
					response.append(inputLine);
				}
				in.close();	 
				return response.toString();
			}

			
			
			/*************COMMUNICATION WITH SERVER**************************************************************************/
			/** 
			 * Posts JSON to the server and returns the response, or the cached
			 * response under CacheKey if there is one. Returns null on a request error.
			 */
			public String postJSON(SharedPreferences prefs, String uri, String sJSONOut, String CacheKey)
			{
				// With prefs and a non-empty CacheKey, a stored non-empty reply is returned
				// without any network call; CacheKey is read only when prefs is non-null.
				String sJSON = "";
				if(prefs!=null && !CacheKey.equals(""))
				{
					sJSON = prefs.getString(CacheKey, "");
					if(!sJSON.equals(""))
					{
						return sJSON;
					}	
				}
				try 
				{
					sJSON = "";
					HttpPost httpPost = new HttpPost(URL_Base+uri);
					
					httpPost.setEntity(new StringEntity(sJSONOut));
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("Content-type", "application/json");

					// A new client is made per call and executes synchronously, so this must run
					// off the UI thread, as the fragments' AsyncTasks do.
					DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
					HttpResponse httpResponse = defaultHttpClient.execute(httpPost);

					HttpEntity oHttpEntity = httpResponse.getEntity();
					// Only a declared length of zero skips the read; that leaves an empty string,
					// which is still returned and cached.
					int iContentLength = (int) oHttpEntity.getContentLength();

					// -1 when the server gives no length, as for a chunked answer
					if(iContentLength!=0)
					{
						StringBuilder sb = new StringBuilder();
						try 
						{
							BufferedReader reader = new BufferedReader(new InputStreamReader(oHttpEntity.getContent()));
							String line = null;
							while ((line = reader.readLine()) != null) 
							{
								sb.append(line);
							}
							
							sJSON = sb.toString();
						} 
						catch (IOException e1) 
						{
							e1.printStackTrace();
							// A read failure returns null without caching, while any other
							// exception falls through and an empty string is cached and returned.
							return null;
						}catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					// An empty reply stored here is not a hit next time, because the lookup above
					// ignores empty values.
					if(prefs!=null && !CacheKey.equals(""))
					{
						SharedPreferences.Editor editor = prefs.edit();
					    editor.putString(CacheKey, sJSON);
					    editor.commit();
					}
					return sJSON;
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				} 
				catch (ClientProtocolException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				// Reached on request failures, so callers must handle null as distinct from an
				// empty reply.
				return null;
			}

		  public static String join(String[] r,String d)
			{
				StringBuilder sb=new StringBuilder();
				int i;
				 for(i=0;i<r.length-1;i++) 
				 {
				     sb.append(r[i]+d);
				 }
				 // r must have at least one element: for {"a","b","c"} and "," the loop appends
				 // "a," and "b," and leaves i at 2, so r[2] completes "a,b,c"; a single element is
				 // returned alone.
				 return sb.toString()+r[i];
			}
}
