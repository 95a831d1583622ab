/*
 * Hands React Native one native module, an RNAdapter built on the given React context, and no
 * native views.
 */
package com.alderel.kitevpn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * registers the native module "MarxAPI"
 */

public class MarxPackage implements ReactPackage
{
    @Override
    public List<NativeModule> createNativeModules( ReactApplicationContext reactContext )
    {
        // A new RNAdapter on each call; ReactActivity stores every module under its getName(),
        // which the tests expect to be "MarxAPI".
        return Arrays.<NativeModule>asList( new RNAdapter( reactContext ) );
    }

    // no native views
    @Override
    public List<ViewManager> createViewManagers( ReactApplicationContext reactContext )
    {
        return Collections.emptyList();
    }
}
