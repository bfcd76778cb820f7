/*
 * Bridges Bravovia consent handling to JavaScript as MNTConsentManager. getObject turns each
 * consent record into a plain map, which serves both as the promise result of get, request and
 * requestOnce and as the payload of onChanged events. The constructor creates one listener and
 * keeps it in a field, so invalidate can remove that same instance. Between those two points,
 * every consent change the SDK reports to the listener is emitted to JavaScript through the device
 * event emitter.
 */
package io.bravovia.react;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.bravovia.Bravovia;
import io.bravovia.consent.models.ConsentData;
import io.bravovia.consent.models.ConsentSource;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ConsentManagerModule extends ReactContextBaseJavaModule {
    /**
     * JavaScript subscribes to this event name for consent changes, and sendEvent emits it with
     * the map built by getObject.
     */
    public static final String EVENT_CHANGED = "onChanged";

    private final ReactApplicationContext reactContext;
    /**
     * The field is kept for the module's lifetime so that invalidate can pass removeListener the
     * same reference the constructor registered.
     */
    private final Function1<ConsentData, Unit> listener;

    public ConsentManagerModule(ReactApplicationContext reactContext){
        super(reactContext);
        this.reactContext = reactContext;

        // Registered once per module instance and removed in invalidate().
        this.listener = (consent) -> {
            this.sendEvent(EVENT_CHANGED, this.getObject(consent));
            return Unit.INSTANCE;
        };
        Bravovia.Consent.addListener(this.listener);
    }

    @Override
    public void invalidate(){
        Bravovia.Consent.removeListener(this.listener);
    }

    @Override
    public String getName(){
        return "MNTConsentManager";
    }

    @ReactMethod
    public void addListener(String eventName){

    }

    @ReactMethod
    public void removeListeners(Integer count){

    }

    @ReactMethod
    public void canCollectPersonalData(final Promise promise){
        promise.resolve(Bravovia.Consent.canCollectPersonalData(this.reactContext));
    }

    @ReactMethod
    public void enableTcfMonitor(boolean monitor){
        Bravovia.Consent.enableTcfMonitor(this.reactContext, monitor);
    }

    @ReactMethod
    public void exists(final Promise promise){
        promise.resolve(Bravovia.Consent.exists(this.reactContext));
    }

    @ReactMethod
    public void isGranted(final Promise promise){
        promise.resolve(Bravovia.Consent.isGranted(this.reactContext));
    }

    @ReactMethod
    public void get(final Promise promise){
        ConsentData consentData = Bravovia.Consent.get(this.reactContext);
        promise.resolve(getObject(consentData));
    }

    @ReactMethod
    public void request(boolean forceDialog, final Promise promise){
        // getCurrentActivity can be null when no activity is attached. The promise resolves once
        // the SDK calls back, and a null consent reaches JavaScript as null.
        Bravovia.Consent.request(getCurrentActivity(), forceDialog, (consent) -> {
            promise.resolve(getObject(consent));
            return Unit.INSTANCE;
        });
    }

    @ReactMethod
    public void requestOnce(boolean forceDialog, final Promise promise){
        Bravovia.Consent.requestOnce(getCurrentActivity(), forceDialog, (consent) -> {
            promise.resolve(getObject(consent));
            return Unit.INSTANCE;
        });
    }

    @ReactMethod
    public void set(boolean isGranted){
        Bravovia.Consent.set(this.reactContext, isGranted);
    }

    @ReactMethod
    public void setIabString(String iabString){
        Bravovia.Consent.setIabString(this.reactContext, iabString);
    }

    private WritableMap getObject(ConsentData consent){
        // A missing record maps to null, so JavaScript receives null rather than an empty object.
        if (consent == null)
            return null;

        WritableMap obj = Arguments.createMap();
        obj.putBoolean("granted", consent.isGranted());
        obj.putString("iabString", consent.getIabString());

        Date date = consent.getDate();
        // date and source are left out of the map when they are null, so on the JS side these keys
        // are absent rather than null.
        if (date != null){
            // The value is stored as a double of milliseconds because WritableMap has no long
            // type; for example, a getTime() of 1500 becomes 1500.0, which new Date(value) accepts
            // in JavaScript.
            obj.putDouble("date", date.getTime());
        }

        ConsentSource source = consent.getSource();
        if (source != null){
            // name() gives the enum constant's identifier, so renaming a ConsentSource constant
            // changes the string JavaScript sees.
            obj.putString("source", source.name());
        }

        return obj;
    }

    private void sendEvent(String eventName, WritableMap params){
        // Events go out through the JS-side RCTDeviceEventEmitter, which delivers them to
        // listeners subscribed to eventName.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
