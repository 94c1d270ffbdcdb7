/*
 * Base of the stand-in providers of other apps, which the app reaches only through
 * ContentResolver.call: the table methods hold nothing.
 */
package standin

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri

abstract class CallOnlyProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
