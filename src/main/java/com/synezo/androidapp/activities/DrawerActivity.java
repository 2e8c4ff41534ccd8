/*
 * Hosts the main screen: a drawer fragment beside a content container that shows either the
 * prototype list or the about fragment. The layout decides the drawer style. When its root view is
 * the custom horizontal scroll view, the drawer and content are added as two pages, and the drawer
 * opens and closes by scrolling; otherwise the drawer is a fixed fragment taken from the layout.
 * The field tagVisibleFragment is the single record of which content fragment is shown:
 * navigation, back presses, saved state, analytics screen names and the drawer's selected item all
 * read or update it. Drawer item callbacks go through the navigate methods, which swap the content
 * fragment, keep the back stack in step and close the drawer.
 */
package com.synezo.androidapp.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synezo.androidapp.JIMApplication;
import com.synezo.androidapp.R;
import com.synezo.androidapp.fragments.AboutFragment;
import com.synezo.androidapp.fragments.DrawerFragment;
import com.synezo.androidapp.fragments.PrototypesListFragment;
import com.synezo.androidapp.fragments.dialogs.ConfirmationDialogListener;
import com.synezo.androidapp.fragments.dialogs.NetworkErrorDialog;
import com.synezo.androidapp.fragments.dialogs.SignoutDialog;
import com.synezo.androidapp.utils.SignOutUtils;
import com.synezo.androidapp.utils.Utils;
import com.synezo.androidapp.views.MyHorizontalScrollView;

public class DrawerActivity extends Activity implements DrawerFragment.OnDrawerItemSelectedListener {
	
	//Tags
	protected static final String TAG_DRAWER_FRAGMENT = "tag_drawer_fragment";
	protected static final String TAG_PROTOTYPES_LIST_FRAGMENT = "tag_prototypes_list_fragment";
	protected static final String TAG_ABOUT_FRAGMENT = "tag_about_fragment";
	
	private static final String STATE_VISIBLE_FRAGMENT = "state_visible_fragment";
	
	/**
	 * Tag of the content fragment on screen; the same string is the fragment manager tag and the
	 * back stack entry name, and it is saved across recreation under STATE_VISIBLE_FRAGMENT.
	 */
	private String tagVisibleFragment = TAG_PROTOTYPES_LIST_FRAGMENT;
	
	private PrototypesListFragment listFragment;
	private AboutFragment aboutFragment;
	private DrawerFragment drawerFragment;
	/**
	 * Read from the launching intent; when true, back on an empty back stack asks for sign-out
	 * confirmation instead of leaving the activity.
	 */
	private boolean newCredentials;
	
	// NavigationDrawer
	protected MyHorizontalScrollView scrollView;
	private View drawerPlaceHolder;
	/**
	 * Tracks the scroll position that openDrawer and closeDrawer chose; it stays false in
	 * fixed-drawer layouts because both methods do nothing there.
	 */
	private boolean drawerOpened = false;
	private boolean isDrawerCloseable;
	
