/*
 * Runs the VPN as an Android VpnService driven entirely by action Intents. The settings actions
 * store credentials, relay server and routing mode as options on one packet Stack. Connect builds
 * the tunnel interface and hands its descriptor plus that Stack to a Transmission thread.
 * Disconnect closes the descriptor and kills the service process. The Stack is created once per
 * service instance, so options set before connect are already on the object the worker uses, and
 * options set later go to that same object.
 */
package com.alderel.kitevpn;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import cxcli.Stack;

import java.io.IOException;

/**
 * vpn 服务后台
 *
 */

public class MarxService extends VpnService
{
    // CONST
    public static final String ACTION_CONNECT = "action.connect";
    /**
     * These action strings must match the ones MarxAPI puts on its Intents, because onStartCommand
     * switches on them.
     */
    public static final String ACTION_DISCONNECT = "action.disconnect";
    public static final String ACTION_SET_TOKEN = "action.set.token";
    public static final String ACTION_SET_HIVE = "action.set.hive";
    public static final String ACTION_SET_FORCE_ROUTING = "action.set.force.routing";
    // STATIC
    protected static final String tag = "[marx][service]";
    // INSTANCE
    private boolean Alive = false;
    /**
     * Worker thread running Transmission; connect creates and starts it.
     */
    private Thread mThread = null;
    /**
     * Tunnel descriptor returned by establish; disconnect closes it and sets it back to null.
     */
    private ParcelFileDescriptor mPFD = null;
    /**
     * One Stack shared by every settings action and the worker thread, so options build up across
     * separate Intents.
     */
    private Stack mPKT = new Stack();
    // TEMP
    private String mIP = ""; // 代理服务器 ip
    private String mHost = ""; // 代理服务器域名

    @Override
    public void onCreate()
    {
        super.onCreate();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Dispatches on the Intent action. A null Intent, which the system can pass when it restarts a
     * started service, skips all work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // check intent null
        if (intent != null) {

            // Any exception is caught and dropped here, including the NullPointerException that a
            // switch on a null action string raises, so one malformed Intent does not end the
            // service.
            try
            {
                // switch action
                switch (intent.getAction()) {
                    case MarxService.ACTION_CONNECT:
                        connect();
                        break;
                    case MarxService.ACTION_DISCONNECT:
                        Log.i(tag, "diconnect");
                        disconnect();
                        break;
                    // 设置 token
                    case MarxService.ACTION_SET_TOKEN:
                        // 获取数据
                        String app = intent.getStringExtra("app");
                        String uid = intent.getStringExtra("uid");
                        // The token is read and passed to the Stack, but the log line below prints
                        // only app, uid and device.
                        String token = intent.getStringExtra("token");
                        String device = intent.getStringExtra("device");
                        String version = intent.getStringExtra("version");
                        // 打印调试
                        Log.i(tag, String.format("[set_token] app=%s uid=%s device=%s\n", app, uid, device));
                        // 令牌设置
                        mPKT.option("App", app);
                        mPKT.option("UID", uid);
                        mPKT.option("Token", token);
                        mPKT.option("Device", device);
                        mPKT.option("Version", version);
                        break;
                    // 设置中转
                    case MarxService.ACTION_SET_HIVE:
                        // 获取数据
                        mIP = intent.getStringExtra("ip");
                        // Stored in fields as well as pushed to the Stack as the Hive and HiveIP
                        // options below.
                        mHost = intent.getStringExtra("host");
                        // 打印调试
                        Log.i(tag, String.format("[set_hive] ip=%s host=%s\n", mIP, mHost));
                        // 中转服务器
                        mPKT.option("Hive", mHost);
                        mPKT.option("HiveIP", mIP);
                        break;
                     // 设置强制所有翻墙代理通过 hive 服务器
                     case MarxService.ACTION_SET_FORCE_ROUTING:
                        // 获取数据
                         boolean state= intent.getBooleanExtra("state", false);
                         if(state){
                             mPKT.option("ForceRouting", "on");
                         }else{
                             mPKT.option("ForceRouting", "off");
                         }
                        // 打印调试
                        Log.i(tag, String.format("[set_force] %b\n", state));
                        break;
                    default:
                        break;
                }
            }
            catch ( Exception e ) {
            }
        }

        // Returns the restart mode from the Service default implementation.
        return super.onStartCommand(intent, flags, startId);
    }

