package co.veldatec.qautomate

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TriggerTest {
    private val start = Start()

    /** Steps that write macro [id] with [triggers] and a log action, then schedule it. */
    private fun scheduled(id: String, triggers: String) = """{"call": "initDirectories"}, {"call": "getMacroDir"},
        {"call": "writeFile", "args": ["${'$'}{getMacroDir}/Active/$id.macro", {"id": "$id", "name": "$id", "triggers": $triggers,
          "actions": [{"id": "l", "type": "logic.log", "configuration": {"message": "{{event.topic}} says {{event.payload}}"}}]}]},
        {"call": "scheduleMacro", "args": ["$id", "${'$'}{getMacroDir}/Active/$id.macro", $triggers]}"""

    private fun runs(out: String) = Regex("service: AutomationService \\{.*trigger_type=([\\w.]+)\\}").findAll(out).map { it.groupValues[1] }.toList()

    @Test
    fun timeScreenAndBootTriggersRunTheMacroUntilUnscheduled() {
        val triggers = """[{"type": "time.interval", "configuration": {"interval": 20}}, {"type": "time.daily", "configuration": {"time": "07:30"}},
            {"type": "time.specific", "configuration": {"date": "2030-01-02", "time": "08:00"}}, {"type": "device.screen.on"}, {"type": "time.onBoot"}]"""
        val out = start.run("[" + scheduled("t", triggers) + """, {"host": "runWork"}, {"host": "fireAlarms"},
            {"host": "broadcast", "action": "android.intent.action.SCREEN_ON"}, {"host": "broadcast", "action": "android.intent.action.BOOT_COMPLETED"}]""")
        assertEquals(out, listOf("time.interval", "time.interval", "time.specific", "time.daily", "device.screen.on", "time.onBoot"), runs(out))

        val after = start.run("""[{"call": "unscheduleMacro", "args": ["t"]}, {"host": "runWork"}, {"host": "fireAlarms"}]""").substringAfter("> unscheduleMacro")
        assertEquals(after, emptyList<String>(), runs(after))
        assertTrue(after, !after.contains("> runWork") && !after.contains("> fireAlarm"))
    }

    @Test
    fun mqttPublishRunsTheMacroWithTopicAndPayload() {
        val port = ServerSocket(0).use { it.localPort }
        val out = start.run("""[{"host": "mqttBroker", "port": $port}, """ + scheduled("q", """[{"type": "mqtt.message",
            "configuration": {"host": "127.0.0.1", "port": $port, "topic": "home/+/door"}}]""") + """,
            {"host": "mqttPublish", "topic": "home/front/door", "payload": "open"},
            {"call": "readFile", "args": ["${'$'}{getMacroDir}/../Executions/execution-logs/q.jsonl"]}]""")
        assertEquals(out, listOf("mqtt.message"), runs(out))
        assertTrue(out, out.contains(""""input":{"message":"home\/front\/door says open"}"""))
    }
}
