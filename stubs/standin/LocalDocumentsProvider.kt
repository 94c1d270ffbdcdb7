/*
 * Stand-in for the system's documents provider, the storage behind the file and folder pickers:
 * its documents are this machine's files and directories, each document id an absolute path. It
 * answers the documents contract's URIs for what the pickers and save folders use: document and
 * child queries (display name, MIME type, flags), create, and open for read and for write. It is a
 * plain ContentProvider, since Robolectric's resolver makes the five-argument query that
 * DocumentsProvider refuses.
 */
package standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.net.URLConnection

class LocalDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): MatrixCursor {
        val file = File(DocumentsContract.getDocumentId(uri))
        return rows(p, if (uri.lastPathSegment == "children") file.listFiles().orEmpty().sorted() else listOf(file))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /** DocumentsContract.createDocument: a new file (or directory) in the parent document. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != DocumentsContract.METHOD_CREATE_DOCUMENT) return null
        val parent = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        val dir = DocumentsContract.getDocumentId(parent)
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        // As on a phone, a name already taken gets a number: "report (1).csv".
        val base = name.substringBeforeLast('.')
        var file = File(dir, name)
        var n = 0
        while (file.exists()) file = File(dir, "$base (${++n})${name.removePrefix(base)}")
        if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, file.path)) }
    }

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    private fun rows(projection: Array<out String>?, files: List<File>) = MatrixCursor(projection ?: COLUMNS).apply {
        for (f in files) newRow()
            .add(Document.COLUMN_DOCUMENT_ID, f.path)
            .add(Document.COLUMN_DISPLAY_NAME, f.name)
            .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR
                else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
            .add(Document.COLUMN_FLAGS, if (f.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
    }

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)
    }
}
