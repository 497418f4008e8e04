package com.tordazo.lifelineengine;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one bus that carries the engine's topics. Timers post from other threads, so any thread may
 * post.
 */
public class BusProvider
{
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance()
    {
        return BUS;
    }
}
