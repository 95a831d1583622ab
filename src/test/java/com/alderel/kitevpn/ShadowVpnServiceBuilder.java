/*
 * Records, under Robolectric, each value that the code under test passes to VpnService.Builder, so
 * tests can read them back, and makes establish() return the read end of a new pipe. Every method
 * keeps its argument and returns the real builder, so chained calls keep working. sLast is the
 * only shared state: establish() sets it once the pipe exists, and it stays until something resets
 * it.
 */
package com.alderel.kitevpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the kernel's tunnel device: a shadow of VpnService.Builder that keeps what the
 * tunnel is built with, and opens a pipe where Android opens the device.
 */
@Implements( VpnService.Builder.class )
public class ShadowVpnServiceBuilder
{
    // the builder of the last tunnel established
    public static ShadowVpnServiceBuilder sLast = null;

    /**
     * The real builder this shadow is attached to, returned from each method so that call chains
     * continue.
     */
    @RealObject
    private VpnService.Builder mBuilder;
    public String mSession = null;
    public int mMtu = 0;
    public final List<String> mAddresses = new ArrayList<>();
    public final List<String> mRoutes = new ArrayList<>();
    public final List<String> mDnsServers = new ArrayList<>();
    public final List<String> mDisallowed = new ArrayList<>();
    public ParcelFileDescriptor mTunnel = null;

    @Implementation
    protected VpnService.Builder setSession( String session )
    {
        mSession = session;
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu( int mtu )
    {
        mMtu = mtu;
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress( String address, int prefixLength )
    {
        mAddresses.add( address + "/" + prefixLength );
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute( String address, int prefixLength )
    {
        mRoutes.add( address + "/" + prefixLength );
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer( String address )
    {
        mDnsServers.add( address );
        return mBuilder;
    }

    // as Android's, fails for a package that isn't installed
    @Implementation
    protected VpnService.Builder addDisallowedApplication( String packageName ) throws PackageManager.NameNotFoundException
    {
        // Throws NameNotFoundException before recording, so a package that isn't installed never
        // enters mDisallowed.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo( packageName, 0 );
        mDisallowed.add( packageName );
        return mBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException
    {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // With the write end closed, the read end keeps a valid descriptor; the tests use only its
        // number and whether it is still valid.
        pipe[1].close();
        mTunnel = pipe[0];
        // Set after mTunnel, so sLast only ever points at a builder whose tunnel exists.
        sLast = this;
        return mTunnel;
    }
}