	/**
	 * Request code given to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int SETTINGS_INTENT_RESULT_ID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Blanks the prototypeID key on crash reports, since no prototype is open on this screen.
		Crashlytics.setString("prototypeID", "");
        // Lock phones to portrait orientation
        if (Utils.isPhone(getApplicationContext())){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.activity_drawer, null);
		setContentView(view);
		// Layout variants have different root views; only a variant whose root has the id
		// scrollView gets a sliding drawer, and the rest of onCreate branches on this flag.
		isDrawerCloseable = (view.getId() == R.id.scrollView);
		if(isDrawerCloseable){
			scrollView = (MyHorizontalScrollView)view;
			drawerPlaceHolder = inflater.inflate(R.layout.drawer_fragment_placeholder, null);
			View activityContent =inflater.inflate(R.layout.content_fragment_placeholder, null);
			// Index 0 is the drawer page and index 1 the content page; SizeCallbackForMenu narrows
			// only index 0, so this order must not change.
			View v[] = new View[] {drawerPlaceHolder, activityContent};
            scrollView.addViews(v);
            scrollView.initViews(v, 1, new SizeCallbackForMenu(Utils.dpToPx(getApplicationContext(), 60)));
            // After recreation the drawer is found again by its tag, so a second one is not added.
            drawerFragment = (DrawerFragment) getFragmentManager().findFragmentByTag(TAG_DRAWER_FRAGMENT);
            if(drawerFragment == null){
                drawerFragment = new DrawerFragment();
                getFragmentManager().beginTransaction().add(R.id.drawer_fragment_container, drawerFragment, TAG_DRAWER_FRAGMENT).commit();
            }
		}else {
			// Fixed drawer: the fragment comes from the layout
			drawerFragment = (DrawerFragment) getFragmentManager().findFragmentById(R.id.drawerFragment);
		}
        //Create new fragments

        aboutFragment = new AboutFragment();
		// Reuses the list fragment the manager restored after recreation, so later navigation puts
		// that same instance back into the container.
		listFragment = (PrototypesListFragment) getFragmentManager().findFragmentByTag(TAG_PROTOTYPES_LIST_FRAGMENT);
		if(listFragment == null){
			listFragment = new PrototypesListFragment();
		}	
		// if first time creating activity
		if (savedInstanceState == null) {
            // Add Fragments
			tagVisibleFragment = TAG_PROTOTYPES_LIST_FRAGMENT;

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(R.id.content_fragment_container, listFragment, tagVisibleFragment);
			transaction.commit();
			
			//Shows dialog notification if exists data log to update
			if(getIntent().getBooleanExtra("extra_log_data_update_pending", false)){
				showNetworkErrorDialog();
			}
		}else {
			// Get visible fragment if change orientation
			tagVisibleFragment = savedInstanceState.getString(STATE_VISIBLE_FRAGMENT);
		}
		newCredentials = getIntent().getBooleanExtra("extra_login_new_credentials", false);

		if(savedInstanceState == null){
			//track current activity
			trackActivity();
		}

		// The sliding drawer receives the visible tag through its arguments bundle, while the
		// fixed drawer from the layout is updated through its setter.
		if(isDrawerCloseable){
			Bundle args = new Bundle();
			args.putString("argument_visible_fragment", tagVisibleFragment);
			drawerFragment.setArguments(args);
		}else{
			// Select item in drawer
			drawerFragment.setTagVisibleFragment(tagVisibleFragment);
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_VISIBLE_FRAGMENT, tagVisibleFragment);
	}

	@Override
	public void onBackPressed() {
		// With an empty back stack, super.onBackPressed would leave the activity;
		// commitAllowingStateLoss lets the dialog be added even if state has already been saved.
		if(getFragmentManager().getBackStackEntryCount() == 0){
			if(newCredentials){
				SignoutDialog newFragment = new SignoutDialog();
		        newFragment.setConfirmationListener(new ConfirmationDialogListener() {
					
					@Override
					public void okSelected() {
						SignOutUtils.signOut(DrawerActivity.this);
					}
					
					@Override
					public void cancelSelected() {
						// nothing to do
					}
				});
		        
		        FragmentTransaction transaction = getFragmentManager().beginTransaction();
			    transaction.add(newFragment, "signout");
				transaction.commitAllowingStateLoss();
			}else{
				super.onBackPressed();
			}
		}else{
			// Back stack entries come only from switching between the two content fragments, so
			// popping one flips the tag to the other fragment; for example, About on screen
			// becomes the list.
			super.onBackPressed();
			//update visible view if needed
			tagVisibleFragment = TAG_ABOUT_FRAGMENT.equals(tagVisibleFragment) ? TAG_PROTOTYPES_LIST_FRAGMENT : TAG_ABOUT_FRAGMENT;
			
			// track back
			trackActivity();

			//Select correct item in drawer
			drawerFragment.setTagVisibleFragment(tagVisibleFragment);
		}
	}

	/**
	 * Shows error dialog
	 */
	private void showNetworkErrorDialog() {
	    DialogFragment newFragment = new NetworkErrorDialog();
	    FragmentTransaction transaction = getFragmentManager().beginTransaction();
	    transaction.add(newFragment, "networkError");
		transaction.commitAllowingStateLoss(); 
	}
	
