/*
 * Runs one whole session against the Robolectric host and prints each step: the gfwlist file
 * released at start, the Access answer, the options the stack holds, the tunnel the service built,
 * and the state after Off. Every call that the service must carry out is followed by
 * host.deliver(), which hands the queued intents to the service and joins its thread, so each
 * printed value is settled.
 */
package com.alderel.kitevpn;

import static org.robolectric.shadows.ShadowProcess.wasKilled;

import cxcli.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.TreeMap;

/**
 * The app's start: Android launches MainActivity, and the JavaScript UI drives the module
 * "MarxAPI" through a connection. Run with: mvn -q test -Dtest=KiteVpnExample
 */
@RunWith( RobolectricTestRunner.class )
public class KiteVpnExample
{
    @Test
    public void run() throws Exception
    {
        KiteVpnHost host = new KiteVpnHost();
        RNAdapter api = host.mModule;
        File gfwlist = new File( host.mActivity.getFilesDir(), "gfwlist.txt" );
        System.out.println( "released " + gfwlist + " (" + gfwlist.length() + " bytes)" );

        System.out.println( "Access -> " + host.answer( api::Access ) );
        api.SetHive( "127.0.0.1", "localhost" );
        api.SetToken( "kite", "token-1", "uid-1", "device-1", "1.0" );
        api.SetForceRouting( true );
        api.On();
        // Until deliver() runs, the service has been given none of the queued intents, so nothing
        // above has reached the stack or built a tunnel.
        host.deliver();
        System.out.println( "IsWorking -> " + host.answer( api::IsWorking ) );

        // The host's constructor cleared sLast, so this is the builder of the tunnel established
        // during this run.
        ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.sLast;
        System.out.println( "tunnel: session " + tunnel.mSession + ", mtu " + tunnel.mMtu
                + ", addresses " + tunnel.mAddresses + ", routes " + tunnel.mRoutes
                + ", dns " + tunnel.mDnsServers + ", disallowed " + tunnel.mDisallowed );
        Stack stack = host.stack();
        System.out.println( "stack options: " + new TreeMap<>( stack.options() ) );
        System.out.println( "stack descriptor: " + stack.descriptor() + " (tunnel " + tunnel.mTunnel.getFd() + ")" );

        api.Off();
        host.deliver();
        // valid() going false shows that Off closed the read end of the pipe that establish()
        // returned.
        System.out.println( "Off -> tunnel closed " + !tunnel.mTunnel.getFileDescriptor().valid()
                + ", service process killed " + wasKilled( KiteVpnHost.SERVICE_PID ) );
    }
}
