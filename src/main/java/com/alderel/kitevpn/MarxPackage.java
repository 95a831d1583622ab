package com.alderel.kitevpn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * registers the native module "MarxAPI"
 */

public class MarxPackage implements ReactPackage
{
    @Override
    public List<NativeModule> createNativeModules( ReactApplicationContext reactContext )
    {
        return Arrays.<NativeModule>asList( new RNAdapter( reactContext ) );
    }
}
