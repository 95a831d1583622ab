/*
 * Stand-in for React Native's ReactContextBaseJavaModule (React Native can't run on the JVM).
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule
{
    /**
     * This ignores reactContext; React Native's keeps it.
     */
    public ReactContextBaseJavaModule( ReactApplicationContext reactContext )
    {
    }
}
