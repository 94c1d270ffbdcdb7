/*
 * The program's start under Robolectric: starts MainApplication and MainActivity, takes the
 * "Automation" module from the app's own package, then makes the bridge calls of a JSON calls file
 * in order (`mvn -B -q test -Dtest=Start -Dcalls=FILE`), printing each promise's result, each event
 * sent to JavaScript and each file written under MobileAutomation. It plays the Android host's part:
 * after every step it runs the services that were started, and on request it runs the enqueued work,
 * fires the set alarms and sends broadcasts.
 *
 * A step is {"call": method, "args": [...]} or {"host": "runWork" | "fireAlarms" | "broadcast" |
 * "device" | "accessibility" | "window" | "a11yEvent" | "lock" | "mqttBroker" | "mqttPublish" |
 * "aiServer" | "pick", ...} (README "Start"). The stand-in alarm and WhatsApp providers of stubs/standin
 * are installed at the start, as the other apps would be on a phone, and so are its documents and
 * contacts providers and an SMS service with a SIM, as the system's. A call that starts an activity for result (a picker) does
 * not wait: its promise settles when a "pick" step answers that activity. In a string argument or a
 * host step's string, ${method} stands for the last value that method resolved and ${method.key}
 * for that key of it; an object or array given for a string parameter is passed as its JSON text.
 */
