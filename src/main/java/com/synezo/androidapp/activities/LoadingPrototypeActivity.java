/*
 * Decides which prototype to load, checks it for pending updates and downloads it, then hands off
 * to the prototype viewer. onCreate reads the intent: a live view link (which needs a session), a
 * prototype id, or a token. It starts one TaskManager task of the matching TaskType. Results
 * arrive in onTaskResult, which holds one result in pendingResult while the activity is below
 * RESUMED and replays it from onResume. Update checks go through handleUpdateResult, which either
 * opens the viewer, starts a download, asks before a large mobile download, or shows a dialog.
 * showProgress switches between the check and download progress bars, and that choice is saved
 * across recreation. Back and Cancel both cancel the running task and leave through finishOrLogin.
 */
package com.synezo.androidapp.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import base.BaseActivity;
import base.DialogActionListener;

import com.synezo.androidapp.R;
import com.synezo.androidapp.sqlite.JIMContentProvider;

import dialogs.ConfirmDialogFragment;
import dialogs.DialogType;
import dialogs.MessageDialogFragment;

import download.PrototypeTask;

import java.util.HashMap;

import persistence.PersistenceManager;

import results.TaskResult;

import session.SessionUtils;

import sync.TaskListener;
import sync.TaskStatus;
import sync.TaskType;

import tasks.TaskManager;

import utils.AppUtils;

/**
 *  Activity shown while a prototype, a shared token or a live view link is checked
 *  for pending updates and the prototype is downloaded.
 */
public class LoadingPrototypeActivity extends BaseActivity implements View.OnClickListener, TaskListener {

    /**
     * Not read anywhere in this class.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * -1 means no prototype id is known yet. For a live view link it stays -1 until the check
     * result supplies the real id.
     */
    public Long prototypeId;
    public String tokenId;

    /**
     * Task that checks for pending updates or downloads the prototype.
     */
    public TaskManager updateTask;

    /**
     * Whether the download progress is shown, kept when the activity is recreated.
     */
    public boolean isDownloading;

    /**
     * Holds at most one task result that arrived while the activity was not resumed. onResume
     * replays it and then clears it.
     */
    public TaskResult pendingResult = null;

