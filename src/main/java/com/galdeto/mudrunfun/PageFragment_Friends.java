/*
 * Shows how many friends are marked as favourites and keeps that list in step with the server.
 * Building the view posts the stored credentials to "GetFavs"; a non-empty reply list is saved
 * under "FriendIDs" in the "prefs" preferences and shown as a count. The Select and Deselect
 * buttons open the friend picker through MainActivity. SetFriendsSelection shows the stored list
 * and starts PostSetFavs, which sends either "FriendIDs" for adding or, when present,
 * "RemoveFriendIDs" for removal, then clears the latter. Network work runs in AsyncTasks and view
 * updates return to the main thread.
 */
package com.galdeto.mudrunfun;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageFragment_Friends extends Fragment {

	/**
	 * Set both from the stored list and, on a background thread, from the GetFavs reply; its
	 * length is the count shown in tvFriends.
	 */
	JSONArray FriendIDs;
	SharedPreferences prefs;
	View myView;
	JSONObject me;
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
   
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Activity a = getActivity();
    myView = inflater.inflate(R.layout.fragment_page_friends, container, false);
    Button btnSelect = (Button) myView.findViewById(R.id.btnSelect);
    btnSelect.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	
            MainActivity a = (MainActivity)getActivity();
            
            // true for Select and false for the Deselect button below; what the flag changes is
            // decided in MainActivity.
            a.startPickerActivity(PickerActivity.FRIEND_PICKER,true);
            	
        }
    });
    Button btnDeselect = (Button) myView.findViewById(R.id.btnDeselect);
    btnDeselect.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	
            MainActivity a = (MainActivity)getActivity();
            
            a.startPickerActivity(PickerActivity.FRIEND_PICKER,false);
            	
        }
    });
    // prefs must be set before GetFavs, because the task reads credentials and stores its results
    // through it.
    prefs = a.getSharedPreferences("prefs",Context.MODE_PRIVATE);
    GetFavs();
    return myView;
}

private void GetFavs()
{
	API oAPI = API.getInstance();
	   // GetFavs sends just the credentials object as the whole body.
	   JSONObject Credentials = oAPI.GetCredentials(prefs);
	   
	   String sJSONOut = Credentials.toString(); 
	   new PostGetFavs().execute(sJSONOut);
} 
public void SetFriendsSelection(FriendPickerApplication application)
{
	  // The stored list replaces FriendIDs and the count only when it is non-empty; PostSetFavs
	  // starts either way.
	  String s = prefs.getString("FriendIDs", "[]");
	  JSONArray array = getJSONArray(s);
	  if(array.length()>0){
		  FriendIDs = array;
		  TextView tvFriends = (TextView) myView.findViewById(R.id.tvFriends);
		  tvFriends.setText(FriendIDs.length()+" Friends");

	  }
	  new PostSetFavs().execute();
}
private class PostGetFavs extends AsyncTask<String, Void, Void> 
{

	
	public PostGetFavs(){}

	@Override
	protected Void doInBackground(String... params) 
	{
		String sJSONOut = params[0];

			try 
			{

				API oAPI = API.getInstance();
				// An empty CacheKey disables caching, so every call goes to the server.
				JSONObject oStringsMessage = getJSONObj(oAPI.postJSON(prefs,"GetFavs",sJSONOut,""));
				
				boolean bError = oStringsMessage.getBoolean("Error");
				String Description = oStringsMessage.getString("Description");
				// Read before the error check, so a reply without a Strings key throws into the
				// catch even when it reports an error.
				FriendIDs = oStringsMessage.getJSONArray("Strings");
				
				if(bError)
				{
					Log.e("ERROR - PostGetFavs", Description);
				}
				else
				{
					// An empty list changes neither the saved preference nor the text, so a
					// previously stored list stays.
					if(FriendIDs.length()>0)
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("FriendIDs", FriendIDs.toString());
						editor.commit();
						// The count text may only change on the UI thread, hence the hop back from
						// doInBackground.
						getActivity().runOnUiThread(new Runnable() {
					          @Override
					          public void run() {
					        	  TextView tvFriends = (TextView) myView.findViewById(R.id.tvFriends);
								  tvFriends.setText(FriendIDs.length()+" Friends");
					          }
					     });
						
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
	protected void onPostExecute(Void arg0) 
	{
		
	}

}
private class PostSetFavs extends AsyncTask<Void, Void, Void> 
{
	public PostSetFavs(){}

	@Override
	protected Void doInBackground(Void... params) 
	{
	   // The mere presence of RemoveFriendIDs switches the request to removal; when it is absent
	   // the full FriendIDs list is sent for adding.
	   String RemoveFriendIDs = prefs.getString("RemoveFriendIDs", null);
	   
	   boolean bAddFavs;
	   if(RemoveFriendIDs==null)
		   bAddFavs = true;
	   else
		   bAddFavs = false;
	   
	   JSONArray FB_UserIDs;
	   if(bAddFavs)
	   {
		   String s = prefs.getString("FriendIDs", "[]");
		   FB_UserIDs = getJSONArray(s);
	   }
	   else
	   {
		   FB_UserIDs = getJSONArray(prefs.getString("RemoveFriendIDs", "[]"));
	   }

	   API oAPI = API.getInstance();
	   JSONObject FavsReceived = oAPI.ReturnFavsReceivedObject(prefs, FB_UserIDs,bAddFavs);
	   try 
		{

			JSONObject oMessage = getJSONObj(API.getInstance().postJSON(prefs,"SetFavs",FavsReceived.toString(),""));
			boolean bError = oMessage.getBoolean("Error");
			String Description = oMessage.getString("Description");

			if(bError)
			{
				Log.e("ERROR - PostSetFavs", Description);
			}
		}
		
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	  

	
	return null;
}

@Override
protected void onPostExecute(Void arg0) 
{
	   SharedPreferences.Editor editor = prefs.edit();
	   // Putting null removes the key, so the next PostSetFavs defaults to adding; this runs after
	   // doInBackground whether or not the post succeeded.
	   editor.putString("RemoveFriendIDs", null);
	   editor.commit(); 
}

}
/**
 * Returns null rather than throwing on unparsable text, which makes the getBoolean calls above
 * throw into their catch blocks.
 */
public JSONObject getJSONObj(String jsonResponse) {

    JSONObject jsonObj = null;
    try {
    	Log.e("jsonResponse",jsonResponse);
        jsonObj = new JSONObject(jsonResponse);
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return jsonObj;
}
/**
 * Same contract for arrays: null when the text is not a JSON array.
 */
public JSONArray getJSONArray(String jsonResponse) {

    JSONArray array = null;
    try {
    	Log.e("jsonResponse",jsonResponse);
    	array = new JSONArray(jsonResponse);
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return array;
}
}
