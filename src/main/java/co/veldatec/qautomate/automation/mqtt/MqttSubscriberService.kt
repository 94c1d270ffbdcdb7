/*
 * Keeps a foreground service listening on MQTT brokers and launches macros when messages arrive on
 * topics that their mqtt.message triggers name. Both sync and the worker loop call
 * collectSubscriptions, which reads enabled macro files into Sub records with credentials already
 * resolved. The loop groups these records by broker and login, then connects and subscribes. It
 * hands each received publish to fire, which matches topics with topicMatches and starts
 * AutomationService once for each matching macro. The running flag is shared by onStartCommand,
 * onDestroy and the worker thread, and it gates every loop; the service stops itself when no
 * subscriptions remain.
 */
package co.veldatec.qautomate.automation.mqtt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import co.veldatec.qautomate.automation.AutomationService
import co.veldatec.qautomate.automation.MacroIndex
import co.veldatec.qautomate.automation.security.CredentialVault

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Long-running subscriber that bridges MQTT publishes to enabled
 * `mqtt.message` triggers. Scans the on-disk macro library, opens one
 * connection per (host, port, tls, username), subscribes to each trigger's
 * topic filter, and on each arriving publish routes the payload to every
 * matching macro.
 *
 * Started/stopped by [sync]. If no `mqtt.message` trigger is enabled, the
 * service stops itself.
 */
class MqttSubscriberService : Service() {

    /**
     * The single worker thread is created in onStartCommand; onDestroy interrupts it so that its
     * wait for the group threads ends.
     */
    private var worker: Thread? = null
    /**
     * Set by compareAndSet, so repeated start commands never spawn a second worker; cleared in
     * onDestroy, which ends both loops at their next check.
     */
    private val running = AtomicBoolean(false)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("qAutomate MQTT")
            .setContentText("Listening for MQTT triggers")
            .setOngoing(true)
            .build()
        // Called on every start command, including repeats from sync, so the foreground
        // notification is posted before the worker check.
        startForeground(NOTIF_ID, notif)
        if (running.compareAndSet(false, true)) {
            worker = Thread({ loop() }, "qautomate-mqtt").also { it.start() }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running.set(false)
        worker?.interrupt()
        super.onDestroy()
    }

