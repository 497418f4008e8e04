/*
 * Tracks in one static flag whether any activity of the app is in the foreground: onCreate
 * registers the application for lifecycle callbacks, so each resume sets the flag and each pause
 * clears it, and the alarm receiver reads the flag to hold back notifications. onCreate also
 * plants Timber's debug tree.
 */
package com.tordazo.lifelinebase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import timber.log.Timber;

/**
 * The application: plants Timber's debug tree and tracks whether an activity is visible.
 */
public class LifeLineApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    /**
     * Static so code without an instance, such as the alarm receiver, can read it; false until the
     * first resume.
     */
    private static boolean activityVisible;

    public static boolean isActivityVisible()
    {
        return activityVisible;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        activityVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        activityVisible = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
