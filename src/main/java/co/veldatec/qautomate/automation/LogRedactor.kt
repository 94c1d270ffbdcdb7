/*
 * Hides secret values in what the execution log keeps: fields whose names speak of passwords,
 * tokens, keys, secrets or authorization become "***", and the same kinds of values inside free
 * text (Authorization headers, "password=..." pairs, JSON fields) are masked too. Everything
 * else stays readable. A field that only names a vault entry (…Secret) is kept, since it holds
 * the entry's name, not the secret.
 */
package co.veldatec.qautomate.automation

import org.json.JSONArray
import org.json.JSONObject

object LogRedactor {
    const val MASK = "***"

    private val SECRET_NAME = Regex("(?i)(pass(word|wd)?|token|secret|api[_-]?key|apikey|auth(orization)?|cookie|private[_-]?key)$")
    private val TEXT_PATTERNS = listOf(
        Regex("(?i)(\"(?:[a-z_]*?)(?:password|passwd|token|secret|api[_-]?key|authorization|cookie)\"\\s*:\\s*\")[^\"]*(\")"),
        Regex("(?i)((?:authorization|proxy-authorization)\\s*[:=]\\s*)(?:(?:bearer|basic|token)\\s+)?[^\\s,;\"]+()"),
        Regex("(?i)(\\bbearer\\s+)[A-Za-z0-9._~+/=-]+()"),
        Regex("(?i)([?&\\s](?:password|passwd|pwd|token|access_token|api_key|apikey|secret)=)[^&\\s\"]+()"),
    )

    /** The input or event of an action of [type], with secret fields masked; [value] is not changed. */
    fun redact(type: String, value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { out ->
            value.keys().forEach { k ->
                val v = value.opt(k)
                out.put(k, if (isSecretName(k) && v !is JSONObject && v !is JSONArray && v != JSONObject.NULL) MASK else redact(type, v))
            }
        }
        is JSONArray -> JSONArray().also { out -> for (i in 0 until value.length()) out.put(redact(type, value.opt(i))) }
        is String -> redactText(value)
        else -> value
    }

    /** [text] with secret values inside it masked. */
    fun redactText(text: String): String =
        TEXT_PATTERNS.fold(text) { acc, re -> re.replace(acc) { m -> m.groupValues[1] + MASK + m.groupValues.last() } }

    private fun isSecretName(name: String): Boolean =
        !name.endsWith("Secret") && SECRET_NAME.containsMatchIn(name)
}
