/*
 * Turns each message the engine hands on into an alarm: scheduleNotification builds a broadcast
 * PendingIntent carrying the id and text, sets it with AlarmManager and remembers it so
 * cancelAllAlarms can cancel every alarm set since the last cancel. When an alarm fires,
 * AlarmReceiver posts the text as a notification, but only while no activity is visible and the
 * inbox_notifications setting is on. The single instance holds the application context, so its
 * alarms do not depend on any activity.
 */
package com.tordazo.lifelinebase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordazo.lifelineengine.NotificationScheduler;
import com.tordazo.lifelineengine.PlayerSettings;

import java.util.ArrayList;

/**
 * Sets an alarm for each message the engine hands on; its receiver posts the message as a
 * notification while the app is not visible and inbox notifications are on.
 */
public class NotificationSchedulerPhoneImpl implements NotificationScheduler
{
    private static NotificationSchedulerPhoneImpl instance;

    private final Context context;
    /**
     * The only record of the alarms set, since AlarmManager cannot list them; cleared only by
     * cancelAllAlarms.
     */
    private final ArrayList<PendingIntent> alarms = new ArrayList<PendingIntent>();

    private NotificationSchedulerPhoneImpl(Context context)
    {
        this.context = context;
    }

    /**
     * One scheduler per application, which is one per process.
     */
    public static synchronized NotificationSchedulerPhoneImpl sharedInstance(Context context)
    {
        Context application = context.getApplicationContext();
        // A different application context gets a fresh instance, and the old instance's alarm list
        // goes with it.
        if (instance == null || instance.context != application)
            instance = new NotificationSchedulerPhoneImpl(application);
        return instance;
    }

    @Override
    public void scheduleNotification(int id, String message, long time)
    {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra("id", id)
                .putExtra("message", message);
        // The id is the request code: intents to the same receiver compare equal apart from their
        // extras, so without it all messages would share one PendingIntent. With the same id,
        // FLAG_UPDATE_CURRENT swaps in the new extras and set replaces the earlier alarm, so
        // scheduling id 3 twice leaves one alarm for id 3.
        PendingIntent alarm = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time, alarm);
        alarms.add(alarm);
    }

    @Override
    public void cancelAllAlarms()
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (PendingIntent alarm : alarms)
            alarmManager.cancel(alarm);
        alarms.clear();
    }

    @Override
    public void cancelAllNotifications()
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static class AlarmReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Checked when the alarm fires, not when it was set, so returning to the app or
            // turning the setting off silences alarms already pending.
            if (LifeLineApplication.isActivityVisible()
                    || !PlayerSettings.readBoolean(context, "inbox_notifications", false))
                return;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Needed from Android 8 on; creating a channel whose id already exists does not add a
            // second one.
            manager.createNotificationChannel(new NotificationChannel("messages",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent open = PendingIntent.getActivity(context, 0,
                    new Intent(context, StoryActivity.class), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(context, "messages")
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(intent.getStringExtra("message"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            // The engine passes the node's list index as id, so each node keeps its own
            // notification slot.
            manager.notify(intent.getIntExtra("id", 0), notification);
        }
    }
}
