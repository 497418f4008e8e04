/*
 * Loads story.json once and turns triggered waypoints into a sequence of timed nodes.
 * triggerWaypoint appends a waypoint's nodes after the last node's time, saves the trigger to
 * progress, schedules notifications for future nodes and applies due ones; start replays the saved
 * triggers once with their stored times and speed, so the same sequence comes back. applyDueNodes
 * walks the sequence with the appliedNodes cursor on a main-thread handler, updating panicLevel
 * and backgroundAnimationActive and posting GameStateChangeTopics, then waits for the next future
 * node.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordazo.lifelineengine.data.SequenceNode;
import com.tordazo.lifelineengine.topics.EngineStartedTopic;
import com.tordazo.lifelineengine.topics.GameStateChangeTopic;
import com.tordazo.lifelineengine.topics.SequenceTopic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Plays the story of assets/story.json: each triggered waypoint appends its nodes to the sequence,
 * each at the previous one's time plus its delay, and game state nodes are applied when their
 * time comes. Progress is saved as the list of triggers, so a restart rebuilds the same sequence.
 */
public class EngineManager
{
    private static EngineManager instance;

    public int panicLevel;
    public boolean backgroundAnimationActive;

    private final Context context;
    private final JSONObject words;
    private final JSONObject waypoints;
    private final ArrayList<SequenceNode> sequence = new ArrayList<SequenceNode>();
    /**
     * Every successful trigger as [name, time, fast], stored under the progress key after each
     * change.
     */
    private JSONArray progress = new JSONArray();
    private NotificationScheduler scheduler;
    private boolean started;
    /**
     * Index of the first node not yet applied; it only grows, so each node is applied once.
     */
    private int appliedNodes;
    /**
     * Main-looper handler, so delayed applies and scheduling run on the UI thread whatever thread
     * queued them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable applyTask = new Runnable()
    {
        @Override
        public void run()
        {
            applyDueNodes(true);
        }
    };

    private final Runnable scheduleTask = new Runnable()
    {
        @Override
        public void run()
        {
            scheduleNotifications();
        }
    };

    private EngineManager(Context context)
    {
        this.context = context;
        try
        {
            InputStream in = context.getAssets().open("story.json");
            // The \A delimiter makes next return the whole stream as one token; an empty file
            // makes next throw, which is wrapped below like any read or parse error.
            JSONObject story = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            words = story.getJSONObject("words");
            waypoints = story.getJSONObject("waypoints");
        } catch (Exception e)
        {
            throw new IllegalStateException("story.json cannot be read", e);
        }
    }

    /**
     * One engine per application, which is one per process.
     */
    public static synchronized EngineManager getInstance(Context context)
    {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application)
            instance = new EngineManager(application);
        return instance;
    }

    public void start(NotificationScheduler scheduler)
    {
        this.scheduler = scheduler;
        // Restoration runs once per engine; later calls only swap the scheduler, reschedule and
        // post the started topic.
        if (!started)
        {
            started = true;
            try
            {
                progress = new JSONArray(PlayerSettings.readString(context, "progress", "[]"));
                for (int i = 0; i < progress.length(); i++)
                {
                    JSONArray trigger = progress.getJSONArray(i);
                    // Stored times and speed are replayed as they were, so a trigger made at fast
                    // speed stays free of delays even if the setting has changed since.
                    appendWaypoint(trigger.getString(0), trigger.getLong(1), trigger.getBoolean(2));
                }
            } catch (JSONException e)
            {
                // Triggers read before the bad entry stay in the sequence; the rest are skipped.
                Log.e("EngineManager", "Saved progress cannot be read", e);
            }
            // Nodes that are past were applied before the restart: restore their state quietly.
            applyDueNodes(false);
        }
        // Handed on after the caller has cancelled the alarms of its last visit.
        handler.post(scheduleTask);
        BusProvider.getInstance().post(new EngineStartedTopic());
    }

    public boolean isBridgeStarted()
    {
        return started;
    }

    public List<SequenceNode> getSequence()
    {
        return sequence;
    }

    public List<SequenceNode> getSequenceIndex(int count)
    {
        // A copy of at most count leading nodes; count 10 on a 4-node sequence gives all 4.
        return new ArrayList<SequenceNode>(sequence.subList(0, Math.min(count, sequence.size())));
    }

    public String lookUpWord(String key)
    {
        return words.optString(key, null);
    }

    public String getGameSpeed()
    {
        return PlayerSettings.readBoolean(context, "fast_forward", false) ? "fast" : "normal";
    }

    public void triggerWaypoint(String name)
    {
        long time = System.currentTimeMillis();
        if (!sequence.isEmpty())
            time = Math.max(time, sequence.get(sequence.size() - 1).getAvailableTime());
        boolean fast = getGameSpeed().equals("fast");
        // An unknown name changes nothing: no nodes, no saved trigger, no topic.
        if (!appendWaypoint(name, time, fast))
        {
            Log.w("EngineManager", "Unknown waypoint " + name);
            return;
        }
        progress.put(new JSONArray().put(name).put(time).put(fast));
        PlayerSettings.writeString(context, "progress", progress.toString());
        scheduleNotifications();
        applyDueNodes(true);
        // A copy, so subscribers hold a snapshot that later appends do not change.
        BusProvider.getInstance().post(new SequenceTopic(new ArrayList<SequenceNode>(sequence)));
    }

    private boolean appendWaypoint(String name, long time, boolean fast)
    {
        JSONArray nodes = waypoints.optJSONArray(name);
        if (nodes == null)
            return false;
        for (int i = 0; i < nodes.length(); i++)
        {
            JSONObject node = nodes.optJSONObject(i);
            // Delays add up node by node, a missing delay counting as 0; at fast speed every node
            // of the waypoint shares the start time.
            if (!fast)
                time += node.optLong("delay");
            sequence.add(new SequenceNode(node.optInt("type"), node.optString("value"), time));
        }
        return true;
    }

    private void scheduleNotifications()
    {
        long now = System.currentTimeMillis();
        for (int i = 0; i < sequence.size(); i++)
        {
            SequenceNode node = sequence.get(i);
            // Only type 2 nodes still in the future get an alarm; the list index is the id, so
            // scheduling again replaces rather than duplicates.
            if (node.getType() == 2 && node.getAvailableTime() > now)
                scheduler.scheduleNotification(i, node.getProcessedValue(), node.getAvailableTime());
        }
    }

    /**
     * Applies the game state nodes whose time has come, in order, and waits for the next one.
     */
    private void applyDueNodes(boolean post)
    {
        // Dropping any queued run keeps at most one applyTask pending.
        handler.removeCallbacks(applyTask);
        long now = System.currentTimeMillis();
        while (appliedNodes < sequence.size())
        {
            SequenceNode node = sequence.get(appliedNodes);
            // Nodes go strictly in list order, so the loop stops at the first future node and
            // waits exactly until its time; with times now-100 and now+500, the first is applied
            // and applyTask runs again in 500 ms.
            if (node.getAvailableTime() > now)
            {
                handler.postDelayed(applyTask, node.getAvailableTime() - now);
                return;
            }
            appliedNodes++;
            // Node types other than 15, 16, 17 and 19 are passed over with no state change or
            // topic.
            GameStateChangeTopic topic = null;
            String value = node.getProcessedValue();
            switch (node.getType())
            {
                case 15:
                    panicLevel = Integer.parseInt(value);
                    topic = new GameStateChangeTopic(0, false, panicLevel, value);
                    break;
                case 16:
                    backgroundAnimationActive = Boolean.parseBoolean(value);
                    topic = new GameStateChangeTopic(1, backgroundAnimationActive, 0, value);
                    break;
                case 17:
                    topic = new GameStateChangeTopic(3, Boolean.parseBoolean(value), 0, value);
                    break;
                case 19:
                    topic = new GameStateChangeTopic(5, false, 0, value);
                    break;
            }
            // With post false, as during restore, the state fields are updated but nothing is
            // announced.
            if (post && topic != null)
                BusProvider.getInstance().post(topic);
        }
    }
}
