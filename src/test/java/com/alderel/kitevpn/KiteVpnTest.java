/*
 * Checks the module end to end under Robolectric. Each test gets a fresh KiteVpnHost and calls
 * RNAdapter methods as the JavaScript side would, then runs host.deliver() so the service handles
 * the queued intents before anything is asserted. Options are read back through the service's
 * private stack field, and the tunnel through ShadowVpnServiceBuilder.sLast, which the host clears
 * on construction. Together the tests cover the released gfwlist file, the permission check, hive,
 * token and routing settings, the tunnel's parameters, liveness, shutdown, and intents the service
 * must ignore.
 */
package com.alderel.kitevpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith( RobolectricTestRunner.class )
public class KiteVpnTest
{
    private KiteVpnHost host;
    private RNAdapter api;

    @Before
    public void start()
    {
        // A new host per test also resets sLast, so no tunnel carries over from an earlier test.
        host = new KiteVpnHost();
        api = host.mModule;
    }

    /**
     * The packaged copy that each released file is compared against.
     */
    private byte[] asset() throws Exception
    {
        return host.mActivity.getAssets().open( "gfwlist.txt" ).readAllBytes();
    }

    private byte[] released( Context context ) throws Exception
    {
        return Files.readAllBytes( new File( context.getFilesDir(), "gfwlist.txt" ).toPath() );
    }

    /**
     * Returns the builder of the tunnel that this On produced, or null if the service established
     * none.
     */
    private ShadowVpnServiceBuilder connect() throws Exception
    {
        api.On();
        host.deliver();
        return ShadowVpnServiceBuilder.sLast;
    }

    @Test
    public void startReleasesGfwlistAndRegistersModule() throws Exception
    {
        assertArrayEquals( asset(), released( host.mActivity ) );
        assertEquals( "MarxAPI", api.getName() );
    }

    @Test
    public void accessAsksForPermissionOrTakesResultPath()
    {
        // With Robolectric's default prepare result, Access still answers true, but it also starts
        // the permission activity for a result with request code 0.
        assertEquals( true, host.answer( api::Access ) );
        assertEquals( 0, shadowOf( host.mActivity ).getNextStartedActivityForResult().requestCode );

        // A null prepare result means permission is already held, so the answer stays true and no
        // activity is started.
        ShadowVpnService.setPrepareResult( null );
        assertEquals( true, host.answer( api::Access ) );
        assertNull( shadowOf( host.mActivity ).getNextStartedActivityForResult() );
    }

    @Test
    public void setHiveSetsHive() throws Exception
    {
        // The values reach the stack only through the service, so they can be read only after
        // deliver().
        api.SetHive( "127.0.0.1", "hive.local" );
        host.deliver();
        assertEquals( "hive.local", host.stack().options().get( "Hive" ) );
        assertEquals( "127.0.0.1", host.stack().options().get( "HiveIP" ) );
    }

    @Test
    public void setTokenSetsAccount() throws Exception
    {
        api.SetToken( "kite", "token-1", "uid-1", "device-1", "1.0" );
        host.deliver();
        Map<String, String> options = host.stack().options();
        // SetToken takes the token before the uid, so "token-1" must land under Token and "uid-1"
        // under UID, not in argument order.
        assertEquals( Arrays.asList( "kite", "uid-1", "token-1", "device-1", "1.0" ), Arrays.asList(
                options.get( "App" ), options.get( "UID" ), options.get( "Token" ), options.get( "Device" ), options.get( "Version" ) ) );
    }

    @Test
    public void setForceRoutingTurnsOnAndOff() throws Exception
    {
        // true gives "on"; the later false overwrites the same key with "off", so each delivery
        // updates the options rather than adding to them.
        api.SetForceRouting( true );
        host.deliver();
        assertEquals( "on", host.stack().options().get( "ForceRouting" ) );
        api.SetForceRouting( false );
        host.deliver();
        assertEquals( "off", host.stack().options().get( "ForceRouting" ) );
    }

