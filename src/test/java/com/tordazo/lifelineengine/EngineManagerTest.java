/*
 * Checks that triggering a waypoint yields a timed sequence, and that a second engine started the
 * same way rebuilds each node's time and value identically after the static singleton is cleared
 * by reflection.
 */
package com.tordazo.lifelineengine;

import static org.junit.Assert.*;

import android.content.Context;

import com.tordazo.lifelinebase.NotificationSchedulerPhoneImpl;
import com.tordazo.lifelineengine.data.SequenceNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Robolectric supplies the application Context used by getInstance and the scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineManagerTest
{
    @Test
    public void waypointsAreTimedAndRebuiltTheSameAfterARestart() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        EngineManager em = EngineManager.getInstance(app);
        em.start(NotificationSchedulerPhoneImpl.sharedInstance(app));
        em.triggerWaypoint("Start");
        em.triggerWaypoint("Nowhere"); // unknown: changes nothing
        List<SequenceNode> sequence = em.getSequence();
        assertEquals(11, sequence.size());
        // Differences are compared, so the check holds whatever absolute time node 0 gets.
        assertEquals(2000, sequence.get(1).getAvailableTime() - sequence.get(0).getAvailableTime());
        assertEquals(3000, sequence.get(2).getAvailableTime() - sequence.get(1).getAvailableTime());

        Field instance = EngineManager.class.getDeclaredField("instance"); // a new process
        instance.setAccessible(true);
        // The first null is the target object, as the field is static; the second is the value
        // written.
        instance.set(null, null);
        EngineManager restarted = EngineManager.getInstance(app);
        restarted.start(NotificationSchedulerPhoneImpl.sharedInstance(app));
        for (int i = 0; i < sequence.size(); i++)
        {
            // Indexing by the first list means a shorter restarted sequence fails with an index
            // error.
            assertEquals(sequence.get(i).getAvailableTime(), restarted.getSequence().get(i).getAvailableTime());
            assertEquals(sequence.get(i).getProcessedValue(), restarted.getSequence().get(i).getProcessedValue());
        }
    }
}
