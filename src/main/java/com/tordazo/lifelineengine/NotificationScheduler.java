package com.tordazo.lifelineengine;

/**
 * Shows the story's messages as notifications at their times, while the player is away.
 */
public interface NotificationScheduler
{
    void scheduleNotification(int id, String message, long time);

    void cancelAllAlarms();

    void cancelAllNotifications();
}
