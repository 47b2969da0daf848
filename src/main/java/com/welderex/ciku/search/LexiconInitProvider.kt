/*
 * Uses a ContentProvider only as a startup hook. onCreate passes the provider's context to
 * LexiconSearch.attach. The query, insert, delete, update and getType overrides all return null or
 * zero, so the provider serves no data.
 */
package com.welderex.ciku.search

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import welderex.hub.LexiconSearch

class LexiconInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // 在 Application.onCreate 之前执行，时机最早。
        context?.let { LexiconSearch.attach(it) }
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun getType(uri: Uri): String? = null
}
