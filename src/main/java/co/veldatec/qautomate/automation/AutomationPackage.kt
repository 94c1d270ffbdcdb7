/* Hands AutomationModule to React Native, which finds it under the name "Automation". */
package co.veldatec.qautomate.automation

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class AutomationPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AutomationModule(reactContext))
}
