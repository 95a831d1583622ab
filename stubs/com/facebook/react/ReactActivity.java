/*
 * Stand-in for React Native's ReactActivity: its JavaScript engine and bridge are native
 * Android libraries that can't load on the JVM. It plays React Native's part for this app:
 * it creates the native modules of the application's packages and hands them on by name.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.Map;

public abstract class ReactActivity extends Activity
{
    protected static final String tag = "[react]";

    private final Map<String, NativeModule> mModules = new HashMap<>();

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        ReactApplicationContext context = new ReactApplicationContext( this );
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        for ( ReactPackage pkg : host.getPackages() )
        {
            for ( NativeModule module : pkg.createNativeModules( context ) )
                mModules.put( module.getName(), module );
        }
        Log.i( tag, String.format("run %s with modules %s", getMainComponentName(), mModules.keySet()) );
    }

    /**
     * what the JavaScript side reaches as NativeModules[name]
     */
    public NativeModule getNativeModule( String name )
    {
        return mModules.get( name );
    }

    // no module listens for activity results
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // This only calls Activity's; React Native's passes results on to modules' activity event
        // listeners.
        super.onActivityResult( requestCode, resultCode, data );
    }
}