    private fun loop() {
        while (running.get()) {
            // Re-read on each outer pass, so newly enabled or disabled macros and edited triggers
            // take effect only after every group's connection has been closed once.
            val subs = collectSubscriptions(this)
            if (subs.isEmpty()) {
                stopSelf()
                return
            }
            // Group subscriptions by (host,port,tls,username). One connection
            // per group; we'd otherwise open N connections for N triggers.
            val groups = LinkedHashMap<String, MutableList<Sub>>()
            for (s in subs) {
                // For example, two triggers for host h, port 1883, no TLS and user u share the key
                // h:1883:false:u; a null username appears as the text null in the key.
                val key = "${s.host}:${s.port}:${s.useTls}:${s.username}"
                groups.getOrPut(key) { mutableListOf() }.add(s)
            }
            // Each group is served on a thread of its own, so every broker's connection is open at
            // once; a group's connection stays open until a read times out empty or running
            // clears, and the next pass starts when every group's thread has ended. The group's
            // number keeps the client ids of connections opened in the same millisecond apart.
            val threads = mutableListOf<Thread>()
            for ((n, group) in groups.values.withIndex()) threads += thread(name = "qautomate-mqtt-group") {
                val first = group.first()
                var client: MqttClientLite? = null
                try {
                    client = MqttClientLite(
                        host = first.host,
                        port = first.port,
                        useTls = first.useTls,
                        username = first.username,
                        password = first.password,
                        clientId = "qautomate-${System.currentTimeMillis() % 100_000}-$n",
                    )
                    client.connect()
                    for (s in group) client.subscribe(s.topic)
                    if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "subscribed ${group.size} topics on ${first.host}:${first.port}")
                    while (running.get()) {
                        // A null result means 25 s passed without a publish; breaking leads to a
                        // disconnect and ends this group's thread for the pass.
                        val pkt = client.readPublish(25_000) ?: break  // re-eval every 25s
                        fire(pkt.first, pkt.second, group)
                        // ping after each publish to keep broker from idling us out
                        runCatching { client.ping() }
                    }
                    client.disconnect()
                } catch (e: Exception) {
                    // Any connect, subscribe or read failure closes this group's connection and
                    // drops the group for the pass after a 5 s wait.
                    if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "mqtt loop error: ${e.message}")
                    client?.disconnect()
                    try {
                        Thread.sleep(5_000)
                    } catch (ie: InterruptedException) {
                        return@thread
                    }
                }
            }
            try {
                for (t in threads) t.join()
            } catch (ie: InterruptedException) {
                // An interrupt here comes from onDestroy, so the thread exits without another
                // pass.
                return
            }
        }
    }

    /**
     * Each matching Sub launches its own macros, so a macro with two triggers whose filters both
     * match one topic is started twice for the same publish; the topic and payload travel in the
     * event payload alongside the macro's id and path.
     */
    private fun fire(topic: String, payload: String, group: List<Sub>) {
        for (s in group) {
            if (!topicMatches(s.topic, topic)) continue
            for (m in s.macros) {
                val i = Intent(this, AutomationService::class.java).apply {
                    putExtra(AutomationService.EXTRA_MACRO_PATH, m.path)
                    putExtra(AutomationService.EXTRA_MACRO_ID, m.id)
                    putExtra(AutomationService.EXTRA_TRIGGER_TYPE, "mqtt.message")
                    putExtra(AutomationService.EXTRA_EVENT_PAYLOAD, JSONObject().put("type", "mqtt.message")
                        .put("topic", topic).put("payload", payload).toString())
                }
                ContextCompat.startForegroundService(this, i)
            }
        }
    }

    /** Basic MQTT wildcard matching. */
    private fun topicMatches(filter: String, topic: String): Boolean {
        // Examples: filter a/# matches a and a/b/c but not ab; filter home/+/temp matches
        // home/kitchen/temp but not home/kitchen/temp/x, because the level counts must be equal.
        if (filter == topic) return true
        if (filter.endsWith("/#")) {
            val base = filter.removeSuffix("/#")
            // Requiring base followed by a slash keeps a/# from matching sibling topics such as
            // ab.
            return topic == base || topic.startsWith("$base/")
        }
        if (filter.contains("+")) {
            val f = filter.split("/")
            val t = topic.split("/")
            if (f.size != t.size) return false
            for (i in f.indices) {
                if (f[i] != "+" && f[i] != t[i]) return false
            }
            return true
        }
        return false
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26; earlier versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "MQTT", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Macro reference held under a [Sub]. Carries both id and path so
     * [fire] can pass them to [AutomationService] without re-querying.
     */
    data class MacroRef(val id: String, val path: String)

    /**
     * One subscription line: the broker connection settings, a single topic filter and the one
     * macro that declared it.
     */
    data class Sub(
        val host: String,
        val port: Int,
        val useTls: Boolean,
        val username: String?,
        val password: String?,
        val topic: String,
        val macros: List<MacroRef>,
    )

    companion object {
        private const val TAG = "QAutomateMqtt"
        private const val CHANNEL = "qautomate_mqtt"
        private const val NOTIF_ID = 4411

        /**
         * Walks every enabled macro's `mqtt.message` triggers and returns
         * one [Sub] per subscription line. Credentials are resolved here
         * (password, or else the vault entry named by passwordSecret).
         */
        fun collectSubscriptions(ctx: Context): List<Sub> {
            val out = mutableListOf<Sub>()
            // Closed in the finally block even when reading the index throws.
            val index = MacroIndex(ctx)
            try {
                for (m in index.getEnabled()) {
                    val f = File(m.path)
                    if (!f.exists()) continue
                    // Missing files, unparseable JSON and macros without a triggers array are
                    // skipped silently.
                    val json = runCatching { JSONObject(f.readText()) }.getOrNull() ?: continue
                    val triggers = json.optJSONArray("triggers") ?: continue
                    for (i in 0 until triggers.length()) {
                        val t = triggers.optJSONObject(i) ?: continue
                        if (t.optString("type") != "mqtt.message") continue
                        val cfg = t.optJSONObject("configuration") ?: JSONObject()
                        // The host key takes priority; broker is read only when host is absent.
                        val host = cfg.optString("host", cfg.optString("broker", ""))
                        if (host.isBlank()) continue
                        // The port default follows TLS: with tls true and no port the result is
                        // 8883, otherwise 1883.
                        val port = cfg.optInt("port", if (cfg.optBoolean("tls", false)) 8883 else 1883)
                        val tls = cfg.optBoolean("tls", false)
                        val username = cfg.optString("username", "").ifBlank { null }
                        // An inline password wins; otherwise passwordSecret names a vault entry,
                        // and a failed lookup leaves the password null instead of failing the
                        // scan.
                        val password = cfg.optString("password", "").ifBlank { null }
                            ?: cfg.optString("passwordSecret", "").ifBlank { null }
                                ?.let { runCatching { CredentialVault(ctx).retrieve(it) }.getOrNull() }
                        // A trigger without a topic gets the filter #.
                        val topic = cfg.optString("topic", "#")
                        out.add(Sub(host, port, tls, username, password, topic, listOf(MacroRef(m.id, m.path))))
                    }
                }
            } finally {
                index.close()
            }
            return out
        }

        /**
         * Start or stop the service to match current enabled-state.
         */
        fun sync(ctx: Context) {
            // Runs the same scan as the worker loop, so the service is started only when at least
            // one Sub exists; a service that is already running just receives another start
            // command.
            val subs = collectSubscriptions(ctx)
            val intent = Intent(ctx, MqttSubscriberService::class.java)
            if (subs.isEmpty()) {
                ctx.stopService(intent)
            } else {
                ContextCompat.startForegroundService(ctx, intent)
            }
        }
    }
}
