/*
 * Listens for the unlock broadcast, triggers UnlockQueue.drainOnUnlock and logs how many replays
 * ran.
 */
package co.veldatec.qautomate.automation.recorder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Drains the [UnlockQueue] when the user unlocks the device (ACTION_USER_PRESENT).
 */
class UnlockQueueReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_USER_PRESENT) return
        val results = UnlockQueue.drainOnUnlock(context)
        // Logging happens only when something was drained and INFO is enabled for the tag.
        if (results.isNotEmpty() && Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "drained ${results.size} queued UI replays")
        }
    }

    companion object {
        private const val TAG = "QAutomateUnlockQueue"
    }
}
