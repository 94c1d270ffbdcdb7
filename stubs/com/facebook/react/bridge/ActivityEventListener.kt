/* Stand-in for React Native's ActivityEventListener: activity results and intents for a module. */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    fun onNewIntent(intent: Intent)
    fun onUserLeaveHint(activity: Activity) {}
}
