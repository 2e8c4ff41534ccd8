/*
 * Holds the table and column names shared by the table builders and the query helpers, one nested
 * class per table. Each nested class implements BaseColumns, so COLUMN_ID matches the _id column
 * name that Android cursor adapters expect.
 */
package com.synezo.androidapp.sqlite;

import android.provider.BaseColumns;

public final class JIMContract {

    public static abstract class PrototypeEntry implements BaseColumns {
        public static final String TABLE_NAME = "prototype";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_LAST_UPDATE = "lastupdate";
        /**
         * Stored as an integer; QueryDBManager reads any non-zero value as an update pending.
         */
        public static final String COLUMN_UPDATE_PENDING = "pendingupdate";
        public static final String COLUMN_ICON_FILENAME = "iconfilename";
        public static final String COLUMN_SIZE = "size";
    }

    public static abstract class UserEntry implements BaseColumns {
        public static final String TABLE_NAME = "user";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_SURNAME = "surname";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_IMAGE_FILENAME = "imagefilename";
    }
}
