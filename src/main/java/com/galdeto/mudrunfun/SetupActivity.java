/*
 * Entry screen that gets a user from Facebook login to MainActivity. onCreate sets up the login
 * button and GCM push registration, retrying the app-server registration on a background task when
 * GCM has an ID but the server does not. When a Facebook session opens while the screen is
 * resumed, it either opens MainActivity directly or fetches the Graph user, posts it as
 * ReceiveUser and then opens MainActivity. Shared state lives in the "prefs" SharedPreferences:
 * GCM, AppToken, FB_UserID and LastSubmittedToServer. CanAutoLogin reads these to decide whether
 * the post can be skipped.
 */
package com.galdeto.mudrunfun;

import static com.galdeto.mudrunfun.GCMCommonUtilities.DISPLAY_MESSAGE_ACTION;
import static com.galdeto.mudrunfun.GCMCommonUtilities.EXTRA_MESSAGE;
import static com.galdeto.mudrunfun.GCMCommonUtilities.SENDER_ID;
import static com.galdeto.mudrunfun.GCMCommonUtilities.TAG;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gcm.GCMRegistrar;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends Activity {

	SharedPreferences prefs;
	
	
	/**
	 * Non-null only while the server registration task is pending; onPostExecute clears it and
	 * onDestroy cancels it if still set.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before anything else here, since onResume, the session callback and both
		// tasks read prefs.
		prefs = getSharedPreferences("prefs",MODE_PRIVATE);
		setContentView(R.layout.activity_setup);

		LoginButton authButton = (LoginButton) findViewById(R.id.login_button);

		List<String> permissions = Arrays.asList("public_profile", "user_friends", "email", "user_birthday");
		authButton.setReadPermissions(permissions);
		
		// Each check throws NullPointerException with the error_config text naming the value, but
		// only when the value is null.
		checkNotNull("http://api.racecalendar.example", "SERVER_URL");
		checkNotNull(SENDER_ID, "SENDER_ID");
		
		 // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest permissions was properly set
        GCMRegistrar.checkManifest(this);

        // Paired with unregisterReceiver in onDestroy; the two must stay balanced.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
            DISPLAY_MESSAGE_ACTION));

        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(this);

        // Check if regid already presents
        if (regId.equals("")) {

            // Registration is not present, register now with GCM
            GCMRegistrar.register(this, SENDER_ID);
            
            
        } else {

            // Device is already registered on GCM
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                // Skips registration.

                Log.e(TAG, getString(R.string.already_registered) + "\n");
                
            } else {
                // Try to register again, but not in the UI thread.
                // It's also necessary to cancel the thread onDestroy(),
                // hence the use of AsyncTask instead of a raw thread.
                final Context context = this;
                // Runs GCMServerUtilities.register off the UI thread; if the server rejects the
                // ID, the device is also unregistered from GCM.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered =
                                GCMServerUtilities.register(context, regId);
                        // Registration with the app server failed,
                        // so unregister the device from GCM.
                        if (!registered) {
                            GCMRegistrar.unregister(context);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }

                };
                mRegisterTask.execute(null, null, null);
            }
        }
		
		
		// The other lifecycle methods forward to uiHelper, so it must exist before onResume runs.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		
		try {
			// Logs the Base64 SHA digest of each signing signature under "KeyHash:". Both
			// exceptions are swallowed and nothing is logged for them.
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.galdeto.mudrunfun", 
			        PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
			        MessageDigest md = MessageDigest.getInstance("SHA");
			        md.update(signature.toByteArray());
			        Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			        }
			} catch (PackageManager.NameNotFoundException e) {

			} catch (NoSuchAlgorithmException e) {

			}
		
		
		
	}

	//Saves the GCM id if it is new and opens MainActivity
	public void LoginToApp() {
		
		//Save GCM if new
		String GCM = GCMRegistrar.getRegistrationId(getBaseContext());
		// Stores the ID only when it is non-empty and differs from the saved one. An empty ID,
		// meaning GCM registration has not finished, keeps the old value.
		if (!"".equals(GCM)  && !prefs.getString("GCM", "").equals(GCM))
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("GCM", GCM);
			editor.commit();
		}
		
		
		// dialog exists only after RequestFacebookDataAndPostToServer; the auto-login path from
		// onResume gets here with it null.
		if (dialog != null)
			dialog.dismiss();
		
		// Set before starting MainActivity so that onResume, on returning here, does not open it a
		// second time.
		bOpenedMain = true;
		Intent myIntent = new Intent(this,MainActivity.class);
		startActivity(myIntent); 
	}
	
	/**
	 * Returns the stored yyyy-MM-dd date. When none is stored, or bForceSave is true, it first
	 * stores today's date. PostReceiveUserTask forces this only after a successful post.
	 */
	public String LastSubmittedToServer(boolean bForceSave) {
		
		String sLastDate = prefs.getString("LastSubmittedToServer",""); 
		
		if (sLastDate.equals("")  || bForceSave) {
			//Get today's date and store as prefs
			  Calendar c = Calendar.getInstance();
			  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			  sLastDate = df.format(c.getTime());
				
			  SharedPreferences.Editor editor = prefs.edit();
			  editor.putString("LastSubmittedToServer",sLastDate);
			  editor.commit();
		}
		  
		return sLastDate;
		
	}
	
	public int GetDaysSinceLastSubmitted() {
		
		int iDiff = 0;
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		try
		{
			// With no stored date, nothing was ever posted: the result is 365.
			String sOldDate = prefs.getString("LastSubmittedToServer","");
			if (sOldDate.equals(""))
				iDiff = 365;
			else 
			{
				Date dOldDate = format.parse(sOldDate);
				Calendar cOldDate = Calendar.getInstance();
				cOldDate.setTime(dOldDate);
				
				Calendar cToday = Calendar.getInstance();
				
				long diff = cToday.getTimeInMillis() - cOldDate.getTimeInMillis();
				// The stored date parses to local midnight and the division truncates. For
				// example, 18:00 three days later gives 3 days 18 hours, so the result is 3. A
				// ParseException leaves iDiff at 0, which passes CanAutoLogin's date check.
				iDiff = (int)(diff / (24 * 60 * 60 * 1000));
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return iDiff;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	//Creates a BroadCast Receiver for GCM internals when push notifications are received	
	private final BroadcastReceiver mHandleMessageReceiver =
	        new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // The message is only logged; nothing else reacts to the broadcast.
	        String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);
	        
	        Log.e(TAG,newMessage + "\n");
	        
	        
	        
	    }
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean bHandled = true;
		switch (id)
		{
		// Only the exit item is handled here; every other item goes to the superclass.
		case R.id.options_exit:
			finish();
			break;
		default:
			bHandled = super.onOptionsItemSelected(item);
		}
		return bHandled;
	}

	@Override
	protected void onDestroy() {
        // Cancels the registration task if it is still pending, so it does not outlive the
        // activity.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        unregisterReceiver(mHandleMessageReceiver);
        GCMRegistrar.onDestroy(this);
        super.onDestroy();
		
		// Runs after super.onDestroy, unlike the other uiHelper forwards, which follow their super
		// calls.
		uiHelper.onDestroy();
	}

	private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
                    getString(R.string.error_config, name));
        }
    }
	
	
	/* ***********************************************************************
	 * Facebook Handler
	 * *********************************************************************** */ 
	private boolean isResumed = false;
	private UiLifecycleHelper uiHelper;
	private Session currentSession;
	private boolean userSkippedLogin = false;
	private static final String USER_SKIPPED_LOGIN_KEY = "user_skipped_login";
	ProgressDialog dialog;
	// Set once MainActivity is opened, so that coming back from it shows this screen
	private boolean bOpenedMain = false;
	
	/**
	 * Routes every Facebook session change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
		isResumed = true;
		// Retries auto-login on every resume until MainActivity has been opened once.
		if (!bOpenedMain && CanAutoLogin()) {
			LoginToApp();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		isResumed = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState); 
		outState.putBoolean(USER_SKIPPED_LOGIN_KEY, userSkippedLogin);
	}
	
	
	/**
	 * All three must hold: the last successful post was at most 15 days ago (15 passes, 16 fails,
	 * and no stored date counts as 365), and both FB_UserID and AppToken are non-empty.
	 */
	private boolean CanAutoLogin() {
		
		if (GetDaysSinceLastSubmitted() > 15) return false;
		if (prefs.getString("FB_UserID","").equals("")) return false;
		if (prefs.getString("AppToken","").equals("")) return false;
		
		return true;
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		
		Log.e("isResumed",String.valueOf(isResumed));
		
		// Changes that arrive while paused are dropped: no token is stored and no login starts.
		if (isResumed) {
			if (state.equals(SessionState.OPENED)) {
				
				Log.e("Facebook","Logged in");
				SharedPreferences.Editor editor = prefs.edit();
				
				// The token is saved before CanAutoLogin runs, so a fresh session always meets the
				// AppToken condition. The date and FB_UserID then decide whether to skip the post.
				String AppToken = session.getAccessToken();
				editor.putString("AppToken",AppToken);
				editor.commit();
				
				if (CanAutoLogin())
					LoginToApp();
				else 
				{
					//Show a "Connecting" popup and post the Facebook user to the server
					currentSession = session;
					// currentSession must be set first, because the Me request is built from it.
					RequestFacebookDataAndPostToServer();
				}
				
			} 
			else if (state.isClosed()) 
			{
				Log.e("Facebook","Logged out");
				SharedPreferences.Editor editor = prefs.edit();
				
				// Clearing both values makes CanAutoLogin fail until a new login and post.
				editor.putString("FB_UserID","");
				editor.putString("AppToken","");
				editor.commit();
				
			}
		}
	}
	
	private void RequestFacebookDataAndPostToServer() {

		// Cancelling only dismisses the popup. The request keeps running and still opens
		// MainActivity when the post finishes.
		dialog = ProgressDialog.show(SetupActivity.this, "Facebook", "Connecting", true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		
		
		Request.newMeRequest(currentSession, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
					// The request failed: no user to post
					if (user == null) {
						dialog.dismiss();
						return;
					}
					
					// Writes FB_UserID only when none is stored; an existing ID is kept.
					if (prefs.getString("FB_UserID","").equals(""))
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("FB_UserID",user.getId());
						editor.commit();
					}
					
					JSONObject FB_User = user.getInnerJSONObject();
					
					//Apply the ReceiveUser object
					String GCM = GCMRegistrar.getRegistrationId(getBaseContext());
					// Takes the token from the active session rather than currentSession.
					String access_token = Session.getActiveSession().getAccessToken();
					try {
						FB_User.put("GCM", GCM);
						FB_User.put("access_token", access_token);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					// The object returned by ApplyReceiveUserObject, not FB_User itself, is what
					// gets posted.
					JSONObject oJSON = API.getInstance().ApplyReceiveUserObject(FB_User);
					
					//POST the JSONOut (convert to JSON string)
					String sJSONOut = oJSON.toString();
					
					if (!sJSONOut.equals("")) 
					{
						//POST to server
						PostReceiveUserTask postReceiveUserTask = new PostReceiveUserTask(); 
		                postReceiveUserTask.execute(sJSONOut);
					}
			}
		}).executeAsync(); 
		    
	}
		    
	/**
	 * Posts the user JSON in the background. A response with Error false stamps today's date as
	 * the last submission. onPostExecute opens MainActivity whatever the outcome.
	 */
	private class PostReceiveUserTask  extends AsyncTask<String, Void, Void> 
	{
		protected Void doInBackground(String... params) 
		{
			String sJSONOut = params[0];
			 
			try {
				Log.e("SetupActivity - sJSONOut", "posting ReceiveUser");
				
				String response = API.getInstance().postJSON(prefs, "ReceiveUser", sJSONOut,"");

				// Returns null for an unparseable response, so nothing in the block below runs.
				JSONObject oMessage = getJSONObj(response);
				
				if (oMessage != null) 
				{
					// A reply missing Error or Description throws JSONException; the catch-all
					// below catches it and the date is not stamped.
					boolean bError = oMessage.getBoolean("Error");
					String Description = oMessage.getString("Description");

					if (bError) 
					{
						Log.e("ERROR - PostReceiveUserTask",Description);
						if (Description.equals("NOT AUTHORIZED")) {
						}
					} else 
					{
						LastSubmittedToServer(true);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after every post, successful or not, so the user always
			// reaches MainActivity.
			LoginToApp();
		}
	}	
	    
	    /**
	     * Returns null instead of throwing when the text is not a JSON object; callers must check
	     * for null.
	     */
	    public JSONObject getJSONObj(String jsonResponse) {
	    	JSONObject object= null;
	        try {
	             object = new JSONObject(jsonResponse);
	        } catch (JSONException e) {
	             e.printStackTrace();
	        }
	        return object;
	    }    
	
}
