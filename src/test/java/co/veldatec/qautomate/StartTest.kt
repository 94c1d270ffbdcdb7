package co.veldatec.qautomate

import co.veldatec.qautomate.automation.AutomationModule
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private class Recorder : Promise {
        var value: Any? = null
        var code: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String, message: String?) { this.code = code }
        override fun reject(code: String, message: String?, throwable: Throwable?) { this.code = code }
    }

    @Test
    fun startHandsTheAutomationModuleToTheHostAndItWritesAndListsMacros() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val module = activity.nativeModules["Automation"] as AutomationModule
        val dir = Recorder().also { module.getMacroDir(it) }.value as String
        val p = Recorder()
        module.writeFile("$dir/Active/a.macro", "{\"id\":\"a\"}", p)
        assertEquals(true, p.value)
        val list = Recorder().also { module.listMacros(it) }
        assertTrue(list.value.toString().contains("a.macro"))
        assertEquals("qAutomate", activity.getString(R.string.app_name))
    }
}
