/*
 * Runs the loading step before a prototype is shown, in one of three modes picked from the launch
 * intent: live view, a known prototype ID, or a token. It asks the layout's LoadingFragment to
 * start a check or download task. The fragment reports each outcome to onLoadEnd, which opens
 * PrototypeActivity, starts the download, or shows a dialog whose buttons finish the activity or
 * sign out. Outcomes that arrive while the activity is paused are kept in loadingResultPending and
 * replayed in onResume. The prototype ID and the fragment's downloading flag are saved, so a
 * recreated activity restores its view without restarting work.
 */
package com.synezo.androidapp.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synezo.androidapp.JIMApplication;
import com.synezo.androidapp.R;
import com.synezo.androidapp.fragments.LoadingFragment;
import com.synezo.androidapp.fragments.LoadingFragment.LoadingResult;
import com.synezo.androidapp.fragments.dialogs.ConfirmDownload3GDialog;
import com.synezo.androidapp.fragments.dialogs.ConfirmationDialogListener;
import com.synezo.androidapp.fragments.dialogs.CredentialsErrorDialog;
import com.synezo.androidapp.fragments.dialogs.DownloadWiFiRestrictedDialog;
import com.synezo.androidapp.fragments.dialogs.NetworkErrorDialog;
import com.synezo.androidapp.fragments.dialogs.NoLiveViewPrototypeErrorDialog;
import com.synezo.androidapp.fragments.dialogs.NoPrototypeErrorDialog;
import com.synezo.androidapp.sqlite.QueryDBManager;
import com.synezo.androidapp.utils.NetworkAccessibilityManager;
import com.synezo.androidapp.utils.SignOutUtils;
import com.synezo.androidapp.utils.Utils;

public class LoadingActivity extends Activity implements LoadingFragment.LoadingTaskFragmentListener{

	/**
	 * -1 means no ID was given; in live view mode the ID is filled in from the check result.
	 */
	private long prototypeID;
	private String token;
	/**
	 * True between onResume and onPause; onLoadEnd acts on a result only while this is set.
	 */
	private boolean isVisible;
	private boolean isLiveView;
	/**
	 * Holds one result received while paused; a second result before resume replaces the first.
	 */
	private LoadingFragment.LoadingResult loadingResultPending = null;
	private LoadingFragment fragment;
	
	private static final String STATE_DOWNLOADING = "state_downloading";
	private static final String STATE_PROTOTYPE_ID = "state_prototype_id";
	/**
	 * KEY_PROTOTYPE_ID, KEY_TOKEN_ID and KEY_IS_LIVE_VIEW are read from the launch intent and
	 * passed on under the same keys to PrototypeActivity.
	 */
	public static final String KEY_PROTOTYPE_ID = "key_extra_prototype_id";
	public static final String KEY_TOKEN_ID = "key_extra_token_id";
	public static final String KEY_IS_LIVE_VIEW = "key_extra_is_live_view";
	public static final String KEY_CHECK_UPDATE_PENDING = "key_extra_check_update_pending";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Lock phones to portrait orientation
        if (Utils.isPhone(getApplicationContext())){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		setContentView(R.layout.activity_loading);
		
		prototypeID = getIntent().getLongExtra(KEY_PROTOTYPE_ID, -1);
		token = getIntent().getStringExtra(KEY_TOKEN_ID);
		isLiveView = getIntent().getBooleanExtra(KEY_IS_LIVE_VIEW, false);
        //no prototype to load
        if(!isLiveView && prototypeID == -1 && token==null){
            navigateBack();
        }else {
            if(savedInstanceState == null){
                // The fragment is declared in activity_loading, so after setContentView the
                // manager already holds it.
                fragment = (LoadingFragment)getFragmentManager().findFragmentById(R.id.fragment);
                if(NetworkAccessibilityManager.isNetworkAvailable(getApplicationContext())){
                    // Mode precedence is live view, then ID, then token, the same order
                    // trackActivity uses for screen names.
                    if(isLiveView){
                        fragment.startLiveViewCheckingUpdateTask();
                    }else if (prototypeID != -1) {
                        fragment.startCheckingUpdateTask(prototypeID);
                    }else{
                        fragment.startDownloadWithTokenTask(token);
                    }
                }else{
                    // Without a network no task is started; either button of the dialog finishes
                    // the activity.
                    showNetworkErrorDialog();
                }
            } else {
                //Static fragment previous instantiated. Recover view
                fragment = (LoadingFragment)getFragmentManager().findFragmentById(R.id.fragment);
                // On recreation no task is started. Only the UI is restored from the saved
                // downloading flag, and the ID from the saved one, which live view sets.
                prototypeID = savedInstanceState.getLong(STATE_PROTOTYPE_ID, prototypeID);
                boolean isDownloading = savedInstanceState.getBoolean(STATE_DOWNLOADING, false);
                fragment.updateUI(isDownloading);
            }
        }
        if(savedInstanceState == null){
            trackActivity();
        }
		
	}

