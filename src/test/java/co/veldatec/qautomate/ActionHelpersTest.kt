package co.veldatec.qautomate

import android.app.Notification
import android.app.NotificationManager
import android.hardware.camera2.CameraManager
import android.os.Vibrator
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionHelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Steps that write macro [name] with [body], run it and read its run log. */
    private fun macro(name: String, body: String) = """{"call": "initDirectories"}, {"call": "getMacroDir"},
        {"call": "writeFile", "args": ["${'$'}{getMacroDir}/Active/$name.macro", {"id": "$name", "name": "$name", $body}]},
        {"call": "runMacroWith", "args": ["${'$'}{getMacroDir}/Active/$name.macro", "$name", {}]},
        {"call": "getRunLog", "args": ["$name", "${'$'}{runMacroWith}"]}"""

    private fun runLog(out: String) = JSONObject(out.lines().last { it.startsWith("  resolve: {\"runId\"") }.removePrefix("  resolve: "))

    @Test
    fun httpBodyIsParsedAndPostErrorAndReachabilityShowInTheRunLog() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (code, body) = when (ex.requestURI.path) {
                "/weather" -> 200 to """{"city":"Oslo","temps":[3,5]}"""
                "/bin" -> 200 to String(CharArray(256) { it.toChar() })
                "/echo" -> 201 to "${ex.requestMethod} ${ex.requestURI.query} ${ex.requestHeaders.getFirst("X-Tag")} ${ex.requestBody.readBytes().decodeToString()}"
                else -> 404 to "no such page"
            }
            ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD") -1 else body.length.toLong())
            ex.responseBody.use { if (ex.requestMethod != "HEAD") it.write(body.toByteArray(Charsets.ISO_8859_1)) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        val closed = ServerSocket(0).use { it.localPort }
        val out = try {
            Start().run("[" + macro("web", """"actions": [
                {"id": "g", "type": "http.get", "configuration": {"url": "$url/weather", "query": {"q": "a b"}}},
                {"id": "j", "type": "logic.jsonParse", "configuration": {"json": "{{g.body}}", "path": "${'$'}.temps[1]"}},
                {"id": "t", "type": "logic.text", "configuration": {"op": "regexExtract", "text": "{{g.body}}", "pattern": "city\":\"(\\w+)"}},
                {"id": "p", "type": "http.post", "configuration": {"url": "$url/echo?x=1", "headers": {"X-Tag": "t{{j.value}}"}, "body": "{\"n\": {{j.value}}}", "extractRegex": "n\": (\\d)"}},
                {"id": "e", "type": "http.get", "configuration": {"url": "$url/missing", "retries": 0}},
                {"id": "r", "type": "http.checkReachable", "configuration": {"url": "$url/weather"}},
                {"id": "u", "type": "http.checkReachable", "configuration": {"url": "http://127.0.0.1:$closed/"}},
                {"id": "b", "type": "http.download", "configuration": {"url": "$url/bin", "filename": "b.bin"}}]""") + "]")
        } finally {
            server.stop(0)
        }
        val steps = runLog(out).getJSONArray("steps")
        fun o(i: Int) = steps.getJSONObject(i).let { JSONObject(it.optString("output", it.optString("error"))) }
        assertEquals(out, "$url/weather?q=a+b", o(0).getJSONObject("log").getString("url"))
        assertEquals(5, o(1).getInt("value"))
        assertEquals("Oslo", o(2).getString("text"))
        assertEquals("POST x=1 t5 {\"n\": 5}", o(3).getString("body"))
        assertEquals("5", o(3).getString("extractedRegex"))
        assertFalse(steps.getJSONObject(4).getBoolean("success"))
        assertEquals(404, o(4).getInt("status"))
        assertEquals("no such page", o(4).getString("body"))
        assertTrue(o(5).getBoolean("reachable"))
        assertEquals(0, o(6).getInt("status"))
        assertArrayEquals(ByteArray(256) { it.toByte() }, File(o(7).getString("path")).readBytes())
    }

    @Test
    fun sensorAndHardwareCallsAnswerFromTheDevice() {
        val start = Start()
        var out = start.run("""[{"call": "flashlightOn"}, {"host": "device", "battery": 42, "charging": true, "flash": true},
            {"call": "getBatteryInfo"}, {"call": "getStorageInfo"}, {"call": "getNetworkInfo"}, {"call": "getDeviceInfo"},
            {"call": "vibrate", "args": [300]}, {"call": "flashlightOn"}]""")
        val torch = shadowOf(app.getSystemService(CameraManager::class.java))
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(out, out.contains("resolve: {\"error\":\"no_flash\"}"))
        assertTrue(out.contains("resolve: {\"level\":42,\"isCharging\":true,\"plugged\":\"ac\""))
        assertTrue(Regex("""resolve: \{"totalBytes":[1-9]\d*,"freeBytes":[1-9]""").containsMatchIn(out))
        assertTrue(out.contains("resolve: {\"connected\":true,\"type\":\"cellular\""))
        assertTrue(out.contains("\"sdkInt\":35"))
        assertEquals(300, vibrator.milliseconds)
        assertTrue(torch.getTorchMode("0"))

        out = start.run("""[{"call": "flashlightOff"}, {"call": "showNotification", "args": ["Hi", "there"]},""" + macro("bat", """"conditions": [
            {"type": "device.battery.above", "configuration": {"threshold": 40}}, {"type": "device.charging"}],
            "actions": [{"id": "b", "type": "device.getBattery"}, {"id": "v", "type": "device.vibrate", "configuration": {"pattern": "0,100,50,100"}}]""") + "]")
        assertFalse(torch.getTorchMode("0"))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("there", n.extras.getString(Notification.EXTRA_TEXT))
        val log = runLog(out)
        assertEquals("battery 42% ≥ 40%", log.getJSONArray("conditions").getJSONObject(0).getString("detail"))
        assertEquals(42, JSONObject(log.getJSONArray("steps").getJSONObject(0).getString("output")).getInt("level"))
        assertArrayEquals(longArrayOf(0, 100, 50, 100), vibrator.pattern)
    }
}
