package welderex.hub

import com.welderex.framework.base.AppBaseApplication
import org.sqlite.database.DatabaseErrorHandler
import org.sqlite.database.sqlite.SQLiteDatabase
import org.sqlite.database.sqlite.SQLiteOpenHelper

/**
 * Opens the hub database and passes its create, upgrade and corruption events to the application.
 */
class HubDbHelper(private val app: AppBaseApplication, name: String, version: Int) :
    SQLiteOpenHelper(app, name, null, version, DatabaseErrorHandler { db -> app.onCorruption(db) }) {

    override fun onCreate(db: SQLiteDatabase) {
        app.onDatabaseCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        app.onDatabaseUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Tables added after a database was created are filled in on every open, since the schema
     * version alone does not change for them.
     */
    override fun onOpen(db: SQLiteDatabase) {
        app.handleHubDbUpgrade(db)
    }
}
