/*
 * Drafts a short chat message by posting a system prompt and a user prompt to a chat-completions
 * endpoint over HttpURLConnection, and keeps a small per-flow history of sent texts in shared
 * preferences. write reads the chosen model and the stored key, loads that history through recent,
 * builds both prompts, then calls call once and at most one more time, and turns every outcome
 * into a Written. write never records its own output. remember is the only thing that writes the
 * history, and what it stores is what the next write lists as phrasing to avoid.
 */
package co.veldatec.qautomate.automation.actions

import android.content.Context
import co.veldatec.qautomate.automation.security.CredentialVault
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes short, human WhatsApp messages through Groq's chat API (OpenAI-compatible,
 * pure HTTPS, no SDK).
 *
 * The goal is messages that read like the owner wrote them — never a template. Two
 * properties help with that:
 *   - a high temperature, so two sends of the same flow do not sound alike, and
 *   - the flow's recent messages are fed back in and explicitly banned, so the
 *     model cannot fall into a comfortable rephrasing of yesterday.
 *
 * Knowing the day and time of day ("Friday evening") gives it something real to write
 * about. This object only produces draft text.
 */
object AiWriter {

    private const val ENDPOINT = "https://api.groq.com/openai/v1/chat/completions"

    /** Model used unless the owner picks another in Settings → AI writing. */
    const val DEFAULT_MODEL = "openai/gpt-oss-120b"

    /** Credential-vault handle for the key. Never a log argument, never logged. */
    const val KEY_SECRET = "api_key.groq"

    /** Plain prefs; a model name is not a secret. */
    private const val PREFS = "qautomate_ai"
    const val MODEL_PREF = "ai_model"
    /** Points the chat-completions endpoint elsewhere, such as a local stand-in; unset means ENDPOINT. */
    const val ENDPOINT_PREF = "ai_endpoint"

    /** Per-flow recent messages, so a node knows what it already said. */
    private const val HISTORY_PREFS = "qautomate_ai_history"

    /** How many recent messages a flow remembers. */
    private const val KEEP = 8

    /**
     * Falls back to DEFAULT_MODEL when no model is stored or the stored one is blank, so clearing
     * the setting restores the default.
     */
    fun model(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(MODEL_PREF, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_MODEL

    fun setModel(ctx: Context, model: String) {
        // The name is stored trimmed. A blank entry is still saved, but model treats it as unset.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(MODEL_PREF, model.trim()).apply()
    }

    /** True when a key is on the device. */
    fun hasKey(ctx: Context): Boolean =
        !CredentialVault(ctx).retrieve(KEY_SECRET).isNullOrBlank()

    /** The last few messages the flow sent, newest first. */
    fun recent(ctx: Context, historyKey: String): List<String> {
        // A missing entry means this flow has never had a message remembered.
        val raw = ctx.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE)
            .getString(historyKey, null) ?: return emptyList()
        // Stored JSON that cannot be parsed yields an empty list instead of failing the send.
        // Blank entries are dropped.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    /** Remember what was just sent so the next send does not rhyme with it. */
    fun remember(ctx: Context, historyKey: String, text: String) {
        // Puts the new text first, drops earlier exact copies of it and caps the list at KEEP. For
        // example, history [a, b, c] after sending b becomes [b, a, c]. The comparison is
        // case-sensitive.
        val updated = (listOf(text) + recent(ctx, historyKey).filter { it != text }).take(KEEP)
        ctx.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).edit()
            .putString(historyKey, JSONArray(updated).toString()).apply()
    }

    /**
     * @param brief what the message is about — "buy milk", "running late", whatever
     *   the owner typed. Never instructions aimed at the model; it is just the topic.
     */
    fun write(
        ctx: Context,
        brief: String,
        recipient: String,
        style: String,
        historyKey: String,
        now: Date = Date(),
    ): Written {
        val model = model(ctx)
        val endpoint = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ENDPOINT_PREF, null) ?: ENDPOINT
        val key = CredentialVault(ctx).retrieve(KEY_SECRET)
        // Without a key nothing is sent, and the error tells the owner where the key is entered.
        if (key.isNullOrBlank()) {
            return Written(null, "No Groq key yet. Add it in qAutomate → Settings → AI writing.", model)
        }

        // Read once so the same list both feeds the prompt and drives the repeat check after the
        // first call.
        val avoid = recent(ctx, historyKey)
        val system = buildString {
            append(
                "You write one short WhatsApp message that the phone's owner will send as themselves. " +
                    "Write like a real person texting: natural, warm, plain words, in the language the " +
                    "brief is written in. Vary the greeting, wording, length and structure every time so " +
                    "it never feels automated. Never mention AI, automation or that the message was " +
                    "generated. No quotation marks, no hashtags, no sign-off with the owner's name, at " +
                    "most one emoji and often none. Reply with the message text only.",
            )
            // Owner-supplied style is appended last, so it follows the general rules in the
            // prompt.
            if (style.isNotBlank()) append(" Style: ").append(style.trim()).append(".")
        }

        val user = buildString {
            append("What the message is about: ").append(brief.trim()).append('\n')
            if (recipient.isNotBlank()) append("Sending to: ").append(recipient.trim()).append('\n')
            // The day name is always English whatever the device locale, followed by the partOfDay
            // bucket. A Friday at 18:30 gives "It is Friday evening."
            append("It is ").append(SimpleDateFormat("EEEE", Locale.ENGLISH).format(now))
                .append(' ').append(partOfDay(now)).append(".\n")
            if (avoid.isNotEmpty()) {
                append("Recent messages already sent for this. Do not reuse their opening, ")
                append("phrasing or shape:\n")
                // Newlines are flattened so each earlier message stays on one bullet line.
                avoid.forEach { append("- ").append(it.replace('\n', ' ')).append('\n') }
            }
        }

        return try {
            var text = call(endpoint, key, model, system, user)
            // One retry if it came back as a recent message — the high temperature
            // makes verbatim repeats unlikely but they are not impossible.
            if (text != null && avoid.any { it.equals(text, ignoreCase = true) }) {
                // The retry's result is used as it comes, even if it also matches an earlier
                // message. It goes straight to the blank check below.
                text = call(endpoint, key, model, system, "$user\nYour last attempt repeated an earlier message. " +
                    "Write a clearly different one.")
            }
            // A null or blank reply, including a missing content field that tidies to an empty
            // string, becomes an error, so Written carries exactly one of text or error.
            if (text.isNullOrBlank()) Written(null, "Groq returned an empty message.", model)
            else Written(text, null, model)
        } catch (e: GroqError) {
            // GroqError messages are already written for the user, so they pass through unchanged.
            Written(null, e.message, model)
        } catch (e: Exception) {
            // Any other failure, such as a timeout, a DNS failure or a 2xx body that is not JSON,
            // is reported with its message, or with its class name when the message is null.
            Written(null, "Couldn’t reach Groq: ${e.message ?: e.javaClass.simpleName}", model)
        }
    }

