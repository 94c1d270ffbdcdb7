/*
 * The React Native activity that hosts the "Automation" screen; the launcher starts it, and
 * UnlockQueue's notification opens it again.
 */
package co.veldatec.qautomate

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    override fun getMainComponentName() = "qAutomate"
}
