/*
 * The application: lists the React Native packages, with the one that hands AutomationModule to
 * the host, and has the crash log record an uncaught exception before the process dies.
 */
package co.veldatec.qautomate

import android.app.Application
import co.veldatec.qautomate.automation.AutomationPackage
import co.veldatec.qautomate.automation.CrashLog
import com.facebook.react.ReactApplication
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
    override val packages: List<ReactPackage> = listOf(AutomationPackage())

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
    }
}
