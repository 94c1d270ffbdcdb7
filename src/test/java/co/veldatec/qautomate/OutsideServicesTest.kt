package co.veldatec.qautomate

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutsideServicesTest {
    private fun resolves(out: String, call: String) =
        Regex("> ${Regex.escape(call)}\\n  resolve: (.*)").findAll(out).map { it.groupValues[1] }.toList()

    @Test
    fun aiWhatsAppAndAlarmJobsRunAgainstTheirStandIns() {
        val preview = """{"call": "previewAiMessage", "args": ["buy milk", "Sam", "", "h"]}"""
        val out = Start().run("""[$preview, {"host": "aiServer", "key": "k-123"}, {"call": "setGroqKey", "args": ["wrong"]}, $preview,
            {"call": "setGroqKey", "args": ["  k-123 "]}, {"call": "setAiModel", "args": ["llama-3.1-8b-instant"]}, $preview,
            {"call": "initDirectories"}, {"call": "getMacroDir"}, {"call": "writeFile", "args": ["${'$'}{getMacroDir}/Active/o.macro", {"id": "o", "name": "O", "actions": [
              {"id": "w", "type": "ai.write", "configuration": {"prompt": "running late", "recipient": "Ann"}},
              {"id": "s", "type": "whatsapp.send", "configuration": {"to": "0821234567", "message": "{{w.text}}!"}},
              {"id": "a", "type": "whatsapp.send", "configuration": {"to": "27829990000", "messageMode": "ai", "aiPrompt": "call me back"}},
              {"id": "m", "type": "sms.send", "configuration": {"to": "+27821112222", "messageMode": "ai", "aiPrompt": "home soon"}},
              {"id": "c", "type": "alarm.create", "configuration": {"time": "07:00", "label": "Wake"}},
              {"id": "z", "type": "alarm.snooze", "configuration": {"alarmId": "{{c.alarm.id}}", "minutes": 5}},
              {"id": "d", "type": "alarm.dismiss", "configuration": {"alarmId": "nope"}},
              {"id": "n", "type": "sms.send", "configuration": {"to": "+27821112222", "message": "Cześć! Running late, the train is stuck outside the station. Back by eight."}}]}]},
            {"call": "runMacroWith", "args": ["${'$'}{getMacroDir}/Active/o.macro", "o", {}]}, {"call": "getRunLog", "args": ["O", "${'$'}{runMacroWith}"]},
            {"call": "getWhatsAppStatus"}, {"call": "getWhatsAppChats"}]""")
        val previews = resolves(out, "previewAiMessage(\"buy milk\", \"Sam\", \"\", \"h\")").map { JSONObject(it) }
        assertTrue(out, previews[0].getString("error").startsWith("No Groq key yet"))
        assertTrue(previews[1].getString("error").startsWith("Groq didn’t accept the key"))
        assertEquals("buy milk", previews[2].getString("text"))
        assertEquals("llama-3.1-8b-instant", previews[2].getString("model"))

        val steps = JSONObject(out.lines().single { it.startsWith("  resolve: {\"runId\"") }.removePrefix("  resolve: ")).getJSONArray("steps")
        fun step(i: Int) = steps.getJSONObject(i)
        assertEquals("running late", JSONObject(step(0).getString("output")).getString("text"))
        assertEquals("27821234567@s.whatsapp.net", JSONObject(step(1).getString("output")).getJSONArray("sent").getJSONObject(0).getString("jid"))
        assertEquals("call me back", step(2).getJSONObject("input").getString("message"))
        assertEquals("home soon", step(3).getJSONObject("input").getString("message"))
        assertEquals("snoozed", JSONObject(step(5).getString("output")).getJSONObject("alarm").getString("state"))
        assertEquals("No alarm nope", step(6).getString("error"))
        assertEquals(2, JSONObject(step(7).getString("output")).getInt("segments"))

        assertEquals("qSMS 0.7.2 · WhatsApp linked · online", JSONObject(resolves(out, "getWhatsAppStatus()").single()).getString("message"))
        val chats = JSONObject(resolves(out, "getWhatsAppChats()").single()).getJSONArray("chats")
        assertEquals("running late!", chats.getJSONObject(0).getString("lastMessage"))
        assertEquals(2, chats.length())
    }
}
