/*
 * SQLite index of the macro library: one row per macro id with its file path, enabled flag, a
 * short trigger summary and the run times. The scheduler, the MQTT subscriber and the bridge read
 * it instead of parsing every macro file. Close it after use.
 */
package co.veldatec.qautomate.automation

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable

class MacroIndex(ctx: Context) : SQLiteOpenHelper(ctx, "macro_index.db", null, 1), Closeable {

    data class IndexEntry(
        val id: String,
        val path: String,
        val enabled: Boolean,
        val triggerSummary: String?,
        val nextRun: Long?,
        val lastRun: Long?,
        val createdAt: Long,
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE macros (id TEXT PRIMARY KEY, path TEXT NOT NULL, enabled INTEGER NOT NULL, " +
                "trigger_summary TEXT, next_run INTEGER, last_run INTEGER, created_at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun upsert(entry: IndexEntry) {
        val values = ContentValues().apply {
            put("id", entry.id)
            put("path", entry.path)
            put("enabled", if (entry.enabled) 1 else 0)
            put("trigger_summary", entry.triggerSummary)
            put("next_run", entry.nextRun)
            put("last_run", entry.lastRun)
            put("created_at", entry.createdAt)
        }
        writableDatabase.insertWithOnConflict("macros", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun get(id: String): IndexEntry? = query("id = ?", arrayOf(id)).firstOrNull()

    fun delete(id: String) { writableDatabase.delete("macros", "id = ?", arrayOf(id)) }

    fun setEnabled(id: String, enabled: Boolean) = update(id, ContentValues().apply { put("enabled", if (enabled) 1 else 0) })

    fun setLastRun(id: String, ms: Long) = update(id, ContentValues().apply { put("last_run", ms) })

    val all: List<IndexEntry> get() = query(null, null)

    fun getEnabled(): List<IndexEntry> = query("enabled = 1", null)

    private fun update(id: String, values: ContentValues) {
        writableDatabase.update("macros", values, "id = ?", arrayOf(id))
    }

    private fun query(where: String?, args: Array<String>?): List<IndexEntry> =
        readableDatabase.query("macros", null, where, args, null, null, "created_at").use { c ->
            val out = mutableListOf<IndexEntry>()
            while (c.moveToNext()) out.add(
                IndexEntry(
                    id = c.getString(c.getColumnIndexOrThrow("id")),
                    path = c.getString(c.getColumnIndexOrThrow("path")),
                    enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) != 0,
                    triggerSummary = c.stringOrNull("trigger_summary"),
                    nextRun = c.longOrNull("next_run"),
                    lastRun = c.longOrNull("last_run"),
                    createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
                )
            )
            out
        }

    private fun Cursor.stringOrNull(col: String) = getColumnIndexOrThrow(col).let { if (isNull(it)) null else getString(it) }
    private fun Cursor.longOrNull(col: String) = getColumnIndexOrThrow(col).let { if (isNull(it)) null else getLong(it) }
}
