/*
 * Stand-in for React Native's ViewManager (React Native can't run on the JVM):
 * the type of the native views that a package hands to the UI.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager
{
}
