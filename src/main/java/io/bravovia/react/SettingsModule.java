/*
 * Exposes the Bravovia Settings background-location calls to JavaScript as MNTSettings, passing
 * the React application context to each. The two getters resolve a Promise at once with the value
 * Settings returns, and the setter returns nothing to JavaScript.
 */
package io.bravovia.react;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.bravovia.Settings;

public class SettingsModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public SettingsModule(ReactApplicationContext reactContext){
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName(){
        return "MNTSettings";
    }

    @ReactMethod
    public void addListener(String eventName){

    }

    @ReactMethod
    public void removeListeners(Integer count){

    }

    @ReactMethod
    public void getBackgroundLocationEnabled(final Promise promise) {
        promise.resolve(Settings.getBackgroundLocationEnabled(this.reactContext));
    }

    @ReactMethod
    public void isBackgroundLocationEnabled(final Promise promise) {
        promise.resolve(Settings.isBackgroundLocationEnabled(this.reactContext));
    }

    @ReactMethod
    public void setBackgroundLocationEnabled(final Boolean enable){
        Settings.setBackgroundLocationEnabled(this.reactContext, enable);
    }
}
