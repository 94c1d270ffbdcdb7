/*
 * Turns an action type string and its JSON config into one Android side effect or query, and
 * reports the outcome as a Result with a success flag and a text output or error. execute is the
 * single entry point: it switches on the type, hands each case to a private helper, and converts
 * any thrown Exception into a failed Result. Every helper receives vars, which expands
 * placeholders in config strings just before use, and several helpers share the HttpActionClient
 * request path and the CredentialVault secret lookup. The WhatsApp helpers reach a separate app's
 * content provider, and the UI helpers depend on the recorder accessibility service being enabled.
 * Actions that can't run from the background return a fixed explanatory failure instead of acting.
 */
package co.veldatec.qautomate.automation.actions

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.accessibility.AccessibilityNodeInfo
import co.veldatec.automation.HttpActionClient
import co.veldatec.qautomate.automation.mqtt.MqttClientLite
import co.veldatec.qautomate.automation.recorder.RecordedStep
import co.veldatec.qautomate.automation.recorder.RecorderAccessibilityService
import co.veldatec.qautomate.automation.recorder.RecorderSession
import co.veldatec.qautomate.automation.recorder.ReplayEngine
import co.veldatec.qautomate.automation.recorder.UiSelector
import co.veldatec.qautomate.automation.recorder.UnlockQueue
import co.veldatec.qautomate.automation.security.CredentialVault
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Catalogue of automation actions. Actions that can't run in the background return an explanatory error.
 */
object CatalogueActions {
    /**
     * Package looked up by whatsappSetupProblem and whatsappStatus to read the installed version
     * name; a failed lookup is reported as the app not being installed.
     */
    private const val QSMS_PACKAGE = "co.veldatec.qsms"
    private const val QSMS_WHATSAPP_AUTHORITY = "co.veldatec.qsms.whatsapp-automations"
    /**
     * Permission checked with checkCallingOrSelfPermission before any provider call is attempted;
     * each provider call also catches SecurityException in case Android still refuses access.
     */
    private const val QSMS_WHATSAPP_PERMISSION = "co.veldatec.qsms.permission.WHATSAPP_AUTOMATIONS"

    /**
     * Outcome of one action: success, plus output on success or error on failure. ok() stores
     * toString() of whatever it is given, so a JSONObject output becomes JSON text, and fail()
     * always leaves output null.
     */
    data class Result(val success: Boolean, val output: String? = null, val error: String? = null) {
        companion object {
            fun ok(o: Any) = Result(true, o.toString())
            fun fail(e: String) = Result(false, error = e)
        }
    }

