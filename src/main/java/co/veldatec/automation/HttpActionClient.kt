/*
 * The HTTP client behind the http.* actions: one request over HttpURLConnection with optional
 * basic, bearer or API-key auth, a success range and body check, and a redacted log of what went
 * out and came back. Also the small helpers the actions share: query building, form encoding,
 * JSON path and regex extraction.
 */
package co.veldatec.automation

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object HttpActionClient {

    data class Request(
        val method: String,
        val url: String,
        val headers: Map<String, String> = emptyMap(),
        val body: String? = null,
        val connectTimeoutMs: Int = 15_000,
        val readTimeoutMs: Int = 15_000,
        val followRedirects: Boolean = true,
        val bearerToken: String? = null,
        val basicUser: String? = null,
        val basicPass: String? = null,
        val apiKeyHeader: String? = null,
        val apiKeyValue: String? = null,
        val successMin: Int = 200,
        val successMax: Int = 299,
        val requireBodyContains: String? = null,
        val maxBodyChars: Int = 65_536,
    )

    /** status is 0 when no answer came; redactedLog is JSON text with secrets masked; raw is the body's bytes. */
    data class Response(
        val status: Int,
        val body: String,
        val bytesSent: Long,
        val bytesReceived: Long,
        val success: Boolean,
        val redactedLog: String,
        val raw: ByteArray = ByteArray(0),
    )

    fun execute(req: Request): Response {
        val headers = LinkedHashMap(req.headers)
        if (!req.bearerToken.isNullOrEmpty()) headers["Authorization"] = "Bearer ${req.bearerToken}"
        if (req.basicUser != null) {
            val pair = "${req.basicUser}:${req.basicPass ?: ""}".toByteArray(Charsets.UTF_8)
            headers["Authorization"] = "Basic " + Base64.getEncoder().encodeToString(pair)
        }
        if (!req.apiKeyHeader.isNullOrBlank() && req.apiKeyValue != null) headers[req.apiKeyHeader] = req.apiKeyValue
        val log = JSONObject().put("method", req.method).put("url", req.url)
            .put("headers", JSONObject(headers.mapValues { (k, v) -> if (isSecretHeader(k)) "***" else v }))
        val sent = req.body?.toByteArray(Charsets.UTF_8)
        return try {
            val conn = URL(req.url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = req.method.uppercase()
                conn.connectTimeout = req.connectTimeoutMs
                conn.readTimeout = req.readTimeoutMs
                conn.instanceFollowRedirects = req.followRedirects
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                if (sent != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(sent) }
                }
                val status = conn.responseCode
                val stream = if (status >= 400) conn.errorStream else runCatching { conn.inputStream }.getOrNull()
                val raw = stream?.use { it.readBytes() } ?: ByteArray(0)
                val body = String(raw, Charsets.UTF_8).take(req.maxBodyChars)
                val success = status in req.successMin..req.successMax &&
                    (req.requireBodyContains == null || body.contains(req.requireBodyContains))
                log.put("status", status).put("bytesReceived", raw.size)
                Response(status, body, (sent?.size ?: 0).toLong(), raw.size.toLong(), success, log.toString(), raw)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            log.put("error", e.message ?: e.javaClass.simpleName)
            Response(0, e.message ?: "request failed", 0, 0, false, log.toString())
        }
    }

    /** [url] with [params] appended as an encoded query, after any query it already has. */
    fun withQuery(url: String, params: Map<String, String>): String {
        if (params.isEmpty()) return url
        return url + (if (url.contains('?')) "&" else "?") + formUrlEncode(params)
    }

    fun formUrlEncode(form: Map<String, String>): String =
        form.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }

    /**
     * The value at [path] in [json] ("$.a.b[0].c", "a.b.0.c"), or null when the text is not JSON
     * or the path is missing.
     */
    fun extractJsonPath(json: String, path: String): Any? {
        var cur: Any? = runCatching { JSONTokener(json.trim()).nextValue() }.getOrNull() ?: return null
        val parts = path.trim().removePrefix("$").replace("[", ".").replace("]", "").split('.').filter { it.isNotEmpty() }
        for (p in parts) {
            cur = when (cur) {
                is JSONObject -> cur.opt(p)
                is JSONArray -> p.toIntOrNull()?.let { cur.opt(it) }
                else -> null
            } ?: return null
        }
        return cur.takeIf { it != JSONObject.NULL }
    }

    /** Group [group] of the first match of [pattern] in [text], or null when nothing matches. */
    fun extractRegex(text: String, pattern: String, group: Int): String? =
        Regex(pattern).find(text)?.groups?.get(group)?.value

    private fun isSecretHeader(name: String) =
        name.equals("Authorization", true) || name.equals("Cookie", true) ||
            name.contains("key", true) || name.contains("token", true) || name.contains("secret", true)
}
