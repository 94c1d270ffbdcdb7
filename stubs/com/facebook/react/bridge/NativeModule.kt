/* Stand-in for React Native's NativeModule: what a package hands to the host, found by name. */
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}
