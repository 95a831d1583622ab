/*
 * Acts as a process-wide bridge between the UI and the VPN service. Init stores the activity and
 * copies the gfwlist asset into internal storage. Each later call uses that activity either to
 * send an action Intent to MarxService or to query system state. Connect, disconnect and the
 * settings calls are startService requests that do not wait for a result, and the service handles
 * them asynchronously. Init must come before every other method.
 */
package com.alderel.kitevpn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 底层接口
 *
 */

public class MarxAPI
{
    protected static final String tag = "[marx][api]";

    /**
     * Created eagerly as the only instance; Unique returns it, so every caller shares the same
     * stored activity.
     */
    private static final MarxAPI instance = new MarxAPI();
    /**
     * Only Init sets this field; until Init runs, every other public method would throw
     * NullPointerException on it.
     */
    private MainActivity mActivity = null;

    public static MarxAPI Unique()
    {
        return instance;
    }

    /**
     * start vpn
     */
    public void On()
    {
        // The service's onStartCommand routes on this action to connect, which returns early if a
        // tunnel is already up.
        mActivity.startService( new Intent( mActivity, MarxService.class).setAction( MarxService.ACTION_CONNECT ) );
    }
    /**
     * stop vpn
     */
    public void Off()
    {
        mActivity.startService( new Intent( mActivity, MarxService.class).setAction( MarxService.ACTION_DISCONNECT ) );
    }

    /**
     * setting force routing
     * @param state 开启 / 关闭 强制全部数据通过 Hive 服务器
     */
    public void SetForceRouting(boolean state )
    {
        Intent intent = new Intent(mActivity, MarxService.class).setAction(MarxService.ACTION_SET_FORCE_ROUTING);

        // The service reads this with getBooleanExtra and a default of false, so a missing extra
        // means off.
        intent.putExtra("state", state);
        // start
        mActivity.startService(intent);
    }

    /**
     * setting account or token
     */
    public void SetToken( String app, String token, String uid, String device, String version )
    {
        // 创建意图
        Intent intent = new Intent(mActivity, MarxService.class).setAction(MarxService.ACTION_SET_TOKEN);

        // These extra keys must match the getStringExtra names in the service, which forwards each
        // value to the packet Stack under its own option name.
        intent.putExtra("app", app);
        intent.putExtra("token", token);
        intent.putExtra("uid", uid);
        intent.putExtra("device", device);
        intent.putExtra("version", version);
        // start
        mActivity.startService(intent);
    }

    /**
     * setting hive
     * ip 中转服务器 ip
     * host 中转服务器域名
     */
    public void SetHive( String ip, String host )
    {
        // 创建意图
        Intent intent = new Intent(mActivity, MarxService.class).setAction(MarxService.ACTION_SET_HIVE);

        intent.putExtra("ip", ip);
        intent.putExtra("host", host);
        // start
        mActivity.startService(intent);
    }

    /**
     * service is working
     */
    public boolean IsWorking()
    {
        // check task list
        ActivityManager manager = (ActivityManager)mActivity.getSystemService( Context.ACTIVITY_SERVICE );

        // This only finds the service when it runs in a separate process named after the package
        // plus the ".MarxService" suffix.
        for (ActivityManager.RunningAppProcessInfo pro : manager.getRunningAppProcesses())
        {
            Log.w("-------", pro.processName);
            if (pro.processName.equals(mActivity.getPackageName() + ".MarxService"))
                return true;
        }

        return false;
    }

    /**
     * vpn service acl
     */
    public boolean Access()
    {
        // check service permission
        Intent intent = MarxService.prepare( mActivity );
        // When prepare returns null, VPN consent was already granted, so the activity's result
        // callback is called directly with RESULT_OK, as if the consent dialog had been accepted.
        if ( intent != null )
            mActivity.startActivityForResult( intent, 0 );
        else
            mActivity.onActivityResult( 0, Activity.RESULT_OK, null );

        // Returns true in both branches; the real consent outcome only arrives later through
        // onActivityResult.
        return true;
    }

    /**
     * main runtime enviroment
     */
    public void Init( MainActivity activity )
    {
        // 资源
        mActivity = activity;

        // ready enviroment
        readyEnviroment();
    }

    /**
     * ready enviroment
     */
    private void readyEnviroment()
    {
        // 释放 gfwlist 文件
        releaseFile( mActivity.getFilesDir().getPath(), "gfwlist.txt" );
    }

    /**
     * release file
     * 从 assets 复制文件到目录 已存在且非空时跳过
     */
    private boolean releaseFile( String pathname, String filename )
    {
        // Built only for the log messages below.
        String total = pathname + "/" + filename;

        try
        {
            // 目录
            File directory = new File( pathname );
            if ( !directory.exists() )
            {
                directory.mkdirs();
            }

            // 文件
            File file = new File( pathname, filename );
            // Copies only when the file is missing or empty. For example, a 0-byte file is
            // rewritten, but any existing non-empty copy is kept as it is.
            boolean ok = !file.exists() || 0 == file.length();
            if ( !ok )
            {
                Log.i( tag, String.format("[ready] exists %s %d", total, file.length()) );
                return false;
            }

            // 数量
            InputStream stream = mActivity.getAssets().open( filename );
            // A single read fills a buffer of this size; if that read returns zero or less,
            // nothing is written and false is returned.
            int amount = stream.available();

            byte[] data = new byte[amount];
            if ( stream.read( data ) > 0 )
            {
                // 释放
                FileOutputStream output = new FileOutputStream( file );
                output.write( data );
                output.close();

                // ok
                Log.i( tag, String.format("[ready] create %s %d", total, file.length()) );
                return true;
            }
            else
                return false;
        }
        catch( IOException e )
        {
            // Any I/O failure, including a missing asset, is logged and reported as false;
            // readyEnviroment ignores the result.
            Log.e( tag, String.format("[ready] %s %s", total, e.toString() ) );
            return false;
        }
    }
}
