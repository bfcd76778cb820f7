/*
 * Exposes the Bravovia SDK to JavaScript as the native module MNTBravovia. Each method forwards to
 * a static Bravovia method, passing the React application context, or the current activity when a
 * screen is opened. Queries answer through a Promise: state checks resolve at once, and initialize
 * and waitForInitialization resolve later from a Kotlin callback.
 */
package io.bravovia.react;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.bravovia.Bravovia;

import kotlin.Unit;

public class BravoviaModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public BravoviaModule(ReactApplicationContext reactContext){
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName(){
        return "MNTBravovia";
    }

    @ReactMethod
    public void addListener(String eventName){

    }

    @ReactMethod
    public void removeListeners(Integer count){

    }

    @ReactMethod
    public void disableAdapter(String adapterName, boolean disabled){
        Bravovia.disableAdapter(this.reactContext, adapterName, disabled);
    }

    @ReactMethod
    public void enableBackgroundLocation(Boolean enabled){
        Bravovia.enableBackgroundLocation(this.reactContext, enabled);
    }

    @ReactMethod
    public void getFoundAdapters(final Promise promise) {
        // makeNativeArray converts the returned collection into a JS array before the promise
        // resolves.
        promise.resolve(Arguments.makeNativeArray(Bravovia.getFoundAdapters()));
    }

    @ReactMethod
    public void initialize(String apiKey, boolean sendLocation, final Promise promise) {
        // The promise settles only when this callback runs, and it resolves with the callback's
        // success value; the lambda returns Unit.INSTANCE because the Kotlin function type expects
        // Unit.
        Bravovia.initialize(this.reactContext, apiKey, sendLocation, (success) -> {
            promise.resolve(success);
            return Unit.INSTANCE;
        });
    }

    @ReactMethod
    public void isInitialized(final Promise promise) {
        promise.resolve(Bravovia.isInitialized());
    }

    @ReactMethod
    public void isReady(final Promise promise) {
        promise.resolve(Bravovia.isReady());
    }

    @ReactMethod
    public void isStarted(final Promise promise) {
        promise.resolve(Bravovia.isStarted());
    }

    @ReactMethod
    public void start(){
        Bravovia.start(this.reactContext);
    }

    @ReactMethod
    public void startAdaptersActivity(){
        // getCurrentActivity returns null when no activity is attached; then nothing is started
        // and JavaScript gets no signal.
        Activity activity = getCurrentActivity();
        if (activity != null){
            Bravovia.startAdaptersActivity(activity);
        }
    }

    @ReactMethod
    public void stop(){
        Bravovia.stop(this.reactContext);
    }

    @ReactMethod
    public void waitForInitialization(final Promise promise) {
        Bravovia.waitForInitialization((success) -> {
            promise.resolve(success);
            return Unit.INSTANCE;
        });
    }
}
