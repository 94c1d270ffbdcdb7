/*
 * Stand-in for React Native's ReactApplicationContext: the host this module runs in. It holds the
 * foreground activity, the activity listeners and the events sent to JavaScript (kept in
 * emittedEvents, since there is no JavaScript engine here).
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule

open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    val activityEventListeners = mutableListOf<ActivityEventListener>()
    val emittedEvents = mutableListOf<Pair<String, Any?>>()

    fun addActivityEventListener(listener: ActivityEventListener) { activityEventListeners.add(listener) }

    fun hasActiveReactInstance(): Boolean = true

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        activityEventListeners.toList().forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

    @Suppress("UNCHECKED_CAST")
    fun <T> getJSModule(type: Class<T>): T = when (type) {
        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java -> object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) { synchronized(emittedEvents) { emittedEvents.add(eventName to data) } }
        } as T
        else -> throw IllegalArgumentException("no JS module ${type.name}")
    }
}
