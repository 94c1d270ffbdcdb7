/* Stand-in for React Native's Promise: how a bridge call settles its JavaScript promise. */
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}
