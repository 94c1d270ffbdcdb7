/*
 * The program's start under Robolectric: starts MainApplication and MainActivity, takes the
 * "Automation" module from the app's own package, then makes the bridge calls of a JSON calls file
 * in order (`mvn -B -q test -Dtest=Start -Dcalls=FILE`), printing each promise's result, each event
 * sent to JavaScript and each file written under MobileAutomation. It plays the Android host's part:
 * after every step it runs the services that were started, and on request it runs the enqueued work,
 * fires the set alarms and sends broadcasts.
 *
 * A step is {"call": method, "args": [...]} or {"host": "runWork" | "fireAlarms" | "broadcast",
 * "action": ...} or {"host": "device", "battery": 42, "charging": true, "flash": true}. In a string
 * argument, ${method} stands for the last value that method resolved; an object or array given for
 * a string parameter is passed as its JSON text.
 */
package co.veldatec.qautomate

import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import co.veldatec.qautomate.automation.AutomationModule
import co.veldatec.qautomate.automation.mqtt.MqttSubscriberService
import com.facebook.react.bridge.Promise
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val out = StringBuilder()
    private val results = HashMap<String, String>()
    private val seen = HashMap<String, Long>()
    private val keptServices = ArrayList<Service>()
    lateinit var activity: MainActivity
    lateinit var module: AutomationModule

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
            snapshotFiles()
        }
        val steps = JSONArray(callsJson)
        for (i in 0 until steps.length()) step(steps.getJSONObject(i))
        return out.toString()
    }

    private fun step(s: JSONObject) {
        when (s.optString("host")) {
            "" -> call(s.getString("call"), s.optJSONArray("args") ?: JSONArray())
            "runWork" -> runWork()
            "fireAlarms" -> fireAlarms()
            "broadcast" -> { say("> broadcast ${s.getString("action")}"); app.sendBroadcast(Intent(s.getString("action"))) }
            "device" -> device(s)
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
        method.invoke(module, *values.toTypedArray(), object : Promise {
            override fun resolve(value: Any?) { results[name] = value.toString(); say("  resolve: $value") }
            override fun reject(code: String, message: String?) = say("  reject: $code: $message")
            override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        })
    }

    private fun expand(a: String) = Regex("""\$\{(\w+)\}""").replace(a) { results[it.groupValues[1]] ?: it.value }

    /** Runs every started service; a macro run is waited for until its service stops itself. */
    private fun runServices() {
        var startId = 1
        while (true) {
            ShadowLooper.idleMainLooper()
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            say("  service: ${cls.simpleName} ${intent.extras?.keySet()?.sorted()?.associateWith { intent.extras!!.get(it) } ?: ""}")
            val controller = Robolectric.buildService(cls, intent).create().startCommand(0, startId++)
            val service = controller.get()
            if (service is MqttSubscriberService) { keptServices.add(service); continue }
            val end = System.currentTimeMillis() + 60_000
            while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < end) Thread.sleep(50)
            controller.destroy()
        }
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
            say("> runWork ${info.tags.filter { !it.contains('.') }}")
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
