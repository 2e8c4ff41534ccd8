/*
 * Runs read-only lookups through a ContentResolver for the logged-in user and the stored
 * prototypes. Each method builds a projection, queries the content provider, reads the first row
 * or every row, and closes the cursor before returning. Rows named LIVE_VIEW_PROTOTYPE_NAME count
 * as the live-view prototype: the list and existence queries leave them out, while
 * getLiveViewPrototypeID looks one up. Lookups for a single prototype address its row by appending
 * its id to PROTOTYPE_CONTENT_URI.
 */
package com.synezo.androidapp.sqlite;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.synezo.androidapp.sqlite.JIMContract.PrototypeEntry;
import com.synezo.androidapp.sqlite.JIMContract.UserEntry;
import com.synezo.androidapp.usernote.parsers.LoginXMLParser.User;

import java.util.ArrayList;
import java.util.List;

public class QueryDBManager
{
    public static final String LIVE_VIEW_PROTOTYPE_NAME = "Latest simulated prototype";
    private static final String TAG = "QueryDBManager";

    /**
     * Reads only the first row of the user table and returns null when the table is empty; any
     * further rows are ignored.
     */
    public static User getUserInfo(ContentResolver resolver)
    {
        String[] projection = {
                UserEntry.COLUMN_ID,
                UserEntry.COLUMN_EMAIL,
                UserEntry.COLUMN_NAME,
                UserEntry.COLUMN_SURNAME,
                UserEntry.COLUMN_IMAGE_FILENAME
        };

        User result = null;

        Cursor cursor = resolver.query(
                JIMContentProvider.USER_CONTENT_URI, projection, null, null, null);

        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(UserEntry.COLUMN_ID));
            String name = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME));
            String surname = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_SURNAME));
            String email = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_EMAIL));
            String imageFilename = cursor.getString(
                    cursor.getColumnIndex(UserEntry.COLUMN_IMAGE_FILENAME));

            result = new User(id, name, surname, email, imageFilename);
        }
        cursor.close();

        return result;
    }

    /**
     * True only when the user table has a first row whose _id equals id; an empty table gives
     * false.
     */
    public static boolean isLoggedUserID(ContentResolver resolver, long id)
    {
        String[] projection = { UserEntry.COLUMN_ID };
        boolean result = false;

        Cursor cursor = resolver.query(
                JIMContentProvider.USER_CONTENT_URI, projection, null, null, null);

        if (cursor.moveToFirst()) {
            long loggedID = cursor.getLong(cursor.getColumnIndex(UserEntry.COLUMN_ID));
            if (id == loggedID) {
                result = true;
            }
            else {
                result = false;
            }
        }
        cursor.close();

        return result;
    }


    /**
     * Expects a row with prototypeID to exist, because the column is read straight after
     * moveToFirst without checking its result.
     */
    public static boolean isUpdatePending(ContentResolver resolver, long prototypeID)
    {
        boolean result;

        Uri prototypeURI = Uri.parse(
                JIMContentProvider.PROTOTYPE_CONTENT_URI +"/"+ prototypeID);

        String[] projection = {PrototypeEntry.COLUMN_ID, PrototypeEntry.COLUMN_UPDATE_PENDING  };

        Cursor cursor = resolver.query(
                prototypeURI, projection, null, null, null);

        cursor.moveToFirst();
        int res = cursor.getInt(cursor.getColumnIndex(PrototypeEntry.COLUMN_UPDATE_PENDING));
        // A stored 0 gives false; any other value, for example 1, gives true.
        result = res != 0;
        cursor.close();

        return result;
    }

    /**
     * Returns the _id of the first row named LIVE_VIEW_PROTOTYPE_NAME, or -1 when there is none.
     */
    public static long getLiveViewPrototypeID(ContentResolver resolver)
    {
        long result = -1;

        String[] projection = {
                PrototypeEntry.COLUMN_ID
        };
        String selection = PrototypeEntry.COLUMN_NAME + " = ?";
        String[] selectionArgs = {LIVE_VIEW_PROTOTYPE_NAME};

        Cursor cursor = resolver.query(
                JIMContentProvider.PROTOTYPE_CONTENT_URI,
                projection, selection, selectionArgs, null);

        if (cursor.moveToFirst()) {
            result = cursor.getLong(cursor.getColumnIndex(PrototypeEntry.COLUMN_ID));
        }

        cursor.close();

        return result;
    }

    /**
     * Builds the loader without running it; the loader yields every prototype except the live-view
     * one, newest lastupdate first. With filterString "car" the selection becomes name != ? AND
     * name like ? with the arguments live-view name and %car%, so names must contain the text
     * anywhere.
     */
    public static CursorLoader createPrototypesCursorLoader(Context context, String filterString)
    {
        String[] projection = {
                PrototypeEntry.COLUMN_ID,
                PrototypeEntry.COLUMN_NAME,
                PrototypeEntry.COLUMN_LAST_UPDATE,
                PrototypeEntry.COLUMN_UPDATE_PENDING,
                PrototypeEntry.COLUMN_ICON_FILENAME
        };

        // COLLATE LOCALIZED is Android's locale-aware collation; DESC puts the largest lastupdate
        // first.
        String sortOrder =
                PrototypeEntry.COLUMN_LAST_UPDATE + " COLLATE LOCALIZED DESC";

        String selection = PrototypeEntry.COLUMN_NAME + " != ?";

        String[] selectionArgs = { LIVE_VIEW_PROTOTYPE_NAME };

        if (filterString != null && filterString.length() > 0) {
            selection += " AND " + PrototypeEntry.COLUMN_NAME + " like ? ";

            // The array is rebuilt so its two entries line up, in order, with the two ?
            // placeholders.
            selectionArgs = new String[2];
            selectionArgs[0] = LIVE_VIEW_PROTOTYPE_NAME;
            selectionArgs[1] = "%" + filterString + "%";
        }

        CursorLoader cursorLoader = new CursorLoader(
                context, JIMContentProvider.PROTOTYPE_CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);

        return cursorLoader;
    }

    /**
     * No selection is applied, so the live-view prototype's id is included too; an empty table
     * gives an empty list.
     */
    public static List<Long> getPrototypesIDs(ContentResolver resolver)
    {
       String[] projection = {PrototypeEntry.COLUMN_ID };

       List<Long> result = new ArrayList<Long>();

       Cursor cursor = resolver.query(JIMContentProvider.PROTOTYPE_CONTENT_URI, projection, null, null, null);

       long prototypeID;
       while (cursor.moveToNext()) {
          prototypeID = cursor.getLong(cursor.getColumnIndex(PrototypeEntry.COLUMN_ID));
          result.add(prototypeID);
       }
       cursor.close();

       return result;
    }

    /**
     * Returns the lastupdate value of the given prototype, or 0 when no row matches.
     */
    public static long getUpdateDate(ContentResolver resolver, long prototypeID)
    {
        long result = 0;

        Uri prototypeURI = Uri.parse(
                JIMContentProvider.PROTOTYPE_CONTENT_URI +"/"+ prototypeID);

        String[] projection = {PrototypeEntry.COLUMN_ID, PrototypeEntry.COLUMN_LAST_UPDATE  };

        Cursor cursor = resolver.query(prototypeURI, projection, null, null, null);

        if (cursor.moveToNext()) {
            result = cursor.getLong(cursor.getColumnIndex(PrototypeEntry.COLUMN_LAST_UPDATE));
        }
        cursor.close();

        return result;
    }

    /**
     * Counts the matching rows without moving the cursor; true when at least one prototype other
     * than the live-view one exists.
     */
    public static boolean existsPrototypes(ContentResolver resolver)
    {
        String[] projection = { PrototypeEntry.COLUMN_ID };
        String selection = PrototypeEntry.COLUMN_NAME + " != ?";
        String[] selectionArgs = { LIVE_VIEW_PROTOTYPE_NAME };

        Cursor cursor = resolver.query(
                JIMContentProvider.PROTOTYPE_CONTENT_URI,
                projection, selection, selectionArgs, null);

        boolean result = (cursor.getCount() > 0);

        cursor.close();
        return result;
    }

    /**
     * Logs the requested id to Crashlytics and then reads that row's size. It expects the row to
     * exist, as the result of moveToNext is not checked.
     */
    public static long getPrototypeSize(ContentResolver resolver, long prototypeID)
    {
        Crashlytics.log(Log.INFO, TAG, "Obtaining prototype size: " + prototypeID);

        Uri prototypeURI = Uri.parse(
                JIMContentProvider.PROTOTYPE_CONTENT_URI + "/" + prototypeID);

        String[] projection = {PrototypeEntry.COLUMN_ID, PrototypeEntry.COLUMN_SIZE  };

        Cursor cursor = resolver.query(prototypeURI, projection, null, null, null);

        cursor.moveToNext();
        long prototypeSize =
                cursor.getLong(cursor.getColumnIndex(PrototypeEntry.COLUMN_SIZE));

        cursor.close();

        return prototypeSize;
    }
}
