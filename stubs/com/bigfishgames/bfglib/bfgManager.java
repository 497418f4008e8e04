// Stand-in for Big Fish's SDK, which is not served: it only logs that the SDK was set up.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class bfgManager
{
    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState)
    {
        Log.d("bfgManager", "initializeWithActivity " + activity.getClass().getSimpleName());
    }

    public static void activityCreated(Activity activity)
    {
        Log.d("bfgManager", "activityCreated " + activity.getClass().getSimpleName());
    }
}
