/*
 * Shows one race, held as the JSON object in me, and lets the user mark attendance or save a star
 * review, which are sent to the app's server through API and to Facebook as Open Graph actions.
 * onCreateView finds the views, and setDetails fills them again on every onResume. setDetails
 * switches between a detail layout and a review layout based on EventIDToReview, and wires the
 * button, star and checkbox listeners once, guarded by EventsRegistered. Each post starts with an
 * active session that has publish_actions, shows progressDialog, runs a background task, and hands
 * the result to a callback that dismisses the dialog and starts the next post. bstars holds the
 * star selection that the star listeners, the loaded review and the posts all share.
 */
package com.galdeto.mudrunfun;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageFragment_Race extends Fragment {
	/**
	 * Built in onCreate with callback, so Facebook session state changes for this page reach
	 * onSessionStateChange.
	 */
	private UiLifecycleHelper uiHelper;
    /**
     * Both permissions are asked for together by requestPublishPermissions, but the listeners only
     * check for publish_actions before posting.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_stream", "publish_actions");
    private static final Uri M_FACEBOOK_URL = Uri.parse("http://m.facebook.com");
    /**
     * Graph paths for the current user's attend and wrote actions in the app's mudrunfun
     * namespace.
     */
    private static final String FB_ATTEND_ACTION_PATH = "me/mudrunfun:attend";
    private static final String FB_WRITE_ACTION_PATH = "me/mudrunfun:wrote";
    /**
     * Tags the permission request so its activity result can be matched to this request.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;   
	
	/**
	 * The race on screen. setDetails and every listener read its keys, and getString or getBoolean
	 * throws JSONException for a missing key, which ends setDetails at that point.
	 */
	JSONObject me;
	View myView;
	TextView tvEventTitle, tvDate2, tvPromo2, tvKidsCourse2, tvAddress2, tvDescription;
	Button btnWebsite, btnMap, btnSave;
	EditText etReview;
	LinearLayout llFavs;
	CheckBox cbGoing;
	SharedPreferences prefs;
	/**
	 * Filled in onCreateView in order, from index 0 for the first star to 4 for the fifth; bstars
	 * says which of them are selected.
	 */
	ImageView[] stars = new ImageView[5];
    private ProgressDialog progressDialog;
	ImageView imgLogo;
	
	/**
	 * Sends every session change to onSessionStateChange, whose body is empty.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
	/**
	 * Set to true when a post had to stop and ask for publish permission; that click sends
	 * nothing.
	 */
	boolean pendingPost = false;
	
	/**
	 * Above zero, setDetails shows the review layout and preloads the saved review for this event
	 * ID; zero or below shows the normal detail layout.
	 */
	int EventIDToReview = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper needs the activity and the status callback before the lifecycle call is
        // forwarded to it.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }	
    
	public void setDetails() {
		// Nothing is shown while me is null.
        try {
            if (this.me != null) {
            	tvEventTitle.setText(this.me.getString("EventTitle"));
            	String sDateStart = this.me.getString("DateStart");
            	String sDateEnd = this.me.getString("DateEnd");
            	// Identical dates show once; otherwise both are joined, so A and B become "A thru
            	// B".
            	if (sDateStart.equals(sDateEnd)) {
            		tvDate2.setText(sDateStart);
            	} else {
            		tvDate2.setText(sDateStart + " thru " + sDateEnd);
            	}
            	String sPromocode = this.me.getString("Promocode");
            	String sPromocodeDesc = this.me.getString("PromocodeDesc");
            	// The promo line shows "No" when there is no code, "Yes" when there is a code with
            	// no description, and otherwise the description.
            	if (sPromocode.equals("")) {
            		tvPromo2.setText("No");
            	} else {
            		if (sPromocodeDesc.equals("")) {
                		tvPromo2.setText("Yes");
            		} else {
                		tvPromo2.setText(sPromocodeDesc);
            		}
            	}
            	// An attending user sees the code itself in place of the description; for example,
            	// code X with bAttend true shows X.
            	if (!(this.me.getString("Promocode").equals(""))) {
            		if (this.me.getBoolean("bAttend")) {
            			tvPromo2.setText(this.me.getString("Promocode"));
            		}
            	}
            	if (this.me.getBoolean("bHasKidsCourse")) {
            		tvKidsCourse2.setText("Yes");
            	} else {
            		tvKidsCourse2.setText("No");
            	}             	
            	String address = this.me.getString("Address") + "\n";
            	String CountryID = this.me.getString("CountryID");
            	// US and blank countries get "City, State" plus the zip when it is not empty; any
            	// other country gets "City, Province" and no zip.
            	if (CountryID.equals("US") || CountryID.equals("")) {
            		address += this.me.getString("City") + ", " + this.me.getString("State");
            		String zipcode = this.me.getString("Zipcode");
            		if (!zipcode.equals("")) {
            			address += " " + zipcode;
            		}
            	} else {
            		address += this.me.getString("City") + ", " + this.me.getString("Province");
            	}
            	tvAddress2.setText(address);
            	tvDescription.setText(this.me.getString("Description"));
            	// The listener is off while the race's own value is shown, so nothing is posted.
            	cbGoing.setOnCheckedChangeListener(null);
            	cbGoing.setChecked(this.me.getBoolean("bAttend"));
            	cbGoing.setOnCheckedChangeListener(goingListener);

            	
            	// Default selection of three out of five stars. If no saved review matches below,
            	// this is what GetStars reports when the user taps no star.
            	bstars[0] = true;
            	bstars[1] = true;
            	bstars[2] = true;
            	bstars[3] = false;
            	bstars[4] = false;
    			// Each star is redrawn from bstars; the drawable is cleared first and then set to
    			// the filled or outline image.
    			for (int j=0; j<=4; j++) {
    				ImageView img = stars[j];
    				img.setImageDrawable(null);
    				if (bstars[j]) { // SHOW SELECTED
    					img.setImageResource(R.drawable.star);
    				} else { // SHOW UNSELECTED STAR
    					img.setImageResource(R.drawable.staroutline);
    				}
    				img.invalidate();
    			}            	
            	etReview.setText("");
            	// Review layout: the review box and Save are shown, and the logo, favourites,
            	// checkbox, detail rows and description are hidden.
            	if (EventIDToReview>0) { // WE ARE GOING TO REVIEW THIS RACE
            		this.myView.findViewById(R.id.llReview).setVisibility(View.VISIBLE);
            		btnSave.setVisibility(View.VISIBLE);
            		
            		imgLogo.setVisibility(View.GONE);
            		this.myView.findViewById(R.id.llFavs).setVisibility(View.GONE);
            		this.myView.findViewById(R.id.cbGoing).setVisibility(View.GONE);
            		this.myView.findViewById(R.id.rl1).setVisibility(View.GONE);
            		this.myView.findViewById(R.id.rl2).setVisibility(View.GONE);
            		this.myView.findViewById(R.id.rl3).setVisibility(View.GONE);
            		this.myView.findViewById(R.id.rl4).setVisibility(View.GONE);
            		this.myView.findViewById(R.id.rl6).setVisibility(View.GONE);
            		this.myView.findViewById(R.id.rl7).setVisibility(View.GONE);
            		tvDescription.setVisibility(View.GONE);
            		
            		
            		// The cache is an object holding a "Reviews" array, with an empty array as the
            		// default. A parse error here jumps to the outer catch and skips the listener
            		// registration further down.
            		JSONObject reviewsObject = new JSONObject(prefs.getString("Reviews", "{ \"Reviews\" : []}"));
        			JSONArray reviews = reviewsObject.getJSONArray("Reviews");
        			if (reviews.length()>0) {
        				for(int t=0; t< reviews.length(); t++) {
        					JSONObject review = reviews.getJSONObject(t);
        					// The first review with this EventID wins. Star j is filled when j <
        					// nStars, so 4 fills indexes 0 to 3, 0 fills none, and any value above
        					// 5 fills all five.
        					if (review.getInt("EventID") == EventIDToReview) { // FOUND IT
        						int nStars = review.getInt("Stars");
        						String sReview = review.getString("Review");
        		            	for (int j=0; j<=4; j++) {
        		    				ImageView img = stars[j];
        		    				img.setImageDrawable(null);
        		    				if (j<nStars) { // SHOW SELECTED
        		    					img.setImageResource(R.drawable.star);
        		    					bstars[j] = true;
        		    				} else { // SHOW UNSELECTED STAR
        		    					img.setImageResource(R.drawable.staroutline);    		    					
        		    					bstars[j] = false;
        		    				}
        		    				img.invalidate();
        		    			}
        		            	etReview.setText(sReview);
        		            	break;
        					}
        				}
        			}
        			
            	} else {
            		
            		// Detail layout: the review box and Save are hidden, and the logo, favourites
            		// and detail rows are shown.
            		this.myView.findViewById(R.id.llReview).setVisibility(View.GONE);
            		btnSave.setVisibility(View.GONE);
            		
            		
            		imgLogo.setVisibility(View.VISIBLE);         
            		String URL_Image = this.me.getString("URL_Image");
            		LoadImage(URL_Image, ((ImageView)myView.findViewById(R.id.imgLogo)));
            		

            		// Favs holds Facebook user IDs; an empty array hides the whole favourites row.
            		JSONArray aFavs = this.me.getJSONArray("Favs");
            		
            		if (aFavs.length()==0) {
            			llFavs.setVisibility(View.GONE);
            		} else {
                		llFavs.setVisibility(View.VISIBLE);
                    	 
                		// Slots imgFav1 to imgFav6 are looked up by name, and slot j is 1-based,
                		// so it shows aFavs[j-1]. With two IDs, slots 1 and 2 show pictures and
                		// slots 3 to 6 are hidden; any IDs past the sixth are not shown.
                		for(int j=1; j<=6; j++) {
	                		int ResourceID = getResources().getIdentifier("imgFav" + j, "id", "com.galdeto.mudrunfun");
	                		ImageView img = (ImageView)myView.findViewById(ResourceID);
                			if (aFavs.length()>=j) {
                				
	                			String FB_UserID = aFavs.getString(j-1);
	                			
	                			// The Graph API profile picture for that user ID, loaded by
	                			// Picasso.
	                			String URI = "https://graph.facebook.com/" + FB_UserID + "/picture";
	                        	LoadImage(URI, img);
	                			
	                			img.setVisibility(View.VISIBLE);
	                		} else {
	                			img.setVisibility(View.GONE);
	                		}
                		}
            		}
            		
            		
            		
                	this.myView.findViewById(R.id.cbGoing).setVisibility(View.VISIBLE);
            		this.myView.findViewById(R.id.rl1).setVisibility(View.VISIBLE);
            		this.myView.findViewById(R.id.rl2).setVisibility(View.VISIBLE);
            		this.myView.findViewById(R.id.rl3).setVisibility(View.VISIBLE);
            		this.myView.findViewById(R.id.rl4).setVisibility(View.VISIBLE);
            		this.myView.findViewById(R.id.rl6).setVisibility(View.VISIBLE);
            		this.myView.findViewById(R.id.rl7).setVisibility(View.VISIBLE);
            		tvDescription.setVisibility(View.VISIBLE);
            	}

            	// Listeners are attached only on the first pass that gets this far; later calls
            	// from onResume skip this block and keep the same listeners.
            	if (!EventsRegistered) {
                	EventsRegistered = true;
                	
                	for (int i=0; i<=4; i++) {
                		SetStar(i);
                	}
                	
                	btnSave.setOnClickListener(new View.OnClickListener() {
                	
                        @Override
                        public void onClick(View v) {

                        	// Without an open session the click does nothing.
                        	Session session = Session.getActiveSession();
                            if (session != null && session.isOpened()) {
                                // Check for publish permissions    
                                List<String> permissions = session.getPermissions();
                                if (!permissions.contains("publish_actions")) {
                                    pendingPost = true;
                                    requestPublishPermissions(session);
                                } else {
                                	// The dialog can be cancelled by the user. Otherwise it stays
                                	// until PostReviewReceivedTask or onPostWriteActionResponse
                                	// dismisses it.
                                	progressDialog = ProgressDialog.show(getActivity(), "Facebook", "...is working...", true, true, new DialogInterface.OnCancelListener() {
                                		@Override
                                		public void onCancel(DialogInterface dialog) {
                                			dialog.dismiss();
                                		}
                                	});

                                	// Counting bstars gives the rating because every path that
                                	// sets bstars selects a prefix of the stars.
                                	int nStars = GetStars();
                                	String sReview = etReview.getText().toString();
                                	
                                	// Stays 0 when the race has no EventID, and that 0 is what
                                	// gets posted.
                                	int EventID = 0;
                    	        	try {
                    					EventID = PageFragment_Race.this.me.getInt("EventID");
                    				} catch (JSONException e) {
                    					e.printStackTrace();
                    				}
                    	        	
                                	// The server call runs in PostReviewReceivedTask. Its result
                                	// decides whether a Facebook write action follows.
                                	JSONObject oReviewReceived = API.getInstance().ReturnReviewReceiveObject(prefs, String.valueOf(EventID), nStars, sReview, "");
                	        		new PostReviewReceivedTask().execute(oReviewReceived.toString());                                	
                                    
                                }
                            }                  	
                        }
                    });                 	
                	
                	btnMap.setOnClickListener(new View.OnClickListener() {
                    	
                        @Override
                        public void onClick(View v) {
                        	// Removes the newline and every "tba " or "TBA " before the address is
                        	// used as a map search.
                        	String address = tvAddress2.getText().toString().replace("\n", "").replace("tba ", "").replace("TBA ", "");
                      	    try {

                    		    // A geo URI at 0,0 with a q query lets a maps app search the
                    		    // encoded address; UTF-8 is always supported, so the catch is not
                    		    // expected to run.
                    		    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s", URLEncoder.encode(address, "UTF-8")))));

                      	    } catch (UnsupportedEncodingException e) {
                      	    	e.printStackTrace();
                      	    }   
                        	
                        }
                    });    
                	
                	btnWebsite.setOnClickListener(new View.OnClickListener() {
                    	
                        @Override
                        public void onClick(View v) {
                        	try {
			 					// A blank or all-space website shows a toast and opens nothing.
			 					String website = PageFragment_Race.this.me.getString("Website").trim();
			 					if (website.equals("")) {
					        		Toast.makeText(getActivity().getApplicationContext(), "Hmm.. this races hasn't given us their website.", Toast.LENGTH_LONG).show();
			 					} else {
				 					if (!website.contains("http")) {
				 						website = "http://" + website;
				 					}
		 							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
			 					}
								
			 				} catch (JSONException e) {
			 					e.printStackTrace();
			 				}	 				
                        }
                    });                 	                	
                	
                	
                	// Kept in goingListener so setDetails can detach it while setting the checkbox
                	// and then attach it again.
                	cbGoing.setOnCheckedChangeListener(goingListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		 				   // Checking the box shows the real promo code straight away, before
		 				   // anything is posted.
		 				   if ( isChecked == true ) {
		 					   // SHOW PROMOCODE
		 					   try {
								tvPromo2.setText(PageFragment_Race.this.me.getString("Promocode"));
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
		 					   
		 					   // POST ATTEND ACTION TO FACEBOOK
	                            Session session = Session.getActiveSession();
	                            // With no open session, checking the box posts nothing, either to
	                            // Facebook or to the server.
	                            if (session != null && session.isOpened()) {
	                                // Check for publish permissions    
	                                List<String> permissions = session.getPermissions();
	                                if (!permissions.contains("publish_actions")) {
	                                    pendingPost = true;
	                                    requestPublishPermissions(session);
	                                } else {
	                                	// This four-argument ProgressDialog.show makes a dialog
	                                	// the user cannot cancel; onPostAttendActionResponse
	                                	// dismisses it.
	                                	progressDialog = ProgressDialog.show(getActivity(), "", "Facebook is working...", true);
		 							   // executeAndWait blocks, so the Graph request runs in
		 							   // doInBackground, and the result is handled on the UI
		 							   // thread in onPostExecute.
		 							   AsyncTask<Void, Void, Response> task = new AsyncTask<Void, Void, Response>() {
		 							  
		 								   @Override
		 								   protected Response doInBackground(Void... voids) {
		 									   Response response = null;
		 									   AttendAction attendAction = GraphObject.Factory.create(AttendAction.class);
		 					 				   try {
		 					 					   
		 					 					   // The race object carries URL_Race as its url, plus
		 					 					   // image, dates and location. Dates are joined as in
		 					 					   // setDetails, and location always uses State, even
		 					 					   // for races outside the US.
		 					 					   String URL = PageFragment_Race.this.me.getString("URL_Race");
		 					 					   MudRunGraphObject race = GraphObject.Factory.create(MudRunGraphObject.class);
		 					 					   race.setUrl(URL);	
		 										   
		 					 					   String DateStart = PageFragment_Race.this.me.getString("DateStart");
		 					 					   String DateEnd = PageFragment_Race.this.me.getString("DateEnd");
		 					 					   String City = PageFragment_Race.this.me.getString("City");
		 					 					   String State = PageFragment_Race.this.me.getString("State");
		 					 					   
		 					 					   if (!DateStart.equals(DateEnd)) {
		 					 						   DateStart += " thru " + DateEnd;
		 					 					   }
		 					 					   City += ", " + State;
		 					 					   
		 					 					   race.setProperty("image", PageFragment_Race.this.me.getString("URL_Image"));
		 					 					   race.setProperty("dates", DateStart);
		 					 					   race.setProperty("location", City);
		 					 					   
		 					 					   attendAction.setMudRun(race);

		 					 					   Request request = new Request(Session.getActiveSession(), FB_ATTEND_ACTION_PATH, null, HttpMethod.POST);
		 										   request.setGraphObject(attendAction);
		 										   // If a race key is missing, the JSONException skips
		 										   // the request and response stays null.
		 										   response = request.executeAndWait();
		 									
		 									} catch (JSONException e) {
		 										e.printStackTrace();
		 									}		 							   
		 									   
		 									   return response;
		 								   }
		 								   @Override
		 								   protected void onPostExecute(Response response) {
		 									   onPostAttendActionResponse(response);
		 								   }
		 								   
		 							  
		 							   };
		 							  
		 							   task.execute();	                                	
	                                    
	                                }
	                            }	 					   

		 					   
		 				   } else {
		 					   // Unchecking does not go to Facebook and skips the session check:
		 					   // it updates the cached race and tells the server going=false with
		 					   // an empty Facebook ID.
		 					   PrePostAttend(false, "");
		 				   }
		 			}
		 		});
                	
            	}
            	// Logs the whole race JSON at error level each time the details are shown.
            	Log.e("me",this.me.toString());
            }
        } catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The hosting activity must be MainActivity; it provides both the preferences and the
		// first-race load.
		MainActivity activity = (MainActivity) getActivity();
		
		myView = inflater.inflate(R.layout.fragment_page_race, container, false);
		
		btnSave = (Button)myView.findViewById(R.id.btnSave);
		tvEventTitle = (TextView)myView.findViewById(R.id.tvEventTitle);
		tvDate2 = (TextView)myView.findViewById(R.id.tvDate2);
		tvPromo2 = (TextView)myView.findViewById(R.id.tvPromo2);
		tvKidsCourse2 = (TextView)myView.findViewById(R.id.tvKidsCourse2);
		tvAddress2 = (TextView)myView.findViewById(R.id.tvAddress2);
		btnWebsite = (Button)myView.findViewById(R.id.btnWebsite);
		btnMap = (Button)myView.findViewById(R.id.btnMap);
		tvDescription = (TextView)myView.findViewById(R.id.tvDescription);
		etReview = (EditText)myView.findViewById(R.id.etReview);
		cbGoing = (CheckBox)myView.findViewById(R.id.cbGoing);
		llFavs = (LinearLayout)myView.findViewById(R.id.llFavs);
		
		// The same "prefs" file holds the Races and Reviews caches and is passed to every API
		// call.
		prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);	
		
		stars[0] = (ImageView)myView.findViewById(R.id.btnStar1);
		stars[1] = (ImageView)myView.findViewById(R.id.btnStar2);
		stars[2] = (ImageView)myView.findViewById(R.id.btnStar3);
		stars[3] = (ImageView)myView.findViewById(R.id.btnStar4);
		stars[4] = (ImageView)myView.findViewById(R.id.btnStar5);

		imgLogo = (ImageView)myView.findViewById(R.id.imgLogo);
		
		// Called after the views are found, so the details it triggers have views to fill.
		activity.LoadFirstRaceWhenReady(false);		
		return myView;
	}
    
    /**
     * Selection state for the five stars; every path that writes it keeps it as a run of trues
     * followed by falses.
     */
    boolean[] bstars = new boolean[5];
    boolean EventsRegistered = false;
    /**
     * Null until the first registration, so the first pass through setDetails attaches null at the
     * reattach step and then attaches the real listener further down.
     */
    CompoundButton.OnCheckedChangeListener goingListener;
    
    /**
     * Counts the selected stars, so the result ranges from 0 to 5.
     */
    private int GetStars() {
    	int nStars=0;
    	for (int i=0; i<=4; i++) {
    		if (bstars[i]) nStars++;
    	}
    	return nStars;
    }
    
    /**
     * Tapping star index i selects stars 0 to i and clears the rest; tapping the third star (index
     * 2) gives a rating of three. No tap can bring the rating to zero.
     */
    private void SetStar(final int index) {
    	stars[index].setOnClickListener(new View.OnClickListener() {
		
    		@Override
    		public void onClick(View v) {
				for (int j=0; j<=4; j++) {
    				ImageView img = stars[j];
    				img.setImageDrawable(null);
    				if (j<=index) { // SHOW SELECTED
    					img.setImageResource(R.drawable.star);
    					bstars[j] = true;
    				} else { // SHOW UNSELECTED STAR
    					img.setImageResource(R.drawable.staroutline);
    					bstars[j] = false;
    				}
    				img.invalidate();
    			}
    		}
		});    	
    }     
     
    
	/**
	 * Does nothing for a null view. Picasso loads asynchronously, and an exception thrown while
	 * the load starts is logged and dropped.
	 */
	public void LoadImage(String URI, ImageView img) {
			try {
				if (img != null) {

					Picasso.with(getActivity()).load(URI).into(img);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

	}	    
    
	
	/**
	 * Returns null when the text is not valid JSON. The tasks then call getBoolean on null, and
	 * their generic catch logs the error and drops it.
	 */
	public JSONObject getJSONObj(String jsonResponse) {
		
		JSONObject object;
		try {
			Log.e("jsonResponse",jsonResponse);
			object = new JSONObject(jsonResponse);
		} catch (JSONException e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}    
  
    @Override
    public void onResume() {
        super.onResume();
        setDetails(); // whenever user returns to this page... reshow details
    }

    

    /**
     * Sends the review to "Review/MudRun". On success it caches the reply, refreshes the races
     * page and returns the reply's Description, which onPostExecute uses as the review URL for
     * Facebook.
     */
    private class PostReviewReceivedTask extends AsyncTask<String, Void, String> {
		
    	public PostReviewReceivedTask() {
		}
    	
    	@Override
		protected String doInBackground(String... params) {
			
			String sJSONOut = params[0];
			
			try {
				String response = API.getInstance().postJSON(prefs, "Review/MudRun", sJSONOut, "");
				
				JSONObject oMessage = getJSONObj(response);

				boolean bError = oMessage.getBoolean("Error");
				String Description = oMessage.getString("Description");
				if (!bError) {
					
					SharedPreferences.Editor editor = prefs.edit();
					// Stores the whole server reply; setDetails later reads its "Reviews" array to
					// preload reviews.
					editor.putString("Reviews", oMessage.toString());
					editor.commit();
					
					final MainActivity activity = (MainActivity) getActivity();
					// Views must be touched on the UI thread; position 1 holds the races list, and
					// it is refreshed only if that fragment exists.
					activity.runOnUiThread(new Runnable() {
		                public void run() {
		                	int RacesFragmentNumber = 1;
		                    PageFragment_Races frag = (PageFragment_Races) activity.findFragmentByPosition(RacesFragmentNumber);
		                    if (frag!=null) {
		                        frag.RefreshRaces(false, true);
		                    }
		                	
		                }
		            });	

			        return Description;
				} else {
					Log.e("ERROR - PostReviewReceivedTask", Description);
				}
			} catch (JSONException je) {
				je.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Server errors and exceptions both end here, and the empty string tells onPostExecute
			// to skip Facebook.
			return "";
		}		
		
		@Override
		protected void onPostExecute(final String URL_Review) {
			// With no review URL, no Facebook post follows, so the dialog is closed here and the
			// page is left at once.
			if (URL_Review.equals("")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // null once the page has left its activity
                if (getActivity() != null)
                	getActivity().onBackPressed();
			} else {
				// Posts the wrote action in the background; onPostWriteActionResponse then closes
				// the dialog and leaves the page.
				AsyncTask<Void, Void, Response> task = new AsyncTask<Void, Void, Response>() {

					@Override
					protected Response doInBackground(Void... voids) {
						WriteAction writeAction = GraphObject.Factory.create(WriteAction.class);
						ReviewGraphObject review = GraphObject.Factory.create(ReviewGraphObject.class);
						
						// Reads bstars when this background step runs, not when Save was tapped.
						int nStars = GetStars();
						review.setUrl(URL_Review);
						review.setProperty("stars", nStars);
						review.setProperty("fb:explicitly_shared", true);
						writeAction.setReview(review);
						
						Request request = new Request(Session.getActiveSession(), FB_WRITE_ACTION_PATH, null, HttpMethod.POST);
						request.setGraphObject(writeAction);
						return request.executeAndWait();
					}
					@Override
					protected void onPostExecute(Response response) {
						onPostWriteActionResponse(response);
					}
				};

				task.execute();				
			}
		}
    }    
    
    
    /**
     * Sends the attendance record to "Attend/MudRun"; a server error is only logged, and the
     * screen is not updated.
     */
    private class PostAttendReceivedTask extends AsyncTask<String, Void, Void> {
		
    	public PostAttendReceivedTask() {
		}
    	
    	@Override
		protected Void doInBackground(String... params) {
			
			String sJSONOut = params[0];
			
			try {
				String response = API.getInstance().postJSON(prefs, "Attend/MudRun", sJSONOut, "");
				
				JSONObject oMessage = getJSONObj(response);

				boolean bError = oMessage.getBoolean("Error");
				String Description = oMessage.getString("Description");
				if (bError) {
					Log.e("ERROR - PostAttendReceivedTask", Description);
				}
			} catch (JSONException je) {
				je.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}		
		
		@Override
		protected void onPostExecute(Void v) {
		}
    }
	
	
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    }


    /**
     * The server is told about the attendance only when Facebook returned an action ID. Otherwise
     * neither the Races cache nor the server changes, though the checkbox stays checked.
     */
    private void onPostAttendActionResponse(Response response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }	    	
    	// Reads the box as it is now, after the background post, not as it was when it was tapped.
    	boolean going = cbGoing.isChecked();
        // response is null when a race field was missing and nothing was sent
        PostResponse postResponse = response == null ? null : response.getGraphObjectAs(PostResponse.class);
        if (postResponse != null && postResponse.getId() != null) {
            String FacebookObjID = postResponse.getId();
            PrePostAttend (going, FacebookObjID);
        }    	
    }
    /**
     * Once the dialog is dismissed, the page is left without checking whether the Facebook post
     * succeeded.
     */
    private void onPostWriteActionResponse(Response response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }	    	
        PostResponse postResponse = response.getGraphObjectAs(PostResponse.class);
        if (getActivity() != null)
        	getActivity().onBackPressed();
    }    
    
	/**
	 * Updates the cached Races list, then sends the attendance to the server. A JSON error in the
	 * cache is ignored, and the server post still runs; EventID is 0 when the race lacks it.
	 */
	private void PrePostAttend (boolean going, String FacebookObjID) {
		int EventID = 0;
		try {
			EventID = me.getInt("EventID");
		
			// UPDATE REGULAR RACE
			String Races = prefs.getString("Races", "");
			if (!Races.equals("")) {
				JSONObject oRaces = new JSONObject(Races);
				JSONArray races = oRaces.getJSONArray("Events");
				for(int i=0; i< races.length(); i++) {
					JSONObject event = (JSONObject) races.get(i);
					if (event.getInt("EventID") == EventID) {
						event.put("bAttend", going);
						
						// Only the first race with this EventID is changed, and the whole answer is
						// written back.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("Races", oRaces.toString());
						editor.commit();
						
						break;
					}
				}
			}
		} catch (JSONException e1) {
		}

		JSONObject oAttend = API.getInstance().ReturnAttendReceiveObject(prefs, String.valueOf(EventID), going, FacebookObjID);
		new PostAttendReceivedTask().execute(oAttend.toString());		
	}
	
	    /**
	     * The SDK's GraphObject proxy backs these getters and setters with JSON properties named
	     * after the methods.
	     */
	    private interface AttendAction extends OpenGraphAction {
	        public MudRunGraphObject getMudRun();
	        public void setMudRun(MudRunGraphObject mudRun);
	    }
	    private interface WriteAction extends OpenGraphAction {
	        public ReviewGraphObject getReview();
	        public void setReview(ReviewGraphObject review);
	    }
	    
	    // This interface defines the graph object interface for the Mud Run Open Graph object
	    private interface MudRunGraphObject extends GraphObject {
	        public String getId();
	        public void setId(String id);
	        public String getUrl();
	        public void setUrl(String url);
	    }
	    // This interface defines the graph object interface for the Review Open Graph object
	    private interface ReviewGraphObject extends GraphObject {
	        public String getId();
	        public void setId(String id);
	        public String getUrl();
	        public void setUrl(String url);
	    }
	    // This interface defines the graph object interface for the result from posting
	    // It will have an ID property that we can use for linking to the result
	    private interface PostResponse extends GraphObject {
	        public String getId();
	    }
	    
	   /**
	    * Asks for both publish permissions through this fragment, so the result is tagged with
	    * REAUTH_ACTIVITY_CODE; a null session does nothing.
	    */
	   private void requestPublishPermissions(Session session) {
	        if (session != null) {
	            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS)
	                    .setRequestCode(REAUTH_ACTIVITY_CODE);
	            session.requestNewPublishPermissions(newPermissionsRequest);
	        }
	    }	    
    
}
