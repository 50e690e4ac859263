/*
 * Bindable audio service for the soundboard, built on AudioService. onStartCommand maps soundboard
 * action strings onto the base class's play, pause, skip, stop, rewind and URL methods, and
 * ignores unknown actions and null intents. The lifecycle hooks are empty, so this class adds no
 * behaviour for them. Audio focus uses one cached AudioFocusRequest on Android O and later, and
 * the int-based calls before that. A headphone-unplug receiver is registered in onCreate and
 * removed in onDestroy, and it feeds a pause intent back through onStartCommand.
 */
package com.talrodex.music.insurance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Audio service for soundboard playback that clients can bind to
 */
public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildFocusRequest and reused. Requesting and abandoning focus on O and later
     * go through this same object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    public final String getPlayAction() { return "com.talrodex.music.insurance.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() {
        return "com.talrodex.music.insurance.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.talrodex.music.insurance.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.talrodex.music.insurance.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.talrodex.music.insurance.soundboard.action.REWIND";
    }

    @Override
    protected final void onSourceChanged(String url) { }

    @Override
    protected final void onTrackInfo(String title, long length) { }

    @Override
    protected final void onPrepareStart() { }

    @Override
    protected final void onPlayStart() { }

    @Override
    protected final void onPauseStart() { }

    @Override
    protected final void onStopStart() { }

    @Override
    final int getNotificationId() {
        return 2;
    }

    /**
     * A play request normally continues from the current position. When the service is already
     * Playing and the player supports seeking, it first seeks to 0, so a repeated tap on a sound
     * replays it from the start.
     */
    @Override
    final void play(Intent intent) {
        // A play request during playback restarts from the beginning
        if (playbackState == PlaybackState.Playing && adLoader != null &&
                adLoader.isCommandSupported(PlayerCommand.Command.SEEK_TO)) {
            adLoader.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final void pauseOnFocusLoss() {
        // AudioFocusRequest objects exist only from API 26 (O). Older devices take the int-based
        // request. In both branches focusState becomes Focused only when the listener reports
        // success.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusListener != null &&
                    focusListener.requestFocus(buildFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusListener != null &&
                    focusListener.requestFocus(3)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Caching matters because abandoning focus through an AudioFocusRequest needs the same
        // instance that was used for the request.
        if (focusRequest == null) { // Don't instantiate unless needed
            focusRequest =
                    new AudioFocusRequest.Builder(3)
                            .setAudioAttributes(getAudioAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build();
        }

        return focusRequest;
    }

    @Override
    final void resumeAfterFocusGain() {
        // The abandon call uses the cached request on O and later, and the no-argument form
        // before. focusState is cleared only when the listener reports the abandon succeeded.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (focusState == FocusState.Focused && focusListener != null &&
                    focusListener.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusListener != null &&
                    focusListener.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind creates a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, so onDestroy unregisters from that same
            // context. Exceptions are swallowed, so a failed registration leaves the service
            // running without unplug handling.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception exc) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // A receiver that was never registered makes unregisterReceiver throw, and that throw
            // is swallowed here.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception exc) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The playing state and the notification text are updated before startPlayback runs. The
        // notification shows the track title followed by the localized "playing" string.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.talrodex.music.insurance.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.talrodex.music.insurance.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.talrodex.music.insurance.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.talrodex.music.insurance.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.talrodex.music.insurance.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.talrodex.music.insurance.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.talrodex.music.insurance.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.talrodex.music.insurance.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()

    {

        @Override

        public void onReceive(Context context, Intent intent) {

            // The filter registers only this action, so the check passes for every delivery. It
            // still makes sure nothing but the noisy event pauses playback.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                // Unplugged headphones
                intent = new Intent("com.talrodex.music.insurance.soundboard.action.PAUSE", null, context, AudioService.class);
                // The pause goes straight into onStartCommand in the same process instead of
                // through startService. onStartCommand branches only on the action, so this leads
                // to pause(true).
                intent.putExtra("com.talrodex.music.insurance.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(intent, 0, 0);
            }

        }

    };
}
