/*
 * Turns each entry of a macro's trigger JSON into a scheduled wake-up. Interval triggers become
 * unique periodic WorkManager jobs and daily triggers become repeating RTC alarms. One-time
 * triggers become exact alarms, or delayed one-time work when exact alarms are not permitted.
 * scheduleMacro parses the array and hands each trigger, with its array index, to scheduleTrigger,
 * and rescheduleAll feeds it every enabled macro's saved file. The macro id and trigger index
 * together form both the unique work name and the PendingIntent request code, so cancelMacro can
 * rebuild the same keys from the index alone.
 */
package co.veldatec.qautomate.automation

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import co.veldatec.qautomate.automation.mqtt.MqttSubscriberService

import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a macro's declared trigger list onto AndroidX WorkManager (periodic
 * background work) and AlarmManager (daily and exact wall-clock alarms).
 * Each schedule is keyed by "macro-<id>-<triggerIndex>" so that it can be
 * found again for replacement or cancellation.
 */
object TriggerScheduler {

    /**
     * Set on every alarm intent; cancelAlarm must use the same action and receiver class so its
     * lookup matches the PendingIntent that buildPendingIntent registered.
     */
    const val ACTION_ALARM = "co.veldatec.qautomate.ACTION_MACRO_ALARM"

    /**
     * WorkManager does not run periodic work more often than every 15 minutes, so every interval
     * is raised to at least this.
     */
    private const val MIN_INTERVAL_MINUTES = 15L

    /** *triggersJson* is the macro's raw "triggers" JSON array. */
    fun scheduleMacro(ctx: Context, macroId: String, macroPath: String, triggersJson: String) {
        // An unparseable array schedules nothing and also skips the MQTT sync at the end.
        val triggers = try {
            JSONArray(triggersJson)
        } catch (_: Exception) {
            return
        }
        for (i in 0 until triggers.length()) {
            // Non-object entries are skipped, but the loop index still advances, so later triggers
            // keep their array position as their key index.
            val obj = triggers.optJSONObject(i) ?: continue
            val type = obj.optString("type")
            val config = obj.optJSONObject("configuration") ?: JSONObject()
            scheduleTrigger(ctx, macroId, macroPath, i, type, config)
        }
        MqttSubscriberService.sync(ctx)
    }

    /**
     * Only indices 0 until triggerCount are cancelled, so work and alarms at higher indices remain
     * unless the caller passes a larger count.
     */
    fun cancelMacro(ctx: Context, macroId: String, triggerCount: Int = 10) {
        val wm = WorkManager.getInstance(ctx)
        for (i in 0 until triggerCount) {
            // Cancelling a name with no enqueued work has no effect, so probing every index in the
            // range is fine.
            wm.cancelUniqueWork(workName(macroId, i))
            cancelAlarm(ctx, macroId, i)
        }
        MqttSubscriberService.sync(ctx)
    }

    /**
     * Rebuilds every WorkManager/alarm schedule from the triggers saved in each
     * enabled macro's file.
     */
    fun rescheduleAll(ctx: Context) {
        val idx = MacroIndex(ctx)
        for (entry in idx.getEnabled()) {
            val file = File(entry.path)
            if (!file.exists()) continue
            try {
                val obj = JSONObject(file.readText())
                // The id inside the file takes precedence; the index entry's id is used only when
                // the file has no id field.
                val id = obj.optString("id", entry.id)
                val triggers = obj.optJSONArray("triggers") ?: continue
                scheduleMacro(ctx, id, entry.path, triggers.toString())
            } catch (_: Exception) {
                // One malformed file should not stop the rest from being rescheduled.
            }
        }
        idx.close()
    }

