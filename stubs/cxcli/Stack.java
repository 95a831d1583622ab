/*
 * Stand-in for the app's VPN core cxcli.Stack, a gomobile library that carries the tunnel's
 * packets to the hive server and can't be had here. It keeps the options and the tunnel's
 * descriptor that it is handed, and carries no packets.
 */
package cxcli;

import java.util.HashMap;
import java.util.Map;

public class Stack
{
    private final Map<String, String> mOptions = new HashMap<>();
    private long mFd = -1;

    public void option( String key, String value )
    {
        mOptions.put( key, value );
    }

    public Map<String, String> options()
    {
        return mOptions;
    }

    // keeps the tunnel's descriptor and returns
    public void bridging( long fd )
    {
        mFd = fd;
    }

    public long descriptor()
    {
        return mFd;
    }

    public void close()
    {
        mFd = -1;
    }
}
