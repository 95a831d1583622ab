/*
 * Exposes MarxAPI to JavaScript as a native module registered under the name MarxAPI. Each bridge
 * call is forwarded to the shared singleton. The two query methods pass their boolean back through
 * a callback instead of returning it.
 */
package com.alderel.kitevpn;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNAdapter extends ReactContextBaseJavaModule {
    public RNAdapter(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void On() {
        MarxAPI.Unique().On();
    }

    @ReactMethod
    public void Off() {
        MarxAPI.Unique().Off();
    }

    @ReactMethod
    public void SetToken(String app, String token, String uid, String device, String version) {
        MarxAPI.Unique().SetToken(app, token, uid, device, version);
    }

    @ReactMethod
    public void SetHive(String ip, String host) {
        MarxAPI.Unique().SetHive(ip, host);
    }

    @ReactMethod
    public void SetForceRouting(Boolean state) {
        // The Boolean is unboxed for the primitive parameter, so state must not be null.
        MarxAPI.Unique().SetForceRouting(state);
    }

    @ReactMethod
    public void IsWorking(Callback callBack){
        callBack.invoke(MarxAPI.Unique().IsWorking());
    }

    @ReactMethod
    public void Access(Callback callBack){
        // The callback always receives true; the real consent result comes later through the
        // activity's result.
        callBack.invoke(MarxAPI.Unique().Access());
    }


    @Override
    public String getName() {
        return "MarxAPI";
    }
}
