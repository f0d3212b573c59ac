/*
 * Stand-in for the ad service's entry point (an ad service is not rebuilt here): starts nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
