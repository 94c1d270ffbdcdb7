package co.veldatec.qautomate

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import co.veldatec.qautomate.automation.AlarmBroadcastReceiver
import co.veldatec.qautomate.automation.MacroIndex
import co.veldatec.qautomate.automation.TriggerScheduler
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TriggerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun intervalWorkAndScreenOnStartTheMacro() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val file = File(app.filesDir, "m.macro").apply { writeText("""{"id":"m1","triggers":[{"type":"device.screen.on"}]}""") }
        TriggerScheduler.scheduleMacro(app, "m1", file.path, """[{"type":"time.interval","configuration":{"interval":20}}]""")
        val wm = WorkManager.getInstance(app)
        val info = wm.getWorkInfosForUniqueWork("macro-m1-0").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(info.id)
        val started = shadowOf(app).nextStartedService
        assertNotNull(started)
        assertEquals(file.path, started.getStringExtra("macro_path"))
        assertEquals("time.interval", started.getStringExtra("trigger_type"))

        TriggerScheduler.cancelMacro(app, "m1")
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("macro-m1-0").get().single().state)

        shadowOf(app).clearStartedServices()
        MacroIndex(app).use { it.upsert(MacroIndex.IndexEntry("m1", file.path, true, null, null, null, 1)) }
        co.veldatec.qautomate.automation.receivers.ScreenReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals("device.screen.on", shadowOf(app).nextStartedService.getStringExtra("trigger_type"))
    }

    @Test
    fun alarmStartsTheMacroItNames() {
        AlarmBroadcastReceiver().onReceive(app, Intent(TriggerScheduler.ACTION_ALARM)
            .putExtra("macro_path", "/x.macro").putExtra("macro_id", "x").putExtra("trigger_type", "time.daily"))
        val started = shadowOf(app).nextStartedService
        assertEquals("/x.macro", started.getStringExtra("macro_path"))
        assertEquals("time.daily", started.getStringExtra("trigger_type"))
    }
}
