/*
 * Robolectric tests that drive StoryActivity together with the real engine, audio, settings,
 * notification and dialog code. Each test gets a fresh application, and the singletons rebuild
 * themselves when the application context changes, so engine and scheduler state start anew per
 * test. launch skips the first-run flow, idle lets wall-clock node times pass and runs the main
 * looper's delayed work, and answer clicks a dialog button and runs what it posted.
 */
package com.tordazo.lifelinebase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.PlayerSettings;
import com.tordazo.lifelineengine.data.SequenceNode;
import com.tordazo.lifelineengine.topics.GameStateChangeTopic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest
{
    private ActivityController<StoryActivity> controller;

    private Context app()
    {
        // A fresh application per test, which makes each getInstance and sharedInstance build a
        // new singleton.
        return RuntimeEnvironment.getApplication();
    }

    private StoryActivity launch()
    {
        // Marks the first run as done so the activity starts without the first-run defaults and
        // start prompt.
        PlayerSettings.writeBoolean(app(), "first_run", false);
        controller = Robolectric.buildActivity(StoryActivity.class).setup();
        return controller.get();
    }

    @After
    public void pause()
    {
        if (controller != null)
            controller.pause();
    }

    private static void idle(long millis) throws InterruptedException
    {
        // The looper clock is then advanced a further 500 ms so delayed runs posted for these
        // wall-clock times come due.
        Thread.sleep(millis); // node times are wall clock times
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 500));
    }

    private static String text(StoryActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<Object> rows(StoryActivity activity)
    {
        List<Object> rows = new ArrayList<Object>();
        // uiSequence is the activity's list of shown rows; spinner nodes become the word spinner
        // so rows compare as strings.
        for (SequenceNode node : activity.uiSequence)
            rows.add(node.getType() == SequenceNode.TYPE_SPINNER ? "spinner" : node.getProcessedValue());
        return rows;
    }

    private static int pulseAnimation(StoryActivity activity)
    {
        // The drawable resource the panic animation's background was created from, which tells the
        // animations apart.
        return shadowOf(activity.findViewById(R.id.panic_animation).getBackground()).getCreatedFromResId();
    }

    private static void answer(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunWritesDefaultsThenPromptsAndStartsTheStory() throws Exception
    {
        // Built without launch, so first_run is unset and the first-run path runs.
        controller = Robolectric.buildActivity(StoryActivity.class).setup();
        assertTrue(PlayerSettings.readBoolean(app(), "music", false));
        assertFalse(PlayerSettings.readBoolean(app(), "fast_forward", true));
        idle(1000); // the loading animation: two frames of 300 ms
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("start_game_dialog"));
        // After the negative answer, inbox notifications are off, first_run is cleared and the
        // story has begun with 11 nodes.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(PlayerSettings.readBoolean(app(), "inbox_notifications", true));
        assertFalse(PlayerSettings.readBoolean(app(), "first_run", true));
        assertEquals(11, EngineManager.getInstance(app()).getSequence().size());
    }

    @Test
    @Config(qualifiers = "land") // no loading animation
    public void returningStartShowsTheStorySoFar() throws Exception
    {
        // Triggers Start at fast speed before any activity exists, so all its nodes share one time
        // and are due after a short idle.
        PlayerSettings.writeBoolean(app(), "fast_forward", true);
        EngineManager em = EngineManager.getInstance(app());
        em.start(NotificationSchedulerPhoneImpl.sharedInstance(app()));
        em.triggerWaypoint("Start");
        idle(10);
        controller = Robolectric.buildActivity(StoryActivity.class).setup(); // first_run still set
        StoryActivity activity = controller.get();
        assertFalse(PlayerSettings.readBoolean(app(), "first_run", true));
        assertEquals("normal", activity.gamespeed); // first run's default
        // The pulse label reflects state nodes applied before the activity started.
        assertEquals("116", text(activity, R.id.header_pulse_label));
        assertEquals(4, rows(activity).size());
        assertEquals("Hello? Is anyone out there?", rows(activity).get(0));
    }

    @Test
    public void storyListShowsDueMessagesAndASpinnerForTheNextOne() throws Exception
    {
        StoryActivity activity = launch();
        EngineManager.getInstance(app()).triggerWaypoint("Start");
        // Right after the trigger nothing is due, so only the spinner for the next message shows;
        // 2100 ms later the first message has arrived and the spinner sits below it.
        assertEquals("[spinner]", rows(activity).toString());
        idle(2100);
        assertEquals("[Hello? Is anyone out there?, spinner]", rows(activity).toString());
    }

    @Test
    public void musicFollowsTheStoryAndTheActivity() throws Exception
    {
        final List<DataSource> sources = new ArrayList<DataSource>();
        // Records every data source a MediaPlayer opens and gives each a 1000 ms length, so raw
        // resources can play and the tap sound can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        PlayerSettings.writeBoolean(app(), "music", true);
        PlayerSettings.writeBoolean(app(), "sound", true);
        StoryActivity activity = launch();
        EngineManager.getInstance(app()).triggerWaypoint("Start");
        AudioEngine audio = AudioEngine.sharedInstance(app());
        // Triggering Start with music on stores music_start as current_music and plays it.
        assertEquals("music_start", PlayerSettings.readString(app(), "current_music", null));
        assertTrue(audio.music.isPlaying());
        // Pausing the activity pauses the music, and resuming starts the same player again.
        controller.pause();
        assertFalse(audio.music.isPlaying());
        controller.resume();
        assertTrue(audio.music.isPlaying());
        activity.findViewById(R.id.settings_btn).performClick();
        // The settings button plays button_tap, shown by its android.resource URI among the opened
        // sources.
        assertTrue(sources.contains(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + R.raw.button_tap)));
    }

    @Test
    public void pulseHeaderFollowsPanicAndFlatline()
    {
        StoryActivity activity = launch();
        // Posts topics straight on the bus, as the engine would, without running the story.
        BusProvider.getInstance().post(new GameStateChangeTopic(0, false, 12, null));
        assertEquals("228", text(activity, R.id.header_pulse_label));
        assertEquals(R.drawable.animation_panic10, pulseAnimation(activity));
        BusProvider.getInstance().post(new GameStateChangeTopic(3, true, 0, null));
        assertEquals("0", text(activity, R.id.header_pulse_label));
        assertEquals(R.drawable.animation_panic_flatline_intro, pulseAnimation(activity));
        // 4400 ms of looper time lets the flatline intro give way to its loop; ending the flatline
        // brings a pulse back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4400));
        assertEquals(R.drawable.animation_panic_flatline_loop, pulseAnimation(activity));
        BusProvider.getInstance().post(new GameStateChangeTopic(3, false, 0, null));
        assertEquals("102", text(activity, R.id.header_pulse_label));
    }

    @Test
    public void skullBackgroundAndInhibitorFollowTheBackgroundAnimation()
    {
        StoryActivity activity = launch();
        assertEquals("PULSE", text(activity, R.id.header_pulse_title));
        assertEquals("INHIBITOR", text(activity, R.id.header_inhibitor_title));
        assertEquals("ACTIVE", text(activity, R.id.header_inhibitor_label));
        // Background animation on shows the skull layout and marks the inhibitor inactive; off
        // marks it active again.
        BusProvider.getInstance().post(new GameStateChangeTopic(1, true, 0, null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background_skull_layout).getVisibility());
        assertEquals("INACTIVE", text(activity, R.id.header_inhibitor_label));
        BusProvider.getInstance().post(new GameStateChangeTopic(1, false, 0, null));
        assertEquals("ACTIVE", text(activity, R.id.header_inhibitor_label));
    }

    @Test
    public void fastSpeedBringsMessagesWithoutDelays() throws Exception
    {
        StoryActivity activity = launch();
        assertEquals("normal", activity.gamespeed);
        PlayerSettings.writeBoolean(app(), "fast_forward", true);
        // Writing the flag before posting type 4 mirrors the settings dialog, which writes then
        // posts; the screen's gamespeed follows the topic.
        BusProvider.getInstance().post(new GameStateChangeTopic(4, true, 0, null));
        assertEquals("fast", activity.gamespeed);
        EngineManager.getInstance(app()).triggerWaypoint("Start");
        // At fast speed the Start nodes are due at once, so a 10 ms idle shows 4 rows.
        idle(10);
        assertEquals(4, rows(activity).size());
    }

    @Test
    public void placementsAreReportedOnlyAtNormalSpeed()
    {
        launch();
        // Placements reach the bfgGameReporting log tag only while fast_forward is off; the second
        // is posted after turning it on.
        BusProvider.getInstance().post(new GameStateChangeTopic(5, false, 0, "normal_placement"));
        PlayerSettings.writeBoolean(app(), "fast_forward", true);
        BusProvider.getInstance().post(new GameStateChangeTopic(5, false, 0, "fast_placement"));
        String log = ShadowLog.getLogsForTag("bfgGameReporting").toString();
        assertTrue(log.contains("normal_placement"));
        assertFalse(log.contains("fast_placement"));
    }

    @Test
    public void settingsAreStoredAndTakeEffect()
    {
        StoryActivity activity = launch();
        activity.findViewById(R.id.settings_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String setting : new String[] {"music", "sound", "inbox_notifications", "fast_forward"})
        {
            // Each switch is found by its setting tag and clicked once, turning its stored value
            // from false to true; the fast_forward click also posts the speed change.
            view.findViewWithTag(setting).performClick();
            assertTrue(setting, PlayerSettings.readBoolean(app(), setting, false));
        }
        assertEquals("fast", activity.gamespeed);
    }

    @Test
    public void debugDialogJumpsToAWaypoint()
    {
        // The flag is read during launch to show the debug button, then reset so later tests start
        // without it.
        StoryActivity.debug = true;
        StoryActivity activity = launch();
        StoryActivity.debug = false;
        View button = activity.findViewById(R.id.debug_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's custom view holds the EditText; jumping to Escape queues its 3 nodes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("Escape");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, EngineManager.getInstance(app()).getSequence().size());
    }

    @Test
    public void notificationsShowWhileAwayAndClearOnReturn() throws Exception
    {
        PlayerSettings.writeBoolean(app(), "inbox_notifications", true);
        launch();
        EngineManager.getInstance(app()).triggerWaypoint("Start");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // One alarm for each future type 2 node of Start.
        assertEquals(4, alarms.getScheduledAlarms().size());
        // The first alarm fires while the activity is visible, so the receiver posts nothing.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size()); // visible
        // Once paused, the next alarm's message does become a notification.
        controller.pause();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The hatch sealed behind me. The lights are red.",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        // Resuming clears the shown notifications, and the alarm count is back to 4.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(4, alarms.getScheduledAlarms().size()); // handed on again
    }

    @Test
    @Config(qualifiers = "land")
    public void storagePermissionIsAskedInLandscapeWithOneRetry()
    {
        StoryActivity activity = launch();
        // Idles 10 s of looper time before checking the request with code 101.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A first denial asks once more; a second denial makes no new request, so the last request
        // stays the same object.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, denied);
        ShadowActivity.PermissionsRequest retry = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(request, retry);
        activity.onRequestPermissionsResult(101, request.requestedPermissions, denied);
        assertSame(retry, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void phonesAreLockedToPortraitAndTabletsFollowTheSensor()
    {
        // Phones get sensor portrait; with sw600dp qualifiers the next launch leaves orientation
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, launch().getRequestedOrientation());
        controller.pause();
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launch().getRequestedOrientation());
    }
}
