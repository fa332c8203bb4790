/*
 * Shows one race as a tappable row. The caller must set oEventItem, EventID, delegate and the two
 * flags before the view is created, because onCreateView reads them directly. onCreateView fills
 * the title and the city, state and date subtitle from the event's JSON. It can colour the title
 * by attendance, swap the carat for a star, and send taps to the delegate. The logo is fetched
 * afterwards by LoadImage through Picasso into the inflated view.
 */
package com.galdeto.mudrunfun;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class RaceItemFragment  extends Fragment {

	/**
	 * Passed unchanged to delegate.ShowRace on tap; it is not read from oEventItem.
	 */
	public int EventID;
	public PageFragment_Races delegate;
	public JSONObject oEventItem;
	public boolean bOrangeIfAttending = false;
	public boolean bStar = false;
	private View myView;
	
	SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) 
	{
		
		myView = inflater.inflate(R.layout.fragment_raceitem, container,false); 
		
		final Handler handler = new Handler();
		// The logo load is deferred 50 ms, until after onCreateView has returned myView, and runs
		// on the thread that created the view, with the view's context: the fragment may be gone.
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			  LoadImage();
		  }
		}, 50);
		
		
		TextView tvEventTitle = (TextView) myView.findViewById(R.id.tvEventTitle);
		TextView tvSubTitle = (TextView) myView.findViewById(R.id.tvSubTitle);
		
		try 
		{
			// When DateStart S and DateEnd E differ, the subtitle reads "City, State - S thru E";
			// equal dates show S alone.
			String sDate = oEventItem.getString("DateStart");
			if (!sDate.equals(oEventItem.getString("DateEnd")))
				sDate = sDate + " thru " + oEventItem.getString("DateEnd");
			
			tvEventTitle.setText(oEventItem.getString("EventTitle"));
			tvSubTitle.setText(oEventItem.getString("City") + ", " + oEventItem.getString("State") + " - " + sDate);
			
		} 
		catch (JSONException e) 
		{
			// A missing key stops the block at that call: a missing DateStart leaves both texts at
			// their layout defaults, while a missing City leaves only the subtitle unset.
			e.printStackTrace();
		}
		
		tvEventTitle.setTypeface(FontFactory.getInstance().getFont("Viga regular.ttf"));
		
		
		
		//Title orange if attending, gray otherwise
		if (bOrangeIfAttending) 
		{   
			try {
				// A missing or non-boolean bAttend throws, and the empty catch leaves the title
				// colour as the layout set it.
				boolean bAttend = oEventItem.getBoolean("bAttend"); 
				if (!bAttend)
					tvEventTitle.setTextColor(getResources().getColor(R.color.lightgray));
				else
					tvEventTitle.setTextColor(getResources().getColor(R.color.mrforange)); 
			} catch (JSONException e) { }
		}
		
		
		myView.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	          // delegate must be non-null by the time the row is tapped.
	          delegate.ShowRace(EventID);
	        }
		});
		
		
		//Show the star instead of the carat
		if (bStar) {
			ImageView imgCarat = (ImageView)myView.findViewById(R.id.imgCarat);
			imgCarat.setVisibility(View.GONE);
			
			ImageView imgStar = (ImageView)myView.findViewById(R.id.imgStar);
			imgStar.setVisibility(View.VISIBLE);
		}
		
		
		return myView;
	}
	
	/**
	 * Needs myView, so it can only run after onCreateView. An empty URL_Image leaves imgLogo
	 * untouched, and a missing key only logs the stack trace.
	 */
	public void LoadImage() {
		
		try {

			ImageView  imgLogo = (ImageView) myView.findViewById(R.id.imgLogo);
			String URL_Image = oEventItem.getString("URL_Image");
			if (!URL_Image.equals("")) {
				Picasso.with(myView.getContext()).load(URL_Image).into(imgLogo);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
	}
	
}
