/*
 * Registered at run time by AutomationModule when a macro has a screen trigger: on screen on or
 * off it starts every enabled macro whose triggers hold device.screen.on or device.screen.off.
 */
package co.veldatec.qautomate.automation.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.veldatec.qautomate.automation.AlarmBroadcastReceiver

class ScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val type = when (intent?.action) {
            Intent.ACTION_SCREEN_ON -> "device.screen.on"
            Intent.ACTION_SCREEN_OFF -> "device.screen.off"
            else -> return
        }
        AlarmBroadcastReceiver.startMacrosWithTrigger(context, type)
    }
}