    // disallowPackage 排除不走 vpn 的应用
    protected void disallowPackage(VpnService.Builder builder){
        // Each call here goes through the addDisallowedApplication override in connect, which
        // catches NameNotFoundException for each package. So an app that is not installed is
        // skipped and the rest of the list is still applied.
        try {
            // 微信
            builder.addDisallowedApplication("com.tencent.mm");
            // 手机 QQ
            builder.addDisallowedApplication("com.tencent.mobileqq");
            // 钉钉
            builder.addDisallowedApplication("com.alibaba.android.rimet");
            // 支付 宝
            builder.addDisallowedApplication("com.eg.android.AlipayGphone");
            // 知 乎
            builder.addDisallowedApplication("com.zhihu.android");
            // 新浪微博
            builder.addDisallowedApplication("com.sina.weibo");
            // 网易新闻
            builder.addDisallowedApplication("com.netease.newsreader.activity");
            builder.addDisallowedApplication("com.ss.android.article.news");
            // 视频
            builder.addDisallowedApplication("com.youku.phone");
            // 爱奇艺视频
            builder.addDisallowedApplication("com.qiyi.video");
            // 腾讯视频
            builder.addDisallowedApplication("com.tencent.qqlive");
            // 虎牙直播 + 快手
            builder.addDisallowedApplication("com.duowan.kiwi");
            builder.addDisallowedApplication("com.smile.gifmaker");
            // 抖音短视频
            builder.addDisallowedApplication("com.ss.android.ugc.aweme");
            // 携程
            builder.addDisallowedApplication("ctrip.android.view");
            // 艺龙
            builder.addDisallowedApplication("com.dp.android.elong");
            // 用车
            builder.addDisallowedApplication("com.yongche.android");
            // 滴滴打车
            builder.addDisallowedApplication("com.sdu.didi.psnger");
            // 百度地图
            builder.addDisallowedApplication("com.baidu.BaiduMap");
            // 高德地图
            builder.addDisallowedApplication("com.autonavi.minimap");
            // 招商银行
            builder.addDisallowedApplication("com.cmbchina.ccd.pluto.cmbActivity");
            // 中国银行
            builder.addDisallowedApplication("com.chinamworld.bocmbci");
            // 交通银行
            builder.addDisallowedApplication("com.bankcomm.Bankcomm");
            // 中国建设银行
            builder.addDisallowedApplication("com.chinamworld.main");
            // 中国农业银行
            builder.addDisallowedApplication("com.android.bankabc");
            // 中国工商银行
            builder.addDisallowedApplication("com.icbc");
            builder.addDisallowedApplication("com.android.bankabc");
            builder.addDisallowedApplication("com.android.bankabc");
            // 闲鱼
            builder.addDisallowedApplication("com.taobao.idlefish");
            // 苏宁
            builder.addDisallowedApplication("com.suning.mobile.ebuy");
            // 天猫
            builder.addDisallowedApplication("com.tmall.wireless");
            // 淘宝
            builder.addDisallowedApplication("com.taobao.taobao");
            // 京东
            builder.addDisallowedApplication("com.jingdong.app.mall");
            // 大众点评
            builder.addDisallowedApplication("com.dianping.v1");
            // 美团
            builder.addDisallowedApplication("com.sankuai.meituan.takeoutnew");
            // QQ音乐
            builder.addDisallowedApplication("com.tencent.qqmusic");
            // 网易云音乐
            builder.addDisallowedApplication("com.netease.cloudmusic");
            // 王者荣耀
            builder.addDisallowedApplication("com.tencent.tmgp.sgame");
            // 迷你世界
            builder.addDisallowedApplication("com.minitech.miniworld");
            // 网易游戏
            builder.addDisallowedApplication("com.netease.mc.aligames");
        }catch (PackageManager.NameNotFoundException e){
            Log.w( tag, e );
        }
    }

    /**
     * connect
     */
    protected void connect() {

        // check ...
        if ( Alive )
        {
            // A second connect while Alive is true returns without building another interface or
            // starting another worker thread.
            Log.i(tag, "service is running" );
            return ;
        }
        try
        {
            // vpn builder
            VpnService.Builder builder = new VpnService.Builder()
            {
                // 未安装的应用跳过, 不中断其余应用的排除
                @Override
                public VpnService.Builder addDisallowedApplication( String packageName )
                {
                    // Returning this on failure keeps the builder usable for the next exclusion
                    // after a skipped package.
                    try
                    {
                        return super.addDisallowedApplication( packageName );
                    }
                    catch( PackageManager.NameNotFoundException e )
                    {
                        Log.w( tag, e );
                        return this;
                    }
                }
            };
            // Session name that the system shows for this VPN connection.
            builder.setSession("\u98ce\u7b5dVPN");
            // options
            builder.setMtu(1500);
            // In blocking mode, reads on the tunnel descriptor wait for packets instead of
            // returning at once.
            builder.setBlocking(true);
            builder.allowFamily(OsConstants.AF_INET);
            builder.addDnsServer("119.29.29.29");
            // A prefix length of 0 sends every IPv4 destination into the tunnel, except traffic
            // from excluded apps.
            builder.addRoute("0.0.0.0", 0);
            // A prefix length of 24 gives the tunnel interface a 256-address subnet.
            builder.addAddress("10.10.10.1", 24);
            // Keeps this app's own traffic out of the tunnel, so sockets opened by this process go
            // around it rather than looping back through it.
            builder.addDisallowedApplication(getPackageName());

            // The exclusion list must be added before establish, because the builder applies its
            // settings only when the interface is created.
            disallowPackage(builder);
            // vpn descriptor
            mPFD = builder.establish();
            // thread to wrok
            mThread = new Thread( new Transmission( this, mPFD, mPKT ) );
            // The worker receives the live Stack, so options set after this point still reach it.
            // Access must have obtained consent beforehand, since establish returns null without
            // it.
            mThread.start();
            // bool
            Alive = true;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            Log.w( tag, e );
        }

        // ok
        Log.i(tag, String.format("connect %s", this.getPackageName() ) );
    }

    /**
     * Kills the first running process named after the package plus ".MarxService". If the service
     * shares the main process, no name matches and nothing is killed.
     */
    private void killServiceProcess(){
        // Get the task list
        ActivityManager manager = (ActivityManager)getSystemService( ACTIVITY_SERVICE );
        for(ActivityManager.RunningAppProcessInfo pro:manager.getRunningAppProcesses()){
            if(pro.processName.equals(getPackageName() + ".MarxService")){
                android.os.Process.killProcess(pro.pid);
                break;
            }
        }
    }

    /**
     * disconnect
     */
    protected void disconnect()
    {
        try
        {
            // mPFD is null when no tunnel was established, so a disconnect before any connect only
            // resets the state below.
            if ( null != mPFD )
            {
                mPFD.close();
                mPFD = null;
            }
        }
        catch( IOException e )
        {

        }

        // status
        Alive = false;
        // Removes any foreground notification; this has no effect if the service never called
        // startForeground.
        stopForeground(true);
        // 结束已经开启的服务
        killServiceProcess();
    }
}
