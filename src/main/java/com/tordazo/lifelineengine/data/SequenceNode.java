package com.tordazo.lifelineengine.data;

/**
 * One node of the story's sequence: a message, a title or a game state change, available from a
 * time in milliseconds since the epoch.
 */
public class SequenceNode
{
    public static final int TYPE_SPINNER = 100;

    private final int type;
    private final String value;
    private final long availableTime;

    public SequenceNode(int type, String value, long availableTime)
    {
        this.type = type;
        this.value = value;
        this.availableTime = availableTime;
    }

    public static SequenceNode createSpinnerNode()
    {
        return new SequenceNode(TYPE_SPINNER, "", 0);
    }

    public int getType()
    {
        return type;
    }

    public long getAvailableTime()
    {
        return availableTime;
    }

    public String getProcessedValue()
    {
        return value;
    }
}