    @Test
    public void onBuildsTunnelAndHandsItToStack() throws Exception
    {
        ShadowVpnServiceBuilder tunnel = connect();
        assertEquals( "风筝VPN", tunnel.mSession );
        assertEquals( 1500, tunnel.mMtu );
        assertEquals( Arrays.asList( "10.10.10.1/24" ), tunnel.mAddresses );
        assertEquals( Arrays.asList( "0.0.0.0/0" ), tunnel.mRoutes );
        assertEquals( Arrays.asList( "119.29.29.29" ), tunnel.mDnsServers );
        assertTrue( tunnel.mDisallowed.contains( "com.alderel.kitevpn" ) );

        Map<String, String> options = host.stack().options();
        assertEquals( host.mService.getFilesDir().getAbsolutePath(), options.get( "Directory" ) );
        assertEquals( host.mService.getCacheDir().getAbsolutePath(), options.get( "CacheDirectory" ) );
        assertEquals( host.mService.getExternalFilesDir( "" ).getAbsolutePath(), options.get( "ExternalDirectory" ) );
        // The stack must hold the number of the very pipe end that establish() returned.
        assertEquals( tunnel.mTunnel.getFd(), host.stack().descriptor() );
    }

    @Test
    public void onWithoutExternalStorageStillHandsTunnelToStack() throws Exception
    {
        // With the storage state unknown, ExternalDirectory is expected to stay unset while the
        // tunnel is still handed over.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_UNKNOWN );
        ShadowVpnServiceBuilder tunnel = connect();
        assertEquals( tunnel.mTunnel.getFd(), host.stack().descriptor() );
        assertNull( host.stack().options().get( "ExternalDirectory" ) );
    }

    @Test
    public void isWorkingWhileServiceProcessRuns() throws Exception
    {
        // false at first, since the process named ".MarxService" with SERVICE_PID is listed only
        // once the host starts the service.
        assertEquals( false, host.answer( api::IsWorking ) );
        connect();
        assertEquals( true, host.answer( api::IsWorking ) );
    }

    @Test
    public void offClosesTunnelAndKillsServiceProcess() throws Exception
    {
        ShadowVpnServiceBuilder tunnel = connect();
        api.Off();
        host.deliver();
        // The kill is checked by pid 4242, the number the host registered for the service's
        // process.
        assertFalse( tunnel.mTunnel.getFileDescriptor().valid() );
        assertTrue( ShadowProcess.wasKilled( KiteVpnHost.SERVICE_PID ) );
    }

    @Test
    public void releaseKeepsNonEmptyFileAndRewritesEmptyOne() throws Exception
    {
        // Each new host starts another activity, which runs the release step again on the same
        // files directory.
        File gfwlist = new File( host.mActivity.getFilesDir(), "gfwlist.txt" );
        Files.write( gfwlist.toPath(), "kept".getBytes() );
        // A non-empty file is left as it is.
        assertArrayEquals( "kept".getBytes(), released( new KiteVpnHost().mActivity ) );

        Files.write( gfwlist.toPath(), new byte[0] );
        // An empty file counts as not released, so it is written again from the asset.
        assertArrayEquals( asset(), released( new KiteVpnHost().mActivity ) );
    }

    @Test
    public void connectWhileUpBuildsNoSecondTunnel() throws Exception
    {
        ShadowVpnServiceBuilder tunnel = connect();
        // A second On must not call establish() again, so sLast still points at the first builder.
        assertSame( tunnel, connect() );
    }

    @Test
    public void unknownOrMissingIntentChangesNothing() throws Exception
    {
        api.SetHive( "127.0.0.1", "hive.local" );
        host.deliver();
        Map<String, String> before = new HashMap<>( host.stack().options() );
        // A null intent (start id 2) and an unknown action (start id 3) must leave the options
        // unchanged and build no tunnel, so sLast stays null.
        host.mService.onStartCommand( null, 0, 2 );
        host.mService.onStartCommand( new Intent( "action.unknown" ), 0, 3 );
        assertEquals( before, host.stack().options() );
        assertNull( ShadowVpnServiceBuilder.sLast );
    }

    @Test
    public void installedListedAppsAreDisallowedPastMissingOnes() throws Exception
    {
        // Only two listed packages get installed; the expected list shows that any listed package
        // missing from the device is skipped without stopping the rest, and that the order follows
        // the service's list.
        for ( String name : new String[] { "com.tencent.mm", "com.netease.mc.aligames" } )
        {
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).installPackage( app );
        }
        assertEquals( Arrays.asList( "com.alderel.kitevpn", "com.tencent.mm", "com.netease.mc.aligames" ), connect().mDisallowed );
    }
}
