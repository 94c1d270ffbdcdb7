/*
 * Stand-in for the system's contacts provider, for the phone rows that the contact picker hands
 * out: an insert into Phone.CONTENT_URI keeps a row and gives its URI, and a query of that URI
 * answers the row's columns (display name, number, type, label).
 */
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone

class ContactsPhoneProvider : ContentProvider() {
    private val rows = ArrayList<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows.add(ContentValues(values))
        return ContentUris.withAppendedId(Phone.CONTENT_URI, rows.size.toLong())
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(p ?: arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL)).apply {
            rows.getOrNull(ContentUris.parseId(uri).toInt() - 1)?.let { row -> addRow(columnNames.map { row.get(it) }) }
        }

    override fun getType(uri: Uri) = Phone.CONTENT_ITEM_TYPE
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
