/*
 * Shows one audio playlist in a RecyclerView under a bar of transport controls, and drives a bound
 * AudioService by sending it action intents, then mirrors the broadcasts the service sends back.
 * onStart binds the player and cache services and registers three broadcast receivers, and onStop
 * undoes each of these, so every binding and registration lives between those two calls. The
 * playlist is built straight from resource arrays or, when it is expandable, loaded or expanded by
 * the Audio219953_PlaylistManager service, which returns it through a static current-playlist slot
 * and a broadcast handled by PlaylistManagerReceiver. Shuffle and repeat modes persist in shared
 * preferences and are copied onto both the local playlist and the service's copy. Row context
 * menus set system sounds once permissions are granted, share, download, or show track details in
 * dialogs filled by background tasks.
 */
package com.valneren.audiobible.holybible.hyby;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio219953 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog refills it every time it is shown. DIALOG_GETTING_TRACK_INFO is the
     * progress dialog shown while metadata is fetched, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Customize the theme

    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means the theme style has not been resolved yet. onCreate resolves it through ThemeUtils
     * only while it is still -1. Share text uses it to look up the app name when nothing better is
     * available.
     */
    int themeStyle = -1;


    // Other class fields and constants

    private static boolean initialized = true;

    /**
     * The visibility the blink runnable applies on its next tick. It flips after each tick, so the
     * time label alternates between shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * The service taken from the binder in onServiceConnected. It is null until the first
     * connection and is set back to null in onDestroy, which is why nearly every method checks it
     * before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Pending sound request, -1 when none. By the assignments in setSoundWithPermission and
     * requestWritePermission, pendingTrackIndex receives the sound kind (1 ringtone, 2
     * notification, 3 alarm) and pendingRingtoneType receives the playlist position.
     * onActivityResult and onRequestPermissionsResult read them back in that same arrangement.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Use this Handler instance to post closures (runnables) back to the UI thread.
    // Some actions like setting text in UI elements must be done from the UI thread.
    private final Handler handler = new Handler();

    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, recorded even when no title view exists. It is saved
     * in the instance state. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * One Toast that showToast creates lazily and reuses. Quick successive mode changes replace
     * its text instead of queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * View references are looked up lazily by the setter helpers. onStop clears trackTitleView and
     * seekBar, so they are fetched again from the current layout after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The list shown in the RecyclerView. It may be replaced by the service's instance when the
     * two are the same list, or by the manager's result. isPlaylistPlaying compares it with the
     * service's playlist using isSameAs.
     */
    private Playlist playlist;

    /**
     * The item whose details the progress dialog is fetching, and the task doing the fetch. The
     * item is parcelled under GettingTrackInfo so a recreated activity can resume the request. The
     * task is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose metadata fetch reported an error, as set by the error
     * callbacks in getTrackInfoListener. hasChangedHtml returns false for this URL, so asking
     * again for the same stream shows empty metadata without a network fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the track details dialog is open. The trackInfo strings below are the values
     * onPrepareDialog puts into that dialog. They all round-trip through the saved bundle, and
     * trackInfoScrollY restores the dialog's scroll offset after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The running cache reconciliation task, or null. It is started on each cache service
     * connection and cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Player binding callback. It stores the service, syncs the seek bar and blink state,
        // reconciles which playlist instance the activity and the service share, then refreshes
        // the mode icons. It runs after every bind in onStart or playTrack, so it must tolerate a
        // service that already holds a playlist.
        @Override
        public void onServiceConnected(ComponentName compName, IBinder binder) {
            // serviceBound is set before updateSeekBar, which reads audioService and enables the
            // bar only when the service holds this playlist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Blinking is stopped in onStop. When the activity reconnects while this playlist is
            // paused, blinking starts again here.
            if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink the playback position.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service holds no tracks, it gets this list with startIndex 0 and autoplay
            // off, so nothing starts playing. When it already holds the same list, the activity
            // adopts the service's instance so both share one current index, and the adapter is
            // pointed at that instance.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // The icons follow the persisted modes, not the service's, because getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName compName) {
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheLoader pendingCacheLoad;
    private boolean cacheBound;

    /**
     * Cache binding callback. It asks the cache service to load its records from
     * Audio219953_cache.dat, then starts a CacheStatusTask. The owner field must be set before
     * execute, because doInBackground reads everything through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName compName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCacheLoad("Audio219953_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.owner = Audio219953.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName compName) {
            // Dropping pendingCacheLoad here together with cacheBound leaves no cache state that
            // refers to the lost connection.
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };

    // Toggles the visibility of the playback position while paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The list and its vertical layout manager are created in onCreate. savePlaybackState and
     * refreshPlaylistView use the layout manager to store and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when Playlist.isExpandable judges that the track type and file arrays need expansion by
     * the playlist manager. It picks the load or expand path in onCreate and onRestart, and it
     * decides whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private boolean reloadPending;
    private boolean retainingInstance;

    /**
     * Switches for the row context menu and the toolbar share action. Each one is checked both
     * when the menu is built and when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * refreshItem is the toolbar refresh action, or null when the menu has not been built or the
     * item was removed. startProgress records that a spinner was requested before the item
     * existed. needRefresh decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean startProgress;
    private boolean needRefresh;
    private int lastRotation = -1;

    private SeekBar seekBar;

    /**
     * Starting colours for the controls. applyColors overwrites both before the mode icons use
     * them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Updates the controls from player broadcasts. Each broadcast is ignored unless the service
     * currently holds this activity's playlist, so playback of some other list never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(actionName)) {
                    String playbackStateName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the STATE extra is missing or is not a
                    // PlaybackState name, so the sender must always include a valid name.
                    switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                        // A new track is starting. The title comes from the service, the pause
                        // button shows, and the position resets to 0:00 with blinking stopped.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // Stop blinking and show the playback position.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Stop blinking and show the playback position.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the last position on screen, and the blink timer makes the
                        // time label flash.
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Blink the playback position.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // The seek bar is looked up again because onStop clears it. The title is
                        // blanked unless it already shows the no_track message, so that message
                        // stays visible.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stop blinking and show the playback position.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so they bind against the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(actionName)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                    String nowPlayingText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(actionName)) {
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(actionName)) {
                    String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
            }
            else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(actionName)) {
            }
        }
    }

    /**
     * Receives results from the playlist manager service. The playlist itself does not travel in
     * the broadcast: it is read from the manager's static getCurrentPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // isTracking is computed before the playlist field is replaced, because afterwards
                // isSameAs would compare against the new list. It is true when the service has no
                // playlist or holds the old one.
                boolean isTracking = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The current modes are captured and written onto the loaded list, so a stored
                // playlist never overrides what the user last chose.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audio219953_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The order matters: the service is reconciled first, then the view, icons and
                    // stored copy are refreshed. Only a service that was tracking this screen gets
                    // the new instance assigned outright.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isTracking) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                expandPlaylist();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                boolean isTracking = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audio219953_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isTracking) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String statusName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Checks whether the cache service has a downloaded file for the given URI.
    private boolean isCachedFile(String uri) {
        // A null or empty URI is rejected before the service is asked for a path. The result is
        // true only when the cache service is connected and the file exists on disk at that
        // moment.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles each playlist item's cache record with the disk and with the player, off the UI
     * thread. It returns whether any record changed, and onPostExecute then redraws the list
     * unless the task was cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio219953 owner;

        @Override
        protected final Object doInBackground(Object[] oParams) {
            boolean changed;
            // The owner's fields are copied into locals, so one pass works with a single playlist
            // and service even if the activity replaces them during the loop.
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            if (playlist != null && owner.audioCacheService != null) {
                // caching means the cache storage can be used, and queueing means queued downloads
                // may start now. Both are read once per pass.
                boolean caching = CachePolicy.isStorageAvailable();
                boolean queueing = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays a different list, AudioItem.empty() is used as the
                    // playing item and isTracking is false. The PLAYING and STREAMING states are
                    // then cleared for every row, and the last block sets no state.
                    boolean isTracking = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingItem = isTracking ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so cancel(true) from onStop ends
                    // the pass early.
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.matches(playingItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem ci = owner.audioCacheService.getItem(uri);
                                // A record still marked cached is unmarked when storage is
                                // unavailable or its file is gone. For example, when storage is
                                // removed, caching is false and every cached record flips to not
                                // cached.
                                if (ci.cached && ! (caching && owner.isCachedFile(uri))) {
                                    owner.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                                // Start downloading queued items now.
                                CacheItem.CacheState itemState = ci.state;
                                // These are the same download arguments as the Download only menu
                                // (group 12). Group 11 passes true as the third argument together
                                // with an AUTOPLAY extra of true. Live streams and items that are
                                // not downloadable are never queued.
                                if (queueing && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (! isTracking || ! isPlaying)) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused.
                            // Each write counts as a change.
                            if (isTracking && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player only the cache flag is checked, using the same
                    // rule as above.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri) && owner.audioCacheService.getItem(uri).cached
                                    && ! (caching && owner.isCachedFile(uri))) {
                                owner.audioCacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // The result is boxed so the untyped AsyncTask can pass it to onPostExecute, which
            // unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object oResult) {
            Boolean boolResult = (Boolean) oResult;
            // A cancelled task skips the redraw, since onStop may already have run by then.
            if (! isCancelled()) {
                if (boolResult && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Inflates and wires the controls and sets up the list, then restores saved fields before
     * choosing a playlist source, because that choice depends on the restored track info flags. It
     * finishes with the volume stream, the ad banner, the display rotation and the colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio219953_activity_title);

        // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead of
        // taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; unlike the buttons, this lookup is not
        // null-checked.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle = ThemeUtils.resolve(this);
        }

        // Restore member variables from the saved state.
        boolean restoringTrackInfo = false;
        // Restores the track info dialog state, title text and menu flags. restoringTrackInfo is
        // true when a details fetch was pending or the details dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        reloadPending = false;
        // The playlist is built here only when the manager is not busy. While it is loading or
        // expanding, the result arrives through PlaylistManagerReceiver, which onStart registers.
        if (! Audio219953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio219953_track_types,
                    R.array.Audio219953_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                // Accept a saved playlist up to one day old, unless track info is being restored.
                int maxAgeMillis = 60 * 60 * 24 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A playlist that does not need expansion is built directly from the four resource
                // arrays. It takes the persisted modes and this class's name as its owner, then is
                // shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio219953/playlist_698220_495624_219953";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio219953_track_files,
                        R.array.Audio219953_track_titles,
                        R.array.Audio219953_track_descriptions,
                        R.array.Audio219953_track_types
                );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start, expandability is computed here. After recreation it comes from the
            // saved bundle instead. The spinner shows only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio219953_track_types,
                        R.array.Audio219953_track_files
                );
                needRefresh = playlistExpandable;
            }
            if (Audio219953_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Let the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show the ad banner if it's configured.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme colors.
        applyColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning from the stopped state re-reads the manager's status. EXPANDED triggers a fresh
     * expansion, and SAVED reloads the stored file with a one-day limit (86,400,000 ms = 24 × 60 ×
     * 60 × 1000, the same limit onCreate uses).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219953_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll position and track state are written every time the activity loses the
     * foreground, so refreshPlaylistView can restore them later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Teardown order: save the playlist unless the manager reports saving or expanding, cancel the
     * cache task, unbind both services, leave the time label visible, unregister the receivers,
     * and drop the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio219953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // If a status update task is running, cancel it.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // A bind still waiting to connect is unbound too, since bindService has already registered
        // the connection and onStart will bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Cancelling the details task keeps its listener from posting dialogs into a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before API 23 the write-settings permission is granted at install time. From 23 on,
     * Settings.System.canWrite reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * A device counts as having phone service unless telephony reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as available.
     */
    private boolean hasPhoneService() {
        boolean isAvailable = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed when disabled. The
     * refresh item is kept only when needRefresh is set, and a spinner requested before the menu
     * existed is applied now through startProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = false;

        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Runs each time the menu opens and checks the submenu item matching the persisted modes. Any
     * repeat mode not listed in the switch is shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the Shuffle mode menu to the current mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu = null;
        int shuffleItemID;
        if (shuffleItem != null) {
            shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleItemID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleSelection = shuffleMenu.findItem(shuffleItemID);
                if (shuffleSelection != null) {
                    shuffleSelection.setChecked(true);
                }
            }
        }

        // Set the Repeat mode menu to the current mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu = null;
        int repeatItemID = R.id.repeat_mode_off;
        if (repeatItem != null) {
            repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatSelection = repeatMenu.findItem(repeatItemID);
                if (repeatSelection != null) {
                    repeatSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; anything else, including the two shuffle items, also reaches
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share what is being listened to as plain text.
                Intent intent = null;
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeStyle));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            // Stopping goes through the service's stop action intent, so the service itself
            // publishes the state change.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back once the new list arrives. expandPlaylist shows the spinner.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Menu shuffle changes pass no message, so no toast appears. result stays false, so
            // the superclass also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes from the menu need a playlist. Without one, the item falls through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Scrolls to the current track, or explains with a toast when no track is current.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            default:
                // Go to the superclass to handle more options.
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Reads the shuffle mode name stored under PLAYLIST_MODE, defaulting to SEQUENTIAL when
     * nothing is stored. The playlist, service and SEQUENTIAL fallbacks apply only when the
     * preference lookup gives no mode. Enum.valueOf throws if an unknown name was stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, using the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Re-fetches the seek bar, and enables it only when the service holds this playlist. When the
     * track is prepared, the bar's maximum becomes the duration, and the current and total labels
     * are set, where -1 from the service shows as 0:00. While playing, it starts the one-second
     * refresh loop that progressUpdater continues.
     */
    private void updateSeekBar() {
        final int period = 1000;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, period);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on every call. Only user drags seek the player,
                // because programmatic setProgress calls from broadcasts arrive with fromUser
                // false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // The service seeks only while it holds this playlist, but the
                                // label follows the drag either way.
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons are synced on this path too, because updateSeekBar runs on connect
                // and in onStart, before any state broadcast arrives.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms only while the service is playing and the seek bar reference
     * exists. Pausing, stopping or onStop clearing seekBar ends the loop. A -1 position is passed
     * to setProgress, which clamps it into the bar's range, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the title view is missing, so the text survives into the
     * saved instance state.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Controls act through intents to the bound service; with no service, play, pause and stop do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play gives the service this playlist and asks it to start at the playlist's current
            // index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex(): 0));
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service. Otherwise
            // only the local cursor moves and the rows redraw, with no playback started.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Tapping the indicator flips between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // toasting each new mode.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this playlist, so a paused or foreign list always shows play.
     */
    private void updatePlayPauseButtons(boolean nowPlaying) {
        boolean visible = nowPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1, the active colour is the text colour of the toolbar theme, or the current value
     * when no toolbar theme is set. Any other value is used directly. The inactive colour is
     * derived from the active one; transport controls and labels use active, while shuffle and
     * repeat start inactive until their update methods recolour them.
     */
    private void applyColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                activeColor =
                    ThemeUtils.getTextColor(
                        ThemeUtils.obtainTheme(this, toolbarRes));
            }
        }
        else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarRes != 0) {
            inactiveColor =
                ThemeUtils.getInactiveColor(
                    ThemeUtils.obtainTheme(this, toolbarRes), activeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter, so nothing plays until
     * the adapter exists. The play intent carries the track index. When the service is not bound,
     * that same intent is used to bind, and the seek bar updates on connection.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the title view makes the next updateSeekBar look it up again and fill
                // in the new track's title.
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected reads both. For example, a long press on row 5 adds the ringtone entry
     * as group 1, item 5. A row without an item gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else  {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // The following function is called when the user chooses a context menu item.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        // An item id of -1 is passed straight to the superclass. Groups 11 to 19 are handled below
        // as well.
        if (itemId == -1) {
            handled = super.onContextItemSelected(item);
        }
        else {
            switch (item.getGroupId()) {
                default:
                    handled = super.onContextItemSelected(item);
                    break;
                // The system settings write permission is checked first. Once it is granted,
                // setSoundWithPermission checks external storage access before copying the sound.
                case 1:  // Set as ringtone.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        }
                        else {
                            requestWritePermission(1, itemId);
                        }
                    }
                    break;
                case 2:  // Set as notification sound.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        }
                        else {
                            requestWritePermission(2, itemId);
                        }
                    }
                    break;
                case 3:  // Set as alarm sound.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        }
                        else {
                            requestWritePermission(3, itemId);
                        }
                    }
                    break;
                // Shares one row's description as plain text, with a toast when the playlist or
                // the item is missing.
                case 4: {  // Share with other installed apps like IM, SMS, and email.
                    Intent intent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeStyle));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                case 6:  // Show track metadata.
                    // Records the item and opens the progress dialog; onPrepareDialog starts the
                    // right fetch for live streams and for local tracks.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                pendingItem = audioItem;
                            } else {
                                pendingItem = audioItem;
                            }
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:  // Download and play.
                    // Download and play. It goes through the cache service when connected,
                    // otherwise through a DOWNLOAD intent with AUTOPLAY true that starts
                    // AudioCacheService. Live streams and items that are not downloadable are
                    // ignored.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12: {  // Download only.
                    // Same as group 11 but without autoplay.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {  // Cancel download.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 14: {  // Play (Stream/Download).
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15:  // Play (Local).
                {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:  // Pause.
                {
                    // Pause and stop act only when this row is the current item and the service
                    // holds this same playlist; otherwise the choice is ignored.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                }
                            }
                        }
                    }
                    break;
                }
                case 17:  // Stop.
                {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                }
                            }
                        }
                    }
                    break;
                }
                case 18:  // Rewind the track to its start.
                {
                    // For the track now playing, the player seeks to 0 and the cached position
                    // resets. For any other row only the stored position resets, which needs the
                    // cache service. The rows redraw only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean handledPlaylist = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                            }
                            handledPlaylist = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                            handledPlaylist = true;
                        }
                        if (handledPlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {  // Delete.
                    // Deleting goes through the cache service when connected, otherwise through a
                    // DELETE intent naming the item's URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * stream is the sound kind (1, 2 or 3) and index is the row. They are stored as
     * pendingTrackIndex and pendingRingtoneType, in that order. Without storage access it asks,
     * after a rationale dialog when Android wants one, using the kind as the request code. With
     * access it maps the kind to a RingtoneManager type and clears the pending values.
     */
    private void setSoundWithPermission(int stream, int index) {
        pendingTrackIndex = stream;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No permission to write to external storage yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                    }
                };
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the stored kind, so
                                // onRequestPermissionsResult can pick the sound type from it.
                                ActivityCompat.requestPermissions(Audio219953.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingTrackIndex);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                        }
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
            }
            else {
                // Request the permission right away.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        stream);
            }
        }
        else {
            // Already has permission to write to external storage.
            // Set the specified type of sound.
            switch (stream) {
                case 1:
                    setItemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingTrackIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request code 50 comes from the write settings screen opened by requestWritePermission. If
     * writing is now allowed and a request is pending, it resumes with the stored kind and row.
     * Otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingTrackIndex != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingTrackIndex, pendingRingtoneType);
                }
            }
            else {
                pendingTrackIndex = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound kinds, and pendingRingtoneType holds the row. For
     * example, a ringtone request for row 4 arrives with code 1 and becomes setItemSound(4,
     * TYPE_RINGTONE). Empty result arrays mean the request was cancelled, and the pending values
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingTrackIndex = -1;
        pendingRingtoneType = -1;
    }

    // Ask the user to grant the WRITE_SETTINGS permission, which is required to set the ringtone.
    private void requestWritePermission(final int stream, final int index) {
        pendingTrackIndex = stream;
        pendingRingtoneType = index;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrackIndex = -1;
                pendingRingtoneType = -1;
            }
        };
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                    }
                    break;
                }
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }

    /**
     * The details dialog's scroll offset is read from its live scroll view, so a recreated dialog
     * opens at the same place. pendingItem is written only when a fetch is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player with a START intent carrying player type 0. serviceBinding blocks a second
     * bind until onServiceConnected or onStop runs. The cache bind stores bindService's result
     * directly. Each receiver is registered only if it is not already registered, and the final
     * updateSeekBar leaves the bar disabled until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.valneren.audiobible.holybible.hyby.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra(
                    "com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE",
                    0
            );
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for player broadcasts from the service.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the inactive colour. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours and keeps whatever drawable the indicator already has; the other
     * modes reset it to the shuffle icon in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is visible), the playlist's player state
     * name and its current index in this activity's preferences. refreshPlaylistView reads
     * listIndex back. Nothing is saved before the layout manager exists, and commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        int topPosition = 0;

        if (layoutManager != null) {
            topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }

            // Save the current list index so the list can be scrolled back to that position.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The local list gets the mode and is reshuffled on SHUFFLE. The service's list gets the same
     * mode. The choice is persisted under PLAYLIST_MODE so getShuffleMode returns it from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when there is no local list or
                // hasSameOrder reports a different order.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, persists it under
     * REPEAT_MODE, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list is not equal to the old local list, the service is
                // updated only if its list is the same as the new one. The current index is then
                // recovered: the service's own index is kept when it still points at the service's
                // current item, otherwise the current item is searched in the new list by identity
                // and then by URI. For example, an item at index 3 before and at 5 now gives
                // setCurrentIndex(5).
                if (! servicePlaylist.isEqualTo((Object) playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state before it replaces the
                // service's list with start index 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is reused.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null URL other than the last failed one, so a null URL is never fetched.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called by the fetch listeners. It clears the pending fetch, then on the UI thread closes the
     * progress dialog, fills the details fields and opens the details dialog. Non-empty metadata
     * adds the song title and the listener statistics; artist, album and year are always blank
     * here, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by reference, so only that exact instance
                    // counts as no metadata.
                    if (info != null && info != TrackMetadata.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // Example: title "T" with song title "D" becomes "T", a blank line,
                            // then "D".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status other than 0 reads as online. Each statistic goes on its own
                        // line, using the platform line separator.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * For the details dialog, each section (heading, divider, text) shows only when its text is
     * non-empty, and the title falls back to track_has_no_title. The scroll offset is applied in a
     * posted runnable, after layout. For the progress dialog, it starts the fetch that matches the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;
                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    }
                    else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView;
                View lineView;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch metadata unless the URL matches the last failure, in which
                // case the details open at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(getTrackInfoListener(item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = getLocalTrackInfoListener(item);
                    // Assets are opened through a file descriptor, with the playlist folder
                    // prepended when set. For example, folder "a" and URI "b.mp3" open "a/b.mp3".
                    // If opening fails, the pending fetch is cleared and the progress dialog
                    // closes.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            String assetPath = item.uri;
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                assetPath = playlist.folder + '/' + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other local track is read from its URI as a file path.
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, for example after recreation lost it, the progress dialog
                // simply closes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Metadata goes to showTrackInfo. Either kind of error records the URL in lastBadHtml, so the
     * next request for the same stream skips the fetch, and then closes the progress dialog on the
     * UI thread.
     */
    private MetadataFetchTask.AudioListener getTrackInfoListener(final AudioItem item) {
        return new MetadataFetchTask.AudioListener() {
            public void onMetadata(final TrackMetadata metadata) {
                showTrackInfo(item, metadata);
            }
            public void onError(final String url, final int httpStatus) {
                lastBadHtml = url;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            public void onError(final String url, final String errorMessage) {
                lastBadHtml = url;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        };
    }

    /**
     * Local failures only close the progress dialog; unlike the stream listener, they leave
     * lastBadHtml unchanged.
     */
    private TrackInfoTask.Listener getLocalTrackInfoListener(final AudioItem item) {
        return new TrackInfoTask.Listener() {
            public void onTrackInfo(final TrackMetadata metadata) {
                showTrackInfo(item, metadata);
            }

            public void onFailure(final String path, final int httpStatus) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }

            public void onError(final String path, final String errorMessage) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        };
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener confirmListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(confirmListener)
                .b(confirmListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Accepts only RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and throws
     * IllegalArgumentException for anything else. Callers must pass these types, not the menu
     * kinds 1 to 3: TYPE_ALARM is 4, so kind 3 would throw.
     */
    private String getSoundTypeName(int stream) {
        String s = "";
        switch (stream) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + stream);
        }
        return s;
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused, and so are
     * ringtones on a device without phone service. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and reports its result through broadcasts to
     * SetRingtoneReceiver.
     */
    private void setItemSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Copy the specified file to the specified type of system sound.
                        Intent ringtoneIntent = new Intent(Audio219953.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An item without a title becomes its URI alone. A titled item gets artist, album and year in
     * parentheses when any are present, then a shareable URI, and the result is wrapped in
     * listening_to. For example, title "Track 1", artist "A", no album and year "1999" give "Track
     * 1 (A, 1999)". A null item wraps an empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                text = title;
                if ((showArtist || showAlbum || showYear)) {
                    // Append the available artist, album and year in parentheses.
                    text += " (";
                    if (showArtist) {
                        text += artist;
                        if (showAlbum) {
                            text += ", " + album;
                        }
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showAlbum) {
                        text += album;
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * When the refresh item exists, the spinner is applied now. Otherwise startProgress is set so
     * onCreateOptionsMenu applies it once the item is found.
     */
    void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    /**
     * startProgress is cleared even without a menu, so a pending spinner request is dropped.
     */
    void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Publishes an empty named playlist carrying the persisted modes to the manager's static slot
     * before starting the service. The intent carries the array resource ids and the file name,
     * and asks the manager to save after expanding. The result returns as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        // Expand the playlist in the playlist manager service.
        Intent expandIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio219953_PlaylistManager.class
        );
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio219953/playlist_698220_495624_219953";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Playlist servicePlaylist = playlistBuilder.build();
        Audio219953_PlaylistManager.setCurrentPlaylist(servicePlaylist);
        expandIntent.putExtra(
                "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219953_track_files);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219953_track_titles);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219953_track_descriptions);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219953_track_types);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                "Audio219953_playlist.json");
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards. The
     * list then scrolls to listIndex, as stored by savePlaybackState, defaulting to row 0.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio219953
                );
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the position of the playlist after the refresh.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (reloadPending && playlist != null && audioService != null) {
                boolean isTracking = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isTracking)) {
                    playTrack(0);
                }
                reloadPending = false;
            }
        }
    }

    /**
     * Asks the manager to load the stored JSON, accepting it only within maxAgeMillis. The answer
     * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.action.LOAD",
                null,
                this,
                Audio219953_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                "Audio219953_playlist.json");
        loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is published to the manager's
     * static slot before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.action.SAVE",
                null,
                this,
                Audio219953_PlaylistManager.class
        );
        saveIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219953_playlist.json");
        Audio219953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Each dialog is built once per id until removeDialog discards it. Cancelling the progress
     * dialog cancels the running fetch and removes the dialog so the next request builds it fresh.
     * The details dialog inflates trackInfoView for onPrepareDialog to fill, and both of its
     * listeners clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog trackInfoGettingDialog = new ProgressDialog(this);
                dialog = trackInfoGettingDialog;
                trackInfoGettingDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoGettingDialog.setIndeterminate(true);
                trackInfoGettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio219953.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.c.a(this)
                                .a()
                                .a(trackInfoView)
                                .a(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .a(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .b();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219953_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        android.content.res.Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A page colour of -1 leaves the controls' background unchanged. The text colour goes to
     * applyColors, where -1 again means deriving the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int pageColor, int textColor) {
        if (pageColor != -1) {
            toolbarColor = pageColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

}
