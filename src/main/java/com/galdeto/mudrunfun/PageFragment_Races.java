/*
 * A page of races that builds two spinners (region and list type) from string arrays, stores their
 * choices in the "prefs" shared preferences, and fetches matching events through the API singleton
 * on background AsyncTasks. SearchEvents reads the stored choices, not the spinners, so every
 * listener writes to prefs before it starts a search. Results come back on the UI thread as one
 * RaceItemFragment per event, added to llListItems. The parsed events are kept in aEvents so that
 * SetupRacePage can later hand the chosen event to the detail page at pager position 2. The
 * bIsSearching flag lets only one search run at a time.
 */
package com.galdeto.mudrunfun;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageFragment_Races extends Fragment {

	JSONObject me;
	SharedPreferences prefs;
	TextView tvErrorMessage;
	/**
	 * Event ID of the row shown first in the last built list, written each time the list is
	 * rebuilt.
	 */
	public int FirstEventIDToLoad = 0;
	boolean bInitRaceFragment = false;
	/**
	 * The next two flags make each spinner listener ignore one selection callback: while a flag is
	 * false, the callback only sets it to true.
	 */
	boolean bFireRaceSpinner = false;
	boolean bFireStateSpinner = false;
	/**
	 * Set when the list-type spinner changes, so the next finished list also calls
	 * LoadFirstRaceWhenReady(true).
	 */
	boolean bSelectionChanged = false;
	/**
	 * True from the start of SearchEvents until two seconds after the search task's onPostExecute;
	 * calls in between are dropped.
	 */
	boolean bIsSearching = false;
	/**
	 * Events of the last successful search, read by SetupRacePage to find an event by ID.
	 */
	JSONArray aEvents;
	Spinner spRaces;
	Spinner spStates;
	ProgressDialog dialog;
	@Override
	public void onResume()
	{
		super.onResume();
		// States must be set up before races, because SetupRaces changes spStates' visibility and
		// would fail on a null spinner.
		SetupStates(true);
		SetupRaces(true);
		bFireStateSpinner = true;
		bFireRaceSpinner = true;
		SearchEvents();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	}

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        myView = inflater.inflate(R.layout.fragment_page_races, container,
                false);
        
        // Both spinners and every search read and write their choices in this preferences file.
        prefs = activity.getSharedPreferences("prefs",Context.MODE_PRIVATE);

        try {
            // Any failure while building the animated loader is ignored, so the view is still
            // returned.
            GifAnimationDrawable gad = new GifAnimationDrawable(getResources().openRawResource(R.raw.runner_medium));
            gad.setOneShot(false);
            imgLoader = (ImageView) myView.findViewById(R.id.imgLoader);
            imgLoader.setImageDrawable(gad);
            gad.setVisible(true, true);
        }catch(Exception ex){}  
        
        Button btnRefresh = (Button) myView.findViewById(R.id.btnRefresh);
	    btnRefresh.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(final View view) {
	        	// Clears the stored result for the current list type and shows the progress dialog
	        	// before searching again.
	        	RefreshRaces(true,false);
	        	
	        }
	    });
	    
        return myView;
    }
    private void SetupStates(boolean bForce)
    {
    
		if(spStates == null || bForce)
		{
			//Create Spinner
			spStates = (Spinner) myView.findViewById(R.id.spStates);
			
			//Create adapter
			Resources res = getResources();
			// The adapter is rebuilt on every forced setup, so the saved selection is looked up
			// again from prefs each time.
			ArrayAdapter<CharSequence> adapter = new PageFragment_Races.CustomArrayAdapter<CharSequence>(getActivity(),res.getStringArray(R.array.states));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spStates.setAdapter(adapter);
			//restore saved selection
		    String stateabbr = prefs.getString("stateabbr", null);
			// With no saved region, "Florida" is stored and selected, and SearchEvents uses the
			// same default.
			if(stateabbr != null) {
			    int spinnerPosition = adapter.getPosition(stateabbr);
			    spStates.setSelection(spinnerPosition);
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("stateabbr", "Florida");
				editor.commit();
			   //set default
			    spStates.setSelection(adapter.getPosition("Florida"));
			}
			
			// The listener is attached in a posted Runnable, so selection calls made above during
			// setup happen before it exists.
			spStates.post(new Runnable() { 
		      public void run() { 
			    	spStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
			    	    @Override
			    	    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			    	    	
			    	    	if(!bFireStateSpinner)
			    	    		bFireStateSpinner = true;
			    	    	else{
				    	    	String stateabbr = parentView.getItemAtPosition(position).toString();
				    	    	String racesmenu = spRaces.getItemAtPosition(spRaces.getSelectedItemPosition()).toString();
				    			//save
				    			SharedPreferences.Editor editor = prefs.edit();
				    			// Putting null removes the entry stored under the current
				    			// list-type title, the same key later given to postJSON, so the
				    			// new region is not served from old data.
				    			editor.putString(racesmenu, null);
				    			editor.putString("stateabbr", stateabbr);
				    			editor.commit();
				    			SearchEvents();
			    	    	}
			    	    }
			
			    	    @Override
			    	    public void onNothingSelected(AdapterView<?> parentView) {
			    	    }
			
			    	});
		      } 
		    }); 
		}    
    }
    private void SetupRaces(boolean bForce)
    {
    	// Only runs when forced or on first use, as with SetupStates.
    	if(spRaces == null || bForce)
    	{
			//Create Spinner
	    	spRaces = (Spinner) myView.findViewById(R.id.spRaces);
	    	
			//Create adapter
			Resources res = getResources();
			ArrayAdapter<CharSequence> adapter = new PageFragment_Races.CustomArrayAdapter<CharSequence>(getActivity(),res.getStringArray(R.array.racesmenu));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spRaces.setAdapter(adapter);
			//restore saved selection
		    String racesmenu = prefs.getString("racesmenu", null);
		    int pos = 0;
			if(racesmenu != null) {
			    pos = adapter.getPosition(racesmenu);
			    spRaces.setSelection(pos);
			} else {
				//set default
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("racesmenu", "Races");
				editor.commit();
				pos = adapter.getPosition("Races");
				spRaces.setSelection(pos);
			}
			// Any saved choice other than the first array item hides the region spinner; the
			// listener below decides this by title instead.
			if(pos > 0)
				spStates.setVisibility(View.GONE);
			else
				spStates.setVisibility(View.VISIBLE);
			
			spRaces.post(new Runnable() { 
		      public void run() { 
				   spRaces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				
				       @Override
				       public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				    	   if(!bFireRaceSpinner)
				    		   bFireRaceSpinner = true;
				    	   else
				    	   {
				    		   // Set before the title check, so a repeated selection of the same
				    		   // title also leaves it true.
				    		   bSelectionChanged = true;
				    		   String racesmenu = spRaces.getItemAtPosition(spRaces.getSelectedItemPosition()).toString();
				    		   String oldracesmenu = prefs.getString("racesmenu", null);
				    		   // Nothing happens unless the title differs from the stored one,
				    		   // which stops repeated callbacks from refreshing again.
				    		   if(racesmenu != null && !racesmenu.equals(oldracesmenu)){
				    			   SharedPreferences.Editor editor = prefs.edit();
					    		   // Stored first because SearchEvents reads the list type from
					    		   // prefs, not from the spinner.
					    		   editor.putString("racesmenu", racesmenu);
					    		   editor.commit();
						    	   // The two personal lists are not filtered by region, so the
						    	   // region spinner is hidden for them.
						    	   if(racesmenu.equals("My Friends Races") || racesmenu.equals("My Races"))
						    		   spStates.setVisibility(View.GONE);
						    	   else
						    		   spStates.setVisibility(View.VISIBLE);
					    		   // Neither clears the stored result nor hides the dialog; a
					    		   // dialog is shown if none is open.
					    		   RefreshRaces(false, false);
				    		   }
				    	   }
				       }
				
				       @Override
				       public void onNothingSelected(AdapterView<?> parentView) {
				       }
				
				   });
		      } 
		    });
    	}
    }
    /**
     * Spinner adapter whose rows use the dropdownlistitem layout, whose root must be a TextView,
     * with the text set in a font from FontFactory.
     */
    static class CustomArrayAdapter<T> extends ArrayAdapter<T> {

        public CustomArrayAdapter(Context ctx, T[] objects){
            super(ctx, R.layout.dropdownlistitem, objects);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent)
        {
            TextView v = (TextView) super.getView(position, convertView, parent);
			v.setTypeface(FontFactory.getInstance().getFont("Viga regular.ttf"));
        	return v;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
        	// Drop-down rows are built through getView, with the same row layout as the closed
        	// spinner; that TextView must carry the android.R.id.text1 id.
        	View view = super.getView(position, convertView, parent);
        	TextView text = (TextView) view.findViewById(android.R.id.text1);
           	text.setTypeface(FontFactory.getInstance().getFont("Viga regular.ttf"));
            return view;
        }
    }
    /**
     * ClearRaces empties the stored value under the current list title before searching; bSilent
     * suppresses the progress dialog.
     */
    public void RefreshRaces(boolean ClearRaces, boolean bSilent)
    {
    	if(ClearRaces)
    	{
			//clear
    		String racesmenu = spRaces.getItemAtPosition(spRaces.getSelectedItemPosition()).toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(racesmenu, "");
			// The reviews list also depends on the stored "Reviews" entry, so that is emptied too.
			if(racesmenu.equals("My Reviews"))
				editor.putString("Reviews", "");
			editor.commit();
    	}

		// Only one dialog is shown at a time; onPostExecute of the search task dismisses it and
		// sets it back to null.
		if(dialog == null && !bSilent)
		{
			dialog = ProgressDialog.show(getActivity(), "MudRunFun", "downloading data and stuff...", true,
					true, new DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
		}
		SearchEvents();    	
    }
	View myView;
	private void SearchEvents()
	{
		//To prevent duplicates
		if(!bIsSearching)
		{
			// Not reset here on success; PostSearchEventsTask resets it two seconds after it
			// finishes.
			bIsSearching = true;
			imgLoader.setVisibility(View.VISIBLE);
			JSONObject oEventsSearchMessage = null;
			//Date
			try {
				Calendar c = Calendar.getInstance(); 
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String sToday = df.format(c.getTime());
				// The calendar now stands three months ahead, which the "My Reviews" branch relies
				// on below.
				c.add( Calendar.MONTH, 3 );
				String sThreeMonthsLater = df.format(c.getTime());
		
				oEventsSearchMessage = API.getInstance().GetSearchEventsReceived(prefs);
				String stateabbr = prefs.getString("stateabbr", "Florida");
				String racesmenu = prefs.getString("racesmenu", "Races");
	      // The list type picks the filters: region plus the next three months, attendance-only
	      // flags with the same range, or past reviews.
	      if(racesmenu.equals("Races"))
	      {
	      	//State, Date Range
		      oEventsSearchMessage.put("State", stateabbr);
		      oEventsSearchMessage.put("AfterDate", sToday);
		      oEventsSearchMessage.put("BeforeDate", sThreeMonthsLater);
	      }
	      else if(racesmenu.equals("My Friends Races"))
	      {
	      	//Friends Attending
	      	// and date range
		      oEventsSearchMessage.put("bFriendsAttendingOnly", true);
		      oEventsSearchMessage.put("AfterDate", sToday);
		      oEventsSearchMessage.put("BeforeDate", sThreeMonthsLater);
	      }
		  else if(racesmenu.equals("My Races"))
	      {
	      	//Attending
		      oEventsSearchMessage.put("bAttendingOnly", true);
		      oEventsSearchMessage.put("AfterDate", sToday);
		      oEventsSearchMessage.put("BeforeDate", sThreeMonthsLater);
	      }
		  else if(racesmenu.equals("My Reviews"))
  	      {
  	    	//date range: past 3 months
  	    	// and State
		      	oEventsSearchMessage.put("BeforeDate", sToday);
		    	oEventsSearchMessage.put("State", stateabbr);
  	      	  	// The calendar already stands at today plus three months, so subtracting six
  	      	  	// months gives today minus three months, for a range of the last three months to
  	      	  	// today.
  	      	  	c.add( Calendar.MONTH, -6 );
  	      	  	String sThreeMonthsAgo = df.format(c.getTime());
  	    	    oEventsSearchMessage.put("AfterDate", sThreeMonthsAgo);
  	        }
	
			        String sJSONOut = oEventsSearchMessage.toString();
			        
			        if(racesmenu.equals("My Reviews"))
			        {
			        	// The reviews call gets only the request's Credentials object; the full
			        	// request is handed on for the event search that follows.
			        	String sJSONOutReviews = oEventsSearchMessage.getJSONObject("Credentials").toString();
			        	new PostGetMyReviewsTask().execute(sJSONOutReviews, sJSONOut);
					 }
					 else
					    //Kick off Async Task
				 	    new PostSearchEventsTask(racesmenu).execute(sJSONOut);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
    
	/**
	 * Fetches the user's reviews, stored under the "Reviews" key, then starts the event search; an
	 * error is only logged, so the events still load.
	 */
	private class PostGetMyReviewsTask extends AsyncTask<String, Void, String> {
		
		public PostGetMyReviewsTask() {
		}
	
		@Override
		protected String doInBackground(String... params) {
			String sJSONOutReviews = params[0];
			String sJSONOutEvents = params[1];

		    
			try {
				//call service
			    String myReviewsResult = API.getInstance().postJSON(prefs,"GetMyReviews",sJSONOutReviews,"Reviews");
			    JSONObject oReviewsMessage = getJSONObj(myReviewsResult);
			    boolean bError = oReviewsMessage.getBoolean("Error");
			    String Description = oReviewsMessage.getString("Description");			    
			    if(bError)
					Log.e("ERROR - PostGetMyReviewsTask", Description);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Passes the event request through to onPostExecute unchanged.
			return sJSONOutEvents; 
		}
	
		@Override
		protected void onPostExecute(String sJSONOut) {
			// The events of the reviews window are kept under "My Reviews", whatever the menu shows now.
	 	    new PostSearchEventsTask("My Reviews").execute(sJSONOut);
		}
	}

	
	 /**
	  * Posts the search request, with _CacheKey as the storage key given to postJSON, and on
	  * success rebuilds the list of race rows on the UI thread.
	  */
	 private class PostSearchEventsTask extends AsyncTask<String, Void, Void> {
		
		String _CacheKey;
		public PostSearchEventsTask(String CacheKey) {
			_CacheKey = CacheKey;
		}
	
		@Override

		protected Void doInBackground(String... params) {
			String sJSONOut = params[0];
			final JSONObject oEventsMessage;
			
			try {
			
				//call service
			    oEventsMessage = getJSONObj(API.getInstance().postJSON(prefs,"SearchEvents",sJSONOut,_CacheKey));
			    boolean bError = oEventsMessage.getBoolean("Error");
			    String Description = oEventsMessage.getString("Description");			    

			    if(bError)
					Log.e("ERROR - PostSearchEventsTask", Description);
			    else
			    {
					// Work from the background thread is handed to the UI thread here; this
					// Runnable is queued before onPostExecute, so the list is built first.
					getActivity().runOnUiThread(new Runnable() {
				        public void run() {
				        	//UI changes must run on the UI thread
				        	try {
				        	MainActivity activity = (MainActivity) getActivity();
				        	if(activity == null)
				        		return;
				        	LinearLayout llListItems = (LinearLayout) myView.findViewById(R.id.llListItems);
				        	// Old rows are removed before new fragments are added, so each search
				        	// replaces the list.
				        	llListItems.removeAllViews();
				        	aEvents = oEventsMessage.getJSONArray("Events");
							String racesmenu = prefs.getString("racesmenu", "Races");
							if(aEvents.length() == 0)
							{
								// Toasts appear only when the races page is the visible pager
								// page.
								if(activity.mViewPager.getCurrentItem() == activity.RacesFragmentNumber)
								{
									if(racesmenu.equals("My Races"))
									    Toast.makeText(getActivity().getApplicationContext(),"No races were found. Click the \"I'm Going\" checkbox any race to add them here."  ,Toast.LENGTH_LONG).show();
									else if(racesmenu.equals("My Friends Races"))
										Toast.makeText(getActivity().getApplicationContext(),"None of your facebook friends clicked the \"I'm Going\" checkbox any races yet."  ,Toast.LENGTH_LONG).show();
								}
							}else
							{
			    	    	  FragmentManager fragmentManager = getChildFragmentManager();
				        	  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				        	    	// add a new fragment
					    	  if(racesmenu.equals("My Reviews"))
					    	  {
					    		if(activity.mViewPager.getCurrentItem() == activity.RacesFragmentNumber)
					    		{
									Toast.makeText(getActivity().getApplicationContext(),"Click on a race and press the \"Save Review\" button to share your review. Hit the phone's back button to cancel.",Toast.LENGTH_LONG).show();
	
					    		}
					    		  // With no stored reviews, an empty array is used, so no row gets
					    		  // a star.
					    		  String myReviewsString = prefs.getString("Reviews", "{ \"Reviews\" : [] }");
						    	  JSONArray aReviews = new JSONObject(myReviewsString).getJSONArray("Reviews");
						    	   //reverse order
					    		  for(int i = aEvents.length() - 1; i >= 0;i--)
					    		  {
					    			    //add fragment
					    		        RaceItemFragment frag = new RaceItemFragment();
					    		        frag.oEventItem = aEvents.getJSONObject(i);
					    		        frag.delegate = PageFragment_Races.this;
					    		        frag.EventID = frag.oEventItem.getInt("EventID");
					    		        frag.bOrangeIfAttending = true;
					    		        //star if this user has already reviewed the race
					    		        if(aReviews.length() > 0){
								        	// Each event is checked against every review, so a row
								        	// is starred if any review has the same EventID.
								        	for(int j = 0; j < aReviews.length();j++)
							        		{
								        	   JSONObject oReview = aReviews.getJSONObject(j);
								        	   int EventID = oReview.getInt("EventID");
								        	   if(EventID == frag.EventID)
								        		   frag.bStar = true;
							        		}
								        }
					    		        //add to page
					    		        fragmentTransaction.add(R.id.llListItems, frag, String.valueOf(frag.EventID));
					    		       
					    		        if(i == aEvents.length() - 1) 
					    		        {   
					    		        	//load first Event automatically later
					    		        	FirstEventIDToLoad = frag.oEventItem.getInt("EventID");
					    		        	bInitRaceFragment = false;
					    		        }
					    		  }
					    	  }
						      else
						      {
						        // Other lists keep server order, so the first row and
						        // FirstEventIDToLoad come from index 0.
						        for(int i = 0; i < aEvents.length();i++)
						        {
			    		           //add fragment
			    		        	RaceItemFragment frag = new RaceItemFragment();
						    		frag.oEventItem = aEvents.getJSONObject(i);
							        frag.delegate = PageFragment_Races.this;
							        frag.EventID = frag.oEventItem.getInt("EventID");
						            //add to page
	
						            fragmentTransaction.add(R.id.llListItems, frag, String.valueOf(frag.EventID));
						            if(i == 0) 
				    		        {   
				    		        	//load first Event automatically later
				    		        	FirstEventIDToLoad = frag.oEventItem.getInt("EventID");
				    		        	bInitRaceFragment = false;
				    		        }
	
						        }
						      }
			        	    	// Runs before the transaction is committed.
			        	    	if(bSelectionChanged){
			        	    		bSelectionChanged = false;
			        	    		activity.LoadFirstRaceWhenReady(true);
			        	    	}
						      //commit and execute
						        fragmentTransaction.commit();
						        // Runs the commit now, so the row fragments are in place before
						        // the loader is hidden and onPostExecute runs.
						        fragmentManager.executePendingTransactions();
						        imgLoader.setVisibility(View.GONE);
				        	}
				        	
				        	} catch (JSONException e) {
				    			e.printStackTrace();
				    		}
				        }
				    });
					
			    }
				    // On an error or an empty list, the code above never hides the loader, so it
				    // is hidden here.
				    if(bError || oEventsMessage.getJSONArray("Events").length() == 0){
					//stop Progress Bar
						getActivity().runOnUiThread(new Runnable() {
					    public void run() {
							imgLoader.setVisibility(View.GONE);
					    }
						});
				    }
			    } catch (Exception e) {
				e.printStackTrace();
			}
				return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			 // Set to null, so that the next refresh shows a new one.
			 if(dialog != null)
			 {
				   dialog.dismiss();
				   dialog = null;
			 }
			 // The two-second delay keeps further searches blocked for a short time after the
			 // results arrive.
			 Handler handler = new Handler(); 
		        handler.postDelayed(new Runnable() { 
		             @Override
					public void run() { 
		            	 bIsSearching = false;
		             } 
		        }, 2000); 
				
				MainActivity activity = (MainActivity) getActivity();
				// null once the page has left its activity
				if(activity != null)
					activity.LoadFirstRaceWhenReady(false);
			}
		}
	/**
	 * Animated loader shown while a search runs, created in onCreateView.
	 */
	ImageView imgLoader;
	@Override
	public void onPause() {
		super.onPause();  // Always call the superclass method first

	}
	
	/**
	 * Passes the event with the given ID from the last search to the detail page at pager position
	 * 2, and sets the event to review only in "My Reviews".
	 */
	public void SetupRacePage(int EventID)
	{
		MainActivity activity = (MainActivity) getActivity();
		int RaceFragmentNumber = 2;
	    // Nothing happens if the detail page is not present.
	    PageFragment_Race frag = (PageFragment_Race)activity.findFragmentByPosition(RaceFragmentNumber);
	    if(frag != null){
	      
	    	// The first event with a matching ID wins; a row that fails to parse is logged and
	    	// skipped.
	    	for (int i = 0; i < aEvents.length(); i++) {
	    		 JSONObject o;
				try {
					o = aEvents.getJSONObject(i);
		    		 if(o.getInt("EventID") == EventID)
		    		 {
		    			 frag.me = o;
		    			 break;
		    		 }
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    	String racesmenu = prefs.getString("racesmenu", "Races");
	    	//Set the event to review
	    	int EventIDToSet = 0;
	    	// Zero means no review target; any other list type clears a previously set one.
	    	if(racesmenu.equals("My Reviews"))
	    		EventIDToSet = EventID;
	
	    	frag.EventIDToReview = EventIDToSet;
	    	frag.setDetails();
	    }
	 }
	 public void ShowRace(int EventID)
	 {
		// The detail page is filled in before the pager moves to it.
		SetupRacePage(EventID);  
		
		MainActivity activity = (MainActivity) getActivity();
		
		
		int RaceFragmentNumber = 2;
		activity.mViewPager.setCurrentItem(RaceFragmentNumber); //go to 2
			
		 
	}
	/**
	 * Returns the parsed object, or null when the response is not valid JSON; the raw response is
	 * logged at error level first.
	 */
	public JSONObject getJSONObj(String jsonResponse)
	{
		JSONObject object = null;
		try {
			Log.e("jsonResponse", jsonResponse);
			object = new JSONObject(jsonResponse);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
