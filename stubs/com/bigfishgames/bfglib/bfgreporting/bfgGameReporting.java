// Stand-in for Big Fish's reporting service, which is not served: placements are logged, not sent.
package com.bigfishgames.bfglib.bfgreporting;

import android.util.Log;

public class bfgGameReporting
{
    private static final bfgGameReporting INSTANCE = new bfgGameReporting();

    public static bfgGameReporting sharedInstance()
    {
        return INSTANCE;
    }

    public void logCustomPlacement(String placement)
    {
        Log.i("bfgGameReporting", "placement " + placement);
    }
}