    private fun scheduleTrigger(
        ctx: Context,
        macroId: String,
        macroPath: String,
        idx: Int,
        type: String,
        config: JSONObject,
    ) {
        when (type) {
            "time.interval" -> {
                // A missing interval defaults to 15, and the unit then converts it to minutes: 2
                // hours becomes 120, and 90 seconds becomes max(15, 1) = 15.
                var minutes = config.optLong("interval", 15)
                val unit = config.optString("unit", "minutes")
                minutes = when (unit) {
                    "seconds" -> maxOf(MIN_INTERVAL_MINUTES, minutes / 60)
                    "hours" -> minutes * 60
                    "days" -> minutes * 1440
                    else -> minutes
                }
                // Also raises a plain minutes value, such as 5, up to the 15-minute floor.
                minutes = minutes.coerceAtLeast(MIN_INTERVAL_MINUTES)

                // The 5-minute flex lets WorkManager run each period anywhere in its last 5
                // minutes.
                val work = PeriodicWorkRequestBuilder<MacroExecutionWorker>(
                    minutes, TimeUnit.MINUTES, 5, TimeUnit.MINUTES
                )
                    .setInputData(MacroExecutionWorker.inputData(macroPath, macroId, type))
                    .build()
                // KEEP leaves an already-enqueued job with this name untouched, so a changed
                // interval only applies after the old work is cancelled.
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    workName(macroId, idx), ExistingPeriodicWorkPolicy.KEEP, work
                )
            }

            "time.daily" -> {
                val (hour, minute) = clockParts(config)
                val firstMs = nextDailyMs(hour, minute)
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // setRepeating alarms are inexact on current Android, so the daily run may drift
                // from the requested minute; the first run is the next occurrence of hour:minute.
                am.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    firstMs,
                    AlarmManager.INTERVAL_DAY,
                    buildPendingIntent(ctx, macroId, macroPath, idx, type)
                )
            }

            // Not scheduled here: MQTT triggers are served by the subscriber service
            // started through MqttSubscriberService.sync(), and time.onBoot has no
            // alarm or work to arm.
            "mqtt.message" -> Unit
            "time.onBoot" -> Unit

