/*
 * Stand-in for the AdMob SDK: an ad service is not rebuilt here. It shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds
{
    /**
     * This only logs; AdMob's initializes the ad SDK.
     */
    public static void initialize( Context context, String applicationCode )
    {
        Log.i( "[admob]", String.format("initialize %s (stand-in, no ads)", applicationCode) );
    }
}
