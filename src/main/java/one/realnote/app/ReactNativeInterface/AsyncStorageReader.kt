/*
 * Reads values that the React Native side stored in AsyncStorage. The database handle is opened
 * once, at construction, through React Native's database supplier, and every lookup reuses it.
 */
package one.realnote.app.ReactNativeInterface

import android.database.sqlite.SQLiteDatabase
import com.facebook.react.modules.storage.AsyncLocalStorageUtil
import com.facebook.react.modules.storage.ReactDatabaseSupplier
import one.realnote.app.AppLogger
import one.realnote.app.MainActivity

class AsyncStorageReader{

    private var database: SQLiteDatabase? = null;
    private val tag="AsyncStorageManager";


    init {
        database = ReactDatabaseSupplier.getInstance(MainActivity.getInstance()?.applicationContext).readableDatabase
        if (database != null) {
            AppLogger.instance.logInfo(tag, "AsyncStorage initialized");
        }
    }

    fun getValue(key:String): String {
        // A missing key gives an empty string rather than null, so callers cannot tell a missing
        // key from a stored empty value.
        return AsyncLocalStorageUtil.getItemImpl(database, key) ?: ""
    }

}
