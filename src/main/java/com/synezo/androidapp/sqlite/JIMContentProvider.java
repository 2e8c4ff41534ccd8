/*
 * Serves two SQLite tables, opened through JIMDataBaseHelper, under one authority. Each operation
 * first resolves the URI with match, which throws IllegalArgumentException for unknown URIs. It
 * then derives the table name, the selection and its arguments, and the notification URI from the
 * match code through the small static helpers. Row URIs add an _id condition whose argument is the
 * URI's last path segment.
 */
package com.synezo.androidapp.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.synezo.androidapp.sqlite.JIMContract.PrototypeEntry;
import com.synezo.androidapp.sqlite.JIMContract.UserEntry;

/**
 * Gives access to the prototype and user tables. "<table uri>" addresses every row of a table and
 * "<table uri>/<id>" the row with that _id. Every change is notified on the table URI, so loaders
 * watching the table reload.
 */
public class JIMContentProvider extends ContentProvider
{
    /**
     * The authority is shared by both content URIs and by the MIME types that getType returns.
     */
    private static final String AUTHORITY = "com.synezo.androidapp.provider";

    public static final Uri PROTOTYPE_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/" + PrototypeEntry.TABLE_NAME);
    public static final Uri USER_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/" + UserEntry.TABLE_NAME);

    /**
     * These match codes come in table/row pairs, and isRow, tableOf and tableUriOf compare against
     * them by hand. tableOf and tableUriOf treat any code that is not a prototype code as the user
     * table, so a new table needs its codes added to all three helpers.
     */
    private static final int PROTOTYPES = 1;
    private static final int PROTOTYPE_ID = 2;
    private static final int USERS = 3;
    private static final int USER_ID = 4;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(AUTHORITY, PrototypeEntry.TABLE_NAME, PROTOTYPES);
        // The "#" pattern matches only a numeric segment, so ".../<table>/abc" is NO_MATCH and
        // match rejects it.
        URI_MATCHER.addURI(AUTHORITY, PrototypeEntry.TABLE_NAME + "/#", PROTOTYPE_ID);
        URI_MATCHER.addURI(AUTHORITY, UserEntry.TABLE_NAME, USERS);
        URI_MATCHER.addURI(AUTHORITY, UserEntry.TABLE_NAME + "/#", USER_ID);
    }

    private JIMDataBaseHelper dbHelper;

    @Override
    public boolean onCreate()
    {
        // This only constructs the helper; the database is opened when getReadableDatabase or
        // getWritableDatabase is first called.
        dbHelper = new JIMDataBaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        int match = match(uri);
        Cursor cursor = dbHelper.getReadableDatabase().query(tableOf(match), projection,
                rowSelection(match, selection), rowArgs(match, uri, selectionArgs), null, null, sortOrder);
        // The cursor is registered on the table URI even for a row query, so it is told about
        // changes to any row of that table.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUriOf(match));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        int match = match(uri);
        // With CONFLICT_REPLACE, inserting an existing _id replaces that row instead of failing.
        // For a row URI, the id in the URI is ignored and the values decide the row.
        long id = dbHelper.getWritableDatabase().insertWithOnConflict(
                tableOf(match), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The notification is sent whatever the insert returned.
        notifyChange(match);
        // SQLite returns -1 on failure, which becomes null. Otherwise id 7 gives the table URI
        // with "/7" appended.
        return id == -1 ? null : ContentUris.withAppendedId(tableUriOf(match), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int match = match(uri);
        int count = dbHelper.getWritableDatabase().update(tableOf(match), values,
                rowSelection(match, selection), rowArgs(match, uri, selectionArgs));
        // Observers are notified even when no row matched (count 0).
        notifyChange(match);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int match = match(uri);
        int count = dbHelper.getWritableDatabase().delete(tableOf(match),
                rowSelection(match, selection), rowArgs(match, uri, selectionArgs));
        notifyChange(match);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        int match = match(uri);
        // For example, a prototype row URI gives
        // "vnd.android.cursor.item/com.synezo.androidapp.provider." followed by the prototype
        // table name.
        String kind = isRow(match) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind + AUTHORITY + "." + tableOf(match);
    }

    private static int match(Uri uri)
    {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return match;
    }

    private static boolean isRow(int match)
    {
        return match == PROTOTYPE_ID || match == USER_ID;
    }

    private static String tableOf(int match)
    {
        return (match == PROTOTYPES || match == PROTOTYPE_ID) ? PrototypeEntry.TABLE_NAME : UserEntry.TABLE_NAME;
    }

    private static Uri tableUriOf(int match)
    {
        return (match == PROTOTYPES || match == PROTOTYPE_ID) ? PROTOTYPE_CONTENT_URI : USER_CONTENT_URI;
    }

    /** A row URI narrows the selection to its _id, given as a parameter after the caller's own. */
    private static String rowSelection(int match, String selection)
    {
        if (!isRow(match)) {
            return selection;
        }
        String byId = BaseColumns._ID + " = ?";
        // For example, a caller's "name = ?" on ".../5" becomes "(name = ?) AND _id = ?". The
        // parentheses stop an OR in the caller's text from escaping the id test.
        return (selection == null || selection.length() == 0) ? byId : "(" + selection + ") AND " + byId;
    }

    private static String[] rowArgs(int match, Uri uri, String[] selectionArgs)
    {
        if (!isRow(match)) {
            return selectionArgs;
        }
        // Null caller arguments count as none, so ".../5" with no selection gives the arguments
        // {"5"}.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, count);
        }
        // The id goes last so that it lines up with the trailing "_id = ?" built by rowSelection.
        // The "#" pattern guarantees that it is numeric.
        args[count] = uri.getLastPathSegment();
        return args;
    }

    private void notifyChange(int match)
    {
        getContext().getContentResolver().notifyChange(tableUriOf(match), null);
    }
}
