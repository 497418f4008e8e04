package com.tordazo.lifelinebase;

import android.content.Context;
import android.media.MediaPlayer;

import com.tordazo.lifelineengine.PlayerSettings;

/**
 * Plays the music tracks and sounds of res/raw, honouring the music and sound settings.
 */
public class AudioEngine
{
    private static AudioEngine instance;

    private final Context context;
    MediaPlayer music;
    private String track;

    private AudioEngine(Context context)
    {
        this.context = context;
    }

    /**
     * One audio engine per application, which is one per process.
     */
    public static synchronized AudioEngine sharedInstance(Context context)
    {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application)
            instance = new AudioEngine(application);
        return instance;
    }

    /**
     * Loops res/raw/name and stores it as current_music. A name with no track plays nothing.
     */
    public void playMusic(Context context, String name)
    {
        PlayerSettings.writeString(context, "current_music", name);
        if (music != null && name.equals(track))
        {
            music.start();
            return;
        }
        pauseMusic(context, true);
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        music = id == 0 ? null : MediaPlayer.create(context, id);
        if (music != null)
        {
            track = name;
            music.setLooping(true);
            music.start();
        }
    }

    /**
     * Pauses the music; release also frees the track.
     */
    public void pauseMusic(Context context, boolean release)
    {
        if (music == null)
            return;
        if (release)
        {
            music.release();
            music = null;
            track = null;
        }
        else if (music.isPlaying())
            music.pause();
    }

    public void playSound(int resId, Context context)
    {
        if (!PlayerSettings.readBoolean(context, "sound", false))
            return;
        MediaPlayer sound = MediaPlayer.create(context, resId);
        if (sound == null)
            return;
        sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer player)
            {
                player.release();
            }
        });
        sound.start();
    }

    /**
     * Plays the track that a story title names, when music is on and the track changes.
     */
    public void playMusicForWaypoint(String name, Context context)
    {
        if (PlayerSettings.readBoolean(context, "music", false) && !name.equals(track))
            playMusic(context, name);
    }
}
