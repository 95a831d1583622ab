/*
 * Gives React Native its host: a ReactNativeHost whose package list holds MarxPackage alone, with
 * developer support off, handed out through getReactNativeHost().
 */
package com.alderel.kitevpn;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * application: hands React Native the app's package
 */

public class MainApplication extends Application implements ReactApplication
{
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost( this )
    {
        @Override
        protected List<ReactPackage> getPackages()
        {
            // The single package; ReactActivity asks the host for this list when it is created and
            // builds each package's native modules from it.
            return Arrays.<ReactPackage>asList( new MarxPackage() );
        }

        @Override
        public boolean getUseDeveloperSupport()
        {
            return false;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost()
    {
        return mReactNativeHost;
    }
}
