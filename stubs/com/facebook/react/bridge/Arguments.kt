/*
 * Stand-in for React Native's Arguments and its writable maps and arrays. Values put in are kept,
 * so a caller reads them back; toString gives them as JSON.
 */
package com.facebook.react.bridge

import org.json.JSONArray
import org.json.JSONObject

object Arguments {
    fun createMap() = WritableMap()
    fun createArray() = WritableArray()
}

class WritableMap {
    val values = LinkedHashMap<String, Any?>()
    fun putString(key: String, value: String?) { values[key] = value }
    fun putDouble(key: String, value: Double) { values[key] = value }
    fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun toString() = JSONObject(values.mapValues { it.value ?: JSONObject.NULL }).toString()
}

class WritableArray {
    val values = mutableListOf<Any?>()
    fun pushMap(map: WritableMap) { values.add(map) }
    fun pushString(value: String?) { values.add(value) }
    override fun toString() = JSONArray(values.map { if (it is WritableMap) JSONObject(it.toString()) else it }).toString()
}
