/*
 * Opens the app's SQLite database file and builds its two tables by handing the create and upgrade
 * calls to PrototypeTable and UserTable. Raising DATABASE_VERSION makes Android call onUpgrade on
 * the next open, and PrototypeTable answers that by dropping and recreating its table.
 */
package com.synezo.androidapp.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synezo.androidapp.utils.UserCredentialsHelper;

public class JIMDataBaseHelper extends SQLiteOpenHelper
{
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "jimDatabase.db";

    private Context context;

    public JIMDataBaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        PrototypeTable.onCreate(db);
        UserTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Runs before any table is touched, so the logged-in state is reset on every schema
        // change.
        UserCredentialsHelper.clearUserLogged(context);
        PrototypeTable.onUpgrade(db, oldVersion, newVersion);
        UserTable.onUpgrade(db, oldVersion, newVersion);
    }
}