    /**
     * vars expands placeholders in config strings and is applied only to the fields each case
     * chooses, so unexpanded fields keep their literal text. event is read only by ui.runSequence.
     * Any Exception thrown by a case, such as a JSONException, NumberFormatException or
     * SecurityException, becomes fail with the exception message or "action failed". An unknown
     * type gives "unsupported_action: <type>".
     */
    fun execute(ctx: Context, type: String, config: JSONObject, vars: (String) -> String, event: JSONObject?): Result {
        try {
            when (type) {
                "http.get","http.post","http.put","http.patch","http.delete","http.head","http.options" -> return http(ctx, type, config, vars)
                "http.request" -> return http(ctx, type, config, vars)
                "http.download" -> return download(ctx, config, vars)
                "http.checkReachable" -> return checkReachable(config, vars)
                "device.getInfo" -> return Result.ok(SensorActionHandler.getDeviceInfo())
                "device.getNetworkInfo" -> return Result.ok(SensorActionHandler.getNetworkInfo(ctx))
                "sms.send" -> return smsSend(ctx, config, vars)
                "email.compose" -> return emailCompose(ctx, config, vars)
                "share.sheet" -> return shareSheet(ctx, config, vars)
                "messaging.telegram","messaging.slack","messaging.ntfy","messaging.discord" -> return messagingPreset(ctx, type, config, vars)
                "call.place" -> return placeCall(ctx, config, vars)
                "ussd.dial" -> return ussdDial(ctx, config, vars)
                "call.answer","call.decline","call.silence","call.end" ->
                    return Result.fail("Call control runs in qPhone (default dialer). Enable the qPhone call-automations contract.")
                "device.flashlight.toggle" -> {
                    // Toggle keeps no state of its own. It always asks for on first, and only when
                    // that answer carries an "error" key does it ask for off and report that
                    // answer instead.
                    val r = HardwareActionHandler.flashlightOn(ctx)
                    return if (r.has("error")) Result.ok(HardwareActionHandler.flashlightOff(ctx)) else Result.ok(r)
                }
                "device.flashlight.on" -> return Result.ok(HardwareActionHandler.flashlightOn(ctx))
                "device.flashlight.off" -> return Result.ok(HardwareActionHandler.flashlightOff(ctx))
                "device.flashlight.strobe" -> return strobe(ctx, config)
                "audio.record", "camera.photo", "camera.video" -> return Result.fail("Android 11+ blocks camera/mic from background. Run only while qAutomate is foreground or from a notification button.")
                "audio.play" -> return playSound(ctx, config)
                "audio.stop" -> return Result.ok(JSONObject().put("stopped", true).put("note", "Background audio stop is best-effort"))
                "audio.tts" -> return tts(ctx, config, vars)
                "device.setVolume" -> return setVolume(ctx, config)
                "device.media" -> return mediaKey(ctx, config)
                "device.setClipboard" -> {
                    // A config without "text" copies an empty string; the clip label is fixed and
                    // only the expanded text is user-visible.
                    val text = vars(config.optString("text", ""))
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("qAutomate", text))
                    return Result.ok(JSONObject().put("copied", true))
                }
                "device.ringerMode" -> return setRingerMode(ctx, config)
                "device.dnd" -> return setDnd(ctx, config)
                "device.brightness" -> return setBrightness(ctx, config)
                "device.screenTimeout" -> return setScreenTimeout(ctx, config)
                "device.wakeScreen" -> return wakeScreen(ctx, config)
                "device.notify.clear" -> {
                    // Without "id" the default 3001 is cancelled. NotificationManager.cancel only
                    // affects this app's notifications, and an id with nothing posted still
                    // reports cleared.
                    val id = config.optInt("id", HardwareActionHandler.NOTIFICATION_ID)
                    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.cancel(id)
                    return Result.ok(JSONObject().put("cleared", id))
                }
                "device.wallpaper" -> return Result.fail("SET_WALLPAPER from background needs a foreground path — use a notification action or open the image")
                "connectivity.wifi","connectivity.bluetooth","connectivity.airplane","connectivity.location","connectivity.hotspot","connectivity.nfc","connectivity.mobileData" ->
                    return openConnectivityPanel(ctx, type, config)
                "app.open" -> return openApp(ctx, config, vars)
                "whatsapp.send" -> return whatsappSend(ctx, config, vars)
                "app.openUrl", "app.openUrlOrDeepLink" -> return openUrl(ctx, config, vars)
                "app.openSettings" -> { ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return Result.ok(JSONObject().put("opened", "app_settings")) }
                "intent.send" -> return sendIntent(ctx, config, vars)
                "network.wol" -> return wakeOnLan(config, vars)
                "network.udpSend" -> return udpSend(config, vars)
                "network.tcpSend" -> return tcpSend(config, vars)
                "mqtt.publish" -> return mqttPublish(ctx, config, vars)
                "logic.maths" -> return maths(config, vars)
                "logic.text" -> return textOp(config, vars)
                "logic.jsonParse" -> {
                    // "json" wins over "value", and "{}" is the fallback. Expansion happens before
                    // trimming, so a placeholder that yields leading spaces still parses. A
                    // leading "[" selects array parsing; malformed text throws and ends up as a
                    // failed Result through execute's catch.
                    val raw = vars(config.optString("json", config.optString("value", "{}"))).trim()
                    val o: Any = if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw)
                    val out = JSONObject().put("parsed", o)
                    val path = config.optString("path", "").trim()
                    if (path.isNotEmpty()) {
                        // The path is applied to the raw text, not to the parsed object. A null
                        // extraction is stored as JSONObject.NULL so the "value" key is always
                        // present when a path was given.
                        val extracted = HttpActionClient.extractJsonPath(raw, path)
                        out.put("value", extracted ?: JSONObject.NULL)
                    }
                    return Result.ok(out)
                }
                "logic.wait" -> {
                    // "ms" takes precedence over "seconds" when the key exists. For example, ms
                    // "2500" gives 2.5 s. An unparsable value in either key falls back to 1.0, and
                    // the result is clamped to 0–300 s.
                    val seconds = (if (config.has("ms")) {
                        vars(config.optString("ms")).toDoubleOrNull()?.div(1000.0)
                    } else {
                        vars(config.optString("seconds", "1")).toDoubleOrNull()
                    } ?: 1.0).coerceIn(0.0, 300.0)
                    // Blocks the thread that called execute for the whole wait; an interrupt
                    // throws InterruptedException, which execute turns into a failure.
                    Thread.sleep((seconds * 1000).toLong())
                    return Result.ok(JSONObject().put("waitedSeconds", seconds))
                }
                "logic.log" -> {
                    val message = vars(config.optString("message", ""))
                    return Result.ok(JSONObject().put("log", message))
                }
                "logic.stop" -> {
                    // The failure's error starts with "STOP:" so it can be told apart from other
                    // failures; a blank reason gives "STOP:stopped".
                    val reason = vars(config.optString("reason", "")).ifBlank { "stopped" }
                    return Result.fail("STOP:$reason")
                }
                "logic.confirmLock", "logic.askUser" ->
                    return Result.fail("$type needs a foreground UI / qLock prompt — use a notification action or run while unlocked")
                "device.lockScreen" -> return uiAction(ctx, "device.lockScreen", config, vars, event)
                "ui.click", "ui.longClick", "ui.type", "ui.readText", "ui.waitForText", "ui.scroll", "ui.globalAction", "ui.waitWindow", "ui.runSequence" ->
                    return uiAction(ctx, type, config, vars, event)
                "file.list" -> {
                    // The default is the app's private files directory. listFiles() returns null
                    // for a missing path or a plain file, which yields an empty "files" array
                    // rather than an error.
                    val path = vars(config.optString("path", ctx.filesDir.absolutePath))
                    val dir = File(path)
                    val arr = JSONArray()
                    dir.listFiles()?.forEach { arr.put(it.name) }
                    return Result.ok(JSONObject().put("path", dir.absolutePath).put("files", arr))
                }
                "file.delete" -> {
                    // Returns success either way; "deleted" is false for a missing file, and
                    // File.delete fails on a non-empty directory.
                    val path = vars(config.optString("path", ""))
                    if (path.isBlank()) return Result.fail("path required")
                    val f = File(path)
                    // exists() is checked first, so the delete call only runs for paths that
                    // exist.
                    return Result.ok(JSONObject().put("deleted", f.exists() && f.delete()).put("path", path))
                }
                "file.zip", "file.compress" -> return Result.fail("ZIP helper not yet packaged; use file.save* for now")
                "device.vibrate" -> return Result.ok(HardwareActionHandler.vibrate(ctx, config.optLong("duration", 500), HardwareActionHandler.parsePattern(config)))
                "device.notify" -> {
                    // The body falls back from "body" to "text" to empty, and the title defaults
                    // to "Automation"; both are expanded.
                    val title = vars(config.optString("title", "Automation"))
                    val body = vars(config.optString("body", config.optString("text", "")))
                    return Result.ok(HardwareActionHandler.showNotification(ctx, title, body))
                }
                "device.getBattery" -> return Result.ok(SensorActionHandler.getBattery(ctx))
                "device.getNetwork" -> return Result.ok(SensorActionHandler.getNetworkInfo(ctx))
                "device.getLocation" -> return Result.ok(JSONObject().put("error", "location_deferred").put("note", "Request ACCESS_FINE_LOCATION when first used; last-known via FusedLocation not wired in this build — use device.getNetwork for SSID."))
                "device.getProximity", "device.getLight", "device.getSteps" -> return Result.ok(JSONObject().put("note", "Sensor reading requires a short SensorManager sample; not sampled in headless FGS this build").put("type", type))
                else -> return Result.fail("unsupported_action: $type")
            }
        } catch (e: Exception) { return Result.fail(e.message ?: "action failed") }
    }

    /**
     * Builds one request from the config in a fixed order (method, URL with query, headers, auth,
     * body, retry loop, extraction), and the order matters: the body step may add a Content-Type
     * header to the map that the request then sends. For "http.request" the method comes from the
     * config as written, defaulting to GET.
     */
    private fun http(ctx: Context, type: String, config: JSONObject, vars: (String) -> String): Result {
        val method = when (type) {
            "http.get" -> "GET"
            "http.post" -> "POST"
            "http.put" -> "PUT"
            "http.patch" -> "PATCH"
            "http.delete" -> "DELETE"
            "http.head" -> "HEAD"
            "http.options" -> "OPTIONS"
            "http.request" -> config.optString("method", "GET")
            else -> "GET"
        }
        // Only the expanded URL is checked, so a placeholder that expands to blank also fails
        // here.
        val baseUrl = vars(config.optString("url", ""))
        if (baseUrl.isBlank()) return Result.fail("url is required")

        // Query values are expanded but keys are not; withQuery combines them with the base URL,
        // and without a "query" object the base URL is used unchanged.
        val url = config.optJSONObject("query")?.let { q ->
            val params = mutableMapOf<String, String>()
            q.keys().forEach { k -> params[k] = vars(q.optString(k)) }
            HttpActionClient.withQuery(baseUrl, params)
        } ?: baseUrl

        // Header names are used as written and only the values are expanded; this map is changed
        // later by the body step.
        val headerMap = mutableMapOf<String, String>()
        config.optJSONObject("headers")?.let { h ->
            h.keys().forEach { k -> headerMap[k] = vars(h.optString(k)) }
        }

        // Every auth field starts null, so an absent "auth" object, type "none" or an unknown type
        // sends no credentials.
        val vault = CredentialVault(ctx)
        var basicUser: String? = null
        var basicPass: String? = null
        var bearerToken: String? = null
        var apiKeyHeader: String? = null
        var apiKeyValue: String? = null
        config.optJSONObject("auth")?.let { auth ->
            when (auth.optString("type", "none")) {
                "basic" -> {
                    // The username is always taken from config and expanded. The password comes
                    // from the vault when a non-blank "passwordSecret" names one, otherwise from
                    // the expanded "password".
                    basicUser = vars(auth.optString("username", ""))
                    val secret = auth.optString("passwordSecret", "")
                    basicPass = if (secret.isNotBlank()) vault.retrieve(secret) else vars(auth.optString("password", ""))
                }
                "bearer" -> {
                    // The secret name is read from "secret", falling back to "tokenSecret". A
                    // non-blank name is looked up in the vault unexpanded, and it wins over any
                    // literal "token".
                    val secret = auth.optString("secret", auth.optString("tokenSecret", ""))
                    bearerToken = if (secret.isNotBlank()) vault.retrieve(secret) else vars(auth.optString("token", ""))
                }
                "apiKey" -> {
                    // The header name defaults to X-Api-Key; the value comes from the vault secret
                    // if one is named, otherwise from the expanded "value".
                    apiKeyHeader = auth.optString("header", "X-Api-Key")
                    val secret = auth.optString("secret", "")
                    apiKeyValue = if (secret.isNotBlank()) vault.retrieve(secret) else vars(auth.optString("value", ""))
                }
            }
        }

        // The default body type applies only when "bodyType" is absent: "json" for POST, PUT and
        // PATCH, and "none" otherwise.
        val bodyType = config.optString("bodyType", if (method in listOf("POST", "PUT", "PATCH")) "json" else "none")
        val bodyStr = when (bodyType) {
            "none", "" -> null
            "form" -> {
                // Form fields are expanded and URL-encoded even when the map is empty.
                // Content-Type is added only if the exact key "Content-Type" was not set, because
                // the map's keys are case-sensitive.
                val form = mutableMapOf<String, String>()
                config.optJSONObject("form")?.let { f ->
                    f.keys().forEach { k -> form[k] = vars(f.optString(k)) }
                }
                if (!headerMap.containsKey("Content-Type")) headerMap["Content-Type"] = "application/x-www-form-urlencoded"
                HttpActionClient.formUrlEncode(form)
            }
            else -> {
                // Every other bodyType sends "body" as text. A blank body sends nothing and adds
                // no Content-Type; otherwise "contentType", default application/json, fills the
                // header only if it is absent.
                val raw = vars(config.optString("body", ""))
                if (raw.isBlank()) null else {
                    headerMap.putIfAbsent("Content-Type", config.optString("contentType", "application/json"))
                    raw
                }
            }
        }

        // The default is 2 retries for GET, PUT, DELETE and HEAD and 0 for everything else, and
        // the loop makes retries + 1 attempts. A negative value runs no attempts, which leads to
        // the "no response" failure below.
        val maxRetries = config.optInt("retries", if (method in listOf("GET", "PUT", "DELETE", "HEAD")) 2 else 0)
        var lastResp: HttpActionClient.Response? = null
        for (attempt in 0..maxRetries) {
            val resp = HttpActionClient.execute(HttpActionClient.Request(
                method = method,
                url = url,
                headers = headerMap,
                body = bodyStr,
                connectTimeoutMs = config.optInt("connectTimeoutMs", 15_000),
                readTimeoutMs = config.optInt("readTimeoutMs", 15_000),
                followRedirects = config.optBoolean("followRedirects", true),
                bearerToken = bearerToken,
                basicUser = basicUser,
                basicPass = basicPass,
                apiKeyHeader = apiKeyHeader,
                apiKeyValue = apiKeyValue,
                successMin = config.optInt("successMin", 200),
                successMax = config.optInt("successMax", 299),
                requireBodyContains = config.optString("bodyContains").takeIf { it.isNotBlank() },
                maxBodyChars = config.optInt("maxBodyChars", 65_536),
            ))
            lastResp = resp
            // Only 429 and 5xx gateway or availability statuses are retried. Backoff grows by 500
            // ms per attempt up to 5 s, so retries 2 against a steady 503 waits 500 ms after the
            // first attempt and 1000 ms after the second.
            if (resp.success || resp.status !in listOf(429, 500, 502, 503, 504)) break
            Thread.sleep((500L * (attempt + 1)).coerceAtMost(5_000L))
        }
        // lastResp is null only when the loop ran zero times.
        val resp = lastResp ?: return Result.fail("no response")
        // redactedLog is parsed as JSON text, so a non-JSON log would throw and surface through
        // execute's catch.
        val out = JSONObject()
            .put("status", resp.status)
            .put("body", resp.body)
            .put("bytesSent", resp.bytesSent)
            .put("bytesReceived", resp.bytesReceived)
            .put("success", resp.success)
            .put("log", JSONObject(resp.redactedLog))

        // Extraction also runs on failed responses, so an error body can still be mined; the regex
        // group defaults to 1.
        config.optString("extractJsonPath").takeIf { it.isNotBlank() }?.let { path ->
            out.put("extracted", HttpActionClient.extractJsonPath(resp.body, path))
        }
        config.optString("extractRegex").takeIf { it.isNotBlank() }?.let { pattern ->
            val group = config.optInt("extractGroup", 1)
            out.put("extractedRegex", HttpActionClient.extractRegex(resp.body, pattern, group))
        }
        // A failure carries the whole output JSON as its error string, so the status, body and
        // extractions survive for the caller.
        return if (resp.success) Result.ok(out) else Result.fail(out.toString())
    }

    /**
     * Sends a HEAD request with 5 s timeouts and treats any status from 200 to 399 as reachable.
     * The client's own success range is not used.
     */
    private fun checkReachable(config: JSONObject, vars: (String) -> String): Result {
        val url = vars(config.optString("url", ""))
        if (url.isBlank()) return Result.fail("url required")
        val resp = HttpActionClient.execute(HttpActionClient.Request(
            method = "HEAD", url = url, connectTimeoutMs = 5_000, readTimeoutMs = 5_000
        ))
        // Always returns ok; the "reachable" flag and the status carry the answer.
        return Result.ok(JSONObject().put("reachable", resp.status in 200..399).put("status", resp.status))
    }

    private fun download(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        val url = vars(config.optString("url", ""))
        if (url.isBlank()) return Result.fail("url required")
        // Uses the client's default timeouts and success range; any unsuccessful response fails
        // with its status.
        val resp = HttpActionClient.execute(HttpActionClient.Request(method = "GET", url = url))
        if (!resp.success) return Result.fail("download failed status=${resp.status}")
        // Without "filename" a random name is generated, so repeated downloads don't overwrite
        // each other; a given name is expanded and may overwrite an existing file.
        val name = vars(config.optString("filename", "download-${UUID.randomUUID()}.bin"))
        // mkdirs() creates the nested folders under the app files directory on first use and does
        // nothing when they already exist.
        val dir = File(ctx.filesDir, "MobileAutomation/Outputs/Downloads").apply { mkdirs() }
        val out = File(dir, name)
        out.writeBytes(resp.raw)
        return Result.ok(JSONObject().put("path", out.absolutePath).put("bytes", resp.bytesReceived))
    }

    private fun wakeOnLan(config: JSONObject, vars: (String) -> String): Result {
        // Colons and dashes are stripped first, so "AA:BB:CC:DD:EE:FF" and "AA-BB-CC-DD-EE-FF"
        // both become "AABBCCDDEEFF". Only the length is checked here; a non-hex pair throws in
        // toInt(16) and becomes a failure through execute.
        val macStr = vars(config.optString("mac", "")).replace(":", "").replace("-", "")
        if (macStr.length != 12) return Result.fail("mac required as 12 hex digits")
        val mac = ByteArray(6) { i -> macStr.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        // Wake-on-LAN magic packet: 6 bytes of 0xFF followed by the 6-byte MAC repeated 16 times,
        // which gives 6 + 96 = 102 bytes.
        val packet = ByteArray(102)
        for (i in 0 until 6) packet[i] = 0xff.toByte()
        for (i in 0 until 16) System.arraycopy(mac, 0, packet, 6 + i * 6, 6)
        // The default is the limited broadcast address. A name given here is resolved by
        // getByName, and the packet goes to UDP port 9 with SO_BROADCAST enabled.
        val broadcast = vars(config.optString("broadcast", "255.255.255.255"))
        val addr = InetAddress.getByName(broadcast)
        DatagramSocket().use { sock ->
            sock.broadcast = true
            sock.send(DatagramPacket(packet, packet.size, addr, 9))
        }
        return Result.ok(JSONObject().put("wol", true).put("mac", macStr))
    }

    private fun udpSend(config: JSONObject, vars: (String) -> String): Result {
        val host = vars(config.optString("host", ""))
        // A missing port reads as 0 and is rejected together with a blank host.
        val port = config.optInt("port", 0)
        val payload = vars(config.optString("payload", ""))
        if (host.isBlank() || port <= 0) return Result.fail("host/port required")
        // Hex mode parses pairs of digits, for example "0A1B" becomes two bytes 0x0A and 0x1B. An
        // odd trailing digit forms a one-digit chunk, and non-hex input throws. Otherwise the text
        // is sent as UTF-8 bytes.
        val bytes = if (config.optBoolean("hex", false)) payload.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        else payload.toByteArray()
        // One datagram per call; the socket is closed by use() whether or not send throws.
        DatagramSocket().use { s -> s.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(host), port)) }
        return Result.ok(JSONObject().put("sent", bytes.size))
    }

    private fun tcpSend(config: JSONObject, vars: (String) -> String): Result {
        val host = vars(config.optString("host", ""))
        val port = config.optInt("port", 0)
        val payload = vars(config.optString("payload", ""))
        if (host.isBlank() || port <= 0) return Result.fail("host/port required")
        // Connects with a 5 s timeout, writes the payload as UTF-8, flushes and closes without
        // reading a reply. "sent" reports payload.length, the character count.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 5000)
            socket.getOutputStream().write(payload.toByteArray())
            socket.getOutputStream().flush()
        }
        return Result.ok(JSONObject().put("sent", payload.length))
    }

    private fun smsSend(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        val to = vars(config.optString("to", ""))
        // The message is read from "message", falling back to "body"; both recipient and message
        // must be non-blank after expansion.
        val body = vars(config.optString("message", config.optString("body", "")))
        if (to.isBlank() || body.isBlank()) return Result.fail("to and message required")
        // divideMessage splits a text that needs more than one SMS (over 160 GSM characters, or
        // over 70 when it holds others such as emoji), which is sent as one multipart message, and
        // "segments" reports the part count. A text that fits one SMS goes out as a single part.
        // No sent or delivery PendingIntents are passed, so success means the text was handed to
        // SmsManager, not that it was delivered.
        val parts = SmsManager.getDefault().divideMessage(body).takeIf { it.size > 1 }
        if (parts != null) SmsManager.getDefault().sendMultipartTextMessage(to, null, parts, null, null)
        else SmsManager.getDefault().sendTextMessage(to, null, body, null, null)
        return Result.ok(JSONObject().put("sent", true).put("to", to).put("segments", parts?.size ?: 1).put("costWarning", "SMS uses airtime / bundle on the selected SIM"))
    }

    /** One WhatsApp chat to send to (JID or number + the name to show in the log). */
    data class WaRecipient(val to: String, val name: String, val group: Boolean)

    /**
     * The recipients a WhatsApp action was configured with: the chats listed in
     * `recipients`, or else the single contact named in `to`/`jid`.
     */
    fun whatsappRecipients(config: JSONObject): List<WaRecipient> {
        val chosen = mutableListOf<WaRecipient>()
        val array = config.optJSONArray("recipients")
        if (array != null) {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val to = item.optString("to").trim()
                if (to.isEmpty()) continue
                chosen += WaRecipient(to, item.optString("name"),
                    item.optBoolean("group") || to.endsWith("@g.us"))
            }
        }
        /**
         * The single-contact fallback runs only when the array is absent or yields no valid entry;
         * "to" is preferred over "jid".
         */
        if (chosen.isNotEmpty()) return chosen
        val single = config.optString("to", config.optString("jid", "")).trim()
        if (single.isEmpty()) return emptyList()
        /**
         * A missing "toName" gives an empty name, and whatsappSend then shows the raw id in its
         * log.
         */
        return listOf(WaRecipient(single, config.optString("toName"), single.endsWith("@g.us")))
    }

    /**
     * Sends the message to each recipient through qSMS's whatsapp-automations
     * content provider. Requires qSMS to be installed with WhatsApp linked.
     */
    private fun whatsappSend(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        // Flow: resolve recipients, pick the shared message, check setup once, then for each
        // target pick its message, turn it into a JID and send, collecting per-target outcomes
        // into the sent and failed arrays.
        val targets = whatsappRecipients(config)
        if (targets.isEmpty()) return Result.fail("Choose who to send to.")
        // The shared message is read from "message", then "text", then "body".
        val body = vars(config.optString("message",
            config.optString("text", config.optString("body", ""))))
        val perContact = config.optJSONObject("messagesByRecipient")
        // The setup check runs once before any send, so a missing install or permission fails the
        // whole action with one reason.
        whatsappSetupProblem(ctx)?.let { return Result.fail(it) }
        // Numbers typed with a leading 0 take the calling code of the SIM's country.
        val defaultCc = simCallingCode(ctx)
        val sent = JSONArray()
        val failed = JSONArray()
        for ((i, target) in targets.withIndex()) {
            val label = target.name.ifBlank { target.to }
            // Each recipient can have its own message; any other target gets the shared message.
            val message = perContact?.optString(target.to)?.takeIf { it.isNotBlank() } ?: body
            if (message.isBlank()) {
                failed.put(JSONObject().put("to", label).put("error", "no message")); continue
            }
            // Placeholders in a recipient's "to" are expanded only now, so a variable can supply
            // the number at run time.
            val expanded = vars(target.to)
            // Resolve to a WhatsApp JID: anything containing @ is kept intact;
            // a typed number becomes "<digits>@s.whatsapp.net".
            val jid = whatsappJid(expanded, defaultCc)
            if (jid == null) {
                failed.put(JSONObject().put("to", label)
                    .put("error", "“$expanded” isn’t a number WhatsApp can use")); continue
            }
            // Pause between consecutive sends.
            if (i > 0) Thread.sleep(1500)
            val err = whatsappSendOne(ctx, jid, message)
            if (err == null) {
                sent.put(JSONObject().put("to", label).put("jid", jid).put("message", message))
            } else {
                failed.put(JSONObject().put("to", label).put("jid", jid).put("error", err))
            }
        }
        // "unofficial" is always true in the output.
        val out = JSONObject().put("sent", sent).put("failed", failed).put("unofficial", true)
        if (failed.length() == 0) return Result.ok(out)
        // Name who didn't get it, with qSMS's own reason, so a failure is diagnosable.
        val reasons = (0 until failed.length()).joinToString("; ") {
            val f: JSONObject = failed.getJSONObject(it)
            "${f.optString("to")}: ${f.optString("error")}"
        }
        // If nothing was sent, only the reasons are returned. With partial success the counts come
        // first, for example "Sent to 2 of 3. Not sent — …".
        return Result.fail(when (sent.length()) {
            0 -> reasons
            else -> "Sent to ${sent.length()} of ${targets.size}. Not sent — $reasons"
        })
    }

    /**
     * One direct send. Returns null on success, otherwise the reason in plain
     * language: a missing permission, WhatsApp not linked, or qSMS failing the send.
     */
    private fun whatsappSendOne(ctx: Context, jid: String, text: String): String? {
        return try {
            // Calls the provider method "sendText" with the JID as the argument and the JID and
            // text in extras, then reads a JSON string from the "result" key of the returned
            // Bundle.
            val uri = Uri.parse("content://${QSMS_WHATSAPP_AUTHORITY}")
            val extras = Bundle().apply {
                putString("to", jid)
                putString("text", text)
            }
            // A null Bundle or a missing "result" is treated as {"error":"empty"}, which maps to
            // the empty-answer message below.
            val result = ctx.contentResolver.call(uri, "sendText", jid, extras)?.getString("result")
                ?: """{"error":"empty"}"""
            // Non-JSON text throws here and is reported through the generic catch as "Couldn’t
            // reach …" with the exception message.
            val json = JSONObject(result)
            // "ok": true means success and returns null. Known error codes map to fixed advice. An
            // unknown code is shown as given, and a reply with no "error" key shows the whole
            // reply text, because optString falls back to result.
            if (json.optBoolean("ok", false)) null
            else when (json.optString("error")) {
                "not_linked" ->
                    "WhatsApp isn’t linked in qSMS. Open qSMS → WhatsApp → Link with phone number, then try again."
                "empty" ->
                    "qSMS gave no answer. Open qSMS once so it can start, then try again."
                "send_failed" ->
                    "qSMS couldn’t send. Check WhatsApp is still linked and online in qSMS."
                else -> "qSMS said: ${json.optString("error", result)}"
            }
        } catch (e: SecurityException) {
            // Android has not granted the permission guarding qSMS's provider.
            "qAutomate isn’t allowed to send through qSMS. Install both apps from Apps Hub " +
                "(same signature); if qSMS was installed or updated after qAutomate, install " +
                "qAutomate again from Apps Hub over the top (don’t uninstall: that deletes your macros)."
        } catch (e: Exception) {
            "Couldn’t reach qSMS: ${e.message ?: e::class.java.simpleName}"
        }
    }

    /**
     * The WhatsApp chats qSMS has linked, for the in-app picker.
     */
    fun whatsappChats(ctx: Context): JSONObject {
        // Setup problems are returned as {"ok": false, "message": …} without calling the provider.
        whatsappSetupProblem(ctx)?.let {
            return JSONObject().put("ok", false).put("message", it)
        }
        return try {
            val uri = Uri.parse("content://${QSMS_WHATSAPP_AUTHORITY}")
            // A missing result reads as "{}", which yields ok true, linked false and an empty
            // chats array.
            val bundle = ctx.contentResolver.call(uri, "listChats", null, null)
            val body = bundle?.getString("result") ?: "{}"
            val json = JSONObject(body)
            if (json.has("error")) {
                JSONObject().put("ok", false).put("message",
                    if (json.optString("error").startsWith("Unknown method"))
                        "Update qSMS from Apps Hub to pick WhatsApp groups."
                    else "qSMS said: ${json.optString("error")}")
            } else {
                JSONObject().put("ok", true).put("linked", json.optBoolean("linked"))
                    .put("chats", json.optJSONArray("chats") ?: JSONArray())
            }
        } catch (_: SecurityException) {
            JSONObject().put("ok", false).put("message",
                "Android hasn’t given qAutomate permission to use qSMS. Install qAutomate again from Apps Hub over the top (don’t uninstall).")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message",
                "Couldn’t reach qSMS: ${e.message ?: e::class.java.simpleName}")
        }
    }

    /**
     * Whether qAutomate can hand a send to qSMS, in words a person can act on.
     * Checks that qSMS is installed, exposes the provider, and that the permission
     * is granted. Returns what to do, or null when the link is in place.
     */
    fun whatsappSetupProblem(ctx: Context): String? {
        // The three checks run in order and the first failure is returned: package installed, then
        // provider resolvable, then permission granted.
        val pm = ctx.packageManager
        // getPackageInfo throws for a package that is not installed, and that exception triggers
        // the not-installed return. A null versionName shows as "?".
        val version = try {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(QSMS_PACKAGE, 0).versionName ?: "?"
        } catch (_: Exception) {
            return "qSMS isn’t installed. Install qSMS from Apps Hub and link WhatsApp in it."
        }
        // The package can be installed while its provider does not resolve; that case is reported
        // with the version so the user knows which install to update.
        if (pm.resolveContentProvider(QSMS_WHATSAPP_AUTHORITY, 0) == null) {
            return "qSMS $version is too old to send WhatsApp for qAutomate. Update qSMS from Apps Hub " +
                "(0.7.2 or newer), then install qAutomate again from Apps Hub over the top " +
                "(don’t uninstall: that deletes your macros) so Android gives it permission."
        }
        // Called from this app's own process, this checks whether the permission is granted to
        // this app.
        val granted = ctx.checkCallingOrSelfPermission(QSMS_WHATSAPP_PERMISSION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            return "Android hasn’t given qAutomate permission to use qSMS $version " +
                "(it was installed before this qSMS). Install qAutomate again from Apps Hub over " +
                "the top. Don’t uninstall it: that deletes your macros."
        }
        return null
    }

    /** qSMS version plus the WhatsApp link state. */
    fun whatsappStatus(ctx: Context): JSONObject {
        whatsappSetupProblem(ctx)?.let {
            return JSONObject().put("ok", false).put("message", it)
        }
        // The version is looked up again here because whatsappSetupProblem returns only a message;
        // any failure shows "?".
        val version = runCatching {
            @Suppress("DEPRECATION")
            ctx.packageManager.getPackageInfo(QSMS_PACKAGE, 0).versionName
        }.getOrNull() ?: "?"
        return try {
            val uri = Uri.parse("content://${QSMS_WHATSAPP_AUTHORITY}")
            val bundle = ctx.contentResolver.call(uri, "getStatus", null, null)
            // A missing result reads as "{}", so "linked" is false and the not-linked message is
            // returned.
            val status = JSONObject(bundle?.getString("result") ?: "{}")
            when {
                // When linked, the message adds the number in parentheses if one is given, then "
                // · online" or a note about connecting on send, depending on "connected". Example:
                // "<app> <version> · WhatsApp linked (<number>) · online".
                !status.optBoolean("linked") -> JSONObject().put("ok", false)
                    .put("message", "qSMS $version is ready, but WhatsApp isn’t linked. " +
                        "Open qSMS → WhatsApp → Link with phone number.")
                else -> JSONObject().put("ok", true).put("message",
                    "qSMS $version · WhatsApp linked" +
                        status.optString("number").takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty() +
                        if (status.optBoolean("connected")) " · online"
                        else " · qSMS connects when it sends")
            }
        } catch (_: SecurityException) {
            JSONObject().put("ok", false).put("message",
                "Android hasn’t given qAutomate permission to use qSMS. Install qAutomate again from Apps Hub over the top (don’t uninstall).")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message",
                "Couldn’t reach qSMS: ${e.message ?: e::class.java.simpleName}")
        }
    }

    // Calling codes by SIM country ISO code. An unknown country falls back to 27.
    private val CALLING_CODES = mapOf(
        "za" to "27", "zw" to "263", "bw" to "267", "na" to "264",
        "ls" to "266", "sz" to "268", "mz" to "258", "zm" to "260", "mw" to "265",
        "ke" to "254", "ng" to "234", "gh" to "233",
        "gb" to "44", "us" to "1", "ca" to "1", "au" to "61", "in" to "91",
        "de" to "49", "fr" to "33",
    )

    /** Country calling code for the SIM's country; "27" when unknown. */
    private fun simCallingCode(ctx: Context): String {
        // Any failure getting the telephony service or ISO gives null, and a null or unlisted
        // country falls back to "27". The ISO is lowercased to match the map keys.
        val iso = runCatching {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            tm?.simCountryIso?.lowercase(Locale.ROOT)
        }.getOrNull()
        return CALLING_CODES[iso] ?: "27"
    }

    /** Turns a typed number into a WhatsApp JID; null when it can't be used. */
    fun whatsappJid(raw: String, callingCode: String = "27"): String? {
        val t = raw.trim()
        // A value containing "@" is returned trimmed but otherwise unchecked.
        if (t.contains("@")) return t   // group or full JID: pass through
        // digits only
        var d = t.filter { it.isDigit() }
        when {
            t.startsWith("+") -> {}
            d.startsWith("00") -> d = d.drop(2)
            d.startsWith("0") -> d = callingCode + d.drop(1)
            else -> {}
        }
        // Fewer than 8 digits after prefix handling is rejected; this also catches input with no
        // digits at all.
        if (d.length < 8) return null   // too short or empty
        return "$d@s.whatsapp.net"
    }

    /**
     * ACTION_SENDTO with a bare mailto: limits the chooser to email apps. Recipient, subject and
     * body travel as extras, and the recipient is put in the array even when blank.
     */
    private fun emailCompose(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        val to = vars(config.optString("to", ""))
        val subject = vars(config.optString("subject", ""))
        val body = vars(config.optString("body", ""))
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A chooser started from a non-Activity context needs its own NEW_TASK flag, because the
        // flag on the wrapped intent is not applied to the chooser itself. Success means the
        // chooser opened, not that mail was sent.
        ctx.startActivity(Intent.createChooser(intent, "Send email").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return Result.ok(JSONObject().put("opened", "mailto").put("note", "Compose intent only — user must tap Send. Gmail API needs Google Cloud confirmation."))
    }

    /**
     * The text is shared as text/plain and may be empty; the result only confirms that the chooser
     * was started.
     */
    private fun shareSheet(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        val text = vars(config.optString("text", ""))
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(Intent.createChooser(intent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return Result.ok(JSONObject().put("opened", "share_sheet").put("note", "Needs unlocked screen"))
    }

    /**
     * Builds an HTTP config and hands it to http as a POST, so the retry default is 0. http
     * applies vars again to the URL and body it receives.
     */
    private fun messagingPreset(ctx: Context, type: String, config: JSONObject, vars: (String) -> String): Result {
        // The shared text is read from "message", falling back to "text".
        val body = vars(config.optString("message", config.optString("text", "")))
        val httpConfig = when (type) {
            "messaging.telegram" -> {
                // The token is placed in the URL path, and the chat id and text go into a JSON
                // body.
                val token = resolveSecret(ctx, config, "botToken") ?: return Result.fail("botToken secret + chatId required")
                val chatId = vars(config.optString("chatId", ""))
                if (token.isBlank() || chatId.isBlank()) return Result.fail("botToken secret + chatId required")
                JSONObject()
                    .put("url", "https://api.telegram.org/bot$token/sendMessage")
                    .put("body", JSONObject().put("chat_id", chatId).put("text", body).toString())
                    .put("bodyType", "json")
                    .put("headers", JSONObject().put("Content-Type", "application/json"))
            }
            "messaging.slack", "messaging.ntfy", "messaging.discord" -> {
                val url = vars(config.optString("url", ""))
                if (url.isBlank()) return Result.fail("url required")
                JSONObject()
                    .put("url", url)
                    .put(
                        "body",
                        if (type == "messaging.ntfy") {
                            body
                        } else if (type == "messaging.slack") {
                            JSONObject().put("text", body).toString()
                        } else {
                            JSONObject().put("content", body).toString()
                        }
                    )
                    .put("bodyType", "json")
                    .put("headers", JSONObject().put("Content-Type", if (type == "messaging.ntfy") "text/plain" else "application/json"))
            }
            else -> return Result.fail("unknown preset")
        }
        // http returns the preset's result directly, so a failure carries the full response JSON.
        return http(ctx, "http.post", httpConfig, vars)
    }

    /**
     * The secret reference is read from key + "Secret", for example "botTokenSecret", then the
     * generic "secret". A non-blank reference is looked up in the vault; otherwise a non-blank
     * literal value under the key is returned, and anything else returns null.
     */
    private fun resolveSecret(ctx: Context, config: JSONObject, key: String): String? {
        val ref = config.optString(key + "Secret", config.optString("secret", ""))
        if (ref.isNotBlank()) return CredentialVault(ctx).retrieve(ref)
        return config.optString(key).takeIf { it.isNotBlank() }
    }

    private fun placeCall(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        val number = vars(config.optString("number", config.optString("to", "")))
        if (number.isBlank()) return Result.fail("number required")
        // ACTION_CALL dials at once with no confirmation. Without the call permission
        // startActivity throws SecurityException, and execute turns that into a failure.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        return Result.ok(JSONObject().put("dialed", number).put("note", "Prefer qPhone as default dialer for full call control"))
    }

    private fun ussdDial(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        val code = vars(config.optString("code", ""))
        if (code.isBlank()) return Result.fail("code required")
        // Encode the code so characters such as # survive in the tel: URI.
        val data = Uri.encode(code)
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$data")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        return Result.ok(JSONObject().put("dialed", code).put("note", "Reply text capture needs qPhone USSD reader; this only places the code."))
    }

    private fun strobe(ctx: Context, config: JSONObject): Result {
        // Duration defaults to 3 s, clamped to 1–15 s.
        val seconds = config.optInt("seconds", 3).coerceIn(1, 15)
        // The loop runs on its own thread, so execute returns at once and the result only reports
        // the requested duration.
        Thread {
            val end = System.currentTimeMillis() + seconds * 1000L
            var on = false
            while (System.currentTimeMillis() < end) {
                if (on) HardwareActionHandler.flashlightOff(ctx) else HardwareActionHandler.flashlightOn(ctx)
                on = !on
                // Switching every 200 ms gives about five flashes a second, around 15 state
                // changes for 3 s.
                Thread.sleep(200)
            }
            // The final off runs after the loop whatever state the last iteration left.
            HardwareActionHandler.flashlightOff(ctx)
        }.start()
        return Result.ok(JSONObject().put("strobeSeconds", seconds))
    }

    private fun playSound(ctx: Context, config: JSONObject): Result {
        // Always plays the default alarm ringtone; the config is not read, and a null Ringtone
        // simply skips play.
        val r = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        r?.play()
        return Result.ok(JSONObject().put("playing", true))
    }

    private fun tts(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        val text = vars(config.optString("text", ""))
        if (text.isBlank()) return Result.fail("text required")
        // The latch waits at most 3 s for engine initialisation. Its countDown/await pairing also
        // makes the write to ok visible to this thread.
        val latch = CountDownLatch(1)
        var tts: TextToSpeech? = null
        var ok = false
        tts = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.getDefault()
                // The engine is shut down once the text has been spoken or has failed.
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {}
                    override fun onDone(utteranceId: String?) { tts?.shutdown() }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) { tts?.shutdown() }
                })
                // QUEUE_FLUSH drops anything queued on this engine. The call returns once speech
                // is queued, not when it finishes.
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "qautomate-tts")
                ok = true
            }
            latch.countDown()
        }
        latch.await(3, TimeUnit.SECONDS)
        if (!ok) tts?.shutdown()
        return if (ok) Result.ok(JSONObject().put("spoke", true)) else Result.fail("tts_unavailable")
    }

    private fun setVolume(ctx: Context, config: JSONObject): Result {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Any unrecognised stream name, including the default, selects the alarm stream.
        val stream = when (config.optString("stream", "alarm")) {
            "ring" -> AudioManager.STREAM_RING
            "media" -> AudioManager.STREAM_MUSIC
            "notification" -> AudioManager.STREAM_NOTIFICATION
            else -> AudioManager.STREAM_ALARM
        }
        val max = am.getStreamMaxVolume(stream)
        // The level is a fraction of the stream maximum, truncated. For example, with max 7 and
        // level 0.5 it becomes 3, and values outside 0–1 are clamped. Flags 0 change the volume
        // without showing UI.
        val level = (config.optDouble("level", 1.0).coerceIn(0.0, 1.0) * max).toInt()
        am.setStreamVolume(stream, level, 0)
        // "stream" is reported as the AudioManager integer constant, not the name given in the
        // config.
        return Result.ok(JSONObject().put("stream", stream).put("level", level).put("max", max))
    }

    private fun setRingerMode(ctx: Context, config: JSONObject): Result {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val mode = when (config.optString("mode", "normal")) {
            "silent" -> AudioManager.RINGER_MODE_SILENT
            "vibrate" -> AudioManager.RINGER_MODE_VIBRATE
            else -> AudioManager.RINGER_MODE_NORMAL
        }
        return try {
            // Switching to silent or vibrate can throw SecurityException without notification
            // policy access; normal mode is not handled differently here.
            am.ringerMode = mode
            Result.ok(JSONObject().put("mode", mode))
        } catch (e: SecurityException) {
            Result.fail("Notification policy access required for silent/vibrate mode")
        }
    }

    private fun setDnd(ctx: Context, config: JSONObject): Result {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Without access, this opens the settings screen and fails, so the action must run again
        // after the user grants access.
        if (!nm.isNotificationPolicyAccessGranted) {
            ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return Result.fail("Opened DND access settings — grant access then retry")
        }
        val on = config.optBoolean("on", true)
        // On selects INTERRUPTION_FILTER_NONE, which silences everything; off restores
        // INTERRUPTION_FILTER_ALL.
        nm.setInterruptionFilter(if (on) NotificationManager.INTERRUPTION_FILTER_NONE else NotificationManager.INTERRUPTION_FILTER_ALL)
        return Result.ok(JSONObject().put("dnd", on))
    }

    private fun setBrightness(ctx: Context, config: JSONObject): Result {
        // Without write-settings permission, this opens the app's grant screen and fails.
        if (!Settings.System.canWrite(ctx)) {
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return Result.fail("Opened WRITE_SETTINGS — grant then retry")
        }
        val pct = config.optDouble("level", 0.5).coerceIn(0.0, 1.0)
        // The fraction maps to the 0–255 setting scale; the default 0.5 gives 127.
        val bright = (pct * 255).toInt()
        Settings.System.putInt(ctx.contentResolver, Settings.System.SCREEN_BRIGHTNESS, bright)
        return Result.ok(JSONObject().put("brightness", bright))
    }

    private fun setScreenTimeout(ctx: Context, config: JSONObject): Result {
        // Unlike setBrightness, this fails without opening the grant screen.
        if (!Settings.System.canWrite(ctx)) return Result.fail("WRITE_SETTINGS required")
        // The value is written as given, with no clamping.
        val ms = config.optInt("ms", 60000)
        Settings.System.putInt(ctx.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, ms)
        return Result.ok(JSONObject().put("timeoutMs", ms))
    }

    private fun wakeScreen(ctx: Context, config: JSONObject): Result {
        // Minutes are clamped to 1–30, so 5 gives a 300000 ms timeout.
        val minutes = config.optInt("minutes", 1).coerceIn(1, 30)
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "qautomate:wake",
        )
        // The timed acquire releases the lock on its own. The WakeLock is not stored, so it can't
        // be released earlier from here.
        @Suppress("DEPRECATION")
        wl.acquire(minutes * 60_000L)
        return Result.ok(JSONObject().put("awakeMinutes", minutes))
    }

    private fun mediaKey(ctx: Context, config: JSONObject): Result {
        // The action name is only echoed in the output; the only audible effect is a 200 ms beep
        // on the music stream at volume 80.
        val action = config.optString("action", "play")
        // MediaSession control requires an active session; best-effort beep
        val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        tg.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
        // The native generator is released once the beep has played.
        Thread.sleep(200)
        tg.release()
        return Result.ok(JSONObject().put("action", action).put("note", "Full media session control needs an active MediaSession; beeped as fallback"))
    }

    /**
     * What each connectivity target actually does. Anything we open is a
     * *panel* the user taps, not a silent switch we flipped for them.
     */
    fun connectivityClaim(type: String): JSONObject = when (type) {
        "connectivity.wifi" -> JSONObject().put("effect", "opens_wifi_panel").put("canToggleSilently", false)
            .put("note", "Android 10+ blocks Wi-Fi toggle for normal apps. Opens the system Wi-Fi panel for a tap. ADB WRITE_SECURE_SETTINGS can do more (guided later).")
        "connectivity.bluetooth" -> JSONObject().put("effect", "opens_bluetooth_settings").put("canToggleSilently", false)
            .put("note", "Apps targeting Android 13+ cannot enable/disable Bluetooth silently.")
        "connectivity.airplane", "connectivity.hotspot", "connectivity.mobileData" -> JSONObject().put("effect", "opens_settings_panel").put("canToggleSilently", false)
            .put("note", "Not possible without root or ADB privileges. Opens the relevant settings panel.")
        "connectivity.location", "connectivity.nfc" -> JSONObject().put("effect", "opens_settings").put("canToggleSilently", false)
            .put("note", "Opens the system settings page; user must confirm.")
        else -> JSONObject().put("effect", "unknown").put("canToggleSilently", false)
    }

    private fun openConnectivityPanel(ctx: Context, type: String, config: JSONObject): Result {
        // The claim describes what the action can do and is returned with "opened" added, so
        // callers see that a panel was shown rather than a switch flipped.
        val claim = connectivityClaim(type)
        // Wi-Fi uses the in-place panel on API 29 and above and the full settings page before
        // that. Hotspot and mobile data both open the wireless settings page.
        val intent = when (type) {
            "connectivity.wifi" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Intent(Settings.Panel.ACTION_WIFI)
                else Intent(Settings.ACTION_WIFI_SETTINGS)
            "connectivity.bluetooth" -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            "connectivity.airplane" -> Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
            "connectivity.location" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            "connectivity.hotspot" -> Intent(Settings.ACTION_WIRELESS_SETTINGS)
            "connectivity.nfc" -> Intent(Settings.ACTION_NFC_SETTINGS)
            "connectivity.mobileData" -> Intent(Settings.ACTION_WIRELESS_SETTINGS)
            else -> Intent(Settings.ACTION_SETTINGS)
        }
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Before Android 10 the Wi-Fi adapter can still be toggled directly; best-effort.
        if (type == "connectivity.wifi" && config.has("enabled") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wm.isWifiEnabled = config.optBoolean("enabled", true)
            // The flag is recorded only when the direct toggle ran, which needs an explicit
            // "enabled" key and a pre-Q device.
            claim.put("legacyToggleAttempted", true)
        }
        return Result.ok(claim.put("opened", true))
    }

    private fun openApp(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        // The package is read from "package", falling back to "packageName".
        val pkg = vars(config.optString("package", config.optString("packageName", "")))
        if (pkg.isBlank()) return Result.fail("package required")
        // getLaunchIntentForPackage returns null both for an uninstalled package and for one with
        // no launcher activity; both give the "not installed" message.
        val launch = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return Result.fail("app not installed: $pkg")
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(launch)
        return Result.ok(JSONObject().put("launched", pkg))
    }

    private fun openUrl(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        val url = vars(config.optString("url", ""))
        if (url.isBlank()) return Result.fail("url required")
        // With no app able to handle the URL, startActivity throws ActivityNotFoundException,
        // which execute turns into a failure.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return Result.ok(JSONObject().put("opened", url))
    }

    private fun sendIntent(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        // "broadcast" and "service" select those delivery paths; any other value starts an
        // activity.
        val kind = config.optString("kind", "activity")
        val action = vars(config.optString("action", "android.intent.action.VIEW"))
        val intent = Intent(action)
        // Data and package are expanded; categories and the MIME type are used as written.
        config.optString("data").takeIf { it.isNotBlank() }?.let { intent.data = Uri.parse(vars(it)) }
        config.optString("package").takeIf { it.isNotBlank() }?.let { intent.setPackage(vars(it)) }
        // setType alone would clear the data set above.
        config.optString("mimeType").takeIf { it.isNotBlank() }?.let { intent.setDataAndType(intent.data, it) }
        // Each category is read with getString, so a non-string entry throws and fails the action
        // through execute.
        config.optJSONArray("categories")?.let { cats ->
            for (i in 0 until cats.length()) intent.addCategory(cats.getString(i))
        }
        val extras = config.optJSONObject("extras")
        // JSONObject.get returns Integer only for values that fit an int, so 5000000000 comes back
        // as a Long and goes through the last branch as an expanded string extra.
        extras?.keys()?.forEach { key ->
            when (val v = extras.get(key)) {
                is String -> intent.putExtra(key, vars(v))
                is Int -> intent.putExtra(key, v)
                is Double -> intent.putExtra(key, v)
                is Boolean -> intent.putExtra(key, v)
                else -> intent.putExtra(key, vars(v.toString()))
            }
        }
        // NEW_TASK is added for every kind, although it only changes activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        when (kind) {
            "broadcast" -> ctx.sendBroadcast(intent)
            "service" -> ctx.startService(intent)
            else -> ctx.startActivity(intent)
        }
        return Result.ok(JSONObject().put("sent", kind).put("action", action))
    }

    private fun mqttPublish(ctx: Context, config: JSONObject, vars: (String) -> String): Result {
        // The host is read from "host", falling back to "broker".
        val host = vars(config.optString("host", config.optString("broker", "")))
        if (host.isBlank()) return Result.fail("host required")
        val topic = vars(config.optString("topic", ""))
        if (topic.isBlank()) return Result.fail("topic required")
        val payload = vars(config.optString("payload", config.optString("message", "")))
        // The port defaults to 8883 when "tls" is true and 1883 otherwise; an explicit "port"
        // overrides both.
        val port = config.optInt("port", if (config.optBoolean("tls", false)) 8883 else 1883)
        val tls = config.optBoolean("tls", false)
        val username = config.optString("username").takeIf { it.isNotBlank() }?.let { vars(it) }
        // A literal password is expanded and wins; otherwise "passwordSecret" names a vault entry.
        // The username has no vault path.
        val password = config.optString("password").takeIf { it.isNotBlank() }?.let { vars(it) }
            ?: config.optString("passwordSecret").takeIf { it.isNotBlank() }?.let { CredentialVault(ctx).retrieve(it) }
        return try {
            val client = MqttClientLite(host, port, tls, username, password)
            // Connects, publishes once and disconnects on every call. qos and retain come straight
            // from config with defaults 0 and false, and "bytes" reports payload.length in
            // characters.
            client.connect()
            client.publish(topic, payload, qos = config.optInt("qos", 0), retain = config.optBoolean("retain", false))
            client.disconnect()
            Result.ok(JSONObject().put("published", topic).put("host", host).put("bytes", payload.length))
        } catch (e: Exception) {
            Result.fail("mqtt_publish_failed: ${e.message}")
        }
    }

    private fun maths(config: JSONObject, vars: (String) -> String): Result {
        val expr = vars(config.optString("expression", "0"))
        // The expression is expanded before evaluation, so variables become literal numbers in it;
        // an evaluation error reaches execute's catch.
        val value = SafeMath.eval(expr)
        return Result.ok(JSONObject().put("value", value).put("expression", expr))
    }

    private fun textOp(config: JSONObject, vars: (String) -> String): Result {
        // An unknown op returns the input unchanged; the default op is trim.
        val op = config.optString("op", "trim")
        val input = vars(config.optString("text", config.optString("value", "")))
        val out = when (op) {
            "urlEncode" -> URLEncoder.encode(input, "UTF-8")
            "base64" -> Base64.encodeToString(input.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            "regexExtract" -> HttpActionClient.extractRegex(input, config.optString("pattern", ""), config.optInt("group", 1)) ?: ""
            "replace" -> input.replace(vars(config.optString("find", "")), vars(config.optString("with", "")))
            "trim" -> input.trim()
            "lower" -> input.lowercase(Locale.US)
            "upper" -> input.uppercase(Locale.US)
            "substring" -> {
                // Both ends are clamped into the string. With "hello", start 2 and end 10 give
                // "llo", and start 9 gives "".
                val start = config.optInt("start", 0).coerceIn(0, input.length)
                val end = config.optInt("end", input.length).coerceIn(start, input.length)
                input.substring(start, end)
            }
            else -> input
        }
        return Result.ok(JSONObject().put("text", out).put("op", op))
    }

    private fun uiAction(ctx: Context, type: String, config: JSONObject, vars: (String) -> String, event: JSONObject?): Result {
        // Every UI action, including lock, needs the recorder accessibility service to be enabled.
        if (!RecorderSession.isServiceEnabled(ctx)) return Result.fail("Enable the qAutomate recorder accessibility service first")
        if (type == "device.lockScreen" || type == "ui.globalAction") {
            // device.lockScreen always maps to "lock"; ui.globalAction uses "action" with a
            // default of "home".
            val action = if (type == "device.lockScreen") "lock" else config.optString("action", "home")
            val r = ReplayEngine.globalAction(action)
            return if (r.ok) Result.ok(JSONObject().put("global", action)) else Result.fail(r.error ?: "global_failed")
        }
        if (type == "ui.runSequence") {
            val stepsArr = config.optJSONArray("steps") ?: JSONArray()
            // Non-object entries are dropped before parsing, and an empty result fails. Event
            // fields are copied as strings for use during replay.
            val steps = (0 until stepsArr.length()).mapNotNull { stepsArr.optJSONObject(it) }.map { RecordedStep.from(it) }
            if (steps.isEmpty()) return Result.fail("steps required")
            val ectx = mutableMapOf<String, String>()
            event?.keys()?.forEach { k -> ectx[k] = event.optString(k) }
            // While the device is locked, queue the sequence to run after unlock.
            if (UnlockQueue.isDeviceLocked(ctx)) {
                // The queued item stays valid for 30 minutes by default. The original steps JSON
                // is stored, and macroId defaults to "ui".
                val freshness = config.optLong("freshnessMs", UnlockQueue.DEFAULT_FRESHNESS_MS)
                val q = UnlockQueue.enqueue(ctx, config.optString("macroId", "ui"), config.optString("macroPath", ""), stepsArr.toString(), config.optString("label", "UI sequence"), freshness)
                return Result.ok(JSONObject().put("queuedUntilUnlock", true).put("id", q.id).put("freshUntil", q.freshUntil))
            }
            val res = ReplayEngine.replaySteps(ctx, steps, ectx)
            // On success the replay log gets the step count added before being returned.
            return if (res.ok) Result.ok(res.log.put("replayed", steps.size)) else Result.fail(res.error ?: "replay_failed")
        }
        if (type == "ui.readText" || type == "ui.waitForText") {
            val targetText = vars(config.optString("text", ""))
            // Waiting defaults to 8000 ms, polling every 200 ms against the active window.
            val deadline = System.currentTimeMillis() + config.optLong("timeoutMs", 8000)
            while (System.currentTimeMillis() < deadline) {
                val root = RecorderAccessibilityService.rootInActiveWindowSafe()
                // findAccessibilityNodeInfosByText matches case-insensitively on containment, so a
                // partial label counts as found. A null root gives an empty list.
                val found = root?.findAccessibilityNodeInfosByText(targetText) ?: emptyList()
                if (found.isNotEmpty()) return Result.ok(JSONObject().put("found", true).put("text", targetText))
                // When the text is not found on the first pass, readText returns all visible
                // non-blank text, depth first and capped at 4000 characters, without waiting
                // further. A null root yields empty text.
                if (type == "ui.readText") {
                    val sb = StringBuilder()
                    fun walk(node: AccessibilityNodeInfo?) {
                        node ?: return
                        node.text?.let { if (it.isNotBlank()) sb.append(it).append('\n') }
                        for (i in 0 until node.childCount) walk(node.getChild(i))
                    }
                    walk(root)
                    return Result.ok(JSONObject().put("text", sb.toString().take(4000)))
                }
                Thread.sleep(200)
            }
            // "no_root" is only reached when the deadline passes before the first poll, for
            // example with a timeout of zero or less.
            return if (type == "ui.waitForText") Result.fail("text_not_found") else Result.fail("no_root")
        }
        // The selector is required and is checked before the lock state, so a missing selector is
        // reported first.
        val selector = UiSelector.from(config.optJSONObject("selector") ?: return Result.fail("selector required"))
        val action = when (type) {
            "ui.click" -> "click"
            "ui.longClick" -> "long_click"
            "ui.type" -> "type"
            "ui.scroll" -> "scroll"
            "ui.waitWindow" -> "window"
            else -> "click"
        }
        // A blank text becomes null so the step carries no text parameter. Scrolling defaults to
        // forward and the timeout to 8000 ms.
        val step = RecordedStep(
            id = "live", action = action, selector = selector,
            textParam = vars(config.optString("text", "")).ifBlank { null },
            isParameter = config.optBoolean("isParameter", false),
            scrollForward = config.optBoolean("forward", true),
            timeoutMs = config.optLong("timeoutMs", 8000),
        )
        // Only "window" waits may run while locked; other single steps fail and point to
        // ui.runSequence, which can queue.
        if (UnlockQueue.isDeviceLocked(ctx) && action != "window") return Result.fail("device_locked — queue with ui.runSequence or unlock first")
        val res = ReplayEngine.replayOne(ctx, step)
        return if (res.ok) Result.ok(JSONObject().put("ok", true).put("action", action)) else Result.fail(res.error ?: "ui_failed")
    }
}
