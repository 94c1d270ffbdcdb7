/*
 * Forwards automation requests to another app through ContentResolver.call on a fixed authority,
 * passing arguments as Bundle strings and reading a JSON string back under the result key. All
 * three methods catch every exception and return a JSON object with an error field instead of
 * throwing, so callers only ever need to inspect JSON.
 */
package co.veldatec.qautomate.automation.actions

import android.content.Context
import android.net.Uri
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards actions to qAlarm through its automations ContentProvider call interface.
 */
object AlarmActionHandler {

    private val AUTHORITY = Uri.parse("content://co.veldatec.qalarm.automations")

    /**
     * The action travels both as the call's arg and in the extras. A null bundle or missing result
     * key yields {"error":"empty_response"}. Thrown failures, such as an absent provider or
     * invalid JSON, yield ok=false with the message.
     */
    fun perform(context: Context, action: String, payload: JSONObject): JSONObject {
        return try {
            val extras = Bundle().apply {
                putString("action", action)
                putString("payload", payload.toString())
            }
            val result = context.contentResolver.call(AUTHORITY, "performAction", action, extras)
            JSONObject(result?.getString("result") ?: "{\"error\":\"empty_response\"}")
        } catch (e: Exception) {
            JSONObject().apply {
                put("ok", false)
                put("error", e.message ?: "qAlarm unavailable")
            }
        }
    }

    fun getRegistry(context: Context): JSONObject {
        return try {
            val result = context.contentResolver.call(AUTHORITY, "getRegistry", null, null)
            // A null reply becomes an empty object, not an error, unlike in perform.
            JSONObject(result?.getString("result") ?: "{}")
        } catch (e: Exception) {
            JSONObject().apply { put("error", e.message ?: "qAlarm unavailable") }
        }
    }

    fun subscribe(context: Context, alarmId: String, eventTypes: List<String>): JSONObject {
        return try {
            val extras = Bundle().apply {
                putString("alarmId", alarmId)
                // The event types travel as one JSON array string, so a list of two types becomes
                // a two-element array.
                putString("eventTypes", JSONArray(eventTypes).toString())
            }
            val result = context.contentResolver.call(AUTHORITY, "subscribe", alarmId, extras)
            JSONObject(result?.getString("result") ?: "{}")
        } catch (e: Exception) {
            JSONObject().apply { put("error", e.message ?: "qAlarm unavailable") }
        }
    }
}