	/**
	 * Sends one screen view named after the mode; onCreate calls it only on a fresh start, not on
	 * recreation.
	 */
	private void trackActivity() {
		Tracker tracker = ((JIMApplication) getApplication()).getTracker();
		if(isLiveView){
			tracker.setScreenName("Live view loading Screen");
		}else if (prototypeID != - 1) {
			tracker.setScreenName("Loading Screen");
		}else{
			tracker.setScreenName("Token loading Screen");
		}
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_DOWNLOADING, fragment.isDownloading());
		outState.putLong(STATE_PROTOTYPE_ID, prototypeID);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		// The held result is handled now that the activity is visible, then dropped so it is not
		// handled twice.
		if(loadingResultPending != null){
			onLoadEnd(loadingResultPending);
			loadingResultPending = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}
	
	@Override
	public void onBackPressed() {
		// Back does not finish the activity here; it only asks the fragment to cancel, and a
		// CANCELED result later finishes it.
		if(fragment != null){
			fragment.cancelPrototypeLoad();
		}
	}
	
	private void navigateToPrototypeActivity(){

		Intent intent = new Intent(LoadingActivity.this, PrototypeActivity.class);
		// In live view the forwarded ID is the one taken from the check result, not the original
		// intent value.
		intent.putExtra(KEY_PROTOTYPE_ID, prototypeID);
		intent.putExtra(KEY_TOKEN_ID, token);
		intent.putExtra(KEY_IS_LIVE_VIEW, isLiveView);
		startActivity(intent);
		// Finishing removes the loading screen, so back from the prototype screen does not return
		// to it.
		finish();
	}
	private void navigateBack(){
		finish();
	}
	
	private void showNetworkErrorDialog() {
	    NetworkErrorDialog newFragment = new NetworkErrorDialog();
	    // Both buttons leave the screen, so dismissing the dialog either way ends the load.
	    newFragment.setConfirmationListener(new ConfirmationDialogListener() {
			
			@Override
			public void okSelected() {
				navigateBack();
			}
			
			@Override
			public void cancelSelected() {
				navigateBack();
			}
		});
	    FragmentTransaction transaction = getFragmentManager().beginTransaction();
	    transaction.add(newFragment, "networkError");
		transaction.commitAllowingStateLoss();
	}

	private void showNoLiveViewErrorDialog() {
		NoLiveViewPrototypeErrorDialog newFragment = new NoLiveViewPrototypeErrorDialog();
		newFragment.setConfirmationListener(new ConfirmationDialogListener() {

			@Override
			public void okSelected() {
				navigateBack();
			}

			@Override
			public void cancelSelected() {
				navigateBack();
			}
		});
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(newFragment, "noLiveViewError");
		transaction.commitAllowingStateLoss();
	}

	private void showNoPrototypeErrorDialog() {
		NoPrototypeErrorDialog newFragment = new NoPrototypeErrorDialog();
		newFragment.setConfirmationListener(new ConfirmationDialogListener() {
			
			@Override
			public void okSelected() {
				navigateBack();
			}
			
			@Override
			public void cancelSelected() {
				navigateBack();
			}
		});
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(newFragment, "noPrototypeError");
		transaction.commitAllowingStateLoss();
	}

	private void showCredentialsErrorDialog() {
		CredentialsErrorDialog newFragment = new CredentialsErrorDialog();
		// A failed auto login signs the user out whichever button is chosen.
		newFragment.setConfirmationListener(new ConfirmationDialogListener() {
			
			@Override
			public void okSelected() {
				SignOutUtils.signOut(LoadingActivity.this);
			}
			
			@Override
			public void cancelSelected() {
				SignOutUtils.signOut(LoadingActivity.this);
			}
		});
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(newFragment, "credentialsError");
		transaction.commitAllowingStateLoss();
	}
	
