/*
 * Hosts the React Native UI and, when created, binds the shared MarxAPI singleton to this activity
 * before starting the mobile ads SDK.
 */
package com.alderel.kitevpn;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.google.android.gms.ads.MobileAds;

/**
 * 主 Activity
 */

public class MainActivity extends ReactActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Every MarxAPI method dereferences the stored activity, so this call must run before any
        // of them.
        MarxAPI.Unique().Init(this);
        // 初始化 Admob SDK
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

    @Override
    protected String getMainComponentName()
    {
        return "com.alderel.kitevpn";
    }
}
