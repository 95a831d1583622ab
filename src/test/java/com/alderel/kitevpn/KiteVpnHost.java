package com.alderel.kitevpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Callback;

import cxcli.Stack;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Does the host's part for the example and the tests: Android launches MainActivity, the
 * JavaScript UI takes the module "MarxAPI", and Android delivers each intent that the app
 * starts to one MarxService, whose process "com.alderel.kitevpn.MarxService" (as Android
 * names android:process=".MarxService") runs while the service lives.
 */
public class KiteVpnHost
{
    public static final int SERVICE_PID = 4242;

    public final MainActivity mActivity;
    public final RNAdapter mModule;
    public MarxService mService = null;

    public KiteVpnHost()
    {
        // sLast is static and outlives a test, so clearing it keeps a tunnel from an earlier host
        // from passing as this one's.
        ShadowVpnServiceBuilder.sLast = null;
        mActivity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        mModule = (RNAdapter) mActivity.getNativeModule( "MarxAPI" );
    }

    // calls a module method that answers through a callback
    public Object answer( Consumer<Callback> method )
    {
        Object[] answer = new Object[1];
        // This keeps the first argument of the last invoke, or null if the method never calls
        // back; an invoke with no arguments throws ArrayIndexOutOfBoundsException.
        method.accept( args -> answer[0] = args[0] );
        return answer[0];
    }

    // delivers the intents that the app started, and waits for the tunnel's thread
    public void deliver() throws Exception
    {
        Intent intent;
        while ( (intent = shadowOf( mActivity ).getNextStartedService()) != null )
        {
            // One service takes every intent and is created on the first one.
            if ( mService == null )
                startService();
            mService.onStartCommand( intent, 0, 1 );
        }
        // If MarxService never set mThread, there is nothing to wait for.
        Thread thread = mService == null ? null : (Thread) field( "mThread" );
        if ( thread != null )
            thread.join();
    }

    public Stack stack() throws Exception
    {
        return (Stack) field( "mPKT" );
    }

    private void startService()
    {
        mService = Robolectric.buildService( MarxService.class ).create().get();
        ActivityManager manager = (ActivityManager) mActivity.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>( manager.getRunningAppProcesses() );
        // Listing the service's process under SERVICE_PID lets IsWorking find it running and gives
        // Off a pid to kill.
        processes.add( new ActivityManager.RunningAppProcessInfo( mActivity.getPackageName() + ".MarxService", SERVICE_PID, null ) );
        shadowOf( manager ).setProcesses( processes );
    }

    private Object field( String name ) throws Exception
    {
        // The name must match MarxService's private field, or this throws NoSuchFieldException;
        // with no service yet, field.get(null) throws.
        Field field = MarxService.class.getDeclaredField( name );
        field.setAccessible( true );
        return field.get( mService );
    }
}