	public void trackActivity(){
		Tracker t = ((JIMApplication)getApplication()).getTracker();
		// Any tag other than the list tag is reported as the about screen.
		t.setScreenName(TAG_PROTOTYPES_LIST_FRAGMENT.equals(tagVisibleFragment) ? "Prototypes List Screen" : "About Screen");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	private void navigateToListActivity(){
		
		// Choosing the item that is already visible only closes the drawer.
		if(!TAG_PROTOTYPES_LIST_FRAGMENT.equals(tagVisibleFragment)){
			tagVisibleFragment = TAG_PROTOTYPES_LIST_FRAGMENT;
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
		    transaction.replace(R.id.content_fragment_container, listFragment, tagVisibleFragment);
		    // With flag 0, popBackStackImmediate pops the entries above the one named after the
		    // list tag and returns true if that entry exists; only when it does not is this
		    // replace added to the back stack.
		    if(!getFragmentManager().popBackStackImmediate(TAG_PROTOTYPES_LIST_FRAGMENT, 0)){
				transaction.addToBackStack(TAG_PROTOTYPES_LIST_FRAGMENT);
			}
		    // The pop above runs immediately, so this replace is applied on top of whatever
		    // entries remain.
		    transaction.commit();
		    trackActivity();
		}
		closeDrawer();
	}
	
	private void navigateToAboutActivity(){
		
		if(!TAG_ABOUT_FRAGMENT.equals(tagVisibleFragment)){
			tagVisibleFragment = TAG_ABOUT_FRAGMENT;
			//clear the current list filter
			listFragment.clearFilter();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
		    transaction.replace(R.id.content_fragment_container, aboutFragment, tagVisibleFragment);
		    // Trace: list to about adds "about"; about to list finds no "list" entry and adds one;
		    // list to about again pops back to "about" and adds nothing, so the stack stays at
		    // most two deep.
		    if(!getFragmentManager().popBackStackImmediate(TAG_ABOUT_FRAGMENT, 0)){
				transaction.addToBackStack(TAG_ABOUT_FRAGMENT);
			}
		    transaction.commit();
		    //track activity
			trackActivity();
		}
		closeDrawer();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SETTINGS_INTENT_RESULT_ID:
			//Track the screen again when returning from settings
			trackActivity();
			break;

		default:
			break;
		}
	}
	private void navigateToSettingsActivity(){
		Intent intent = new Intent(this, SettingsActivity.class);
		// Settings opened from this screen are told not to show server options.
		intent.putExtra("key_extra_show_server_options", false);
		startActivityForResult(intent, SETTINGS_INTENT_RESULT_ID);
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it shows the same sign-out confirmation as
	 * back with new credentials and signs out only on OK.
	 */
	public void signOutSelected(View view){
		SignoutDialog newFragment = new SignoutDialog();
        newFragment.setConfirmationListener(new ConfirmationDialogListener() {
			
			@Override
			public void okSelected() {
				SignOutUtils.signOut(DrawerActivity.this);
			}
			
			@Override
			public void cancelSelected() {
				// nothing to do
			}
		});
        
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
	    transaction.add(newFragment, "signout");
		transaction.commitAllowingStateLoss();
	}
	
	public void settingsSelected(View view){
			navigateToSettingsActivity();
	}

	static class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback {
        int btnWidth;
        public SizeCallbackForMenu(int btnWidth) {
            super();
            this.btnWidth = btnWidth;
        }
        public void onGlobalLayout() {
        }
          
        /**
         * Every page gets the full size except the drawer page at index 0, which is btnWidth
         * narrower; for example, w = 1080 and btnWidth = 180 give a drawer 900 wide.
         */
        public void getViewSize(int idx, int w, int h, int[] dims) {
            dims[0] = w;
            dims[1] = h;
            final int menuIdx = 0;
            if (idx == menuIdx) {
                dims[0] = w - btnWidth;
            }
        }
    }
	
	// NavigationDrawer
		protected void openDrawer(){
			// Scrolling to x = 0 brings the drawer page into view; fixed-drawer layouts ignore the
			// call.
			if(isCloseable()){
				drawerPlaceHolder.setVisibility(View.VISIBLE);
				if(!drawerOpened){
					scrollView.smoothScrollTo(0, 0);
					drawerOpened = true;
				}
				// The list is passed false while the drawer is open and true once it is closed.
				if(listFragment != null){
					listFragment.enableViews(!isDrawerOpened());
				}
			}
		}
		
		protected void closeDrawer(){
			if(isCloseable()){
				drawerPlaceHolder.setVisibility(View.VISIBLE);
				if(drawerOpened){
					// Scrolling right by the drawer's measured width brings the content page into
					// view; the width is known only after layout.
					int drawerWidth = drawerPlaceHolder.getMeasuredWidth();
					scrollView.smoothScrollTo(drawerWidth, 0);
					drawerOpened = false;
				}
				if(listFragment != null){
					listFragment.enableViews(!isDrawerOpened());
				}
			}
		}
		
		public void toggleDrawerOpen(){
			if(isDrawerOpened()){
				closeDrawer();
			}else{
				openDrawer();
			}
		}
		
		public boolean isDrawerOpened(){
			return drawerOpened;
		}
		
		public boolean isCloseable(){
			return isDrawerCloseable;
		}
		
		@Override
		public void onPrototypeListSelected() {
			navigateToListActivity();
		}

		@Override
		public void onAboutSelected() {
			navigateToAboutActivity();
		}
}
