// Stand-in for React Native's AsyncLocalStorageUtil: reads one AsyncStorage value from its SQLite table.
package com.facebook.react.modules.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AsyncLocalStorageUtil {
    /** Returns the value stored under key, or null when there is none. */
    public static String getItemImpl(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.query(ReactDatabaseSupplier.TABLE_CATALYST,
                new String[] {ReactDatabaseSupplier.VALUE_COLUMN},
                ReactDatabaseSupplier.KEY_COLUMN + "=?", new String[] {key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