package co.veldatec.qautomate

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Binder
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import co.veldatec.qautomate.automation.AutomationModule
import co.veldatec.qautomate.automation.actions.AiWriter
import co.veldatec.qautomate.automation.mqtt.MqttSubscriberService
import co.veldatec.qautomate.automation.recorder.RecorderAccessibilityService
import com.android.internal.telephony.ISms
import com.facebook.react.bridge.Promise
import io.moquette.broker.Server
import io.moquette.broker.config.IConfig
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.subscriptions.Topic
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptSubscribeMessage
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.io.File
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowStatFs
import standin.AlarmAutomationsProvider
import standin.ChatCompletionsServer
import standin.ContactsPhoneProvider
import standin.LocalDocumentsProvider
import standin.WhatsAppAutomationsProvider

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val out = StringBuilder()
    private val results = HashMap<String, String>()
    private val seen = HashMap<String, Long>()
    private val keptServices = ArrayList<Service>()
    lateinit var activity: MainActivity
    lateinit var module: AutomationModule
    private lateinit var a11y: RecorderAccessibilityService
    private val brokers = LinkedHashMap<Int, Pair<Server, MutableSet<String>>>() // by port, with the topic filters subscribed there
    lateinit var window: ViewGroup
    private var picking: ShadowActivity.IntentForResult? = null

    @Test
    fun run() {
        val calls = System.getProperty("calls") ?: return
        print(run(File(calls).readText()))
    }

    /** Starts the app, runs the steps of [callsJson] and returns what was printed. */
    fun run(callsJson: String): String {
        if (!::module.isInitialized) {
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            module = activity.nativeModules["Automation"] as AutomationModule
            installStandIns()
            ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDelegatingProxy(ISms::class.java,
                object { fun asBinder() = Binder(); fun getPreferredSmsSubscription() = 1 })) // the phone's SMS service, with its SIM
            snapshotFiles()
        }
        val steps = JSONArray(callsJson)
        for (i in 0 until steps.length()) step(steps.getJSONObject(i))
        return out.toString()
    }

    private fun step(raw: JSONObject) {
        val s = if (raw.has("host")) expand(raw) as JSONObject else raw
        when (s.optString("host")) {
            "" -> call(s.getString("call"), s.optJSONArray("args") ?: JSONArray())
            "runWork" -> runWork()
            "fireAlarms" -> fireAlarms()
            "broadcast" -> { say("> broadcast ${s.getString("action")}"); app.sendBroadcast(Intent(s.getString("action"))) }
            "device" -> device(s)
            "accessibility" -> enableAccessibility()
            "window" -> showWindow(s.getJSONArray("views"))
            "a11yEvent" -> a11yEvent(s)
            "lock" -> s.getBoolean("locked").let { l ->
                say("> lock $l")
                shadowOf(app.getSystemService(KeyguardManager::class.java)).run { setKeyguardLocked(l); setIsDeviceLocked(l) }
            }
            "mqttBroker" -> mqttBroker(s.getInt("port"))
            "mqttPublish" -> mqttPublish(s.getString("topic"), s.getString("payload"), s.optInt("port", brokers.keys.last()))
            "aiServer" -> ChatCompletionsServer(s.getString("key")).start().let { server ->
                say("> aiServer ${server.url}")
                app.getSharedPreferences("qautomate_ai", Context.MODE_PRIVATE).edit().putString(AiWriter.ENDPOINT_PREF, server.url).commit()
            }
            "pick" -> pick(s)
            else -> error("unknown host step ${s.optString("host")}")
        }
        ShadowLooper.idleMainLooper()
        runServices()
        printEvents()
        printFiles()
    }

    private fun call(name: String, args: JSONArray) {
        val method = AutomationModule::class.java.methods.first { it.name == name }
        val types = method.parameterTypes
        val values = types.dropLast(1).mapIndexed { i, t ->
            val a = args.opt(i)
            when (t) {
                String::class.java -> (if (a is String) expand(a) else a.toString())
                Double::class.javaPrimitiveType -> (a as Number).toDouble()
                Int::class.javaPrimitiveType -> (a as Number).toInt()
                Boolean::class.javaPrimitiveType -> a as Boolean
                else -> a
            }
        }
        say("> $name(${values.joinToString(", ") { if (it is String) JSONObject.quote(it) else it.toString() }})")
        val settled = CountDownLatch(1) // a call may settle its promise on a thread of its own
        method.invoke(module, *values.toTypedArray(), object : Promise {
            override fun resolve(value: Any?) { results[name] = value.toString(); say("  resolve: $value"); settled.countDown() }
            override fun reject(code: String, message: String?) { say("  reject: $code: $message"); settled.countDown() }
            override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        })
        shadowOf(activity).nextStartedActivityForResult?.let { picking = it; return } // a "pick" step settles it
        val end = System.currentTimeMillis() + 60_000
        while (!settled.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper()
    }

    private fun expand(a: String) = Regex("""\$\{(\w+)(?:\.(\w+))?\}""").replace(a) { m ->
        val r = results[m.groupValues[1]] ?: return@replace m.value
        if (m.groupValues[2].isEmpty()) r else JSONObject(r).get(m.groupValues[2]).toString()
    }

    private fun expand(a: Any?): Any? = when (a) {
        is String -> expand(a)
        is JSONObject -> JSONObject().also { o -> a.keys().forEach { o.put(it, expand(a.get(it))) } }
        else -> a
    }

    /** Answers the last activity started for result as the system's picker would: a file's document, a contact's phone row, a folder's tree, or cancelled. */
    private fun pick(s: JSONObject) {
        say("> pick $s")
        fun path(key: String) = File(s.getString(key)).canonicalPath
        val uri = when {
            s.has("file") -> DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, path("file"))
            s.has("folder") -> DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, path("folder"))
            s.has("contact") -> s.getJSONObject("contact").let { c ->
                app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                    put(Phone.DISPLAY_NAME, c.getString("name")); put(Phone.NUMBER, c.getString("number"))
                    put(Phone.TYPE, c.optInt("type", Phone.TYPE_MOBILE)); put(Phone.LABEL, c.optString("label", null))
                })
            }
            else -> null
        }
        shadowOf(activity).receiveResult(picking!!.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { Intent().setData(it) })
        picking = null
    }

    /** Switches the recorder on in the accessibility settings and connects it, as the system does. */
    private fun enableAccessibility() {
        say("> accessibility on")
        val name = ComponentName(app, RecorderAccessibilityService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, name)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        a11y = Robolectric.buildService(RecorderAccessibilityService::class.java).create().get()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
    }

    /** Shows a window of [views] ({"class", "text"}) and makes it the service's active window. */
    private fun showWindow(views: JSONArray) {
        say("> window $views")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        window = LinearLayout(activity)
        for (i in 0 until views.length()) window.addView((Class.forName(views.getJSONObject(i).getString("class"))
            .getConstructor(Context::class.java).newInstance(activity) as TextView).apply { text = views.getJSONObject(i).optString("text") })
        activity.setContentView(window)
        ShadowLooper.idleMainLooper()
        shadowOf(a11y).setRootInActiveWindow(nodes(window)[window])
    }

    /** The window's nodes as the service sees them; an action on a node is done on its view. */
    private fun nodes(v: View, out: HashMap<View, AccessibilityNodeInfo> = HashMap()): Map<View, AccessibilityNodeInfo> {
        val node = v.createAccessibilityNodeInfo()
        shadowOf(node).setOnPerformActionListener { action, args -> // done on the main thread, as the app does
            FutureTask { v.performAccessibilityAction(action, args) }.also { v.post(it); if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper() }.get()
        }
        out[v] = node
        if (v is ViewGroup) for (i in 0 until v.childCount) shadowOf(node).addChild(nodes(v.getChildAt(i), out)[v.getChildAt(i)])
        return out
    }

    /** View number "view" of the window (else the window) takes "text" if given and raises "event" (a TYPE_ name) to the service. */
    private fun a11yEvent(s: JSONObject) {
        val v = if (s.has("view")) window.getChildAt(s.getInt("view")) else window
        if (s.has("text")) (v as TextView).text = s.getString("text")
        val tree = nodes(window)
        shadowOf(a11y).setRootInActiveWindow(tree[window])
        val e = AccessibilityEvent(AccessibilityEvent::class.java.getField(s.getString("event")).getInt(null))
        v.onInitializeAccessibilityEvent(e)
        v.onPopulateAccessibilityEvent(e)
        Shadow.extract<ShadowAccessibilityRecord>(e).setSourceNode(tree[v])
        say("> a11yEvent ${s.getString("event")} ${e.className} ${e.text}")
        a11y.onAccessibilityEvent(e)
    }

    /** Runs every started service; a macro run is waited for until its service stops itself. */
    private fun runServices() {
        var startId = 1
        while (true) {
            ShadowLooper.idleMainLooper()
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            say("  service: ${cls.simpleName} ${intent.extras?.keySet()?.sorted()?.associateWith { intent.extras!!.get(it) } ?: ""}")
            keptServices.firstOrNull { it.javaClass == cls }?.let { it.onStartCommand(intent, 0, startId++); continue }
            val controller = Robolectric.buildService(cls, intent).create().startCommand(0, startId++)
            val service = controller.get()
            if (service is MqttSubscriberService) { keptServices.add(service); continue }
            val end = System.currentTimeMillis() + 60_000
            while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
            controller.destroy()
        }
    }

    /** An MQTT broker on this machine's [port], in memory; it keeps the topic filters subscribed. */
    private fun mqttBroker(port: Int) {
        say("> mqttBroker 127.0.0.1:$port")
        val broker = Server()
        val subscribed = HashSet<String>()
        brokers[port] = broker to subscribed
        broker.startServer(MemoryConfig(Properties().apply {
            setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1"); setProperty(IConfig.PORT_PROPERTY_NAME, "$port")
            setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false"); setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false")
        }), listOf(object : AbstractInterceptHandler() {
            override fun getID() = "start"
            override fun onSubscribe(msg: InterceptSubscribeMessage) { synchronized(subscribed) { subscribed += msg.topicFilter } }
            override fun onSessionLoopError(error: Throwable) {}
        }))
    }

    /** Once the app has subscribed to [topic] on the broker at [port], publishes [payload] on it there and runs the macro service it starts. */
    private fun mqttPublish(topic: String, payload: String, port: Int) {
        val (broker, subscribed) = brokers.getValue(port)
        val end = System.currentTimeMillis() + 30_000
        while (synchronized(subscribed) { subscribed.none { Topic(topic).match(Topic(it)) } } && System.currentTimeMillis() < end) Thread.sleep(50)
        say("> mqttPublish $port $topic $payload")
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
            .payload(Unpooled.copiedBuffer(payload.toByteArray())).build(), "start")
        awaitService(10_000)
    }

    /** The other apps' providers that the app calls: the alarm app's, the SMS app's for WhatsApp with its permission, and the system's documents and contacts. */
    private fun installStandIns() {
        Robolectric.setupContentProvider(LocalDocumentsProvider::class.java, LocalDocumentsProvider.AUTHORITY)
        Robolectric.setupContentProvider(ContactsPhoneProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(AlarmAutomationsProvider::class.java, "co.veldatec.qalarm.automations")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "co.veldatec.qsms"; versionName = "0.7.2" })
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            authority = "co.veldatec.qsms.whatsapp-automations"; packageName = "co.veldatec.qsms"; name = WhatsAppAutomationsProvider::class.java.name
        })
        Robolectric.setupContentProvider(WhatsAppAutomationsProvider::class.java, "co.veldatec.qsms.whatsapp-automations")
        shadowOf(app).grantPermissions("co.veldatec.qsms.permission.WHATSAPP_AUTOMATIONS")
    }

    /** Waits up to [ms] for a service that another thread starts, then runs it. */
    fun awaitService(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end) Thread.sleep(50)
        runServices()
        printEvents()
        printFiles()
    }

    private fun runWork() {
        val wm = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        for (info in wm.getWorkInfos(WorkQuery.fromStates(androidx.work.WorkInfo.State.ENQUEUED)).get()) {
            say("> runWork ${info.tags.map { it.substringAfterLast('.') }}")
            driver.setAllConstraintsMet(info.id)
            driver.setInitialDelayMet(info.id)
            if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
        }
    }

    private fun fireAlarms() {
        val shadow = shadowOf(app.getSystemService(AlarmManager::class.java))
        for (alarm in shadow.scheduledAlarms) {
            say("> fireAlarm at ${alarm.triggerAtMs}")
            alarm.operation?.send()
        }
    }

    /** The phone's state as the OS reports it: battery level and charging, this machine's disk, a camera with a flash. */
    private fun device(s: JSONObject) {
        say("> device $s")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, s.optInt("battery", 100))
            .putExtra(BatteryManager.EXTRA_STATUS, if (s.optBoolean("charging")) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, if (s.optBoolean("charging")) BatteryManager.BATTERY_PLUGGED_AC else 0))
        val disk = app.filesDir
        val block = ShadowStatFs.BLOCK_SIZE
        ShadowStatFs.registerStats(disk, (disk.totalSpace / block).toInt(), (disk.freeSpace / block).toInt(), (disk.usableSpace / block).toInt())
        if (s.optBoolean("flash")) shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0",
            ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true) })
    }

    private fun printEvents() {
        val events = activity.reactContext.emittedEvents
        synchronized(events) { events.forEach { (name, data) -> say("  event: $name $data") }; events.clear() }
    }

    private fun snapshotFiles() = File(app.filesDir, "MobileAutomation").walk().filter { it.isFile }.forEach { seen[it.path] = it.lastModified() }

    private fun printFiles() {
        File(app.filesDir, "MobileAutomation").walk().filter { it.isFile && seen[it.path] != it.lastModified() }
            .forEach { seen[it.path] = it.lastModified(); say("  file: ${it.path}") }
    }

    private fun say(line: String) { synchronized(out) { out.append(line).append('\n') } }
}
