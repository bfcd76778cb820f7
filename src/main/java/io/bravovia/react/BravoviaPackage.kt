/*
 * Exposes the SDK to React Native as three native modules (core, consent manager and settings)
 * built on one shared context, with no view managers.
 */
package io.bravovia.react

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BravoviaPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) =
        listOf(BravoviaModule(reactContext), ConsentManagerModule(reactContext), SettingsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager>()
}
