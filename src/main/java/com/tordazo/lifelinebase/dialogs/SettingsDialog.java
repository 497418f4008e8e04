/*
 * Builds one switch per entry of SETTINGS, labelled from the story's words under settings_ plus
 * the name and checked from the stored value. Each change is written back at once; music and
 * fast_forward also act immediately, while sound and inbox notifications are only stored and read
 * where they are used.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.PlayerSettings;
import com.tordazo.lifelineengine.topics.GameStateChangeTopic;

/**
 * Turns music, sound, inbox notifications and fast forward on and off. Each switch is tagged with
 * its setting.
 */
public class SettingsDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener
{
    /**
     * The switches' order and tags; each tag is both the preference key and the suffix of its
     * words key.
     */
    private static final String[] SETTINGS = {"music", "sound", "inbox_notifications", "fast_forward"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getActivity();
        EngineManager em = EngineManager.getInstance(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String setting : SETTINGS)
        {
            Switch toggle = new Switch(context);
            toggle.setTag(setting);
            toggle.setText(em.lookUpWord("settings_" + setting));
            toggle.setChecked(PlayerSettings.readBoolean(context, setting, false));
            // Attached after setChecked, so showing the stored state fires no write and starts no
            // music.
            toggle.setOnCheckedChangeListener(this);
            layout.addView(toggle);
        }
        return new AlertDialog.Builder(context).setView(layout).create();
    }

    @Override
    public void onCheckedChanged(CompoundButton toggle, boolean isChecked)
    {
        Context context = getActivity().getApplicationContext();
        String setting = (String) toggle.getTag();
        PlayerSettings.writeBoolean(context, setting, isChecked);
        // Music on restarts the last stored track, or the raw resource named default if none was
        // stored; music off releases the player; fast_forward posts a type 4 topic carrying the
        // new flag.
        if (setting.equals("music") && isChecked)
            AudioEngine.sharedInstance(context).playMusic(context, PlayerSettings.readString(context, "current_music", "default"));
        else if (setting.equals("music"))
            AudioEngine.sharedInstance(context).pauseMusic(context, true);
        else if (setting.equals("fast_forward"))
            BusProvider.getInstance().post(new GameStateChangeTopic(4, isChecked, 0, null));
    }
}
