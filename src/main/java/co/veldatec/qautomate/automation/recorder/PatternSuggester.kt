/*
 * Scans recorded UI steps for four independent patterns and returns one suggestion per matching
 * pattern, always in the same rule order, so one recording can yield up to four. suggest does the
 * matching and suggestJson serializes its results through Suggestion.toJson. The object keeps no
 * state, so calls may come in any order.
 */
package co.veldatec.qautomate.automation.recorder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pattern suggester: detects apps/flows that are better served
 * by direct channels and proposes a replacement recipe.
 */
object PatternSuggester {

    /**
     * A suggested change: kind is a fixed key per rule, and replacementActions holds action
     * objects with the same id/type/configuration/onError keys that RecordedStep.toMacroAction
     * produces, or is empty for a plain warning.
     */
    data class Suggestion(
        val kind: String,
        val title: String,
        val reason: String,
        /** Actions proposed as a replacement for the recording. */
        val replacementActions: JSONArray,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("kind", kind)
            .put("title", title)
            .put("reason", reason)
            .put("replacementActions", replacementActions)
    }

    fun suggest(steps: List<RecordedStep>): List<Suggestion> {
        val out = mutableListOf<Suggestion>()
        // Blank package names are dropped and the set removes duplicates; with no steps the set is
        // empty, so the two package-based rules below cannot match.
        val packages = steps.map { it.selector.packageName }.filter { it.isNotBlank() }.toSet()

        // 1) WhatsApp UI flow → recommend the unofficial linked-device send.
        val whatsAppFlow = packages.any { pkg ->
            pkg.contains("whatsapp")
        } && steps.any { it.action == "type" } && steps.any { it.action == "click" }
        // The three tests look at the whole list separately, so a type step and a click step
        // anywhere qualify, even if they belong to a different package than the one containing
        // "whatsapp".
        if (whatsAppFlow) {
            // Only the first type step's text is reused; if it is null or blank, the message falls
            // back to the {{label}} placeholder, and the recipient stays empty.
            val body = steps.firstOrNull { it.action == "type" }?.textParam.orEmpty()
            out += Suggestion(
                kind = "whatsapp.direct",
                title = "Use qSMS linked WhatsApp instead",
                reason = "This recording opens WhatsApp, types, and taps send. " +
                    "Prefer whatsapp.send through qSMS (works while locked; unofficial linked device).",
                replacementActions = JSONArray().put(
                    JSONObject()
                        .put("id", "a-wa")
                        .put("type", "whatsapp.send")
                        .put("configuration", JSONObject().put("to", "").put("message", body.ifBlank { "{{label}}" }))
                        .put("onError", "continue"),
                ),
            )
        }

        // 2) Gmail/compose flow → recommend email.compose intent (user taps Send).
        val gmailFlow = packages.any { it.contains("gm") || it.contains("gmail") || it.contains("android.email") }
        // Substring match on any recorded package, checked independently of the rule above, so one
        // recording can produce both suggestions.
        if (gmailFlow) {
            out += Suggestion(
                kind = "email.compose",
                title = "Use email compose intent",
                reason = "Gmail/compose recording detected. Prefer email.compose (user must tap Send). " +
                    "Gmail API needs Google Cloud confirmation.",
                replacementActions = JSONArray().put(
                    JSONObject()
                        .put("id", "a-mail")
                        .put("type", "email.compose")
                        .put("configuration", JSONObject().put("to", "").put("subject", "qAutomate").put("body", "{{label}}"))
                        .put("onError", "continue"),
                ),
            )
        }

        // 3) Secure screen skipped → warn and suggest a locked-safe fallback.
        if (steps.any { it.note == "secure_blocked" }) {
            // Fires when any step's note is exactly "secure_blocked"; its action list is empty, so
            // it only warns.
            out += Suggestion(
                kind = "secure_warning",
                title = "Secure screen blocked recording",
                reason = "A password or FLAG_SECURE screen was skipped. Pair UI steps with a " +
                    "locked-safe fallback (SMS or linked WhatsApp).",
                replacementActions = JSONArray(),
            )
        }

        // 4) Pure UI recording — suggest adding an SMS fallback step.
        if (steps.isNotEmpty() && steps.all { it.action in setOf("click", "long_click", "type", "scroll", "window") }) {
            // The isNotEmpty check is needed because all() is true for an empty list; e.g. [click,
            // type] matches, while a single step with any other action string stops this rule.
            out += Suggestion(
                kind = "locked_fallback",
                title = "Add a locked-phone fallback",
                reason = "UI replay needs the screen unlocked. Queue until unlock, or add sms.send / " +
                    "whatsapp.send as fallback.",
                replacementActions = JSONArray().put(
                    JSONObject()
                        .put("id", "a-sms-fallback")
                        .put("type", "sms.send")
                        .put("configuration", JSONObject().put("to", "").put("message", "Automation could not run UI steps while locked: {{label}}"))
                        .put("onError", "continue"),
                ),
            )
        }

        return out
    }

    /** All suggestions as JSON. */
    fun suggestJson(steps: List<RecordedStep>): JSONArray {
        val arr = JSONArray()
        suggest(steps).forEach { arr.put(it.toJson()) }
        return arr
    }
}
