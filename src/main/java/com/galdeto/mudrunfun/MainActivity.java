/*
 * Hosts the four pages in a ViewPager whose FragmentPagerAdapter creates each fragment on demand.
 * findFragmentByPosition finds a page the adapter has already made. LoadFirstRaceWhenReady fills
 * the race page from the races page. The friend picker is started for a result, and
 * onActivityResult passes that result to the friends page.
 */
package com.galdeto.mudrunfun;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Main screen: four pages in a ViewPager. 0 home, 1 races, 2 race, 3 friends.
 */
public class MainActivity extends FragmentActivity {

	public ViewPager mViewPager;
	public int RacesFragmentNumber = 1;
	private static final int RaceFragmentNumber = 2;
	private static final int FriendsFragmentNumber = 3;
	private static final int PICK_FRIENDS_ACTIVITY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
	}

	/**
	 * Returns the page's fragment at that position, or null while it isn't made.
	 */
	public Fragment findFragmentByPosition(int position)
	{
		// FragmentPagerAdapter tags each page with the pager's id and the page's position
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/**
	 * Fills the race page with the first race of the list once both pages exist, once per list,
	 * or again when bForce.
	 */
	public void LoadFirstRaceWhenReady(boolean bForce)
	{
		PageFragment_Races races = (PageFragment_Races) findFragmentByPosition(RacesFragmentNumber);
		// Returns until both pages are made and the races page holds a nonzero first event id, so
		// only a call made once all three exist does the work.
		if (races == null || findFragmentByPosition(RaceFragmentNumber) == null || races.FirstEventIDToLoad == 0)
			return;
		// The flag is set before loading, so later calls without bForce skip the load; bForce
		// reloads even when the flag is set.
		if (bForce || !races.bInitRaceFragment)
		{
			races.bInitRaceFragment = true;
			races.SetupRacePage(races.FirstEventIDToLoad);
		}
	}

	public void startPickerActivity(Uri data, boolean bNew)
	{
		Intent intent = new Intent(this, PickerActivity.class);
		intent.setData(data);
		intent.putExtra("bNew", bNew);
		// The request code lets onActivityResult pick out this result. The bNew extra is true from
		// the Select button and false from Deselect.
		startActivityForResult(intent, PICK_FRIENDS_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_FRIENDS_ACTIVITY && resultCode == RESULT_OK)
		{
			PageFragment_Friends frag = (PageFragment_Friends) findFragmentByPosition(FriendsFragmentNumber);
			// The result is dropped without RESULT_OK or when the friends page isn't made; the
			// cast needs the manifest to name FriendPickerApplication.
			if (frag != null)
				frag.SetFriendsSelection((FriendPickerApplication) getApplication());
		}
	}

	@Override
	public void onBackPressed() {
		// From the race page back goes to the races list
		if (mViewPager.getCurrentItem() == RaceFragmentNumber)
			mViewPager.setCurrentItem(RacesFragmentNumber);
		else
			super.onBackPressed();
	}

	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions match the page numbers above; any position past 2 gets the friends page.
			switch (position)
			{
			case 0:
				return new PageFragment_Ad();
			case 1:
				return new PageFragment_Races();
			case 2:
				return new PageFragment_Race();
			default:
				return new PageFragment_Friends();
			}
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int[] titles = { R.string.title_section1, R.string.title_section2, R.string.title_section3, R.string.title_section4 };
			// Only positions 0 to 3 index the array, the four pages that getCount promises.
			return getString(titles[position]);
		}
	}
}
