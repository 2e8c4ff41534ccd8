/*
 * Holds the SQL for the prototype table and runs it. onCreate executes the CREATE TABLE statement,
 * and onUpgrade logs a warning, drops the table and calls onCreate again. Every upgrade, whatever
 * the old and new version numbers, therefore discards all stored prototype rows.
 */
package com.synezo.androidapp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.synezo.androidapp.sqlite.JIMContract.PrototypeEntry;

public class PrototypeTable
{
    // Database creation sql statement
    private static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + PrototypeEntry.TABLE_NAME + " (" +
            PrototypeEntry.COLUMN_ID + " integer primary key," +
            PrototypeEntry.COLUMN_NAME + " text not null," +
            PrototypeEntry.COLUMN_LAST_UPDATE + " integer," +
            PrototypeEntry.COLUMN_UPDATE_PENDING + " integer," +
            PrototypeEntry.COLUMN_ICON_FILENAME + " text," +
            PrototypeEntry.COLUMN_SIZE + " integer" +
        " );";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + PrototypeEntry.TABLE_NAME;

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public static void onUpgrade(
            SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(PrototypeTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS keeps the drop from failing when the table was never created, so the onCreate
        // call below still runs.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
