/*
 * Holds UI-step replays as a JSON array in private SharedPreferences while the device is locked,
 * then replays them after unlock. enqueue reads the fresh items through list, appends a new one,
 * writes the whole array back through persist and posts a single notification. drainOnUnlock runs
 * only when the device is unlocked: it reads the fresh items, clears storage, hands each item's
 * parsed steps to ReplayEngine, then cancels the notification. Every read drops items whose
 * deadline has passed.
 */
package co.veldatec.qautomate.automation.recorder

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import co.veldatec.qautomate.MainActivity
import co.veldatec.qautomate.R
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues recorded UI steps when the device is locked, then drains them once the
 * user unlocks.
 *
 * Persistence: SharedPreferences (simple JSON array).
 * Each item is freshness-gated to avoid resurrecting stale queues (default 30 minutes).
 */
object UnlockQueue {

    private const val PREFS = "qautomate_unlock_queue"
    private const val KEY = "items"
    private const val CHANNEL = "recorder_unlock"
    private const val NOTIFICATION_ID = 4401
    /**
     * Thirty minutes: 30 × 60 × 1000 = 1,800,000 ms.
     */
    const val DEFAULT_FRESHNESS_MS = 30L * 60L * 1000L

    /** A queued replay. [stepsJson] is the array of RecordedStep JSON objects. */
    data class Item(
        val id: String,
        val macroId: String,
        val macroPath: String,
        val stepsJson: String,
        val label: String,
        val enqueuedAt: Long,
        val freshUntil: Long
    ) {
        /**
         * Field names here must match the ones read back in from, since items round-trip only
         * through this JSON.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("macroId", macroId)
            .put("macroPath", macroPath)
            .put("stepsJson", stepsJson)
            .put("label", label)
            .put("enqueuedAt", enqueuedAt)
            .put("freshUntil", freshUntil)

        companion object {
            // Only id must be present. Other fields fall back to empty strings, the default label
            // or 0, and a freshUntil of 0 makes list treat the item as expired.
            fun from(o: JSONObject): Item = Item(
                id = o.getString("id"),
                macroId = o.optString("macroId"),
                macroPath = o.optString("macroPath"),
                stepsJson = o.optString("stepsJson"),
                label = o.optString("label", "UI sequence"),
                enqueuedAt = o.optLong("enqueuedAt"),
                freshUntil = o.optLong("freshUntil")
            )
        }
    }

    /**
     * One outcome per replayed item, carrying the item's id with ok and error taken from the
     * replay result.
     */
    data class Result(val id: String, val ok: Boolean, val error: String?)

    /** True when the device is currently locked (keyguard shown or device locked). */
    fun isDeviceLocked(context: Context): Boolean {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        /**
         * Either signal counts as locked, so drainOnUnlock waits until both are false.
         */
        return km.isKeyguardLocked || km.isDeviceLocked
    }

    /**
     * Enqueue a UI-step sequence to replay after unlock and post a "will replay" notification.
     * Returns the queued item (with a freshness deadline).
     */
    fun enqueue(
        context: Context,
        macroId: String,
        macroPath: String,
        stepsJson: String,
        label: String,
        freshnessMs: Long = DEFAULT_FRESHNESS_MS
    ): Item {
        // Example: an item enqueued at 1,000,000 with the default freshness gets freshUntil
        // 2,800,000.
        val item = Item(
            id = UUID.randomUUID().toString(),
            macroId = macroId,
            macroPath = macroPath,
            stepsJson = stepsJson,
            label = label,
            enqueuedAt = System.currentTimeMillis(),
            freshUntil = System.currentTimeMillis() + freshnessMs
        )
        // Starting from list rather than the raw stored array means expired items are pruned
        // whenever a new one is added.
        val items = list(context).toMutableList().apply { add(item) }
        persist(context, items)
        notifyQueued(context, item)
        return item
    }

    /** All non-expired queued items. */
    fun list(context: Context): List<Item> {
        // Missing or unparsable stored text yields an empty queue rather than an error.
        val raw = prefs(context).getString(KEY, "[]") ?: "[]"
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val out = ArrayList<Item>()
        val now = System.currentTimeMillis()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i)?.let(Item::from) ?: continue
            // The bound is inclusive: with freshUntil 2,800,000 the item is kept at exactly
            // 2,800,000 and dropped one millisecond later.
            if (item.freshUntil >= now) out.add(item)
        }
        return out
    }

    /**
     * Drain the queue: replays each item's steps in enqueue order. No-op while locked.
     * Returns one [Result] per non-expired item.
     */
    fun drainOnUnlock(context: Context): List<Result> {
        if (isDeviceLocked(context)) return emptyList()
        val items = list(context)
        // Storage is cleared before replaying, so this call replays each item at most once
        // whatever its outcome, and expired items are discarded too.
        persist(context, emptyList())
        val results = items.map { item ->
            val steps = mutableListOf<RecordedStep>()
            // Unparsable step text and non-object entries are skipped, so the replay may receive
            // fewer steps or none.
            runCatching { JSONArray(item.stepsJson) }.getOrElse { JSONArray() }.let { a ->
                for (i in 0 until a.length()) a.optJSONObject(i)?.let(RecordedStep::from)?.let(steps::add)
            }
            val r = ReplayEngine.replaySteps(context, steps)
            Result(item.id, r.ok, r.error)
        }
        // The queue is empty now, expired items included, so the notification is cancelled.
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        return results
    }

    private fun notifyQueued(context: Context, item: Item) {
        ensureChannel(context)
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE is
        // required on Android 12 and later.
        val pending = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n: Notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("qAutomate will continue after unlock")
            .setContentText("${item.label} — waiting for you to unlock")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The fixed id means a later enqueue replaces the earlier notification, so only the newest
        // label is shown.
        context.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, n)
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from Android 8.0, and earlier versions post without
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.recorder_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = context.getString(R.string.recorder_channel_desc) }
        )
    }

    private fun persist(context: Context, items: List<Item>) {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following list sees the new array.
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Using the application context keeps the same preferences file whatever context the caller
     * passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
