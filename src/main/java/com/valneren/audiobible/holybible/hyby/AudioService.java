package com.valneren.audiobible.holybible.hyby;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands over: bundled assets, remote files and
 * live streams, one MediaPlayer at a time. It keeps playing while no screen is bound, and tells
 * the screens what it does through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    private static final String PREFIX = "com.valneren.audiobible.holybible.hyby.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /** The track that a PLAY without a track to play starts from. */
    public int startIndex;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean autoPlay;
    private boolean streaming;

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With auto play on, a list that is handed over while nothing plays starts at once. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (autoPlay && (playlist != null) && (state == PlaybackState.Stopped)) {
            play(playlist.getCurrentIndex());
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: it plays or is paused. */
    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    /** The current track comes from the network rather than from the app or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in the current track in ms, or -1 when no track is loaded. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms, or -1 when unknown (no track, a live stream). */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent broadcast = broadcast("broadcast.POSITION_CHANGED");
            broadcast.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            sendBroadcast(broadcast);
        }
    }

    public String getNowPlayingText() {
        if ((currentItem == null) || isStopped()) {
            return getString(R.string.no_track);
        }
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index == -1) {
                // A paused track is resumed; with nothing played yet, start where the screen said.
                index = (isPaused() && (playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()))
                        ? playlist.getCurrentIndex() : startIndex;
            }
            // Play on the paused track resumes it; any other track starts afresh.
            if (isPaused() && (playlist != null) && playlist.isCurrentIndex(index)
                    && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Starts the playlist's track at index; the screens hear Preparing, then Playing. */
    private void play(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder)
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A track kept by the offline cache plays from its file.
                File cached = new File(new AudioCacheMap().generatePath(currentItem.uri));
                streaming = !cached.isFile();
                player.setDataSource(streaming ? currentItem.uri : cached.getPath());
            }
            setState(PlaybackState.Preparing);
            sendBroadcast(broadcast("broadcast.TRACK_CHANGED"));
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        stop();
        Intent broadcast = broadcast("broadcast.ERROR");
        broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track gives way to the next one, as the repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play_track));
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent broadcast = broadcast("broadcast.STATE_CHANGED");
        broadcast.putExtra(PREFIX + "extra.STATE", newState.name());
        broadcast.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(broadcast);
    }

    private void sendNowPlayingText() {
        Intent broadcast = broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(broadcast);
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
