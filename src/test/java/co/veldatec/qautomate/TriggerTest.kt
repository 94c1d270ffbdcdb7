/*
 * Checks that time, screen and boot triggers start AutomationService runs until the macro is
 * unscheduled, that MQTT messages on two in-memory brokers each start their own macro, and that a
 * broker forbidding anonymous logins fails MqttClientLite's connect.
 */
package co.veldatec.qautomate

import co.veldatec.qautomate.automation.mqtt.MqttClientLite
import io.moquette.broker.Server
import io.moquette.broker.config.IConfig
import io.moquette.broker.config.MemoryConfig
import java.net.ServerSocket
import java.util.Properties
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

    /**
     * Collects the trigger_type of each printed AutomationService start; extras print sorted as
     * {key=value}, and the match needs trigger_type last, as in {macro_id=t,
     * trigger_type=time.interval}.
     */
    private fun runs(out: String) = Regex("service: AutomationService \\{.*trigger_type=([\\w.]+)\\}").findAll(out).map { it.groupValues[1] }.toList()

    @Test
    fun timeScreenAndBootTriggersRunTheMacroUntilUnscheduled() {
        val triggers = """[{"type": "time.interval", "configuration": {"interval": 20}}, {"type": "time.daily", "configuration": {"time": "07:30"}},
            {"type": "time.specific", "configuration": {"date": "2030-01-02", "time": "08:00"}}, {"type": "device.screen.on"}, {"type": "time.onBoot"}]"""
        val out = start.run("[" + scheduled("t", triggers) + """, {"host": "runWork"}, {"host": "fireAlarms"},
            {"host": "broadcast", "action": "android.intent.action.SCREEN_ON"}, {"host": "broadcast", "action": "android.intent.action.BOOT_COMPLETED"}]""")
        // Count and order are fixed: two interval runs, then specific and daily, then one each for
        // screen-on and boot.
        assertEquals(out, listOf("time.interval", "time.interval", "time.specific", "time.daily", "device.screen.on", "time.onBoot"), runs(out))

        // Start's output accumulates across run calls, so only the text after the unschedule call
        // is kept.
        val after = start.run("""[{"call": "unscheduleMacro", "args": ["t"]}, {"host": "runWork"}, {"host": "fireAlarms"}]""").substringAfter("> unscheduleMacro")
        assertEquals(after, emptyList<String>(), runs(after))
        // runWork prints a line per enqueued work and fireAlarms one per scheduled alarm, so the
        // absence of both means no work stays enqueued and no alarm stays set.
        assertTrue(after, !after.contains("> runWork") && !after.contains("> fireAlarm"))
    }

    @Test
    fun mqttPublishesOnTwoBrokersRunTheirMacrosWithTopicAndPayload() {
        // Two free ports, found by binding port 0 and closing the socket at once.
        val (port, other) = List(2) { ServerSocket(0).use { it.localPort } }
        // Macro r is indexed directly with upsertIndex rather than scheduled, and it listens on
        // the second broker.
        val r = """{"id": "r", "name": "r", "triggers": [{"type": "mqtt.message", "configuration": {"host": "127.0.0.1", "port": $other, "topic": "garage"}}], "actions": []}"""
        // mqttPublish waits for a subscription matching the topic, so home/front/door reaches the
        // home/+/door filter on the first broker.
        val out = start.run("""[{"host": "mqttBroker", "port": $port}, {"host": "mqttBroker", "port": $other}, {"call": "initDirectories"}, {"call": "getMacroDir"},
            {"call": "writeFile", "args": ["${'$'}{getMacroDir}/Active/r.macro", $r]}, {"call": "upsertIndex", "args": ["r", "${'$'}{getMacroDir}/Active/r.macro", true, "mqtt.message"]}, """ +
            scheduled("q", """[{"type": "mqtt.message", "configuration": {"host": "127.0.0.1", "port": $port, "topic": "home/+/door"}}]""") + """,
            {"host": "mqttPublish", "port": $port, "topic": "home/front/door", "payload": "open"}, {"host": "mqttPublish", "port": $other, "topic": "garage", "payload": "up"},
            {"call": "readFile", "args": ["${'$'}{getMacroDir}/../Executions/execution-logs/q.jsonl"]}]""")
        assertEquals(out, listOf("mqtt.message", "mqtt.message"), runs(out))
        // The log action filled in both topic and payload; the log's JSON text escapes the slashes
        // as \/.
        assertTrue(out, out.contains(""""input":{"message":"home\/front\/door says open"}"""))
        // r's run shows that the second broker's message reached its own macro.
        assertTrue(out, out.contains("macro_id=r"))
    }

    @Test
    fun brokerRefusingTheLoginFailsTheConnect() {
        val port = ServerSocket(0).use { it.localPort }
        val broker = Server().apply { startServer(MemoryConfig(Properties().apply {
            // With anonymous logins disabled, a client built from host and port alone is expected
            // to be refused.
            setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1"); setProperty(IConfig.PORT_PROPERTY_NAME, "$port"); setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "false")
            setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false"); setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false")
        })) }
        try {
            val error = runCatching { MqttClientLite("127.0.0.1", port).connect() }.exceptionOrNull()
            assertTrue("$error", error?.message.orEmpty().contains("refused"))
        } finally {
            broker.stopServer()
        }
    }
}
