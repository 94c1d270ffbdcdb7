/*
 * Stand-in for React Native's ReactActivity. There is no JavaScript engine here: on create it makes
 * the ReactApplicationContext, loads the application's packages and keeps their modules by name
 * for whoever drives the bridge calls; activity results go on to the modules' listeners.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactActivity : Activity() {
    lateinit var reactContext: ReactApplicationContext
    val nativeModules = LinkedHashMap<String, NativeModule>()

    protected abstract fun getMainComponentName(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactContext = ReactApplicationContext(application).also { it.currentActivity = this }
        title = getMainComponentName()
        (application as ReactApplication).packages
            .flatMap { it.createNativeModules(reactContext) }
            .forEach { nativeModules[it.getName()] = it }
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        reactContext.onActivityResult(this, requestCode, resultCode, data)
    }
}
