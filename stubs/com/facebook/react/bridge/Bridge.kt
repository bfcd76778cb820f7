// React Native stand-ins (README).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

object Arguments {
    @JvmStatic fun createMap() = WritableMap()

    @JvmStatic fun makeNativeArray(objects: List<*>): Any = ArrayList(objects)
}

/**
 * In this stub WritableMap is a sorted TreeMap; in React Native it is an interface, not a
 * java.util.Map.
 */
class WritableMap : java.util.TreeMap<String, Any?>() {
    fun putBoolean(key: String, value: Boolean) { put(key, value) }

    fun putString(key: String, value: String?) { put(key, value) }

    fun putDouble(key: String, value: Double) { put(key, value) }
}

/**
 * React Native's Promise also has reject methods.
 */
fun interface Promise {
    fun resolve(value: Any?)
}

annotation class ReactMethod

interface NativeModule {
    fun getName(): String

    fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity get() = reactApplicationContext.currentActivity
}

// Its JS modules are the host's event emitter.
class ReactApplicationContext(context: Context, private val emitter: RCTDeviceEventEmitter) : ContextWrapper(context) {
    var currentActivity: Activity? = null

    fun <T> getJSModule(type: Class<T>): T = type.cast(emitter)
}
