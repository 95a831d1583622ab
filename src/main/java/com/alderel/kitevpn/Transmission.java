/*
 * Runs on the worker thread that connect starts. It passes the service's storage directories to
 * the packet Stack as options, then hands the tunnel file descriptor to bridging. run ends once
 * that call returns or throws, and any exception is logged rather than propagated.
 */
package com.alderel.kitevpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import cxcli.Stack;

import java.io.File;

public class Transmission implements Runnable {

    protected static final String tag = "[marx][transmission]";
    protected ParcelFileDescriptor mPFD = null;
    protected VpnService mVPN = null;
    protected Stack mPKT = null;

    public Transmission( VpnService vpn, ParcelFileDescriptor pfd, Stack stack )
    {
        mVPN = vpn;
        mPFD = pfd;
        mPKT = stack;
    }

    /**
     * Sets the directory options first so they are already on the Stack when bridging receives the
     * descriptor.
     */
    protected void dispatch() throws Exception
    {
        // 记录日志
        Log.i(tag, "start");
        // 参数
        mPKT.option("Directory", mVPN.getFilesDir().getAbsolutePath());
        mPKT.option("CacheDirectory", mVPN.getCacheDir().getAbsolutePath());
        // 外部存储不可用时为 null
        File external = mVPN.getExternalFilesDir("");
        if ( external != null )
            mPKT.option("ExternalDirectory", external.getAbsolutePath());
        // 桥接 vpn 描述符
        mPKT.bridging(mPFD.getFd());
    }

    /**
     * Closes the shared Stack; an exception from close is logged and not rethrown.
     */
    public void stop()
    {
        try
        {
            mPKT.close();
        }
        catch( Exception e )
        {
            Log.w(tag, e);
        }
    }

    // 运行
    @Override
    public void run()
    {
        try {
            // 派遣分发
            dispatch();
        }
        catch( Exception e )
        {
            // Exceptions from dispatch, including failures inside bridging, end the thread after
            // being logged here.
            Log.w(tag, e);
        }
        finally {
            // 记录日志
            Log.i(tag, "wrong");
        }
    }
}
