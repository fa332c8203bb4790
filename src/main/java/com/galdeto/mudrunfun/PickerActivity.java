package com.galdeto.mudrunfun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerActivity extends FragmentActivity {
	
    private FriendPickerFragment friendPickerFragment;
	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
	JSONObject me;
	SharedPreferences prefs;	
	View myView;
	/**
	 * Set by the launching intent: true adds friends to the stored list, false removes them; both
	 * the done handler and the onStart filter read it.
	 */
	boolean bNew;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.pickers);
	        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
	        Bundle args = getIntent().getExtras();
	        // The intent must carry extras; a missing bNew key reads as false, which means remove
	        // mode.
	        this.bNew = args.getBoolean("bNew");
	        FragmentManager manager = getSupportFragmentManager();
	        Fragment fragmentToShow = null;
	        Uri intentUri = getIntent().getData();
	        if (FRIEND_PICKER.equals(intentUri)) {
	        	// A fresh start builds the fragment from the extras; after recreation the fragment
	        	// the manager restored is reused, so the listeners below attach to the live
	        	// instance.
	        	if (savedInstanceState == null) {
	        		friendPickerFragment = new FriendPickerFragment(args);

					
	            } else {
	                friendPickerFragment = (FriendPickerFragment) manager.findFragmentById(R.id.picker_fragment);
	            }
	            friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
	                @Override
	                public void onError(PickerFragment<?> fragment, FacebookException error) {
	                    PickerActivity.this.onError(error);
	                }
	            });
	            friendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
	                @Override
	                public void onDoneButtonClicked(PickerFragment<?> fragment) {
	                	
	                	List<GraphUser> selection;
				        try {
				        	selection = friendPickerFragment.getSelection();

				        	// Stored IDs are strings, and an absent key yields an empty array.
				        	JSONArray OldFriendIDs = new JSONArray(prefs.getString("FriendIDs","[]"));
	
				        	SharedPreferences.Editor editor = prefs.edit();
	
							JSONArray NewFriendIDs;
							JSONArray RemoveFriendIDs;
							NewFriendIDs = new JSONArray();
				            // Add mode example: stored ["1","2"] with user 3 selected gives
				            // ["3","1","2"].
				            if( bNew ){
				        		for (GraphUser u: selection) {
				        			NewFriendIDs.put( String.valueOf(u.getId()) );
				        		}
				        			        		
				        		for( int i = 0; i < OldFriendIDs.length(); i++ ){
				        			NewFriendIDs.put((String) OldFriendIDs.get(i));
				        		}
				            	// Putting null removes the key, so no pending removals remain
				            	// after an add.
				            	editor.putString("RemoveFriendIDs", null );
				        	}else{
				        		// Keeps each stored ID that no selected user matches; with stored
				        		// ["1","2"] and user 2 selected, FriendIDs becomes ["1"] and
				        		// RemoveFriendIDs becomes ["2"].
				        		for( int i = 0; i < OldFriendIDs.length(); i++ ){
				        			String OldID = (String) OldFriendIDs.get(i);
				        			boolean bAdd = true;
					        		for (GraphUser u: selection) {
					        			String id = String.valueOf(u.getId());
					        			if( OldID.equals(id) )
					        				bAdd = false;
					        		}
					        		if( bAdd )
					        			NewFriendIDs.put(OldID);
				        		}
				            	RemoveFriendIDs = new JSONArray();
				            	for (GraphUser u: selection) {
				            		RemoveFriendIDs.put( String.valueOf(u.getId()) );
				        		}
				            	editor.putString("RemoveFriendIDs", RemoveFriendIDs.toString() );
				        	}
				            
				            editor.putString("FriendIDs", NewFriendIDs.toString());

				            // commit writes synchronously, so the saved lists are in place before
				            // the result is returned below.
				            editor.commit();


						} catch (JSONException e) {
							e.printStackTrace();
						}
	                	

	                	// Also reached after a JSONException, so the caller gets RESULT_OK whether
	                	// or not the lists were saved.
	                	PickerActivity.this.setResult(RESULT_OK,null);
	                	PickerActivity.this.finish();

	                }
	            });
	            fragmentToShow = friendPickerFragment;
	            manager.beginTransaction().replace(R.id.picker_fragment, fragmentToShow).commit();

	        } else { // nothing to show.
	            // Any other intent data leaves nothing to pick, so the activity ends cancelled.
	            setResult(RESULT_CANCELED);
	            finish();
	        } 

	}

	@Override
	protected void onStart() {
		super.onStart();
        Uri intentUri = getIntent().getData();
	    if (FRIEND_PICKER.equals(intentUri)) {
   	        try {
    	        final JSONArray FriendIDs = new JSONArray(prefs.getString("FriendIDs", "[]"));
    	        // With no stored IDs no filter is set, so the picker lists every friend in both
    	        // modes.
    	        if( FriendIDs.length() > 0 ){
    	        	// When adding, list only friends not yet stored; when removing, only stored ones.
    				friendPickerFragment.setFilter(new PickerFragment.GraphObjectFilter<GraphUser>() {
                        @Override
                        public boolean includeItem(GraphUser graphObject) {
                        	String thisID = String.valueOf(graphObject.getId());
                        	for( int i = 0; i < FriendIDs.length(); i++ ){
                        		try {
									if( FriendIDs.get(i).equals(thisID) )
										return !PickerActivity.this.bNew;
								} catch (JSONException e) {
									e.printStackTrace();
								}
                        	}
                            // A stored match returns the opposite value above; for example, with
                            // stored ["5"] in add mode, user 5 is hidden and user 7 is shown.
                            return PickerActivity.this.bNew;
                        }
                    });
    	        }
                // Loading comes after setFilter, so the filter is in place when the list is built.
                friendPickerFragment.loadData(false);
    	        
   	        }catch (Exception ex) {
	            onError(ex);
	        }
	    }		
 	}

    private void onError(Exception error) {
        // Shows the message without ending the activity.
        onError(error.getLocalizedMessage(), false);
    }

    /**
     * When finishActivity is true, the activity closes with RESULT_OK once the dialog button is
     * pressed; otherwise the button only dismisses the dialog.
     */
    private void onError(String error, final boolean finishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_dialog_title).
                setMessage(error).
                setPositiveButton(R.string.error_dialog_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (finishActivity) {
                        	PickerActivity.this.finishActivity();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Ends with RESULT_OK and no data, the same result the done button returns.
     */
    private void finishActivity() {
    	PickerActivity.this.setResult(RESULT_OK,null);
    	PickerActivity.this.finish();

    }
}
