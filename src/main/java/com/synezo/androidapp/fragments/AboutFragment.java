/*
 * Shows the about screen, with four social link buttons and a drawer toggle button, all handled by
 * one click handler. Each link first sends an external_link click event with its own label to the
 * application's analytics tracker, then starts an ACTION_VIEW intent. For two of the networks it
 * opens the native app when that package is installed, and a web page otherwise. The toggle is
 * visible only when the host DrawerActivity reports it is closeable; pressing it opens or closes
 * the drawer and disables the links while the drawer is open.
 */
package com.synezo.androidapp.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synezo.androidapp.JIMApplication;
import com.synezo.androidapp.R;
import com.synezo.androidapp.activities.DrawerActivity;

public class AboutFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView and used by the listener setup and by enableViews, so those must run
     * after inflation.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.about, container, false);
        initClickListeners();

        // Outside a DrawerActivity the toggle keeps the visibility set in the layout, and clicks
        // on it do nothing.
        if (getActivity() instanceof DrawerActivity) {
            final boolean closeable = ((DrawerActivity) getActivity()).isCloseable();
            rootView.findViewById(R.id.BtnSlide).setVisibility(closeable ? View.VISIBLE : View.INVISIBLE);
        }

        return rootView;
    }

    private void initClickListeners() {
        rootView.findViewById(R.id.facebookButton).setOnClickListener(this);
        rootView.findViewById(R.id.twitterButton).setOnClickListener(this);
        rootView.findViewById(R.id.linkedinButton).setOnClickListener(this);
        rootView.findViewById(R.id.googleplusButton).setOnClickListener(this);
        rootView.findViewById(R.id.BtnSlide).setOnClickListener(this);
    }

    private void openFacebookPage() {
        // Assumes the hosting application is a JIMApplication. The event is sent before the intent
        // starts, so it is recorded whichever target opens.
        Tracker t = ((JIMApplication) getActivity().getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("external_link").setAction("click").setLabel("facebook").build());

        // Falls back to the web page when the app's package is not installed.
        if (isFacebookAppInstalled()) {
            String uri = "fb://profile/" + "{10000000001}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/pages/Example-Page/10000000001"));
            startActivity(browserIntent);
        }

    }


    private void openTwitterPage() {
        Tracker t = ((JIMApplication) getActivity().getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("external_link").setAction("click").setLabel("twitter").build());

        if (isTwitterInstalled()) {
            String uri = "twitter://user?screen_name=[example_user]";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/example_user"));
            startActivity(browserIntent);
        }
    }

    /**
     * This link and the Google Plus one always open in the browser, with no installed-app check.
     */
    private void openLinkedinPage() {
        Tracker t = ((JIMApplication) getActivity().getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("external_link").setAction("click").setLabel("linkedin").build());

        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://linkedin.com/company/example-company"));
        startActivity(browserIntent);
    }

    private void openGooglePlusPage() {
        Tracker t = ((JIMApplication) getActivity().getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("external_link").setAction("click").setLabel("google plus").build());

        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://plus.google.com/100000000000000000001/posts"));
        startActivity(browserIntent);
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that isn't installed, so the
     * catch gives the not-installed answer. Flags 0 request no extra information.
     */
    private boolean isFacebookAppInstalled() {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean isTwitterInstalled() {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.twitter.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.facebookButton) {
            openFacebookPage();
        } else if (v.getId() == R.id.twitterButton) {
            openTwitterPage();
        } else if (v.getId() == R.id.linkedinButton) {
            openLinkedinPage();
        } else if (v.getId() == R.id.googleplusButton) {
            openGooglePlusPage();
        } else if (v.getId() == R.id.BtnSlide) {
            // The drawer state is read after toggling. So the links are disabled while the drawer
            // is open and enabled again once it closes.
            if (getActivity() instanceof DrawerActivity) {
                ((DrawerActivity) getActivity()).toggleDrawerOpen();
                enableViews(!((DrawerActivity) getActivity()).isDrawerOpened());
            }
        }
    }

    /**
     * The toggle button is left out so the drawer can still be closed.
     */
    private void enableViews(final boolean enabled) {
        rootView.findViewById(R.id.facebookButton).setEnabled(enabled);
        rootView.findViewById(R.id.twitterButton).setEnabled(enabled);
        rootView.findViewById(R.id.linkedinButton).setEnabled(enabled);
        rootView.findViewById(R.id.googleplusButton).setEnabled(enabled);
    }
}