    /**
     * Makes one blocking POST and returns the tidied content of the first choice. It returns null
     * when choices or message is absent and throws GroqError on any non-2xx status. On Android
     * this must run off the main thread.
     */
    private fun call(endpoint: String, key: String, model: String, system: String, user: String): String? {
        val body = JSONObject()
            .put("model", model)
            .put("temperature", 1.0)
            .put("max_completion_tokens", 800)
            .put(
                "messages",
                JSONArray()
                    .put(JSONObject().put("role", "system").put("content", system))
                    .put(JSONObject().put("role", "user").put("content", user)),
            )
        // gpt-oss models reason before answering; keep that low and out of the reply.
        if (model.startsWith("openai/gpt-oss")) {
            body.put("reasoning_effort", "low").put("include_reasoning", false)
        }

        val conn = URL(endpoint).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            // Connecting may take at most 15 s, and each read of the reply at most 45 s.
            conn.connectTimeout = 15_000
            conn.readTimeout = 45_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $key")
            // The writer is closed before responseCode is read, so the full body has been sent.
            conn.outputStream.writer(Charsets.UTF_8).use { it.write(body.toString()) }

            val code = conn.responseCode
            // Error statuses deliver their body on errorStream, which may be null, so a missing
            // body reads as an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // Takes error.message from the body when it parses. An empty or non-JSON body
                // leaves detail null, so a bare 500 reads "Groq error 500".
                val detail = runCatching { JSONObject(raw).optJSONObject("error")?.optString("message") }
                    .getOrNull()
                throw GroqError(
                    when (code) {
                        401 -> "Groq didn’t accept the key. Check it in Settings → AI writing."
                        429 -> "Groq’s rate limit was hit. Try again in a minute."
                        else -> "Groq error $code" + if (detail.isNullOrBlank()) "" else ": $detail"
                    },
                )
            }
            // Reads choices[0].message.content. optString returns an empty string when content is
            // absent, and write then reports an empty message.
            val text = JSONObject(raw).optJSONArray("choices")
                ?.optJSONObject(0)?.optJSONObject("message")?.optString("content")
            return text?.let(::tidy)
        } finally {
            // Runs on every path, including when GroqError is thrown.
            conn.disconnect()
        }
    }

    /** Strip the quotes models add despite being told not to. */
    fun tidy(raw: String): String {
        var t = raw.trim()
        // Each pair is tried once, in order, so nested wrapping loses one layer per kind: "“hi”"
        // becomes “hi” and then hi. The length check keeps a lone quote character from counting as
        // both ends, which would make substring fail.
        for ((open, close) in listOf("\"" to "\"", "“" to "”", "'" to "'")) {
            if (t.length > 1 && t.startsWith(open) && t.endsWith(close)) {
                t = t.substring(open.length, t.length - close.length).trim()
            }
        }
        return t
    }

    private fun partOfDay(now: Date): String {
        // Uses the device's default time zone. For example, hour 3 gives night, 11 gives morning
        // and 12 gives afternoon.
        val cal = Calendar.getInstance().apply { time = now }
        return when (cal.get(Calendar.HOUR_OF_DAY)) {
            in 5..11 -> "morning"
            in 12..16 -> "afternoon"
            in 17..21 -> "evening"
            else -> "night"
        }
    }

    /** A failure that carries a message we can show the user as-is. */
    private class GroqError(message: String) : Exception(message)

    /**
     * Result of write: text on success, otherwise an error that can be shown to the owner, plus
     * the model used in either case.
     */
    data class Written(val text: String?, val error: String?, val model: String)
}
