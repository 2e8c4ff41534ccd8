/*
 * Holds the statements that build and drop the user table. onCreate creates the table, with _id as
 * an integer primary key and name and email required. onUpgrade logs a warning, drops the table
 * and runs onCreate again, so every version change leaves the user table empty.
 */
package com.synezo.androidapp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.synezo.androidapp.sqlite.JIMContract.UserEntry;

/**
 * Static table helpers with no state of their own. JIMDataBaseHelper calls them from its own
 * create and upgrade callbacks.
 */
public class UserTable
{
    // Database creation sql statement
    private static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + UserEntry.TABLE_NAME + " (" +
            UserEntry.COLUMN_ID + " integer primary key," +
            UserEntry.COLUMN_NAME + " text not null," +
            UserEntry.COLUMN_SURNAME + " text," +
            UserEntry.COLUMN_EMAIL + " text not null," +
            UserEntry.COLUMN_IMAGE_FILENAME + " text" +
        " );";

    /**
     * IF EXISTS lets the upgrade run even when the table was never created.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + UserEntry.TABLE_NAME;

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public static void onUpgrade(
            SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(UserTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // The drop must come first: the CREATE statement has no IF NOT EXISTS, so it would fail on
        // an existing table.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
