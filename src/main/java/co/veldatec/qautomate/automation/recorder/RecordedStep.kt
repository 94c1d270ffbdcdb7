/*
 * Holds one recorded UI action and converts it three ways: toJson writes it for storage, from
 * reads that shape back, and toMacroAction turns it into a runnable action object with the same
 * id.
 */
package co.veldatec.qautomate.automation.recorder

import org.json.JSONObject

/** One recorded UI action: what you tapped / typed / scrolled. */
data class RecordedStep(
    val id: String,
    val action: String,          // click | long_click | type | scroll | window
    val selector: UiSelector,
    val textParam: String? = null,      // for type: the text entered
    val isParameter: Boolean = false,
    val scrollForward: Boolean = true,
    val timeoutMs: Long = 8000,
    val note: String? = null,   // e.g. "secure_blocked"
) {
    /**
     * A null textParam or note is written as JSONObject.NULL, so every key is always present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("action", action)
        .put("selector", selector.toJson())
        .put("textParam", textParam ?: JSONObject.NULL)
        .put("isParameter", isParameter)
        .put("scrollForward", scrollForward)
        .put("timeoutMs", timeoutMs)
        .put("note", note ?: JSONObject.NULL)

    fun toMacroAction(): JSONObject {
        // Any action string outside the five known kinds maps to ui.click.
        val actionType = when (action) {
            "click" -> "ui.click"
            "long_click" -> "ui.longClick"
            "type" -> "ui.type"
            "scroll" -> "ui.scroll"
            "window" -> "ui.waitWindow"
            else -> "ui.click"
        }
        val cfg = JSONObject()
            .put("selector", selector.toJson())
            .put("timeoutMs", timeoutMs)
        // Text and isParameter are added only when textParam exists, so a click step without text
        // carries only the selector and timeoutMs.
        if (textParam != null) {
            cfg.put("text", textParam)
            cfg.put("isParameter", isParameter)
        }
        if (action == "scroll") cfg.put("forward", scrollForward)
        // A recorded step stops the macro on error, unlike the suggested replacement actions,
        // which continue.
        return JSONObject()
            .put("id", id)
            .put("type", actionType)
            .put("configuration", cfg)
            .put("onError", "stop")
    }

    companion object {
        /**
         * optString returns a JSON null textParam or note as the text "null", which the filter
         * turns back into null, and blank values also read as null. A missing selector makes
         * getJSONObject throw.
         */
        fun from(o: JSONObject): RecordedStep = RecordedStep(
            id = o.optString("id"),
            action = o.optString("action", "click"),
            selector = UiSelector.from(o.getJSONObject("selector")),
            textParam = o.optString("textParam").takeIf { it.isNotBlank() && it != "null" },
            isParameter = o.optBoolean("isParameter", false),
            scrollForward = o.optBoolean("scrollForward", true),
            timeoutMs = o.optLong("timeoutMs", 8000),
            note = o.optString("note").takeIf { it.isNotBlank() && it != "null" },
        )
    }
}
