// Stand-in for React Native's ReactDatabaseSupplier: the SQLite database ("RKStorage") behind JavaScript's
// AsyncStorage, one per process, a key/value table.
package com.facebook.react.modules.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the AsyncStorage table on first open; onUpgrade does nothing here, unlike React Native,
 * which deletes and recreates the database when versions differ.
 */
public class ReactDatabaseSupplier extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "RKStorage";
    static final String TABLE_CATALYST = "catalystLocalStorage";
    static final String KEY_COLUMN = "key";
    static final String VALUE_COLUMN = "value";

    private static ReactDatabaseSupplier sReactDatabaseSupplierInstance;

    private ReactDatabaseSupplier(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    public static synchronized ReactDatabaseSupplier getInstance(Context context) {
        if (sReactDatabaseSupplierInstance == null) {
            sReactDatabaseSupplierInstance = new ReactDatabaseSupplier(context.getApplicationContext());
        }
        return sReactDatabaseSupplierInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CATALYST + " (" + KEY_COLUMN + " TEXT PRIMARY KEY, "
                + VALUE_COLUMN + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
