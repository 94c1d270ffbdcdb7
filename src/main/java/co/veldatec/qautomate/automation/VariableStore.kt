/*
 * Keeps automation variables as strings in one private SharedPreferences file, and each write also
 * records a timestamp under a t:-prefixed copy of the value's key. key() builds the namespaced
 * name that get, set and clear all go through. macroVars, globalVars and snapshot read the whole
 * map back and split it by prefix. Writes use apply(), so they reach disk asynchronously but are
 * visible to later reads at once.
 */
package co.veldatec.qautomate.automation

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * Automation variables, backed by SharedPreferences. Keys are namespaced so
 * global and macro scopes share the file safely:
 *   g:<name>            global scope
 *   m:<macroId>:<name>  macro scope
 *   t:<key>             last-updated epoch ms of the value stored under <key>
 */
class VariableStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("qautomate_variables", Context.MODE_PRIVATE)

    /**
     * Any scope other than GLOBAL, including RUN, lands in the macro namespace, so a run-scoped
     * variable is stored exactly like a macro one.
     */
    private fun key(scope: String, macroId: String, name: String): String = when (scope) {
        GLOBAL -> "g:$name"
        MACRO -> "m:$macroId:$name"
        else -> "m:$macroId:$name"
    }

    fun get(scope: String, macroId: String, name: String): String? =
        prefs.getString(key(scope, macroId, name), null)

    fun set(scope: String, macroId: String, name: String, value: String) {
        val k = key(scope, macroId, name)
        // Value and timestamp go into one edit, so they are applied together.
        prefs.edit().putString(k, value).putLong("t:$k", System.currentTimeMillis()).apply()
    }

    fun clear(scope: String, macroId: String, name: String) {
        // The timestamp is removed together with the value.
        prefs.edit().remove(key(scope, macroId, name)).remove("t:" + key(scope, macroId, name)).apply()
    }

    /** Variables stored in macro scope for *macroId*. */
    fun macroVars(macroId: String): Map<String, String> =
        collect(prefix = "m:$macroId:")

    fun globalVars(): Map<String, String> = collect(prefix = "g:")

    private fun collect(prefix: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for ((k, v) in prefs.all) {
            // Timestamp entries are Longs under t: keys, so they never match here; names come back
            // with the prefix stripped.
            if (k.startsWith(prefix) && v is String) out[k.removePrefix(prefix)] = v
        }
        return out
    }

    /** Every stored variable, grouped by scope, with last-updated epoch ms. */
    fun snapshot(): JSONObject {
        val global = JSONObject()
        val macro = JSONObject()
        for ((k, v) in prefs.all) {
            if (v !is String) continue
            // A value with no timestamp reports updatedAt 0.
            val ts = prefs.getLong("t:$k", 0L)
            val entry = JSONObject().put("value", v).put("updatedAt", ts)
            when {
                k.startsWith("g:") -> global.put(k.removePrefix("g:"), entry)
                k.startsWith("m:") -> {
                    val rest = k.removePrefix("m:")
                    // Splits at the first colon, so m:42:a:b yields macro 42 and name a:b; an
                    // empty macro id (idx 0) is dropped.
                    val idx = rest.indexOf(':')
                    if (idx <= 0) continue
                    val macroId = rest.substring(0, idx)
                    val name = rest.substring(idx + 1)
                    val obj = macro.optJSONObject(macroId) ?: JSONObject().also { macro.put(macroId, it) }
                    obj.put(name, entry)
                }
                else -> Unit
            }
        }
        return JSONObject().put("global", global).put("macros", macro)
    }

    companion object {
        const val GLOBAL = "global"
        const val MACRO = "macro"
        const val RUN = "run"
    }
}
