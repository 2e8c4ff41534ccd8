/*
 * Shows a PrototypeFragment full screen and hands it the launching intent's extras as its
 * arguments. On recreation it reuses the fragment found by tag instead of adding a second one. It
 * reports an analytics screen view chosen from the extras only on first creation, and it hides the
 * system bars in sticky immersive mode each time the window gains focus.
 */
package com.synezo.androidapp.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synezo.androidapp.JIMApplication;
import com.synezo.androidapp.fragments.PrototypeFragment;

public class PrototypeActivity extends Activity {

    private static final String TAG_PROTOTYPE_FRAGMENT = "tag_prototype_fragment";

    private PrototypeFragment fragment;

    /**
     * The live-view flag wins. Otherwise an ID other than the default -1 gives "Simulation
     * Screen", and a missing ID gives the token screen. For example, isLiveView false with ID 42
     * gives "Simulation Screen".
     */
    private void trackActivity(long prototypeID, boolean isLiveView) {
        Tracker t = ((JIMApplication)this.getApplication()).getTracker();

        if(isLiveView) {
            t.setScreenName("Live view simulation Screen");
        } else if(prototypeID != -1) {
            t.setScreenName("Simulation Screen");
        } else {
            t.setScreenName("Token simulation Screen");
        }

        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long prototypeID = getIntent().getLongExtra("key_extra_prototype_id", -1);
        boolean isLiveView = getIntent().getBooleanExtra("key_extra_is_live_view", false);

        if(savedInstanceState == null) {
            trackActivity(prototypeID, isLiveView);
        }

        Fragment frag = getFragmentManager().findFragmentByTag(TAG_PROTOTYPE_FRAGMENT);

        // Added only when the fragment manager does not already hold one, because after recreation
        // it restores the earlier fragment itself.
        if(frag == null) {
            this.fragment = new PrototypeFragment();
            this.fragment.setArguments(getIntent().getExtras());

            getFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, this.fragment, TAG_PROTOTYPE_FRAGMENT)
                    .commit();
        }
        else {
            this.fragment = (PrototypeFragment) frag;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus gain, so the bars are hidden again after the window comes back
        // into focus.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
