/*
 * Refreshes the live-view prototype from the server and decides whether its local copy needs an
 * update. The base task sends the GET to the refresh action with only the app version as query,
 * and logs in again if the session expired. processInputStream parses one prototype, compares its
 * server date with the stored one and writes the row, inserting it when absent. It returns OK when
 * an update is pending, NO_UPDATE when not, and FAIL when nothing parses; onPostExecute turns OK
 * and NO_UPDATE into the listener's boolean callback.
 */
package com.synezo.androidapp.usernote.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.synezo.androidapp.sqlite.JIMContentProvider;
import com.synezo.androidapp.sqlite.QueryDBManager;
import com.synezo.androidapp.usernote.parsers.PrototypesListXMLParser;
import com.synezo.androidapp.usernote.tasks.listeners.UpdateTaskListener;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CheckLiveViewUpdatePendingTask extends AbstractAutoLoginTask<Void, Void> {

    private static final String FETCH_URL = "api/refreshLivePrototype.action";

    /**
     * Last parsed prototype, set on the background thread and read through getPrototype; null
     * after a failed parse.
     */
    private PrototypesListXMLParser.Prototype prototype;


    public CheckLiveViewUpdatePendingTask(Context context, UpdateTaskListener listener) {
        super(context, listener);
    }

    @Override
    protected String getActionURL(Void... params) {
        return FETCH_URL;
    }

    @Override
    protected boolean hasURLParameters() {
        // No query string of its own, so the base starts the app version parameter with '?'.
        return false;
    }

    @Override
    protected TaskResult processInputStream(InputStream is) {
        // Reset first so a failed parse does not leave an earlier run's prototype behind.
        prototype = null;

        TaskResult result;

        /* Try to get new prototype */
        PrototypesListXMLParser xmlParser = new PrototypesListXMLParser(getContext());

        prototype = xmlParser.parseSinglePrototype(is);

        if (prototype != null) {
            if (checkUpdatePending(prototype)) {
                result = TaskResult.OK;
            } else {
                result = TaskResult.NO_UPDATE;
            }
        } else {
            // Prototype not found
            result = TaskResult.FAIL;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer code) {
        TaskResult result = TaskResult.getTaskResult(code);

        // The base onPostExecute has no case for NO_UPDATE, so both success codes are handled
        // here; the cast holds because the constructor only accepts an UpdateTaskListener.
        if(result == TaskResult.NO_UPDATE) {
            ((UpdateTaskListener)getListener()).onSuccessfulExecute(false);
        } else if(result == TaskResult.OK) {
            ((UpdateTaskListener)getListener()).onSuccessfulExecute(true);
        } else {
            super.onPostExecute(code);
        }
    }

    @Override
    protected void onCancelled(Integer result) {
        // Disconnects any connection the base still holds.
        closeConnection();
    }

    private boolean isPrototypeRepublished(long prototypeID, long newUpdateDate) {
        long currentUpdateDate = QueryDBManager.getUpdateDate(getContext().getContentResolver(), prototypeID);

        // Strictly later only: stored 2000 and server 2000 gives false, server 2001 gives true.
        return newUpdateDate > currentUpdateDate;
    }

    private boolean checkUpdatePending(PrototypesListXMLParser.Prototype prototype) {
        //Check whether the prototype has been republished
        boolean republished = isPrototypeRepublished(prototype.id, getDate(prototype.updateDate));

        // Must run after the comparison above, because it overwrites lastupdate with the server
        // date; in the other order both dates would match and a republication would never be seen.
        updatePrototype(prototype, republished);

        // Also true with no newer date when the stored pendingupdate flag is still set from an
        // earlier run.
        return republished ||
                QueryDBManager.isUpdatePending(getContext().getContentResolver(), prototype.id);
    }

    private void updatePrototype(PrototypesListXMLParser.Prototype prototype, boolean updateRepublished) {
        Uri uri = Uri.parse(JIMContentProvider.PROTOTYPE_CONTENT_URI+"/"+prototype.id);
        ContentValues values = getPrototypeContentValue(prototype);

        if (updateRepublished)
            values.put("pendingupdate", 1);

        Crashlytics.log(Log.INFO, "CheckLiveViewUpdatePendingTask",
                "Updating DB prototype: " + prototype.id);

        // A live-view prototype simulated since the last sync has no row yet: it is added.
        if (getContext().getContentResolver().update(uri, values, null, null) == 0) {
            // The values carry _id, so the inserted row keeps the server's prototype id.
            getContext().getContentResolver().insert(JIMContentProvider.PROTOTYPE_CONTENT_URI, values);
        }
    }

    private ContentValues getPrototypeContentValue(PrototypesListXMLParser.Prototype prototype) {
        ContentValues contentValues = new ContentValues();

        long updateDate = getDate(prototype.updateDate);
        String imageFilename = prototype.imageFilename;

        contentValues.put("_id", prototype.id);
        contentValues.put("name", prototype.name);
        contentValues.put("lastupdate", updateDate);
        contentValues.put("iconfilename", imageFilename);
        contentValues.put("size", prototype.size);

        return contentValues;
    }

    private long getDate(String textDate) {
        // Fallback for an unparsable date; any stored date earlier than now then counts as
        // republished.
        long date = System.currentTimeMillis();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

        try {
            date = df.parse(textDate).getTime();
        } catch (ParseException e) {
            //If date can't be parsed, we get the current time as date
        }

        return date;
    }

    public PrototypesListXMLParser.Prototype getPrototype() {
        return prototype;
    }
}
