/*
 * Stand-in for React Native's Callback (React Native can't run on the JVM):
 * a JavaScript function that a native method calls back.
 */
package com.facebook.react.bridge;

public interface Callback
{
    void invoke( Object... args );
}
