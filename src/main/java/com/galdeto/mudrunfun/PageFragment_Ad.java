/*
 * Fills the home page image slot: the bundled tip the first time the view is built, then a server
 * ad on later builds. The first-run check uses the "tip" key in the "prefs" preferences. Later
 * builds start GetAdTask, which GETs the ad description off the UI thread and parses it with
 * getJSONObj. It then posts back to the ImageView, which loads the image with Picasso and makes a
 * tap open the ad link in a browser.
 */
package com.galdeto.mudrunfun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFragment_Ad extends Fragment {

ImageView ad;
SharedPreferences prefs;
View myView;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Activity a = getActivity();
   
    myView = inflater.inflate(R.layout.fragment_page_ad, container, false);
    ad = (ImageView) myView.findViewById(R.id.ad);
    prefs = a.getSharedPreferences("prefs",Context.MODE_PRIVATE);
    //show the tip on first run, an ad afterwards
    if(prefs.getString("tip", "").equals("")){
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("tip", "tip");
	    editor.commit();
	    Picasso.with(getActivity()).load(R.drawable.tip).into(ad);
    }
    else{
    	// A relative path, so getURL prefixes it with the API base.
    	new GetAdTask().execute("GetAd/Home/ALL");
    }
    return myView;
}
private class GetAdTask extends AsyncTask<String, Void, Void> 
{

	
	public GetAdTask(){}

	@Override
	protected Void doInBackground(String... params) 
	{
		String URI = params[0];

			try 
			{

				API oAPI = API.getInstance();
				// Unparsable text makes getJSONObj return null, the getString calls then throw
				// into the catch below and the slot stays empty; a missing URI_Image or URI_Link
				// key ends the same way.
				JSONObject oAdMessage = getJSONObj(oAPI.getURL(URI));
				
				final String URI_Image  = oAdMessage.getString("URI_Image");
				final String URI_Link = oAdMessage.getString("URI_Link");
				// Posted through the view: once the fragment is gone, getActivity() is null
				ad.post(new Runnable() {
			          @Override
			          public void run() {
			        	  	Picasso.with(ad.getContext()).load(URI_Image).into(ad);
			        	  	// The click listener is attached only after a successful fetch, so the
			        	  	// first-run tip image has no tap action.
			        	  	ad.setOnClickListener(new View.OnClickListener() {
		            		      @Override
		            		      public void onClick(View v) {
		            		         
		            		            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_Link));
		            		            startActivity(browserIntent);
		            		      }
		            		 });
			          }
			     });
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
/**
 * Logs the raw reply and returns null instead of throwing when the text is not a JSON object.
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
}