            "time.specific", "time.onetime" -> {
                // Prefer the precomputed device-local epoch; fall back to deriving one
                // from date+time.
                var epochMs = config.optLong("epochMs", 0L)
                // A missing or non-positive epochMs falls back to date and time; if those are
                // invalid too, the result is 0, which fails the future check below.
                if (epochMs <= 0) {
                    epochMs = localDateTimeToEpochMs(
                        config.optString("date"),
                        config.optString("time")
                    )
                }
                if (epochMs > System.currentTimeMillis()) {
                    scheduleExactAlarm(ctx, macroId, macroPath, idx, type, epochMs)
                }
                // else: already in the past -- skip rather than fire immediately on a
                // stale schedule.
            }
        }
    }

    private fun scheduleExactAlarm(
        ctx: Context,
        macroId: String,
        macroPath: String,
        idx: Int,
        triggerType: String,
        epochMs: Long,
    ) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = buildPendingIntent(ctx, macroId, macroPath, idx, triggerType)
        // Android 12+ gates exact alarms behind a special grant; without it,
        // fall back to WorkManager's best-effort delivery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // Clamped at zero in case the target time passed between the check in scheduleTrigger
            // and this line.
            val delay = (epochMs - System.currentTimeMillis()).coerceAtLeast(0L)
            val work = OneTimeWorkRequestBuilder<MacroExecutionWorker>()
                .setInputData(MacroExecutionWorker.inputData(macroPath, macroId, triggerType))
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE swaps in the new delay for any pending job of the same name. The name is the
            // one periodic work also uses, so cancelMacro clears either kind.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                workName(macroId, idx), ExistingWorkPolicy.REPLACE, work
            )
            return
        }
        // Fires once, even while the device is idling in Doze.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMs, pi)
    }

    private fun cancelAlarm(ctx: Context, macroId: String, idx: Int) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntent matching ignores extras, so action, component and request code are enough
        // to find the one buildPendingIntent created.
        val intent = Intent(ctx, AlarmBroadcastReceiver::class.java).apply {
            action = ACTION_ALARM
            putExtra(AutomationService.EXTRA_MACRO_ID, macroId)
            putExtra("trigger_index", idx)
        }
        // FLAG_NO_CREATE: only cancel if it actually exists, never create one.
        val pi = PendingIntent.getBroadcast(
            ctx, requestCode(macroId, idx), intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        // Cancelling the PendingIntent itself as well makes later FLAG_NO_CREATE lookups return
        // null.
        am.cancel(pi)
        pi.cancel()
    }

    private fun buildPendingIntent(
        ctx: Context,
        macroId: String,
        macroPath: String,
        idx: Int,
        triggerType: String,
    ): PendingIntent {
        val intent = Intent(ctx, AlarmBroadcastReceiver::class.java).apply {
            action = ACTION_ALARM
            putExtra(AutomationService.EXTRA_MACRO_ID, macroId)
            putExtra(AutomationService.EXTRA_MACRO_PATH, macroPath)
            putExtra("trigger_index", idx)
            putExtra(AutomationService.EXTRA_TRIGGER_TYPE, triggerType)
        }
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with the same
        // request code, so rescheduling refreshes the path and type in place.
        return PendingIntent.getBroadcast(
            ctx, requestCode(macroId, idx), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Shared by periodic and one-time work for a trigger, so each trigger has at most one
     * WorkManager job.
     */
    private fun workName(macroId: String, idx: Int) = "macro-$macroId-$idx"

    /**
     * The multiplication may overflow and wrap; the mask then clears the sign bit so the code is
     * never negative. A hash of 100 with index 2 gives 3102.
     */
    private fun requestCode(macroId: String, idx: Int): Int =
        (macroId.hashCode() * 31 + idx) and 0x7fffffff

    private fun nextDailyMs(hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A time equal to or earlier than now rolls to tomorrow: at 09:30, 08:00 yields tomorrow
        // 08:00, while 10:00 yields today 10:00.
        if (cal.timeInMillis <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return cal.timeInMillis
    }

    /**
     * Parses a trigger's wall-clock time from its "time" field ("HH:mm", 24-hour),
     * falling back to separate "hour"/"minute" fields (default 08:00).
     */
    private fun clockParts(config: JSONObject): Pair<Int, Int> {
        val time = config.optString("time", "")
        // Accepts one- or two-digit hours 0-23 and two-digit minutes, so "7:05" gives (7, 5),
        // while "24:00" or "7:5" falls through to the separate fields.
        if (time.matches(Regex("^([01]?\\d|2[0-3]):([0-5]\\d)$"))) {
            val parts = time.split(":")
            return parts[0].toInt() to parts[1].toInt()
        }
        // These fallback values are not range-checked; Calendar is lenient by default, so an
        // out-of-range hour rolls into another day.
        return config.optInt("hour", 8) to config.optInt("minute", 0)
    }

    /** date "YYYY-MM-DD" + time "HH:mm" -> device-local epoch ms, or 0 if invalid. */
    private fun localDateTimeToEpochMs(dateIso: String, time: String): Long {
        // Only the shape is checked, so month 13 or day 32 pass here, and the lenient Calendar
        // rolls them over; month 13 becomes January of the following year.
        if (!dateIso.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) return 0L
        if (!time.matches(Regex("^([01]?\\d|2[0-3]):([0-5]\\d)$"))) return 0L
        val (y, mo, d) = dateIso.split("-").map { it.toInt() }
        val (h, mi) = time.split(":").map { it.toInt() }
        // Starts from the current instant in the default time zone and replaces only the listed
        // fields; MONTH is zero-based, hence mo - 1.
        val cal = Calendar.getInstance().apply {
            set(Calendar.YEAR, y)
            set(Calendar.MONTH, mo - 1)
            set(Calendar.DAY_OF_MONTH, d)
            set(Calendar.HOUR_OF_DAY, h)
            set(Calendar.MINUTE, mi)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

}
