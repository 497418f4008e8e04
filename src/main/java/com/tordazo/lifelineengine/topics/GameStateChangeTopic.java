package com.tordazo.lifelineengine.topics;

/**
 * A change of the game's state. Types: 0 panic level (intValue), 1 background animation (flag),
 * 3 flatline (flag), 4 game speed, 5 placement (sval).
 */
public class GameStateChangeTopic
{
    public int type;
    public boolean flag;
    public int intValue;
    public String sval;

    public GameStateChangeTopic(int type, boolean flag, int intValue, String sval)
    {
        this.type = type;
        this.flag = flag;
        this.intValue = intValue;
        this.sval = sval;
    }
}
