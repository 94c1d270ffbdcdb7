/*
 * The state of UI recording, kept in private preferences so it survives the service and the app:
 * the user's consent, whether a recording is armed and for which packages, the steps recorded so
 * far, and the last finished recording. RecorderAccessibilityService adds steps while armed.
 */
package co.veldatec.qautomate.automation.recorder

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

object RecorderSession {
    private const val PREFS = "qautomate_recorder"
    private const val KEY_CONSENT = "consent"
    private const val KEY_ARMED = "armed"
    private const val KEY_TARGETS = "targets"
    private const val KEY_STEPS = "steps"
    private const val KEY_LAST = "last"

    fun consentAccepted(ctx: Context) = prefs(ctx).getBoolean(KEY_CONSENT, false)

    fun acceptConsent(ctx: Context) { prefs(ctx).edit().putBoolean(KEY_CONSENT, true).apply() }

    /** True when the recorder service is switched on in the system's accessibility settings. */
    fun isServiceEnabled(ctx: Context): Boolean {
        val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val cn = ComponentName(ctx, RecorderAccessibilityService::class.java)
        return enabled.split(':').any { it.equals(cn.flattenToString(), true) || it.equals(cn.flattenToShortString(), true) }
    }

    fun isArmed(ctx: Context) = prefs(ctx).getBoolean(KEY_ARMED, false)

    /** The packages being recorded; empty means every package but this app. */
    fun targets(ctx: Context): List<String> = strings(prefs(ctx).getString(KEY_TARGETS, "[]"))

    fun start(ctx: Context, packages: List<String>) {
        prefs(ctx).edit().putBoolean(KEY_ARMED, true)
            .putString(KEY_TARGETS, JSONArray(packages).toString())
            .putString(KEY_STEPS, "[]").commit()
    }

    /** Ends the recording; its steps become the last recording and are returned. */
    fun stop(ctx: Context): List<RecordedStep> = synchronized(this) {
        val raw = prefs(ctx).getString(KEY_STEPS, "[]")
        prefs(ctx).edit().putBoolean(KEY_ARMED, false).putString(KEY_LAST, raw).remove(KEY_STEPS).commit()
        steps(raw)
    }

    fun cancel(ctx: Context) { prefs(ctx).edit().putBoolean(KEY_ARMED, false).remove(KEY_STEPS).commit() }

    fun lastRecording(ctx: Context): List<RecordedStep> = steps(prefs(ctx).getString(KEY_LAST, "[]"))

    fun current(ctx: Context): List<RecordedStep> = steps(prefs(ctx).getString(KEY_STEPS, "[]"))

    /** Appends [step], or replaces the last step when [replaceLast] (text typed into the same field). */
    fun record(ctx: Context, step: RecordedStep, replaceLast: Boolean = false): Unit = synchronized(this) {
        if (!isArmed(ctx)) return
        val list = current(ctx).toMutableList()
        if (replaceLast && list.isNotEmpty()) list[list.size - 1] = step.copy(id = list.last().id)
        else list.add(step.copy(id = "s${list.size + 1}"))
        prefs(ctx).edit().putString(KEY_STEPS, JSONArray(list.map { it.toJson() }).toString()).commit()
    }

    fun statusJson(ctx: Context): JSONObject = JSONObject()
        .put("consentAccepted", consentAccepted(ctx))
        .put("serviceEnabled", isServiceEnabled(ctx))
        .put("serviceRunning", RecorderAccessibilityService.instance != null)
        .put("recording", isArmed(ctx))
        .put("targetPackages", JSONArray(targets(ctx)))
        .put("stepCount", current(ctx).size)
        .put("lastRecordingCount", lastRecording(ctx).size)

    private fun steps(raw: String?): List<RecordedStep> {
        val arr = runCatching { JSONArray(raw ?: "[]") }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { runCatching { RecordedStep.from(it) }.getOrNull() } }
    }

    private fun strings(raw: String?): List<String> {
        val arr = runCatching { JSONArray(raw ?: "[]") }.getOrDefault(JSONArray())
        return (0 until arr.length()).map { arr.optString(it) }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
