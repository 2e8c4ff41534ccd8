/*
 * Runs the login screen: it swaps a login form fragment and a login task fragment in
 * R.id.main_container and decides what comes next from each login result. On a fresh start with
 * stored credentials it shows the task fragment and runs a stored-credentials login after a delay;
 * otherwise it shows the form. Email, password and invitation-token logins are started on
 * loginTaskFragment, and the results come back through onLoginEnd. That method opens
 * DrawerActivity or LoadingActivity, or puts the form back with an error dialog. Results that
 * arrive while paused are held until onResume, and a pending auto-login survives pause and
 * recreation through flags and the saved bundle.
 */
package com.synezo.androidapp.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synezo.androidapp.JIMApplication;
import com.synezo.androidapp.R;
import com.synezo.androidapp.fragments.LoginFormFragment;
import com.synezo.androidapp.fragments.LoginTaskFragment;
import com.synezo.androidapp.fragments.dialogs.ConfirmDownload3GDialog;
import com.synezo.androidapp.fragments.dialogs.ConfirmationDialogListener;
import com.synezo.androidapp.fragments.dialogs.CredentialsErrorDialog;
import com.synezo.androidapp.fragments.dialogs.DownloadWiFiRestrictedDialog;
import com.synezo.androidapp.fragments.dialogs.InvalidTokenErrorDialog;
import com.synezo.androidapp.fragments.dialogs.InvitationDialogFragment;
import com.synezo.androidapp.fragments.dialogs.NetworkErrorDialog;
import com.synezo.androidapp.usernote.parsers.PrototypesListXMLParser;
import com.synezo.androidapp.utils.NetworkAccessibilityManager;
import com.synezo.androidapp.utils.UserCredentialsHelper;
import com.synezo.androidapp.utils.Utils;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends Activity
        implements LoginFormFragment.LoginFormFragmentListener, LoginTaskFragment.LoginTaskFragmentListener {

    /**
     * Set to true on the DrawerActivity intent after a FETCH_FAIL result, or when the device is
     * offline but a user is already logged in.
     */
    protected static final String EXTRA_LOG_DATA_UPDATE_PENDING = "extra_log_data_update_pending";

    /**
     * Set on the DrawerActivity intent only when the user submitted credentials in this activity,
     * as opposed to the automatic login.
     */
    protected static final String EXTRA_LOGIN_NEW_CREDENTIALS = "extra_login_new_credentials";

    private static final String TAG_LOGIN_FORM_FRAGMENT = "tag_login_form_fragment";

    private static final String TAG_LOGIN_TASK_FRAGMENT = "tag_login_task_fragment";

    /**
     * Keys for onSaveInstanceState; onCreate reads them back only when it receives a non-null
     * bundle.
     */
    private static final String STATE_VISIBLE_FRAGMENT = "state_visible_fragment";

    private static final String STATE_NEW_CREDENTIALS = "state_new_credentials";

    private static final String STATE_AUTO_LOGIN_PENDING = "state_auto_login_pending";

    private static final String STATE_TOKEN = "state_token";

    /**
     * Delay in milliseconds before the stored-credentials login runs on a fresh start.
     */
    private static final int AUTO_LOGIN_INIT_DURATION = 2000;

    /**
     * Request codes for startActivityForResult; onActivityResult handles all three the same way.
     */
    private static final int SETTINGS_INTENT_RESULT_ID = 0;

    private static final int LOADING_INTENT__RESULT_ID = 1;

    private static final int PROTOTYPES_LIST_INTENT__RESULT_ID = 2;

    private LoginFormFragment loginFormFragment;

    private LoginTaskFragment loginTaskFragment;

    /**
     * Invitation token, stored by attemptTokenLogin only when a check actually starts and read by
     * the TOKEN_OK branch of onLoginEnd; kept across recreation through STATE_TOKEN.
     */
    private String token;

    private String tagVisibleFragment = TAG_LOGIN_FORM_FRAGMENT;

    /**
     * True between onResume and onPause; onLoginEnd acts on a result only while this is true.
     */
    private boolean isVisible;

    /**
     * True from the moment the auto-login is posted until autoLoginRunnable starts; saved so a
     * recreated instance can still run it.
     */
    private boolean flagAutoLoginPending;

    /**
     * When true, onResume runs the auto-login at once instead of waiting for the delay; set in
     * onPause from flagAutoLoginPending, or from the saved bundle in onCreate.
     */
    private boolean flagRestoreAutoLogin;

    /**
     * Set just before DrawerActivity or LoadingActivity is launched; onResume clears it and shows
     * the form, so coming back lands on the login form.
     */
    private boolean flagLoadingComplete;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Set once the user submits the form; decides whether navigateToListActivity finishes this
     * activity or keeps it in the back stack.
     */
    private boolean flagNewCredentialsEntered;

    /**
     * Result that arrived while the activity was not visible; only the latest one is kept, and
     * onResume replays it.
     */
    private LoginTaskFragment.LoginResult loginResultPending = null;

    /**
     * Sends a screen view named for the login screen to the tracker held by JIMApplication.
     */
    private void trackActivity() {
        Tracker t = ((JIMApplication)this.getApplication()).getTracker();

        t.setScreenName("Login Screen");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        // Clears the token tag on crash reports; navigateToLoadingActivity sets it again when a
        // download starts.
        Crashlytics.setString("tokenID", "");

        // Tracks only on the first creation, so a rotation or other recreation does not count a
        // second view.
        if(savedInstanceState == null) {
            trackActivity();
        }

        if(Utils.isPhone(this.getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Init fragment state
        this.loginFormFragment = new LoginFormFragment();
        // Reuses the task fragment that the fragment manager already holds under the tag after
        // recreation, instead of adding a second one.
        this.loginTaskFragment = (LoginTaskFragment)getFragmentManager().
                findFragmentByTag(TAG_LOGIN_TASK_FRAGMENT);

        if(this.loginTaskFragment == null) {
            this.loginTaskFragment = new LoginTaskFragment();
        }

        setContentView(R.layout.activity_main);

        // Restore visible fragment
        if(savedInstanceState != null) {
            // On recreation nothing is re-added here; only the flags, the token and the tag are
            // read back.
            this.tagVisibleFragment = savedInstanceState.getString(
                    STATE_VISIBLE_FRAGMENT);

            this.flagNewCredentialsEntered = savedInstanceState.
                    getBoolean(STATE_NEW_CREDENTIALS);

            // An auto-login still due when the old instance paused runs in onResume.
            this.flagRestoreAutoLogin = savedInstanceState.getBoolean(STATE_AUTO_LOGIN_PENDING);
            this.token = savedInstanceState.getString(STATE_TOKEN);
        } else {
            // Init Fragment
            FragmentTransaction fragmentTransaction = getFragmentManager().
                    beginTransaction();

            // A stored login sends the user straight to the task fragment, and the login starts
            // AUTO_LOGIN_INIT_DURATION ms later.
            if(UserCredentialsHelper.isUserLogged(this.getApplicationContext())) {
                fragmentTransaction.replace(
                        R.id.main_container, this.loginTaskFragment,
                        this.tagVisibleFragment = TAG_LOGIN_TASK_FRAGMENT).commit();

                // Runs the replace now, so the task fragment is attached before any login work is
                // started on it.
                getFragmentManager().executePendingTransactions();

                this.flagAutoLoginPending = true;
                this.handler.postDelayed(this.autoLoginRunnable, AUTO_LOGIN_INIT_DURATION);
            } else {
                fragmentTransaction.replace(
                        R.id.main_container, this.loginFormFragment,
                        this.tagVisibleFragment = TAG_LOGIN_FORM_FRAGMENT).commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save visible fragment
        outState.putString(STATE_VISIBLE_FRAGMENT, this.tagVisibleFragment);
        outState.putBoolean(STATE_NEW_CREDENTIALS, this.flagNewCredentialsEntered);
        // onPause has already removed the posted runnable, so this flag is the only record that an
        // auto-login is still due.
        outState.putBoolean(STATE_AUTO_LOGIN_PENDING, this.flagAutoLoginPending);
        outState.putString(STATE_TOKEN, this.token);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.isVisible = true;

        // Handle pending login result
        if(this.loginResultPending != null) {
            onLoginEnd(this.loginResultPending);
            this.loginResultPending = null;
        }

        if(this.flagRestoreAutoLogin) {
            // Runs directly on the UI thread with no delay, because the original delay was already
            // spent or cancelled.
            this.autoLoginRunnable.run();
        }

        // Returning from DrawerActivity or LoadingActivity puts the login form back in place of
        // the task fragment.
        if(this.flagLoadingComplete) {
            this.flagLoadingComplete = false;

            getFragmentManager().beginTransaction().
                    replace(R.id.main_container, this.loginFormFragment,
                    this.tagVisibleFragment = TAG_LOGIN_FORM_FRAGMENT).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // If the delayed login has not fired yet, onResume will run it; removing the callback
        // stops it from firing while the activity is paused.
        this.flagRestoreAutoLogin = this.flagAutoLoginPending;
        this.isVisible = false;

        // Remove auto-login scheduled
        this.handler.removeCallbacks(this.autoLoginRunnable);
    }

    private Runnable autoLoginRunnable = new Runnable() {

        @Override
        public void run() {
            // Cleared first, so a state save during the login does not schedule the login a second
            // time.
            flagAutoLoginPending = false;

            // Automatically attempt to login using stored credentials
            String email = UserCredentialsHelper.getStoredEmail(getApplicationContext());
            String password = UserCredentialsHelper.getStoredPassword(getApplicationContext());

            attemptLogin(email, password);
        }
    };

    /**
     * Called by the form when the user submits credentials; shows the task fragment before it
     * starts the login on that fragment.
     */
    @Override
    public void onLoginRequested(String email, String password) {

        this.flagNewCredentialsEntered = true;

        // Display Loading fragment
        getFragmentManager().beginTransaction().replace(
                R.id.main_container, this.loginTaskFragment,
                this.tagVisibleFragment = TAG_LOGIN_TASK_FRAGMENT).commit();
        getFragmentManager().executePendingTransactions();

        // Attempt login
        attemptLogin(email, password);
    }

    /**
     * Three cases: with a network it starts the login task; offline with a stored login it opens
     * the list and marks a data update as pending; offline with no stored login it shows the form
     * and a network error.
     */
    private void attemptLogin(String email, String password) {
        if(NetworkAccessibilityManager.isNetworkAvailable(this.getApplicationContext())) {
            // Network available
            this.loginTaskFragment.startLoginTask(email, password);
        } else if(UserCredentialsHelper.isUserLogged(this.getApplicationContext())) {
            this.navigateToListActivity(true);
        } else {
            // Network unavailable
            getFragmentManager().beginTransaction().replace(R.id.main_container, this.loginFormFragment).commit();

            showNetworkErrorDialog();
        }
    }

    @Override
    public void onNoPasswordSelected() {
        showInvitationDialog();
    }

    @Override
    public void onSettingsSelected() {
        navigateToSettingsActivity();
    }

    /**
     * Every dialog here is committed with commitAllowingStateLoss, which does not throw if the
     * state has already been saved, but the dialog can be lost if the activity is recreated.
     */
    private void showNetworkErrorDialog() {
        DialogFragment newFragment = new NetworkErrorDialog();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(newFragment, "networkError");
        transaction.commitAllowingStateLoss();
    }

    private void showCredentialsErrorDialog() {
        DialogFragment newFragment = new CredentialsErrorDialog();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(newFragment, "credentialsError");
        transaction.commitAllowingStateLoss();
    }

    private void showTokenErrorDialog() {
        DialogFragment newFragment = new InvalidTokenErrorDialog();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(newFragment, "tokenError");
        transaction.commitAllowingStateLoss();
    }

    /**
     * On OK it switches to the task fragment and checks the token entered in the dialog; on cancel
     * it does nothing.
     */
    private void showInvitationDialog() {
        final InvitationDialogFragment newFragment = new InvitationDialogFragment();
        newFragment.setConfirmationListener(new ConfirmationDialogListener() {

            @Override
            public void okSelected() {
                MainActivity.this.getFragmentManager().beginTransaction().
                        replace(R.id.main_container, MainActivity.this.loginTaskFragment,
                                MainActivity.this.tagVisibleFragment = TAG_LOGIN_TASK_FRAGMENT).commit();
                MainActivity.this.getFragmentManager().executePendingTransactions();

                attemptTokenLogin(newFragment.getToken());
            }

            @Override
            public void cancelSelected() {

            }
        });
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(newFragment, "invitation");
        transaction.commitAllowingStateLoss();
    }

    private void showDownloadWiFiRestrictedDialog() {
        DialogFragment newFragment = new DownloadWiFiRestrictedDialog();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(newFragment, "downloadWiFiRestricted");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Asks before downloading a large prototype over mobile data: OK opens LoadingActivity with
     * the token, and cancel shows the login form again.
     */
    private void showDownloadConfirmationDialog(final String token, long prototypeSize) {
        ConfirmDownload3GDialog newFragment = new ConfirmDownload3GDialog();
        newFragment.setConfirmationListener(new ConfirmationDialogListener() {

            @Override
            public void okSelected() {
                MainActivity.this.navigateToLoadingActivity(token);
            }

            @Override
            public void cancelSelected() {
                MainActivity.this.getFragmentManager().beginTransaction().
                        replace(R.id.main_container, MainActivity.this.loginFormFragment).commit();
            }
        });
        newFragment.setDownloadSize(prototypeSize);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(newFragment, "confirmDownload");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Any return from settings, loading or the list sends the login-screen view again; resultCode
     * and data are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case(SETTINGS_INTENT_RESULT_ID):
            case(LOADING_INTENT__RESULT_ID):
            case(PROTOTYPES_LIST_INTENT__RESULT_ID):
                this.trackActivity();
                break;
        }
    }

    /**
     * For an auto-login the list replaces this activity, so Back does not return to the login
     * screen. After the user types credentials the list is started for a result and this activity
     * stays underneath.
     */
    private void navigateToListActivity(boolean dataUpdatePending) {

        flagLoadingComplete = true;

        Intent intent = new Intent(this,DrawerActivity.class);

        if(dataUpdatePending) {
            intent.putExtra(EXTRA_LOG_DATA_UPDATE_PENDING, true);
        }

        if(this.flagNewCredentialsEntered) {
            intent.putExtra(EXTRA_LOGIN_NEW_CREDENTIALS, true);
        }

        if(!this.flagNewCredentialsEntered) {
            startActivity(intent);
            finish();
        } else {
            startActivityForResult(intent, PROTOTYPES_LIST_INTENT__RESULT_ID);
        }
    }

    private void navigateToSettingsActivity() {
        Intent intent = new Intent(this,SettingsActivity.class);
        startActivityForResult(intent, SETTINGS_INTENT_RESULT_ID);
    }

    /**
     * Tags crash reports with the token and passes it to LoadingActivity under key_extra_token_id.
     */
    private void navigateToLoadingActivity(String token) {
        flagLoadingComplete = true;

        Crashlytics.setString("tokenID", token);

        Intent intent = new Intent(this, LoadingActivity.class);
        intent.
                putExtra("key_extra_token_id", token);
        startActivityForResult(intent, LOADING_INTENT__RESULT_ID);
    }

    /**
     * The token is stored only when a network is available; offline it shows the form and a
     * network error without keeping the token.
     */
    private void attemptTokenLogin(String token) {
        if(NetworkAccessibilityManager.isNetworkAvailable(this.getApplicationContext())) {
            // Network available
            this.token = token;
            this.loginTaskFragment.startCheckTokenTask(token);
        } else {
            // Network unavailable
            getFragmentManager().beginTransaction().replace(R.id.main_container, this.loginFormFragment).commit();
            showNetworkErrorDialog();
        }
    }

    /**
     * Dispatches on the result type while visible. Otherwise it parks the result for onResume, and
     * a later result replaces an earlier parked one.
     */
    @Override
    public void onLoginEnd(LoginTaskFragment.LoginResult result) {
        if(this.isVisible) {
            switch(result.getType()) {
                case LOGIN_OK:
                    navigateToListActivity(false);
                    break;
                case FETCH_FAIL:
                    navigateToListActivity(true);
                    break;
                case TOKEN_OK:

                    // Prefers WiFi, then mobile data if allowed, and otherwise shows a network
                    // error. For example, on mobile data a prototype larger than
                    // SIZE_3G_DOWNLOAD_CONFIRMATION asks first, and a smaller one downloads
                    // directly.
                    if (NetworkAccessibilityManager.isWiFiAvailable(this.getApplicationContext())) {
                        // Start downloading the prototype!
                        navigateToLoadingActivity(this.token);
                    } else if (NetworkAccessibilityManager.isNetworkAvailable(this.getApplicationContext())) {
                        if(NetworkAccessibilityManager.isMobileDownloadAllowed(this.getApplicationContext())) {

                            // If the extra parameter is not a Prototype, the size counts as 0, so
                            // the download starts without confirmation.
                            long prototypeSize = (result.getExtraParameter() instanceof PrototypesListXMLParser.Prototype) ?
                                    ((PrototypesListXMLParser.Prototype)result.getExtraParameter()).size : 0;

                            // Only larger prototypes ask for confirmation on mobile data.
                            if (prototypeSize > NetworkAccessibilityManager.SIZE_3G_DOWNLOAD_CONFIRMATION) {
                                // Confirm to download via Mobile Network
                                showDownloadConfirmationDialog(this.token, prototypeSize);
                            } else {
                                // Start downloading the prototype!
                                navigateToLoadingActivity(this.token);
                            }
                        } else {
                            getFragmentManager().beginTransaction().replace(R.id.main_container, this.loginFormFragment).commit();

                            // Notify user that downloads are restricted to WiFi networks
                            showDownloadWiFiRestrictedDialog();
                            return;
                        }
                    } else {
                        // Notify user there is no network available
                        getFragmentManager().beginTransaction().replace(R.id.main_container, this.loginFormFragment).commit();

                        showNetworkErrorDialog();
                    }

                    break;
                case LOGIN_FAIL:
                    // Notify user about failed login
                    getFragmentManager().beginTransaction().replace(R.id.main_container, this.loginFormFragment).commit();
                    showCredentialsErrorDialog();
                    break;
                case TOKEN_FAIL:
                    // Notify user about failed login
                    getFragmentManager().beginTransaction().replace(R.id.main_container, this.loginFormFragment).commit();
                    showTokenErrorDialog();
                    break;
                case USERNOTE_UNREACHABLE:
                    // Notify user about unavailable USERNOTE platform
                    getFragmentManager().beginTransaction().replace(R.id.main_container, this.loginFormFragment).commit();
                    showNetworkErrorDialog();
                    break;
            }
        } else {
            // The activity is paused; onResume feeds this back into onLoginEnd.
            this.loginResultPending = result;
        }
    }
}
