/*
 * Signs the user out in a fixed order. It sends an analytics event, removes the logged-in flag,
 * deletes every prototype's contents and rows and then the user rows, and restarts at the main
 * activity in a new task. Each step runs on the calling thread. Prototype IDs must be read before
 * their rows are deleted, because the file cleanup finds the contents through those IDs.
 */
package com.synezo.androidapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synezo.androidapp.JIMApplication;
import com.synezo.androidapp.activities.MainActivity;
import com.synezo.androidapp.sqlite.JIMContentProvider;
import com.synezo.androidapp.sqlite.QueryDBManager;

import java.util.List;

public class SignOutUtils {

    public static void signOut(Activity activity) {
        Context appContext = activity.getApplicationContext();
        Tracker t = ((JIMApplication) activity.getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("internal")
                .setAction("click")
                .setLabel("sign out")
                .build());

        // Only the logged flag goes, so later login checks report no user while the stored email
        // and password remain.
        UserCredentialsHelper.clearUserLogged(appContext);

        deletePrototypes(appContext);
        appContext.getContentResolver().delete(JIMContentProvider.USER_CONTENT_URI, null, null);

        navigateToLoginActivity(activity);
    }

    //delete all the prototypes and their files
    private static void deletePrototypes(Context context) {
        //remove each prototype's files first, then all the prototype records
        List<Long> prototypeIDS = QueryDBManager.getPrototypesIDs(context.getContentResolver());
        for(Long prototypeID : prototypeIDS) {
            FileUtils.deletePrototypeContents(context, prototypeID);
        }
        context.getContentResolver().delete(JIMContentProvider.PROTOTYPE_CONTENT_URI, null, null);
    }

    //navigate to the main activity
    private static void navigateToLoginActivity(Activity activity) {
        Intent i = new Intent(activity, MainActivity.class);
        // Together with NEW_TASK, CLEAR_TASK empties the back stack, so Back cannot return to
        // screens that belonged to the signed-out user.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
        // Finishing the calling activity as well keeps it from lingering once the new task has
        // started.
        activity.finish();
    }

}
