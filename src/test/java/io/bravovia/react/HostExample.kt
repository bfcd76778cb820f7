/*
 * Provides a test host. Host builds the package's modules over a ReactApplicationContext whose
 * event emitter records every event, and resolved calls a promise-taking method and returns
 * whatever was resolved during the call.
 */
package io.bravovia.react

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// A React Native app's side.
open class Host {
    val events = mutableListOf<Pair<String, Any?>>()
    /**
     * Each emitted event is appended as a pair of its name and payload.
     */
    val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication()) { name, data -> events += name to data }
    /**
     * Modules are keyed by their getName values; the casts below depend on these exact names.
     */
    val modules = BravoviaPackage().createNativeModules(reactContext).associateBy { it.getName() }
    val bravovia = modules["MNTBravovia"] as BravoviaModule
    val consent = modules["MNTConsentManager"] as ConsentManagerModule
    val settings = modules["MNTSettings"] as SettingsModule
}

fun resolved(call: (Promise) -> Unit): Any? {
    // This marker is returned unchanged when the call does not resolve before returning, so
    // asynchronous answers can be told apart from a resolved null.
    var value: Any? = "unresolved"
    call { value = it }
    return value
}

/**
 * Prints the module names, the initialize result, the stored consent, the recorded events and the
 * background-location setting.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample : Host() {
    @Test fun run() {
        println("modules ${modules.keys}")
        println("initialize ${resolved { bravovia.initialize("demo-key", true, it) }}")
        consent.set(true)
        println("consent ${resolved(consent::get)}\nevents $events")
        println("background location ${resolved(settings::isBackgroundLocationEnabled)}")
    }
}
