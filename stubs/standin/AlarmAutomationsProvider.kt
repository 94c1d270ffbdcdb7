/*
 * Stand-in for the alarm app's automations provider (authority co.veldatec.qalarm.automations)
 * that AlarmActionHandler calls. It keeps alarms in memory and answers the call methods
 * performAction, getRegistry and subscribe with a JSON string under "result", as the handler reads
 * them: {"ok": true, ...} or {"ok": false, "error": ...}.
 */
package standin

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

class AlarmAutomationsProvider : CallOnlyProvider() {
    private val alarms = LinkedHashMap<String, JSONObject>()
    private val subscriptions = JSONObject()

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val result = when (method) {
            "performAction" -> perform(arg ?: extras?.getString("action").orEmpty(), JSONObject(extras?.getString("payload") ?: "{}"))
            "getRegistry" -> JSONObject().put("alarms", JSONArray(alarms.values))
                .put("actions", JSONArray(listOf("alarm.create", "alarm.snooze", "alarm.re_ring", "alarm.set_enabled", "alarm.skip_next", "alarm.dismiss")))
            "subscribe" -> {
                val id = arg ?: extras?.getString("alarmId").orEmpty()
                subscriptions.put(id, JSONArray(extras?.getString("eventTypes") ?: "[]"))
                JSONObject().put("ok", true).put("alarmId", id).put("eventTypes", subscriptions.getJSONArray(id))
            }
            else -> JSONObject().put("ok", false).put("error", "Unknown method: $method")
        }
        return Bundle().apply { putString("result", result.toString()) }
    }

    private fun perform(action: String, payload: JSONObject): JSONObject {
        if (action == "alarm.create") {
            val alarm = JSONObject(payload.toString()).put("id", "alarm-${alarms.size + 1}").put("enabled", true).put("state", "scheduled")
            alarms[alarm.getString("id")] = alarm
            return JSONObject().put("ok", true).put("alarm", alarm)
        }
        val alarm = alarms[payload.optString("alarmId")]
            ?: return JSONObject().put("ok", false).put("error", "No alarm ${payload.optString("alarmId")}")
        when (action) {
            "alarm.snooze" -> alarm.put("state", "snoozed").put("snoozeMinutes", payload.optInt("minutes", 10))
            "alarm.re_ring" -> alarm.put("state", "ringing")
            "alarm.set_enabled" -> alarm.put("enabled", payload.optBoolean("enabled", true))
            "alarm.skip_next" -> alarm.put("skipNext", true)
            "alarm.dismiss" -> alarm.put("state", "dismissed")
            else -> return JSONObject().put("ok", false).put("error", "Unknown action $action")
        }
        return JSONObject().put("ok", true).put("alarm", alarm)
    }
}
