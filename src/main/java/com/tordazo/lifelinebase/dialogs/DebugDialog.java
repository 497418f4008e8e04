/*
 * Shows a text field and a jump button, with the hint and label looked up in the story's words;
 * pressing the button triggers the entered waypoint in the engine.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.tordazo.lifelineengine.EngineManager;

/**
 * Jumps the story to a named waypoint.
 */
public class DebugDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final EngineManager em = EngineManager.getInstance(getActivity());
        final EditText waypoint = new EditText(getActivity());
        waypoint.setHint(em.lookUpWord("debug_waypoint"));
        return new AlertDialog.Builder(getActivity())
                .setView(waypoint)
                .setPositiveButton(em.lookUpWord("debug_jump"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Surrounding spaces are dropped and an empty entry does nothing; an
                        // unknown name is only logged by triggerWaypoint.
                        String name = waypoint.getText().toString().trim();
                        if (name.length() > 0)
                            em.triggerWaypoint(name);
                    }
                })
                .create();
    }
}
