package com.tordazo.lifelineengine.topics;

import com.tordazo.lifelineengine.data.SequenceNode;

import java.util.ArrayList;

/**
 * Posted when the sequence grows; resetAll asks the screen to rebuild its list.
 */
public class SequenceTopic
{
    public ArrayList<SequenceNode> sequenceNodes;
    public boolean resetAll;

    public SequenceTopic(ArrayList<SequenceNode> sequenceNodes)
    {
        this.sequenceNodes = sequenceNodes;
    }
}
