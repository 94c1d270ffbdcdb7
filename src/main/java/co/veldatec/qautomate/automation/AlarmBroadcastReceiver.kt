/*
 * Receives the alarms that TriggerScheduler sets (time.daily, time.specific, time.onetime) and
 * starts the macro named in the alarm. After a boot or an app update it rebuilds every schedule
 * and starts the enabled macros that have a time.onBoot trigger.
 */
package co.veldatec.qautomate.automation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File
import org.json.JSONObject

class AlarmBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            TriggerScheduler.ACTION_ALARM -> {
                val path = intent.getStringExtra(AutomationService.EXTRA_MACRO_PATH) ?: return
                MacroExecutionWorker.startMacro(context, path, intent.getStringExtra(AutomationService.EXTRA_MACRO_ID) ?: "",
                    intent.getStringExtra(AutomationService.EXTRA_TRIGGER_TYPE) ?: "time.specific")
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                TriggerScheduler.rescheduleAll(context)
                startMacrosWithTrigger(context, "time.onBoot")
            }
        }
    }

    companion object {
        /** Starts every enabled macro whose saved triggers include [triggerType]. */
        fun startMacrosWithTrigger(ctx: Context, triggerType: String) {
            val entries = MacroIndex(ctx).use { it.getEnabled() }
            for (e in entries) {
                val triggers = runCatching { JSONObject(File(e.path).readText()).optJSONArray("triggers") }.getOrNull() ?: continue
                if ((0 until triggers.length()).any { triggers.optJSONObject(it)?.optString("type") == triggerType }) {
                    MacroExecutionWorker.startMacro(ctx, e.path, e.id, triggerType)
                }
            }
        }
    }
}