    /**
     * Changes which progress text is shown and which not-found dialog appears.
     */
    public boolean isLiveViewLink;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppUtils.isPhone(getApplicationContext())) {
            //Lock this screen to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.loading_prototype);

        findViewById(R.id.cancel).setOnClickListener(this);

        ProgressBar mProgress =
                (ProgressBar) findViewById(R.id.downloadProgress);
        mProgress.setIndeterminate(false);
        // Progress values from onTaskProgress are read on a 0 to 100 scale, so 50 fills half the
        // bar.
        mProgress.setMax(100);

        Uri selectedUri = getIntent().getData();

        // If we are here from a Live view link, then we need the link's token
        String livePrototypeToken = null;

        // Live view links are checked first. The id and token extras are read only for other
        // intents.
        if (AppUtils.isLiveViewUri(selectedUri)) {
            // Check if we are logged in.
            if (!SessionUtils.isLoggedIn(getApplicationContext())) {
                // The link is passed on to the login screen as its data, and the flags clear the
                // current task so login becomes its root.
                Intent i = new Intent(this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.setData(selectedUri);
                startActivity(i);
                finish();
                return;
            }
            String fullUri = selectedUri.getQueryParameter("v");
            // Keeps what follows the last slash in the v parameter: "a/b/XYZ" gives "XYZ", and a
            // value with no slash gives the whole string, because lastIndexOf returns -1 and the
            // substring starts at 0.
            livePrototypeToken = fullUri.substring(fullUri.lastIndexOf("/") + 1);
            prototypeId = -1L;
            tokenId = null;
            isLiveViewLink = true;
        } else {
            prototypeId = getIntent().getLongExtra("key_extra_prototype_id", -1);
            tokenId = getIntent().getStringExtra("key_extra_token_id");
            isLiveViewLink = false;
        }

        // Check if prototype or tokenId is valid
        if (prototypeId == -1 && tokenId == null && livePrototypeToken == null ) {
            finishOrLogin();
        } else {
            // After recreation no new task is started. Only the saved progress mode is restored,
            // and results still come through onTaskResult.
            if (savedInstanceState == null) {
                // Check if changes from the last time sync was needed.
                //  If connected, initiate async task.
                if (u2.a_2.J(getApplicationContext(), true)) {
                    if (isLiveViewLink) {
                        // Hide the download progress bar while checking
                        showProgress(false);

                        updateTask = new TaskManager();
                        updateTask.start(this, TaskType.CHECK_LIVE_VIEW_UPDATE_PENDING, LoadingPrototypeActivity.this,
                                new String[]{livePrototypeToken});
                    } else if (prototypeId != -1) {
                        // Hide the download progress bar while checking
                        showProgress(false);

                        updateTask = new TaskManager();
                        updateTask.start(this, TaskType.CHECK_UPDATE_PENDING, LoadingPrototypeActivity.this,
                                new String[]{Long.toString(prototypeId)});
                    } else {
                        // A token has no check step, so the download progress is shown straight
                        // away.
                        showProgress(true);

                        updateTask = new TaskManager();
                        updateTask.start(this, TaskType.DOWNLOAD_WITH_TOKEN, LoadingPrototypeActivity.this,
                                new String[]{tokenId});
                    }
                } else {
                    showError(DialogType.ERROR_NETWORK);
                }
            } else {
                // Missing saved state defaults to the check progress view.
                showProgress(savedInstanceState.getBoolean("state_downloading", false));
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves which progress bar is showing, so a recreated activity shows the same one.
        outState.putBoolean("state_downloading", isDownloading);
    }

    @Override
    public final void onTaskResult(TaskResult result) {
        // A result is stored only when none is waiting and the activity is below RESUMED. A second
        // result that arrives while one is waiting is handled at once.
        if (pendingResult == null && getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) < 0) {
            pendingResult = result;
        } else {
            TaskType type = (TaskType) result.type;
            if (type == TaskType.CHECK_UPDATE_PENDING) {
                handleUpdateResult(result);
            } else if (type == TaskType.CHECK_LIVE_VIEW_UPDATE_PENDING) {
                // The real prototype id comes from the live view check result. It replaces the -1
                // set in onCreate, so the download and the viewer both use it.
                prototypeId = ((Long) ((HashMap) result.data).get("key_extra_prototype_id")).longValue();
                handleUpdateResult(result);
            } else if (type == TaskType.DOWNLOAD_PROTOTYPE) {
                // Statuses are matched by their position in TaskStatus
                switch (((TaskStatus) result.status).ordinal()) {
                    // Ordinals not listed here, such as 3, leave the screen unchanged.
                    case 0:
                        openViewPrototype();
                        break;
                    case 1:
                        if (isLiveViewLink) {
                            showError(DialogType.ERROR_VIEW_ON_DEVICE_DOWNLOAD_NOT_FOUND);
                        } else {
                            showError(DialogType.ERROR_PROTOTYPE_NOT_FOUND);
                        }
                        break;
                    case 2:
                        showError(DialogType.ERROR_NETWORK);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        showAccessError((TaskStatus) result.status);
                        break;
                    case 7:
                        finishOrLogin();
                        break;
                }
            } else if (type == TaskType.DOWNLOAD_WITH_TOKEN) {
                // For token downloads, statuses 1, 2 and 4 all show the network error. 5, 6 and 3
                // are not handled.
                switch (((TaskStatus) result.status).ordinal()) {
                    case 0:
                        openViewPrototype();
                        break;
                    case 1:
                    case 2:
                    case 4:
                        showError(DialogType.ERROR_NETWORK);
                        break;
                    case 7:
                        finishOrLogin();
                        break;
                }
            }
        }
    }

    /**
     * Handles the result of an update check.
     *
     * @param result the result of the async task
     */
    public final void handleUpdateResult(TaskResult result) {
        // Statuses are matched by their position in TaskStatus
        switch (((TaskStatus) result.status).ordinal()) {
        // Success only means the check ran. The key_extra_update_pending flag then decides between
        // opening the prototype and downloading it.
        case 0:
            //if flag is true, it means that changes are pending
            boolean isUpdatePending = (Boolean) ((HashMap) result.data)
                    .get("key_extra_update_pending");

            if (isUpdatePending) {
                // If J with false passes, the download starts with no prompt. Otherwise J with
                // true, the wifi-only preference and the stored size decide.
                if (u2.a_2.J(getApplicationContext(), false)) {
                    startDownload(prototypeId);
                } else {
                    if (u2.a_2.J(getApplicationContext(), true)) {
                        Context applicationContext = getApplicationContext();
                        if (!PreferenceManager.getDefaultSharedPreferences(applicationContext)
                                .getBoolean(applicationContext.getString(R.string.key_check_restrict_wifi), false)) {
                            ContentResolver contentResolver = getApplicationContext().getContentResolver();
                            long id = prototypeId;
                            PersistenceManager.getInstance().log("QueryDBManager - Obtaining prototype size: " + id);
                            // Reads the size of the stored prototype from the content provider,
                            // through the prototype URI followed by "/" and the id.
                            Cursor cursor = contentResolver.query(Uri.parse(JIMContentProvider.PROTOTYPE_URI + "/" + id),
                                    new String[]{"_id", "size"}, null, null, null);
                            cursor.moveToNext();
                            long size = cursor.getLong(cursor.getColumnIndex("size"));
                            cursor.close();
                            // Ask before downloading more than 5 MB without wifi
                            if (size > 5242880L) {
                                // Code 2 is the listener code for the download confirmation,
                                // different from the 0 used by showError and the 1 used by
                                // showAccessError.
                                DialogActionListener listener =
                                        new DialogActionListener(this, 2);
                                ConfirmDialogFragment confirmDownloadDialog =
                                        new ConfirmDialogFragment();
                                confirmDownloadDialog.type = DialogType.CONFIRM_DOWNLOAD_USING_3G;
                                confirmDownloadDialog.listener = listener;
                                Bundle data = new Bundle();
                                // The size is passed to the dialog as an argument under
                                // key_download_size_argument.
                                data.putLong("key_download_size_argument", size);
                                confirmDownloadDialog.setArguments(data);
                                showDialogFragment(confirmDownloadDialog);
                            } else {
                                startDownload(prototypeId);
                            }
                        } else {
                            // Shown when the preference limits downloads to wifi.
                            showError(DialogType.WARNING_WIFI_RESTRICTED);
                        }
                    } else {
                        showError(DialogType.ERROR_NETWORK);
                    }
                }
            } else {
                // No pending changes means the stored copy is used without downloading.
                openViewPrototype();
            }
            break;
        case 1:
            // A not-found status gets a dialog specific to live view links when the activity came
            // from a link.
            if (isLiveViewLink) {
                showError(DialogType.ERROR_VIEW_ON_DEVICE_CHECK_NOT_FOUND);
            } else {
                showError(DialogType.ERROR_PROTOTYPE_NOT_FOUND);
            }
            break;
        case 2:
            showError(DialogType.ERROR_NETWORK);
            break;
        case 4:
        case 5:
        case 6:
            showAccessError((TaskStatus) result.status);
            break;
        }
    }

    @Override
    public final void onTaskProgress(Integer result) {
        ProgressBar bar =
                (ProgressBar) findViewById(R.id.downloadProgress);
        // Called with each progress value from the running task.
        bar.setProgress(result);
    }

    /**
     * Opens the view prototype activity when the prototype has been downloaded correctly
     */
    public final void openViewPrototype() {
        Intent intent = new Intent(LoadingPrototypeActivity.this, ViewPrototypeActivity.class);
        // Both extras are always sent. For a live view link the token extra is null and the id
        // comes from the check result.
        intent.putExtra("key_extra_prototype_id", prototypeId);
        intent.putExtra("key_extra_token_id", tokenId);
        startActivity(intent);
        // Finishing here takes the loading screen off the back stack, so Back from the viewer does
        // not return to it.
        finish();
    }

    /**
     * Shows an error dialog of the given type.
     *
     * @param error the dialog type to show
     */
    public final void showError(DialogType error) {
        // Every dialog shown through this method uses listener code 0.
        MessageDialogFragment errorDialog = new MessageDialogFragment();
        errorDialog.type = error;
        errorDialog.listener = new DialogActionListener(this, 0);
        showDialogFragment(errorDialog);
    }

    /**
     * @param startDownload true to show the download progress, false to show the check progress
     */
    public final void showProgress(boolean startDownload) {
        TextView loadingMessage =
                (TextView) findViewById(R.id.loadingMessage);
        ProgressBar progress =
                (ProgressBar) findViewById(R.id.checkUpdateProgress);
        // For example, true shows downloading_prototype. false shows checking_live_view_link for a
        // link and checking_update_pending otherwise.
        loadingMessage.setText(startDownload ?
                R.string.downloading_prototype : (isLiveViewLink ? R.string.checking_live_view_link :
                R.string.checking_update_pending));

        ProgressBar downloadProgress =
                (ProgressBar) findViewById(R.id.downloadProgress);
        // Only one of the two bars is visible at a time. isDownloading records which one for
        // onSaveInstanceState.
        downloadProgress.setVisibility(startDownload ? View.VISIBLE : View.GONE);
        progress.setVisibility(startDownload ? View.GONE : View.VISIBLE);
        isDownloading = startDownload;
    }

    /**
     * Starts downloading the prototype.
     *
     * @param id the prototypeId
     */
    public final void startDownload(long id) {
        showProgress(true);

        // The new TaskManager replaces the check task in updateTask, so cancelAndExit cancels the
        // download. The id is passed as a Long array, while the other tasks get String arrays.
        updateTask = new TaskManager();
        updateTask.start(this, TaskType.DOWNLOAD_PROTOTYPE,
                      LoadingPrototypeActivity.this,
                      new Long[]{id});
    }

    /**
     * Shows the dialog for an access or credentials error.
     * @param bAccessError the status of the failed task
     */
    public final void showAccessError(TaskStatus bAccessError) {
        MessageDialogFragment errorDialog = new MessageDialogFragment();
        // NO_ACCESS and NO_ACCOUNT have their own dialogs. Any other status passed in shows the
        // credentials error.
        if (bAccessError == TaskStatus.NO_ACCESS) {
            errorDialog.type = DialogType.ERROR_NO_ACCESS;
        } else if (bAccessError == TaskStatus.NO_ACCOUNT) {
            errorDialog.type = DialogType.ERROR_NO_ACCOUNT;
        } else {
            errorDialog.type = DialogType.ERROR_CREDENTIALS;
        }
        errorDialog.listener = new DialogActionListener(this, 1);
        showDialogFragment(errorDialog);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // While pendingResult is still set during the replay, onTaskResult handles the result
        // instead of storing it again. It is cleared only afterwards.
        if (pendingResult != null) {
            onTaskResult(pendingResult);
            pendingResult = null;
        }
    }

    /**
     * Handles the back button by cancelling the running task and leaving.
     */
    @Override
    public final void onBackPressed() {
        // Back is routed through cancelAndExit so the running task is cancelled before leaving.
        cancelAndExit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            cancelAndExit();
        }
    }

    /**
     * Cancels the running task, if any, and leaves the activity.
     */
    public final void cancelAndExit() {
        if (updateTask != null) {
            // updateTask.task is cast to PrototypeTask, an AsyncTask.
            AsyncTask task = (PrototypeTask) updateTask.task;
            if (task != null && task.getStatus() !=
                    AsyncTask.Status.FINISHED) {
                ((PrototypeTask) updateTask.task).cancel(true);
                // The reference is cleared after cancel(true), so a second cancelAndExit call does
                // not cancel again.
                updateTask.task = null;
            }
        }
        finishOrLogin();
    }

    /**
     * Opens the login screen when this activity is the task root, otherwise just finishes.
     */
    public final void finishOrLogin() {
        // When this activity is the task root there is no screen beneath it to return to, so the
        // login screen is started as the root of a fresh task with no data.
        if (isTaskRoot()) {
            Intent i = new Intent(LoadingPrototypeActivity.this, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.setData(null);
            startActivity(i);
            finish();
        } else {
            finish();
        }
    }
}