	private void showDownloadWiFiRestrictedDialog() {
		DownloadWiFiRestrictedDialog newFragment = new DownloadWiFiRestrictedDialog();
		newFragment.setConfirmationListener(new ConfirmationDialogListener() {
			
			@Override
			public void okSelected() {
				navigateBack();
			}
			
			@Override
			public void cancelSelected() {
				navigateBack();
			}
		});
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(newFragment, "downloadWiFiRestricted");
		transaction.commitAllowingStateLoss();
	}
	private void showDownloadConfirmationDialog(long size) {
		ConfirmDownload3GDialog newFragment = new ConfirmDownload3GDialog();
		newFragment.setConfirmationListener(new ConfirmationDialogListener() {
			
			@Override
			public void okSelected() {
				// OK starts the download the size warning described; cancel finishes the activity.
				fragment.startDownloadTask(prototypeID);
			}
			
			@Override
			public void cancelSelected() {
				navigateBack();
			}
		});
		newFragment.setDownloadSize(size);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(newFragment, "confirmDownload");
		transaction.commitAllowingStateLoss();
	}

    @Override
	public void onLoadEnd(LoadingResult result) {
		// While not visible, the result is stored for onResume instead of changing screens or
		// adding dialogs now.
		if(isVisible) {
			switch (result.getType()) {
				case DOWNLOAD_OK:
					navigateToPrototypeActivity();
					break;
				case DOWNLOAD_FAIL:
					showNetworkErrorDialog();
					break;
				case CHECK_PROTOTYPE_NO_EXISTS:
					if (isLiveView) {
						showNoLiveViewErrorDialog();
					} else {
						showNoPrototypeErrorDialog();
					}
					break;
				// An update is needed: Wi-Fi downloads at once; another network downloads only if
				// mobile downloads are allowed, asking first for large sizes; with no network the
				// error dialog is shown.
				case CHECK_UPDATE_PENDING:
					if (isLiveView) {
						// Live view must take the ID from the result before any download or size
						// lookup uses prototypeID.
						setLiveViewPrototypeID(result);
					}
					if (NetworkAccessibilityManager.isWiFiAvailable(getApplicationContext())) {
						fragment.startDownloadTask(prototypeID);
					} else if (NetworkAccessibilityManager.isNetworkAvailable(getApplicationContext())) {
						if (NetworkAccessibilityManager.isMobileDownloadAllowed(getApplicationContext())) {
							// The size is read from the local database for this ID, which in live
							// view mode was set just above.
							long size = QueryDBManager.getPrototypeSize(
									getApplicationContext().getContentResolver(), prototypeID);
							// Sizes at or below the threshold start without asking.
							if (size > NetworkAccessibilityManager.SIZE_3G_DOWNLOAD_CONFIRMATION) {
								showDownloadConfirmationDialog(size);
							} else {
								fragment.startDownloadTask(prototypeID);
							}
						} else {
							// Mobile downloads are not allowed, so the user must wait for Wi-Fi;
							// both dialog buttons finish the activity.
							showDownloadWiFiRestrictedDialog();
						}
					} else {
						showNetworkErrorDialog();
					}
					break;
				case CHECK_NO_UPDATE_PENDING:
					if (isLiveView) {
						setLiveViewPrototypeID(result);
					}
					navigateToPrototypeActivity();
					break;
				case AUTO_LOGIN_FAIL:
					showCredentialsErrorDialog();
					break;
				case USERNOTE_UNREACHABLE:
					showNetworkErrorDialog();
					break;
				// CANCELED is the only route by which back ends this activity.
				case CANCELED:
					navigateBack();
					break;

				default:
					break;
			}
		} else{
			loadingResultPending = result;
		}
	}

	private void setLiveViewPrototypeID(LoadingResult result) {
		// The result's extra parameter carries the ID as a Long, unboxed into prototypeID and
		// logged to Crashlytics as context for crash reports.
		prototypeID = (Long)result.getExtraParameter();
		Crashlytics.log(Log.INFO,"LoadingActivity","Refreshing live view prototype id: " + prototypeID);

	}

}
