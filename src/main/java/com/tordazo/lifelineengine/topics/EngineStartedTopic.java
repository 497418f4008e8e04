package com.tordazo.lifelineengine.topics;

/**
 * Posted each time the engine starts.
 */
public class EngineStartedTopic
{
}
