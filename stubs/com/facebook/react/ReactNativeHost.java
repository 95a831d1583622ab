/*
 * Stand-in for React Native's ReactNativeHost (React Native can't run on the JVM):
 * it lists the application's packages and whether developer support is on.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost
{
    /**
     * This ignores application; React Native's keeps it.
     */
    protected ReactNativeHost( Application application )
    {
    }

    protected abstract List<ReactPackage> getPackages();

    public abstract boolean getUseDeveloperSupport();
}
