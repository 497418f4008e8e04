/*
 * Runs the main story screen, which shows the engine's message sequence in a list, a header with a
 * pulse readout and a panic animation, and an optional pulsing background layer. Lifecycle
 * callbacks set up views and first-run defaults, and attach the activity to the event bus while it
 * is resumed. Engine events arrive through the bus handlers, which rebuild the visible sequence
 * and update the header and animations. getCurrentSequence turns the engine's timed nodes into
 * what may be shown now, and schedules its own re-run for the next pending node. On a first run in
 * portrait, a loading animation leads into a notification prompt whose answer clears the first-run
 * flag and starts the story.
 */
package com.tordazo.lifelinebase;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigfishgames.bfglib.bfgActivity;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.squareup.otto.Subscribe;
import com.sthh.utils.STApi;
import com.tordazo.lifelinebase.dialogs.DebugDialog;
import com.tordazo.lifelinebase.dialogs.GenericDialog;
import com.tordazo.lifelinebase.dialogs.SettingsDialog;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.PlayerSettings;
import com.tordazo.lifelineengine.data.SequenceNode;
import com.tordazo.lifelineengine.topics.EngineStartedTopic;
import com.tordazo.lifelineengine.topics.GameStateChangeTopic;
import com.tordazo.lifelineengine.topics.SequenceTopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class StoryActivity extends bfgActivity
{

    /**
     * Adapter bound to uiSequence; updateUI edits that list in place and then calls
     * notifyDataSetChanged, so the list object must never be replaced.
     */
    private RecyclerView.Adapter mAdapter;
    @Bind(R.id.my_recycler_view)
    RecyclerView mRecyclerView;

    /**
     * Nodes currently displayed, possibly ending in a spinner placeholder; rebuilt by updateUI
     * from the output of getCurrentSequence.
     */
    List<SequenceNode> uiSequence;
    /**
     * Engine game speed, set when the engine starts and lowercased on speed-change events;
     * compared case-insensitively with "normal".
     */
    String gamespeed;

    /**
     * Last clamped level passed to startPulseAnimation, in the range -2 to 10, so onResume can
     * restore the same pulse animation.
     */
    int panicLevel = 0;
    /**
     * Counts permission-dialog results since the last delayed check, capping the prompts at two
     * per check.
     */
    int permissionRequestCount;
    /**
     * Last requested background state, so doBackgroundAnimation can ignore repeated requests for
     * the same state.
     */
    boolean skullShown;
    /**
     * Timer that ends the loading animation; kept in a field so onDestroy can cancel it.
     */
    Timer loadingTimer;
    /**
     * When true, onResume makes the debug button visible.
     */
    public static boolean debug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Library hooks run before the content view is set; bfgManager gets the saved state so it
        // can restore its own state.
        STApi.onCreate(this);

        if(!getResources().getBoolean(R.bool.is_tablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        bfgManager.initializeWithActivity(this, savedInstanceState);
        bfgManager.activityCreated(this);

        setContentView(R.layout.activity_story);
        // Binding must follow setContentView, because mRecyclerView is looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        uiSequence = new ArrayList<SequenceNode>();
        mAdapter = new SequenceNodeRecyclerViewAdapter(this, uiSequence);
        mRecyclerView.setAdapter(mAdapter);

        // Set defaults and show loading animation on first run
        if(PlayerSettings.readBoolean(getApplicationContext(),
                "first_run",
                true))
        {
            // These defaults are written only while first_run is still true; the flag itself is
            // cleared later, in EngineStarted or in the notification prompt callback.
            PlayerSettings.writeBoolean(getApplicationContext(), "music", true);
            PlayerSettings.writeBoolean(getApplicationContext(), "sound", true);
            PlayerSettings.writeBoolean(getApplicationContext(), "inbox_notifications", true);
            PlayerSettings.writeBoolean(getApplicationContext(), "fast_forward_enabled", false);
            PlayerSettings.writeBoolean(getApplicationContext(), "fast_forward", false);
            PlayerSettings.writeBoolean(getApplicationContext(), "rewind", false);

            // The loading animation only plays in portrait.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                start_loadingAnimation();
        }


    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Registering on the bus before starting the engine lets this activity receive the
        // EngineStartedTopic that start may post.
        STApi.onResume(this);

        BusProvider.getInstance().register(this);
        startEngine();

        if (PlayerSettings.readBoolean(getApplicationContext(), "music", false))
            AudioEngine.sharedInstance(getApplicationContext()).playMusic(getApplicationContext(), PlayerSettings.readString(getApplicationContext(), "current_music", "default"));

        //Show debug button in debug mode
        if (debug)
        {
            ImageView iv = findViewById(R.id.debug_btn);
            iv.setVisibility(View.VISIBLE);
        }

        if (LifeLineApplication.isActivityVisible())
        {
            // While the activity is visible, pending story alarms and notifications are cleared,
            // since the player is reading in the app.
            NotificationSchedulerPhoneImpl.sharedInstance(this).cancelAllAlarms();
            NotificationSchedulerPhoneImpl.sharedInstance(this).cancelAllNotifications();
        }

        // Refreshes the header text and replays the last panicLevel, because the pulse drawable
        // may have stopped while paused.
        updateGameHeader();
        updatePulseView(panicLevel);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The permission check runs 10 seconds after creation; the counter is reset first so each
        // delayed check allows up to two prompts.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                permissionRequestCount = 0;
                checkPermissions();
            }
        };
        handler.postDelayed(runnable, 10 * 1000);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        STApi.onPause(this);

        // Unregistering here pairs with the register in onResume, so bus events are handled only
        // while the activity is in the foreground.
        BusProvider.getInstance().unregister(this);

        AudioEngine.sharedInstance(getApplicationContext()).pauseMusic(getApplicationContext(), false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancelling the timer stops the loading task from hiding views and opening the prompt
        // after the activity is gone.
        if (loadingTimer != null)
            loadingTimer.cancel();
    }

    /**
     * Asks for external-storage write access only when not in portrait and on API 23 or later,
     * where runtime permissions exist, and only if it is currently denied.
     */
    private void checkPermissions(){
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck == PackageManager.PERMISSION_DENIED)
            {
                // Request code 101 must match the constant in onRequestPermissionsResult, or the
                // result is ignored.
                int REQUEST_CODE_ASK_EXTERNAL_STORAGE = 101;
                ActivityCompat.requestPermissions(this,new String[]{permission},REQUEST_CODE_ASK_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single denied entry counts as a denial. Trace: first denial makes the count 1 and
        // asks again; a second denial makes it 2 and stops.
        int REQUEST_CODE_ASK_EXTERNAL_STORAGE = 101;
        if (requestCode != REQUEST_CODE_ASK_EXTERNAL_STORAGE)
            return;
        boolean denied = false;
        for (int i : grantResults){
            if (i == PackageManager.PERMISSION_DENIED){
                denied = true;
                break;
            }
        }
        permissionRequestCount++;
        if(denied && permissionRequestCount < 2) checkPermissions();
    }

    /**
     * Button handlers play the tap sound and then show their dialog through the support fragment
     * manager under a fixed tag.
     */
    @OnClick(R.id.settings_btn)
    public void displaySettings(View v)
    {
        AudioEngine.sharedInstance(getApplicationContext()).playSound(R.raw.button_tap, getApplicationContext());
        SettingsDialog settingsDialog = new SettingsDialog();
        settingsDialog.show(getSupportFragmentManager(), "settingsDialog");
    }

    @OnClick(R.id.debug_btn)
    public void displayDebug(View v)
    {
        AudioEngine.sharedInstance(getApplicationContext()).playSound(R.raw.button_tap, getApplicationContext());
        DebugDialog debugDialog = new DebugDialog();
        debugDialog.show(getSupportFragmentManager(), "debugDialog");

    }

    protected void startEngine()
    {
        // The phone notification scheduler is passed in so the engine can schedule alarms for
        // upcoming events.
        EngineManager.getInstance(this).start(NotificationSchedulerPhoneImpl.sharedInstance(this));
    }

    /**
     * A null event stands for "rebuild from the engine's full sequence", which EngineStarted uses;
     * resetAll is only honoured when an event is given.
     */
    @Subscribe
    public void onSequenceUpdate(SequenceTopic event)
    {
        ArrayList<SequenceNode> current;
        if(event !=  null) {
            current = getCurrentSequence(event.sequenceNodes);
        } else
        {
            current = getCurrentSequence(null);
        }



        updateUI(current, event != null && event.resetAll);
    }

    @Subscribe
    public void EngineStarted(EngineStartedTopic event){
        // Once the engine is running, the pulse, the game speed and the full visible sequence are
        // all loaded from it.
        Timber.d("Engine has started");
        EngineManager em = EngineManager.getInstance(this);
        updatePulseView(em.panicLevel);
        gamespeed = em.getGameSpeed();
        onSequenceUpdate(null);


        // first_run is cleared here only if the engine already has sequence nodes, so an existing
        // story skips the first-run prompt path.
        if( PlayerSettings.readBoolean(getApplicationContext(),
                "first_run",
                true) && em.getSequence().size() != 0){
            PlayerSettings.writeBoolean(getApplicationContext(),
                    "inbox_notifications", true);
            PlayerSettings.writeBoolean(getApplicationContext(),
                    "first_run",
                    false);

        }




    }

    /**
     * Builds a non-cancellable GenericDialog. Button 1 turns inbox notifications on, button 0
     * turns them off, and either choice clears first_run and triggers the "Start" waypoint.
     */
    private void showNotificationPrompt()
    {
        final EngineManager em = EngineManager.getInstance(this);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("no_cancel", true);
        params.put("text", em.lookUpWord("dialog_notification_settings"));
        params.put("button0", em.lookUpWord("dialog_notification_option_1"));
        params.put("button1", em.lookUpWord("dialog_notification_option_2"));
        params.put("callback", new GenericDialog.Callback() {
            @Override
            public void callback(int result) {
                if (result == 1)
                    PlayerSettings.writeBoolean(getApplicationContext(),
                            "inbox_notifications", true);
                else if (result == 0)
                    PlayerSettings.writeBoolean(getApplicationContext(),
                            "inbox_notifications", false);

                PlayerSettings.writeBoolean(getApplicationContext(),
                        "first_run",
                        false);
                EngineManager.getInstance(getApplicationContext()).triggerWaypoint("Start");
            }
        });
        FragmentTransaction ft;
        // The dialog is shown only when no fragment with the start_game_dialog tag exists, so
        // repeated calls do not stack prompts.
        Fragment prev = getFragmentManager().findFragmentByTag("start_game_dialog");
        if (prev != null)
        {
            ft = getFragmentManager().beginTransaction();
            ft.remove(prev);
            ft.addToBackStack(null);
        }


        if (prev == null) {
            // Showing is posted to the handler rather than done inline, so it runs on a later pass
            // of the UI message loop.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    GenericDialog notificationSettingsDialog = GenericDialog.newInstance(params);
                    notificationSettingsDialog.setCancelable(false);
                    notificationSettingsDialog.show(getFragmentManager(), "start_game_dialog");
                }
            });
        }
    }

    /**
     * Runs on the UI thread because it may be reached from a Handler callback. It merges nodes
     * into uiSequence, notifies the adapter and decides whether to scroll.
     */
    public void updateUI(final ArrayList<SequenceNode> nodes, final boolean resetAll) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(resetAll)
                    updateGameHeader();

                int viewableNodes = uiSequence.size();
                int actualNodes = nodes.size();

                //*************************************
                //
                // Only scroll
                //  1. Fast forward
                //  2. Start up, if there are no viewable nodes
                //
                //**************************************
                boolean forceScrollToBottom = resetAll ||  (viewableNodes > actualNodes)  || (viewableNodes == 0) || !gamespeed.equalsIgnoreCase("normal");

                // Growth path. Trace: uiSequence has 4 items (3 messages plus spinner) and nodes
                // has 6; difference is 2, index 3 is removed and replaced by nodes[3], then
                // nodes[4] and nodes[5] are appended, giving 6 items.
                if(!resetAll && viewableNodes <= actualNodes) {
                    int difference = actualNodes - viewableNodes;

                    if (uiSequence.size() > 0) {
                        //The last one is the spinner, remove it.
                        uiSequence.remove(uiSequence.size() - 1);

                        // actualNodes - difference - 1 equals viewableNodes - 1, so the freed last
                        // slot is refilled with the node at that same index, whether or not it
                        // held a spinner.
                        uiSequence.add(nodes.get(actualNodes - difference - 1));
                    }
                    for (int i = uiSequence.size(); i < nodes.size(); i++)
                        uiSequence.add(nodes.get(i));
                } else {
                    // Reset or shrink path: the whole list is replaced by the new nodes.
                    uiSequence.clear();
                    uiSequence.addAll(nodes);
                }

                mAdapter.notifyDataSetChanged();
                tryScrollingToBottom(forceScrollToBottom);
            }
        });
    }

    private void tryScrollingToBottom(boolean forceToBottom){
        int cnt = mAdapter.getItemCount();
        // Jumps straight to the last item when forced; otherwise it may scroll smoothly, depending
        // on the current scroll position.
        if(forceToBottom || cnt < 1)
        {
            mRecyclerView.scrollToPosition(cnt - 1);
        }
        else{
            int yOffset = mRecyclerView.computeVerticalScrollOffset();
            int yExtent = mRecyclerView.computeVerticalScrollExtent();
            int yRange = mRecyclerView.computeVerticalScrollRange();

            // cnt is at least 1 in this branch. Trace: range 2000 over 10 items gives 200; with
            // offset 1300 and extent 600, 1900 > 1800, so the list counts as near the bottom and
            // scrolls.
            int avgNodeHeight = yRange / cnt;
            boolean nearBottom = yOffset + yExtent > yRange - avgNodeHeight;
            if(nearBottom)
                mRecyclerView.getLayoutManager().smoothScrollToPosition(mRecyclerView, null, cnt - 1);
            else
                Timber.d("++++++++++++++++++++++++++++++++++++++++++NOT SCROLLING");

        }
    }

    /**
     * Returns the nodes visible now. With no alternate list it copies the engine's full sequence;
     * otherwise it copies what getSequenceIndex returns for the alternate list's size. Before the
     * bridge starts it works on an empty list.
     */
    private ArrayList<SequenceNode> getCurrentSequence(ArrayList<SequenceNode> alternateSequence) {
        ArrayList<SequenceNode> sequence;
        ArrayList<SequenceNode> validSequence = new ArrayList<SequenceNode>();
        if (EngineManager.getInstance(this).isBridgeStarted())
        {
            if(alternateSequence == null) {
                sequence = new ArrayList<SequenceNode>(EngineManager.getInstance(this).getSequence());
            } else {
                sequence = new ArrayList<SequenceNode>(EngineManager.getInstance(this).getSequenceIndex(alternateSequence.size()));
            }
        }
        else{
            sequence = new ArrayList<SequenceNode>();
        }


        // One timestamp is used for the whole pass, so every node is compared against the same
        // moment.
        long time = System.currentTimeMillis();


        for(SequenceNode node : sequence)
        {
            long availableTime = node.getAvailableTime();
            int type = node.getType();

            if(shouldIgnoreSequenceNode(node))
                continue;

            long deltaT = availableTime - time;


            // Past nodes are shown in order; the loop ends at the first node whose time has not
            // come yet.
            if (deltaT < 0) { //item already should have happened
                if(type != 5 ) //dont handle titles when loading previous items
                    validSequence.add(node);
            }
            else {
                // Trace: a node due in 8000 ms is under the 15000 ms window, so a spinner is
                // appended and a re-run is scheduled 8500 ms from now. A node due in 20000 ms adds
                // no spinner but is still scheduled.
                if(deltaT < 15000) //up coming events
                    validSequence.add( SequenceNode.createSpinnerNode() );

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("storyactivity", "run: onsequenceupdate");
                        // The re-run passes this same list back through onSequenceUpdate; its size
                        // is what gets used to fetch from the engine again.
                        onSequenceUpdate(new SequenceTopic(sequence));
                    }
                }, deltaT + 500);
                // Only the first pending node is scheduled; later nodes are handled by the re-run
                // that follows.
                break;
            }

        }


        //find most recent title and set our music accordingly
        for(int i=sequence.size()-1; i >= 0; i--) {
            // Scans the whole list, pending nodes included, from the end, and uses the processed
            // value of the last type 5 node as the music key for AudioEngine.
            if (sequence.get(i).getType() == 5) {
                String music = sequence.get(i).getProcessedValue();
                AudioEngine.sharedInstance(getApplicationContext()).playMusicForWaypoint(music, getApplicationContext());
                break;
            }
        }


        return validSequence;
    }



    /**
     * Returns true for the listed node types, which getCurrentSequence then leaves out of the
     * visible list; all other types pass.
     */
    private boolean shouldIgnoreSequenceNode(SequenceNode node)
    {
        switch(node.getType())
        {
            case 0:
            case 1:
            case 5:
            case 6:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                return true;
        }

        return false;
    }










    /**
     * Fills the header titles in uppercase from the engine's word table, skipping any label or
     * word that is missing, then syncs the inhibitor label and background layer with the engine's
     * animation flag.
     */
    private void updateGameHeader()
    {
        EngineManager em = EngineManager.getInstance(this);
        if (em != null)
        {
            TextView label = findViewById(R.id.header_pulse_title);
            String text = em.lookUpWord("hud_header_Pulse");
            if (label != null && text != null)
                label.setText(text.toUpperCase());

            label = findViewById(R.id.header_inhibitor_title);
            text = em.lookUpWord("hud_header_Inhibitor");
            if (label != null && text != null)
                label.setText(text.toUpperCase());

            // The inhibitor shows active exactly when the background animation is off.
            updateInhibitorState(!em.backgroundAnimationActive);
            doBackgroundAnimation(em.backgroundAnimationActive);
        }
    }

    @Subscribe
    public void gameStateChange(GameStateChangeTopic event)
    {
        // The event type selects the action: 3 flatline, 0 panic level, 1 background layer, 4
        // speed change, 5 placement event; other types are ignored.
        if(event.type == 3) { //flatline
            if(event.flag) {
                updatePulseView(PULSE_INTRO);
                // Plays the flatline intro drawable and swaps to the loop drawable after 4400 ms,
                // which is meant to match the intro's length.
                int introDuration = 4400;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        updatePulseView(PULSE_LOOP);
                    }
                },
                introDuration);
            }
            else
                updatePulseView(3);
        }
        else if (event.type == 0) //panic level
            updatePulseView(event.intValue);
        else if (event.type == 1) //background animation
        {
            boolean show = event.flag;
            doBackgroundAnimation(show);
            updateInhibitorState(!show);
        }
        else if (event.type == 4) { //game speed change
            // Stored lowercase, so later case-insensitive checks against "normal" see a consistent
            // value.
            gamespeed = EngineManager.getInstance(this).getGameSpeed().toLowerCase();
        }
        else if (event.type == 5) { //placement event
            // Placements are reported only at normal speed, so fast-forwarded play does not log
            // them.
            if (EngineManager.getInstance(this).getGameSpeed().equalsIgnoreCase("normal")) {
                bfgGameReporting.sharedInstance().logCustomPlacement(event.sval);
                Timber.d("logged placement event for %s", event.sval);
            }
        }
    }

    /**
     * Sets the inhibitor label to the word for active or inactive, in uppercase; nothing happens
     * if the label view is absent.
     */
    void updateInhibitorState(boolean active)
    {
        TextView label = findViewById(R.id.header_inhibitor_label);
        if (label != null)
        {
            EngineManager em = EngineManager.getInstance(this);
            String sval = em.lookUpWord(active ? "hud_header_Active" : "hud_header_Inactive");
            label.setText(sval.toUpperCase());
        }
    }

    public void doBackgroundAnimation(boolean show)
    {
        final View layout = findViewById(R.id.background_skull_layout);

        // XOR: act only when the requested state differs from the last request (the layout stays
        // visible through the hide fade), so repeated calls are ignored.
        if (show ^ skullShown)
        {
            skullShown = show;
            Timber.d("************************** updateSkullAnimation: %s", show ? "SHOW" : "HIDE");
            updateInhibitorState(!show);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (layout != null)
                    {
                        if (show)
                        {
                            // Show: fades from 0 to 1 over 1500 ms and reverses forever, giving a
                            // steady pulse.
                            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setDuration(1500);
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setRepeatMode(Animation.REVERSE);
                            animation.setFillAfter(true);
                            layout.setVisibility(View.VISIBLE);
                            layout.startAnimation(animation);
                        }
                        else
                        {
                            // Hide: starts from the view's alpha property and fades to 0; a repeat
                            // count of 1 plays the fade twice, and the view is made invisible only
                            // when it ends.
                            float alpha = layout.getAlpha();
                            AlphaAnimation animation = new AlphaAnimation(alpha, 0.0f);
                            animation.setDuration(1500);
                            animation.setRepeatCount(1);
                            animation.setFillAfter(true);
                            animation.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    layout.setVisibility(View.INVISIBLE);
                                }
                            });
                            layout.startAnimation(animation);
                        }
                    }
                }
            });
        }
    }

    /**
     * Negative values mark the flatline drawables, so updatePulseView shows 0 for them and
     * startPulseAnimation selects them by exact match.
     */
    final static int PULSE_INTRO = -2;
    final static int PULSE_LOOP = -1;

    /**
     * Posts to the UI thread, sets the header number and restarts the matching animation. Trace:
     * level 3 shows 3*14+60 = 102, level 10 shows 200, and any negative level shows 0.
     */
    void updatePulseView(int level)
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextView pulse = findViewById(R.id.header_pulse_label);
                int i = level < 0 ? 0 : level * 14 + 60;
                if (pulse != null)
                    pulse.setText(String.format("%d", i));



                startPulseAnimation(level);
            }
        });
    }

    void startPulseAnimation(int level)
    {
        try {
            // Clamps the level to -2..10 before storing it. Trace: 15 becomes 10 and -5 becomes
            // -2, so the switch below always finds a case.
            if (level < PULSE_INTRO)
                level = PULSE_INTRO;
            else if (level > 10)
                level = 10;

            panicLevel = level;

            ImageView animationView = findViewById(R.id.panic_animation);
            AnimationDrawable animation = (AnimationDrawable) animationView.getBackground();

            //Clear any current animation
            if (animation != null) {
                // A running drawable is stopped before the background is replaced, so the old
                // frames do not keep cycling.
                if (animation.isRunning()) {
                    animation.stop();
                    animationView.setAnimation(null);
                }
            }

            int panicAnimation = R.drawable.animation_panic0;

            switch (panicLevel) {
                case PULSE_LOOP:
                    panicAnimation = R.drawable.animation_panic_flatline_loop;
                    break;
                case PULSE_INTRO:
                    panicAnimation = R.drawable.animation_panic_flatline_intro;
                    break;
                case 0:
                    panicAnimation = R.drawable.animation_panic0;
                    break;
                case 1:
                    panicAnimation = R.drawable.animation_panic1;
                    break;
                case 2:
                    panicAnimation = R.drawable.animation_panic2;
                    break;
                case 3:
                    panicAnimation = R.drawable.animation_panic3;
                    break;
                case 4:
                    panicAnimation = R.drawable.animation_panic4;
                    break;
                case 5:
                    panicAnimation = R.drawable.animation_panic5;
                    break;
                case 6:
                    panicAnimation = R.drawable.animation_panic6;
                    break;
                case 7:
                    panicAnimation = R.drawable.animation_panic7;
                    break;
                case 8:
                    panicAnimation = R.drawable.animation_panic8;
                    break;
                case 9:
                    panicAnimation = R.drawable.animation_panic9;
                    break;
                case 10:
                    panicAnimation = R.drawable.animation_panic10;
                    break;
            }

            // Setting the resource creates a new AnimationDrawable, which has to be read back from
            // the view before it can be started.
            animationView.setBackgroundResource(panicAnimation);
            AnimationDrawable panicDrawable = (AnimationDrawable) animationView.getBackground();
            panicDrawable.start();


        } catch (Exception e) {
          // Any failure, such as a missing view or a background that is not an AnimationDrawable,
          // is logged and leaves the pulse unchanged.
          Timber.d("Exception caught in updatePulseView");
        }
    }

    /**
     * Shows the loading layer and plays its frame animation once. It then hides the layer and
     * opens the notification prompt after the total of all frame durations.
     */
    void start_loadingAnimation() {
        final View layout = findViewById(R.id.loading_layout);
        layout.setVisibility(View.VISIBLE);

        ImageView animationView = findViewById(R.id.loading_imageview);
        animationView.setBackgroundResource(R.drawable.animation_loading);

        final AnimationDrawable animation = (AnimationDrawable) animationView.getBackground();
        animation.start();

        long totalDuration = 0;
        // Trace: 20 frames of 100 ms each give a 2000 ms delay before the prompt.
        for (int i=0; i < animation.getNumberOfFrames(); i++)
            totalDuration += animation.getDuration(i);

        loadingTimer = new Timer();
        TimerTask timerTask = new TimerTask() {

            public void run() {
                // The TimerTask runs on the timer's own thread, so the view changes and the dialog
                // are sent to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animation.stop();
                        layout.setVisibility(View.GONE);
                        showNotificationPrompt();
                    }
                });
            }
        };

        loadingTimer.schedule(timerTask, totalDuration);
    }
}
