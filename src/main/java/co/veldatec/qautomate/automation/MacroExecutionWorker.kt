/*
 * WorkManager's side of a trigger (time.interval, and the one-time fallback when exact alarms are
 * not allowed): each run starts AutomationService with the macro the work was made for.
 */
package co.veldatec.qautomate.automation

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

class MacroExecutionWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val path = inputData.getString(AutomationService.EXTRA_MACRO_PATH) ?: return Result.failure()
        startMacro(applicationContext, path, inputData.getString(AutomationService.EXTRA_MACRO_ID) ?: "",
            inputData.getString(AutomationService.EXTRA_TRIGGER_TYPE) ?: "time.interval")
        return Result.success()
    }

    companion object {
        fun inputData(macroPath: String, macroId: String, triggerType: String): Data = Data.Builder()
            .putString(AutomationService.EXTRA_MACRO_PATH, macroPath)
            .putString(AutomationService.EXTRA_MACRO_ID, macroId)
            .putString(AutomationService.EXTRA_TRIGGER_TYPE, triggerType)
            .build()

        /** Starts one run of the macro in AutomationService, as every trigger does. */
        fun startMacro(ctx: Context, macroPath: String, macroId: String, triggerType: String) {
            val intent = Intent(ctx, AutomationService::class.java)
                .putExtra(AutomationService.EXTRA_MACRO_PATH, macroPath)
                .putExtra(AutomationService.EXTRA_MACRO_ID, macroId)
                .putExtra(AutomationService.EXTRA_TRIGGER_TYPE, triggerType)
            ContextCompat.startForegroundService(ctx, intent)
        }
    }
}
