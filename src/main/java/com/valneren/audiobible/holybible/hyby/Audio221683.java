/*
 * Shows a fixed audio playlist in a RecyclerView with transport controls, and drives an
 * AudioService and an AudioCacheService that it binds in onStart and unbinds in onStop. The
 * playlist comes either straight from string-array resources or, when Playlist.isExpandable says
 * so, from Audio221683_PlaylistManager; that manager's broadcasts hand the result back through its
 * static getCurrentPlaylist slot. Playback broadcasts reach AudioServiceReceiver, which updates
 * the seek bar, play/pause buttons, title and a pause blinker, but only while the service holds a
 * list that isSameAs this one. Shuffle and repeat modes persist in one shared preferences file and
 * are pushed to both the local and the service playlist. Long-pressing a track leads to ringtone
 * setting behind write-settings and storage permission prompts, to sharing, to cache actions and
 * to a track info dialog fed by background tasks.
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

public class Audio221683 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet resolved; onCreate fills it through ThemeUtils.resolve, and the share
     * fallbacks pass it to ThemeUtils.getAppName.
     */
    int themeId = -1;
    /**
     * Last text given to setTrackTitle, even when no title view exists. It is saved under
     * "StatusText". It is compared with R.string.no_track to decide whether a Stopped state or an
     * empty now-playing text blanks the title.
     */
    private String statusText;
    /**
     * List shown in the RecyclerView and handed to the service. It is replaced by PlaylistManager
     * broadcasts, and by onServiceConnected when the service already holds a list that isSameAs
     * this one.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared only in onDestroy, so
     * it stays set between onStop's unbind and the next connection.
     */
    private AudioService audioService;
    /**
     * Null until the cache service connects; cache actions that find it null fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Each of the three receivers is created and registered in onStart only while its field is
     * null, and is unregistered and nulled in onStop, so every start registers it once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background task fetching info for the track info dialog; cancelled when the progress dialog
     * is cancelled and in onDestroy.
     */
    private TrackInfoTask trackInfoLoader;
    /**
     * A new task is started on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheLoader;
    /**
     * onStop unbinds the cache service when either of these two flags is true. cacheStarting is
     * set before bindService, so a stop that comes before the connection still unbinds.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    /**
     * Set only by onToolbarSwatchReady when it receives a value other than -1, and painted on the
     * music controls background.
     */
    private int toolbarColor;
    /**
     * These four flags gate both the context menu entries and the handlers for ringtone, share,
     * alarm and notification actions; all start true.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * When true, onCreateOptionsMenu shows the share item in the toolbar; when false it removes
     * the item.
     */
    private boolean showShareAction = true;
    /**
     * Keeps the refresh menu item; set when the playlist is expandable and carried across
     * recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * replays it once the item exists.
     */
    private boolean startProgressOnReady;
    /**
     * Null whenever the menu is not built yet or has no refresh item; the spinner methods test it.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * True when the track arrays describe a playlist the manager must expand; this selects
     * loading, saving and refreshing through Audio221683_PlaylistManager instead of building the
     * list directly.
     */
    private boolean playlistExpandable;
    /**
     * Default tints until applyTheme derives them from the toolbar theme; normalColor marks active
     * controls and accentColor inactive ones.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * -1 in both fields means no ringtone request is pending. Otherwise they hold the menu group
     * (1 ringtone, 2 notification, 3 alarm) and the row across the permission prompts and the
     * settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * serviceBound is set on connection. serviceStarting is set before each bindService, so onStop
     * unbinds even when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * When true, the next bound moment (onServiceConnected or refreshList) plays track 0 and
     * clears it; onCreate resets it to false.
     */
    private boolean refreshOnRestart;
    /**
     * One Toast is reused so a quick series of mode changes replaces the text instead of queuing
     * toasts.
     */
    private Toast toast = null;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. The dialog's click and cancel listeners clear it,
     * and it is saved under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description; restored by a posted scrollTo once the dialog is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the dialog's content and round-trip through the saved instance state
     * under their "TrackInfo..." keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. onPrepareDialog reads it, so it
     * must be set before showDialog(3). It is parcelled under "GettingTrackInfo".
     */
    AudioItem pendingTrack;
    /**
     * Uri of the last live stream whose metadata fetch returned null; isNewBadHtml compares
     * against it so that stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Shared by every instance; only isParentReachable uses it here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean sEnabled = true;
    /**
     * Flipped on each blinker tick; its value before the flip decides whether that tick shows or
     * hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Built while the activity is constructed, so runnables posted to it run on that thread's
     * looper, the main thread for an activity.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int lastRotation = -1;

    /**
     * Binding callbacks for AudioService; the connected callback adopts or shares the playlist and
     * restores the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast without a check, so the service must return a ServiceBinder from
            // onBind.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            Audio221683.this.audioService = (AudioService)serviceBinder.serviceRef.get();
            Audio221683.this.serviceBound = true;
            Audio221683.this.updateSeekBar();
            // A paused service on this list shows no state broadcast after rebinding, so the
            // blinker is restarted here to match the Paused branch of AudioServiceReceiver.
            if (Audio221683.this.isPlayingThisPlaylist() && Audio221683.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio221683.this.blinker != null) {
                    Audio221683.this.blinker.start();
                }
            }
            // Three cases: an empty service gets this list without autoplay; a service holding the
            // same list keeps it and this screen adopts the service's instance; a service on any
            // other list is left alone.
            if ((Audio221683.this.playlist != null) && (Audio221683.this.audioService != null)) {
                Playlist currentPlaylist = Audio221683.this.audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    Audio221683.this.audioService.setPlaylist(Audio221683.this.playlist);
                    Audio221683.this.audioService.startIndex = 0;
                    Audio221683.this.audioService.setAutoPlay(false);
                } else if (Audio221683.this.playlist.isSameAs(currentPlaylist)) {
                    // Adopting the service's instance keeps current index and player state in step
                    // with playback, and the adapter is switched to it so the rows show that
                    // state.
                    Audio221683.this.playlist = currentPlaylist;
                    Audio221683.this.audioService.startIndex = 0;
                    Audio221683.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio221683.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // The refresh request is consumed here only if refreshList has not already
                // consumed it.
                if (Audio221683.this.refreshOnRestart) {
                    Audio221683.this.playTrack(0);
                    Audio221683.this.refreshOnRestart = false;
                }
            }
            // Indicators are redrawn from preferences, not from the service, so the saved modes
            // win.
            Audio221683.this.updateShuffleIndicator(Audio221683.this.loadPlaylistMode());
            Audio221683.this.updateRepeatIndicator(Audio221683.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            Audio221683.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder cast as the audio connection; the cache service must return a
            // ServiceBinder.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            Audio221683.this.cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            Audio221683.this.cacheBound = true;
            // The cache records are requested from "Audio221683_cache.dat" before the sync task
            // runs. The task then compares them with this playlist and the player.
            Audio221683.this.cacheService.requestCacheLoad("Audio221683_cache.dat");
            // Each connection starts a fresh task. Its onPreExecute snapshots the playlist and
            // both service references as they stand right now.
            Audio221683.this.cacheSyncTask = new CacheSyncTask();
            Audio221683.this.cacheSyncTask.activity = Audio221683.this;
            Audio221683.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService itself is not cleared here, so cache actions that test it for null
            // still see the old instance.
            Audio221683.this.cacheBound = false;
            Audio221683.this.cacheLoader = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run()
        {
            // With blinkVisible true the tick shows the view, otherwise it hides it, and then the
            // flag flips. Starting from false, the ticks run hide, show, hide and so on.
            if (Audio221683.this.currentTimeView != null) {
                if (Audio221683.this.blinkVisible) {
                    Audio221683.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio221683.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio221683.this.blinkVisible = !Audio221683.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service every 1000 ms while it plays, reposting itself only when isPlaying is
     * true, so pausing or stopping ends the loop after one more tick.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run()
        {
            int position;
            if (Audio221683.this.audioService != null) {
                if (Audio221683.this.seekBar != null) {
                    position = Audio221683.this.audioService.getPosition();
                    // -1 means the service has no position; the bar is given -1 and the label
                    // reads "0:00".
                    if (position != -1) {
                        Audio221683.this.seekBar.setProgress(position);
                        Audio221683.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio221683.this.seekBar.setProgress(position);
                        Audio221683.this.setCurrentTime("0:00");
                    }
                    if (Audio221683.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view's message queue.
                        Audio221683.this.seekBar.postDelayed(Audio221683.this.seekRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Every broadcast is ignored unless the service's list isSameAs this screen's, so playback of
     * another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Audio221683.this.isPlayingThisPlaylist()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException when the name is unknown.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Playing, Preparing and Stopped stop the blinker and make the time
                        // readout visible; only Paused starts it.
                        case Playing:
                            // updateSeekBar rereads duration and position and restarts the
                            // one-second polling.
                            Audio221683.this.updateSeekBar();
                            Audio221683.this.updatePlayPauseButtons(true);
                            if ((Audio221683.this.currentTimeView != null) && (Audio221683.this.blinker != null)) {
                                Audio221683.this.blinker.stop();
                                Audio221683.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            // The title comes from the service, and the bar and time reset to zero
                            // for the new track.
                            if (Audio221683.this.audioService != null) {
                                Audio221683.this.setTrackTitle(Audio221683.this.audioService.getNowPlayingText());
                            }
                            Audio221683.this.updatePlayPauseButtons(true);
                            if ((Audio221683.this.currentTimeView != null) && (Audio221683.this.blinker != null)) {
                                Audio221683.this.blinker.stop();
                                Audio221683.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio221683.this.seekBar != null) {
                                Audio221683.this.seekBar.setProgress(0);
                            }
                            Audio221683.this.setCurrentTime("0:00");
                            break;
                        case Paused:
                            Audio221683.this.updatePlayPauseButtons(false);
                            if (Audio221683.this.blinker != null) {
                                Audio221683.this.blinker.start();
                            }
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before being reset.
                            if (Audio221683.this.seekBar == null) {
                                Audio221683.this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
                            }
                            if (Audio221683.this.seekBar != null) {
                                Audio221683.this.seekBar.setProgress(0);
                            }
                            Audio221683.this.setCurrentTime("0:00");
                            Audio221683.this.updatePlayPauseButtons(false);
                            if ((Audio221683.this.currentTimeView != null) && (Audio221683.this.blinker != null)) {
                                Audio221683.this.blinker.stop();
                                Audio221683.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it does not already read the "no
                            // track" text, so that placeholder stays.
                            if ((Audio221683.this.statusText != null) && (!Audio221683.this.statusText.equals(Audio221683.this.getString(R.string.no_track)))) {
                                Audio221683.this.setTrackTitle("");
                            }
                            break;
                    }
                    // Rows show per-track state, so the whole list redraws on every state change.
                    RecyclerView.Adapter adapter = Audio221683.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio221683.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        Audio221683.this.seekBar.setProgress(seekPosition);
                        Audio221683.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the "no track" string. While stopped, a real title
                    // becomes "" unless the status already reads "no track".
                    if ((title == null) || (title.length() == 0)) {
                        title = Audio221683.this.getString(R.string.no_track);
                    } else if ((Audio221683.this.audioService != null) && (Audio221683.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((Audio221683.this.statusText != null) && (!Audio221683.this.statusText.equals(Audio221683.this.getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                    Audio221683.this.setTrackTitle(title);
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title.
                    String msg = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Audio221683.this.setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives Audio221683_PlaylistManager results. LOADED and EXPANDED both adopt the manager's
     * current playlist with the saved modes. NOT_LOADED starts an expansion, and EXPANDED or an
     * expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before this.playlist is replaced: true when the service has no list or
                // holds one that isSameAs the old one, and false while no service is known.
                boolean playlistIsPlaying = (Audio221683.this.audioService != null) && ((Audio221683.this.audioService.getPlaylist() == null) || (Audio221683.this.audioService.getPlaylist().isSameAs(Audio221683.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio221683.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio221683.this.loadPlaylistMode();
                Playlist newList = Audio221683_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio221683.this.playlist = newList;
                    // Modes from preferences override whatever the loaded list carried.
                    Audio221683.this.playlist.repeatMode = repeatMode;
                    Audio221683.this.playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs after this.playlist already points at newList, so
                    // its isEqualTo check compares the service list with the new list.
                    Audio221683.this.updateServicePlaylist(Audio221683.this.playlist);
                    Audio221683.this.refreshList();
                    Audio221683.this.updateShuffleIndicator(Audio221683.this.loadPlaylistMode());
                    Audio221683.this.updateRepeatIndicator(Audio221683.this.loadRepeatMode());
                    // The adopted list is placed back in the manager's slot and a SAVE is sent.
                    Audio221683.this.savePlaylist();
                    if (playlistIsPlaying) {
                        Audio221683.this.audioService.setPlaylist(Audio221683.this.playlist);
                        Audio221683.this.audioService.startIndex = 0;
                    }
                    // The seek bar and blinker are brought in line with the service after the
                    // swap.
                    Audio221683.this.updateSeekBar();
                    if (Audio221683.this.audioService != null) {
                        // If this list is paused in the service, the blinker is started, as
                        // the Paused case of the STATE_CHANGED handler does.
                        if ((Audio221683.this.isPlayingThisPlaylist()) && (Audio221683.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (Audio221683.this.blinker != null) {
                                Audio221683.this.blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was accepted, so the list is rebuilt from the track resources.
                Audio221683.this.expandPlaylist();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = (Audio221683.this.audioService != null) && ((Audio221683.this.audioService.getPlaylist() == null) || (Audio221683.this.audioService.getPlaylist().isSameAs(Audio221683.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio221683.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio221683.this.loadPlaylistMode();
                Playlist newList = Audio221683_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio221683.this.playlist = newList;
                    Audio221683.this.playlist.repeatMode = repeatMode;
                    Audio221683.this.playlist.shuffleMode = shuffleMode;
                    Audio221683.this.updateServicePlaylist(Audio221683.this.playlist);
                    Audio221683.this.refreshList();
                    Audio221683.this.updateShuffleIndicator(Audio221683.this.loadPlaylistMode());
                    Audio221683.this.updateRepeatIndicator(Audio221683.this.loadRepeatMode());
                    if (playlistIsPlaying) {
                        Audio221683.this.audioService.setPlaylist(Audio221683.this.playlist);
                        Audio221683.this.audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager held no list, so the spinner never stays up after an
                // EXPANDED broadcast.
                Audio221683.this.hideRefreshSpinner();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING is acted
                    // on.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio221683.this.hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio221683_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // setToolbarTitle and the findViewById calls below rely on the base class having set the
        // layout during super.onCreate.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio221683_activity_title);

        // The music controls stub is replaced by R.layout.music_controls. With
        // setInflatedId(NO_ID) the inflated root keeps its own id, which onToolbarSwatchReady
        // looks up as R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport button is optional; each is wired to this activity's onClick only if the
        // layout has it.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The recycler view is required: there is no null check before configuring it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeUtils.resolve(this);
        }

        boolean trackInfoActive = false;
        // Restores the track info dialog state, pending fetch, bad-stream marker, title and menu
        // flags. The keys must match onSaveInstanceState exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open dialog both count as track info being active.
            trackInfoActive = (pendingTrack != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is set from the saved status right away, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshOnRestart = false;

        // When the manager is idle, the playlist is either loaded from its saved file or built
        // directly; when it is busy, its later broadcast supplies the list.
        if (!Audio221683_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio221683_track_types, R.array.Audio221683_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a day-old saved playlist is accepted unless track info is being shown
                long ageLimit = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                loadPlaylist(ageLimit);
            } else {
                // A non-expandable playlist is built from four parallel resource arrays with the
                // same name, source and owner that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio221683/playlist_698220_495624_221683";
                builder = builder.addTracks(this,
                        R.array.Audio221683_track_files, R.array.Audio221683_track_titles,
                        R.array.Audio221683_track_descriptions, R.array.Audio221683_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadPlaylistMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable flags are recomputed only on a fresh
            // create; a recreation keeps the restored values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio221683_track_types, R.array.Audio221683_track_files);
            }
            // An expansion already running shows the spinner now; if the menu is not built yet,
            // the request waits in startProgressOnReady.
            if (Audio221683_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take colors from the toolbar theme attribute.
        applyTheme(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Player type is reread on every start.
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a start that follows a bind still waiting for its connection
        // does not bind twice.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed. Binding alone does
            // not deliver the START action to onStartCommand.
            Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
            int playerType = 0;
            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", playerType);
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected, even if an earlier bind is
        // still pending.
        if (!this.cacheBound) {
            this.cacheStarting = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // The filter lists five service actions; onReceive acts on STATE_CHANGED,
            // POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        // At this point audioService may still hold the reference from an earlier connection, so
        // the bar can reflect it before the new bind completes.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving.
        if (this.playlistExpandable) {
            if (!Audio221683_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cancel(true) ends the sync loop at its next isCancelled check, and onPostExecute is then
        // skipped.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.cacheBound || this.cacheStarting) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheStarting = false;
        }
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The title view and seek bar references are dropped so later calls look them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        // A spinner left running would otherwise show on return; onRestart or a new broadcast
        // shows it again if needed.
        hideRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, an EXPANDED status triggers a new expansion and a SAVED status
        // reloads the file with the one-day limit. Any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio221683_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long ageLimit = 86400000L;
                loadPlaylist(ageLimit);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List scroll, player state and current track are written on every pause so refreshList
        // can restore the scroll.
        savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending track is stored only when present; onCreate reads null back otherwise.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while it is shown. Otherwise the key is not
        // written and onCreate falls back to 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // setting is now allowed and a request is pending, the flow goes on to the storage
        // permission step; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1)) {
                        requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        // -1 means no swatch color, and the controls keep their background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The theme color passed in becomes normalColor; -1 there means derive it from the toolbar
        // theme.
        applyTheme(themeColor);
    }

    private void applyTheme(int themeColor)
    {
        // With -1, normalColor becomes the toolbar theme's text color. If the theme attribute
        // resolves to 0, normalColor keeps its previous value.
        if (themeColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                android.content.res.Resources.Theme acx = ThemeUtils.obtainTheme(this, resId);
                themeColor = ThemeUtils.getTextColor(acx);
                this.normalColor = themeColor;
            }
        } else {
            this.normalColor = themeColor;
        }

        // accentColor starts equal to normalColor and becomes the theme's inactive shade when the
        // toolbar theme resolves.
        this.accentColor = this.normalColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            android.content.res.Resources.Theme acx = ThemeUtils.obtainTheme(this, resId);
            this.accentColor = ThemeUtils.getInactiveColor(acx, normalColor);
        }

        ImageView imgView = (ImageView)findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView)findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(this.normalColor);
        }
        txtView = (TextView)findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(this.normalColor);
        }
        imgView = (ImageView)findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the accent tint; updateShuffleIndicator and
        // updateRepeatIndicator later switch active modes to normalColor.
        imgView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView)findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(this.normalColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Shown items are pinned to the toolbar; otherwise share is removed from the menu.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. Keeping its reference lets a spinner
        // requested earlier start now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressOnReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument base overload receives the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check marks are recomputed from preferences every time the menu opens. Any shuffle mode
        // other than SEQUENTIAL checks the "on" entry, and an unexpected repeat mode checks "off".
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleItem = shuffleSubmenu.findItem((loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                int repeatId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean canReturn = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the current index; -1 or no playlist shows a toast.
                if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                canReturn = true;
                break;
            }
            // Repeat entries need a playlist and fall through to super without one.
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                canReturn = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                canReturn = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                canReturn = true;
                break;
            }
            // Shuffle entries leave canReturn false, so super.onOptionsItemSelected still runs
            // after the mode change.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                canReturn = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                canReturn = false;
                break;
            }
            // The list scroll is saved and the playlist is rebuilt by the manager; the spinner
            // shows until EXPANDED or an expansion error arrives.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                canReturn = true;
                break;
            }
            case R.id.stop: {
                // With no service known, nothing is sent.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                canReturn = true;
                break;
            }
            // When the service is prepared, the text is "listening to" plus the now-playing title
            // and the item's shareable uri. Otherwise the local current item is formatted by
            // formatTrackLabel. With neither, the text names the app.
            case R.id.share: {
                String message = "";
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    message = formatTrackLabel(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeUtils.getAppName(this, this.themeId));
                }
                // ACTION_SEND with plain text; the system picks the receiving app.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                canReturn = true;
                break;
            }
        }
        if (canReturn) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info loads; other
        // ids go to the base class.
        switch (id) {
            case 2:
                Context dialogContext = this;
                LayoutInflater inflater = LayoutInflater.from(dialogContext);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(dialogContext)
                        .a()
                        .a(this.trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The click and cancel listeners both clear showingTrackInfo, so a
                                // later recreation does not reopen the dialog.
                                Audio221683.this.showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio221683.this.showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the fetch reports no progress.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling also forgets pendingTrack and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (Audio221683.this.trackInfoLoader != null) {
                            Audio221683.this.trackInfoLoader.cancel(true);
                            Audio221683.this.trackInfoLoader = null;
                            Audio221683.this.pendingTrack = null;
                            Audio221683.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that later opens
        // dialog 2.
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView txtView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (txtView != null) {
                        // A null or empty title shows the "no title" string.
                        if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0)) {
                            txtView.setText(getString(R.string.track_has_no_title));
                        } else {
                            txtView.setText(this.trackInfoTitle);
                        }
                    }
                    View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View detailView = this.trackInfoView.findViewById(R.id.artist_line);
                    txtView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Each of the artist, album, year, stream-status and description sections
                    // follows one pattern. Non-empty text shows the heading, line and text; empty
                    // or null text hides all three.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(this.trackInfoArtist);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    headerView = this.trackInfoView.findViewById(R.id.album_heading);
                    detailView = this.trackInfoView.findViewById(R.id.album_line);
                    txtView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(this.trackInfoAlbum);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    headerView = this.trackInfoView.findViewById(R.id.year_heading);
                    detailView = this.trackInfoView.findViewById(R.id.year_line);
                    txtView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(this.trackInfoYear);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    detailView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    txtView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(this.trackInfoShoutcast);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                    headerView = this.trackInfoView.findViewById(R.id.description_heading);
                    detailView = this.trackInfoView.findViewById(R.id.description_line);
                    txtView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(this.trackInfoDescription);
                            txtView.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, after layout, so
                            // the description height is known when scrolling.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, Audio221683.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 needs pendingTrack; without it, removal is deferred through the handler
            // until the current show has finished.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live streams use stream metadata. A stream whose last fetch failed shows empty
                // metadata at once, without fetching.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        this.pendingTrack = track;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata details)
                            {
                                // A null result marks this uri as bad and falls back to empty
                                // metadata.
                                if (details == null) {
                                    lastBadHtml = track.uri;
                                    details = TrackMetadata.empty();
                                }
                                Audio221683.this.showTrackInfo(track, details);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.trackInfoLoader = fetchTask;
                        // The fetch runs in the background and reports back through the listener.
                        fetchTask.execute(new String[] { track.uri });
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    // File and asset tracks read TrackInfo. The listener fills the dialog fields,
                    // with null details or null parts becoming empty strings.
                    this.pendingTrack = track;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo details)
                        {
                            // Clearing the loader and pending track and removing dialog 3 before
                            // showDialog(2) means the progress dialog is not reshown after
                            // recreation.
                            Audio221683.this.trackInfoLoader = null;
                            Audio221683.this.pendingTrack = null;
                            Audio221683.this.removeDialog(3);
                            trackInfoTitle = track.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = details == null || details.artist == null ? "" : details.artist;
                            trackInfoAlbum = details == null || details.album == null ? "" : details.album;
                            trackInfoYear = details == null || details.year == null ? "" : details.year;
                            trackInfoDescription = track.description != null ? track.description : "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when one is set: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (track.isAsset()) {
                        AssetTrackInfoTask taskLoader = new AssetTrackInfoTask(listener);
                        this.trackInfoLoader = taskLoader;
                        try {
                            String assetPath = track.uri;
                            String assetFolder = (this.playlist != null) ? this.playlist.folder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            taskLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(track, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks pass their uri to the file reader task.
                        FileTrackInfoTask taskLoader = new FileTrackInfoTask(listener);
                        this.trackInfoLoader = taskLoader;
                        taskLoader.execute(new String[] { track.uri });
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        Audio221683.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running fetch is cancelled so its listener does not act on a destroyed screen.
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        if (this.pendingTrack != null) {
            this.pendingTrack = null;
        }
        // The service reference is dropped only here.
        this.audioService = null;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            // Pause, play and stop go to the service as start intents built from its own action
            // strings and class.
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                }
            } else if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this list to the service. It starts at the list's current
                    // index, which is 0 without a playlist and can be -1 when none is set.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startIndex = 0;
                    Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    localIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    localIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(localIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                }
            } else if (id == R.id.next) {
                // When the service plays this list, it advances. Otherwise only the local cursor
                // moves (reason MANUAL) and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    Intent localIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) {
                // Same split as next, using previous() on the local list.
                if (isPlayingThisPlaylist()) {
                    Intent localIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows which one is now
                // active.
                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The row's position is stored as each entry's item id and the action as its group id: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them.
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise the header uses
                // the generic title.
                menu.add(6, position, 0/*order*/, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the device reports a phone type.
            if ((this.ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean canReturn = false;

        // The item id carries the row position; -1 goes straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1–3 first need the write-settings grant, then the storage permission;
                    // a missing grant starts the settings prompt with the request kept pending.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // Pause, stop and restart act on the service only when the row is the
                        // current index of the list the service is playing.
                        boolean isCurrentItem = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
                        if (isCurrentItem) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isCurrentItem = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
                        if (isCurrentItem) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean startAtBeginning = false;
                        boolean isCurrentItem = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
                        if (isCurrentItem) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            // The playing row is rewound through the service and its cache
                            // position reset. Other rows only get the cache position reset, which
                            // needs a bound cache service. Either way the rows redraw.
                            this.audioService.seekTo(0);
                            startAtBeginning = true;
                            if (this.cacheService != null) {
                                this.cacheService.setItemPosition(this.playlist.getItemUri(position), 0);
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemPosition(this.playlist.getItemUri(position), 0);
                            startAtBeginning = true;
                        }
                        if (startAtBeginning) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Sharing uses formatTrackLabel for the row. A missing item or playlist shows
                    // an error toast and sends nothing.
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String message = formatTrackLabel(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeUtils.getAppName(this, this.themeId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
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
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingTrack is set before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            this.pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are queued. Without a bound cache
                            // service, a DOWNLOAD intent carries the uri and autoplay flag
                            // instead.
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        // The third argument matches the AUTOPLAY value of the
                                        // intent fallback: true here, false in group 12.
                                        this.cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancelling needs both a playlist and a bound cache service;
                            // otherwise nothing happens.
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                // Without a bound cache service, a DELETE intent with the uri is
                                // sent instead.
                                this.cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base result directly, skipping canReturn.
                    return super.onContextItemSelected(item);
            }
            canReturn = true;
        } else {
            canReturn = super.onContextItemSelected(item);
        }

        return canReturn;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then adds the shareable
     * uri after a space. Title "Genesis 1", artist "Narrator" and album "Old Testament" give
     * "Genesis 1 (Narrator, Old Testament)". Without a title, the uri or "" is used. The result is
     * wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem audioItem)
    {
        String label;
        if (audioItem != null) {
            label = audioItem.title;
            if ((label != null) && (label.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    label = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    // Here the label is a non-empty title, so the uri always follows a space.
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += audioItem.uri;
                }
            } else {
                String path = audioItem.uri;
                if ((path != null) && (path.length() > 0)) {
                    label = audioItem.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    private void setTrackTitle(String text)
    {
        // The text is kept even when no title view exists, so it is saved and restored with the
        // instance.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        // Both time labels are looked up lazily and cached; a layout without them makes these
        // setters do nothing.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Reads PLAYLIST_MODE from the preferences file shared with REPEAT_MODE, defaulting to
     * SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw. The fallback chain
     * runs only if no preferences object is returned.
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String defaultPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String playlistModeName = prefs.getString("PLAYLIST_MODE", defaultPlaylistMode);
            mode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The local list gets the mode and is shuffled when SHUFFLE is chosen. The service's list gets
     * the mode too. The choice is persisted and optionally toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
    {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist cachePlaylist = null;
        if (this.audioService != null) {
            cachePlaylist = this.audioService.getPlaylist();
        }
        if (cachePlaylist != null) {
            cachePlaylist.shuffleMode = mode;
            // The service's list is shuffled on its own only when its order differs from this
            // one's, so a shared list is not shuffled twice. Switching to SEQUENTIAL reorders
            // neither list here.
            boolean differentList = (this.playlist != null) ? (!cachePlaylist.hasSameOrder(this.playlist)) : true;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (differentList)) {
                cachePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so loadPlaylistMode sees the new value right after.
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            // SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any
            // other mode reset the drawable and take the accent tint.
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors loadPlaylistMode for REPEAT_MODE, defaulting to OFF, with the same valueOf and
     * fallback behaviour.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
            String repeatModeName = prefs.getString("REPEAT_MODE", defaultRepeatMode);
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastEnabledMessage)
    {
        // The service receives the mode through its setter, and the local list's field is set
        // directly.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastEnabledMessage != null) && (toastEnabledMessage.length() > 0)) {
            showToast(toastEnabledMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the active
            // tint, while OFF and any other mode take the accent tint.
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid index, not a live
     * stream, and phone support for ringtones. Each failure shows a toast and stops. Only then
     * does SetRingtoneService receive the item, folder and type.
     */
    private void setRingtone(final int position, final int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony()) {
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void requestStoragePermission(int type, int position)
    {
        // The menu group (1, 2, 3) is also the permission request code, so
        // onRequestPermissionsResult knows which sound type to set.
        int ringtoneType = type;
        this.pendingRequestType = ringtoneType;
        this.pendingTrackIndex = position;
        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains first and only its positive button
            // requests the permission. Negative, other buttons or cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))  {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        boolean requestPermission = false;
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio221683.this.pendingRequestType = -1;
                                Audio221683.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermission = true;
                                break;
                            default:
                                Audio221683.this.pendingRequestType = -1;
                                Audio221683.this.pendingTrackIndex = -1;
                                break;
                        }
                        if (requestPermission) {
                            // pendingRequestType equals the original type here, so it serves as
                            // the request code.
                            ActivityCompat.requestPermissions(Audio221683.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio221683.this.pendingRequestType);
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio221683.this.pendingRequestType = -1;
                        Audio221683.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // With the permission already held, groups 1, 2 and 3 map to TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM, and the pending request is cleared.
            switch (ringtoneType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 come from requestStoragePermission. A grant sets the matching sound
        // for pendingTrackIndex; a denial does nothing.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // if request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // if request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,  permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by super.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.c.a(this)
            .b(message)
            .a(action)
            .b(action)
            .a(cancelListener)
            .b().show();
    }

    /**
     * Only the positive button opens the system write-settings screen for this package (data
     * "package:com.valneren.audiobible.holybible.hyby"). Its result returns to onActivityResult with
     * code 50.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        this.pendingRequestType = type;
        this.pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio221683.this.pendingRequestType = -1;
                        Audio221683.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The uri "package:com.valneren.audiobible.holybible.hyby" points the
                        // settings screen at this package.
                        Uri uri = Uri.parse("package:" + "com.valneren.audiobible.holybible.hyby");
                        intent.setData(uri);
                        Audio221683.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio221683.this.pendingRequestType = -1;
                        Audio221683.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                Audio221683.this.pendingRequestType = -1;
                Audio221683.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean isPlayingThisPlaylist()
    {
        // False whenever the service or the local playlist is missing.
        boolean active = (this.audioService != null) && (this.playlist != null);
        return (active ? this.playlist.isSameAs(this.audioService.getPlaylist()) : false);
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is currently on
    private void updateServicePlaylist(Playlist newList)
    {
        // The service list is left untouched when it equals neither the new list (by isEqualTo)
        // nor shares its identity (by isSameAs). Otherwise the new list's index is pointed at the
        // service's current item, the service's player state is copied in, and the list is handed
        // over. A service with no list simply receives it.
        if ((this.audioService != null) && (newList != null)) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newList)) {
                        return;
                    }
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item at that index is the
                    // service's current item. Otherwise the new list is searched by item, then by
                    // uri. For example, index 3 with a different current item leads to indexOf,
                    // then indexOfUri if that gives -1.
                    if ((newIndex == -1) || (!AudioItem.areSame(currentPlaylist.getItem(newIndex), this.audioService.getCurrentItem()))) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newList.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index as it was.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                newList.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.startIndex = 0;
        }
    }

    private void savePlaybackPosition()
    {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead.
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            // getPreferences uses this activity's private file, separate from the mode
            // preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (this.playlist != null) {
                        // Player state and current index are saved only when a playlist exists.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void refreshList()
    {
        if (this.recyclerView != null) {
            // The adapter is created once with this activity as both listeners; later calls only
            // swap its playlist.
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio221683);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saved by savePlaybackPosition, 0 if none.
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if ((this.refreshOnRestart) && (this.playlist != null) && (this.audioService != null)) {
                boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // With a restart pending, track 0 plays only when the service is stopped, or is
                // paused on a different list. The flag is cleared either way.
                if (this.audioService.isStopped() || ((this.audioService.isPaused()) && (!isCurrentPlaylist))) {
                    playTrack(0);
                }
                this.refreshOnRestart = false;
            }
        }
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Places an empty playlist with the saved modes in the manager's static slot, then asks the
     * manager to fill it from the four track arrays and save the result to
     * "Audio221683_playlist.json". The receiver later reads the slot through getCurrentPlaylist
     * when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221683_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio221683/playlist_698220_495624_221683";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio221683_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221683_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221683_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221683_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221683_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221683_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The manager receives the file name and the age limit in milliseconds; its answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long deltaMilliSecs)
    {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.action.LOAD", null, this, Audio221683_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221683_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", deltaMilliSecs);
        startService(intent);
    }

    /**
     * Maps RingtoneManager types to labels for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Below API 23 (M) the write-settings grant does not exist, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE gives false.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    void showRefreshSpinner()
    {
        // Without the menu item, the request is remembered for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.g.b(this.refreshMenuItem);
            this.startProgressOnReady = false;
        } else {
            this.startProgressOnReady = true;
        }
    }

    void hideRefreshSpinner()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.g.a(this.refreshMenuItem);
        }
        // The remembered request is cleared whether or not the item exists.
        this.startProgressOnReady = false;
    }

    private void updateSeekBar()
    {
        // The bar is looked up on every call, since onStop clears the field.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only when the service plays this list. Otherwise it is disabled
            // and nothing else changes.
            boolean playlistIsPlaying = (this.audioService != null) && (isPlayingThisPlaylist());
            if (playlistIsPlaying) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // Duration is the bar's maximum, so positions and duration share one unit.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A null title view means it was cleared (by onStop or playTrack), so the
                    // title is refreshed from the service.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int durationTime = this.audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (durationTime != -1) {
                        setTotalTime(TimeFormatter.format(durationTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second polling; seekRunnable stops reposting once
                        // playback stops.
                        this.seekBar.postDelayed(this.seekRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this list; the
                        // time label follows the drag either way.
                        if (fromUser) {
                            if (Audio221683.this.audioService != null) {
                                boolean playlistIsPlaying = isPlayingThisPlaylist();
                                if (playlistIsPlaying) {
                                    Audio221683.this.audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The play/pause buttons follow the service's isPlaying state.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.action.SAVE", null, this, Audio221683_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221683_playlist.json");
        // The list is placed in the manager's slot before the SAVE request is sent.
        Audio221683_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
    {
        // Loader and pending track are cleared at once; the dialog work is posted to the handler's
        // thread.
        this.trackInfoLoader = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // Metadata other than what TrackMetadata.empty() returns (compared by
                    // reference) adds the song title under the item title and builds the stream
                    // status block; otherwise the item title stands alone and the block is empty.
                    if ((metaData != null) && (metaData != TrackMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metaData.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metaData.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads online and zero reads offline; current and
                        // unique listeners, peak, maximum and bitrate follow on separate lines.
                        trackInfoShoutcast = (metaData.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metaData.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, metaData.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so those sections hide; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the flag is true and the service plays this list; play shows
        // otherwise. Exactly one of the two is visible.
        boolean isCurrentPlaylist = ((isPlaying) && (isPlayingThisPlaylist()));
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int position) {
        if (this.playlist != null) {
            // The local cursor moves even when nothing can be played.
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter, so the position must be valid there; playback starts
        // only with an item and a known service.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updateSeekBar reread the title from the service.
            this.trackTitleView = null;
            // Without a live binding, the play intent itself is used to bind, and the connection
            // then refreshes the seek bar.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean isNewBadHtml(String html)
    {
        // True for any non-null uri that differs from lastBadHtml: "a" after a failure on "b"
        // gives true, and "b" gives false.
        return (html != null) && (!html.equals(this.lastBadHtml));
    }

    /**
     * Reconciles the cache service's item records with the playlist and the player on a background
     * thread. activity must point at the owning screen before execute, since onPreExecute reads
     * its playlist and services. Returns true when any record changed, so onPostExecute redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Long, Boolean>
    {
        /**
         * Set by the caller before execute; onPreExecute reads the playlist and both services from
         * it.
         */
        Audio221683 activity;
        private Playlist syncPlaylist;
        private AudioItem[] syncItems;
        private AudioService syncAudioService;
        private AudioCacheService syncCacheService;

        @Override
        protected void onPreExecute()
        {
            // The items are copied into an array on the calling thread, so the background loop
            // reads this snapshot and not the live playlist.
            this.syncPlaylist = this.activity.playlist;
            this.syncAudioService = this.activity.audioService;
            this.syncCacheService = this.activity.cacheService;
            if (this.syncPlaylist != null) {
                this.syncItems = new AudioItem[this.syncPlaylist.size()];
                for (int i = 0; i < this.syncItems.length; i++) {
                    this.syncItems[i] = this.syncPlaylist.getItem(i);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... paramArrayOfVoid)
        {
            int playlistCount;
            int pos;
            boolean hasChanges = false;
            // Nothing is reconciled without a playlist, its items and a cache service; the result
            // is then false.
            if ((this.syncPlaylist != null) && (this.syncItems != null) && (this.syncCacheService != null)) {
                // When the storage check is false, every cached flag is cleared; when it is true,
                // a flag is cleared only if the cached file no longer exists.
                boolean autoDeleteUncachedItems = CachePolicy.isStorageAvailable();
                boolean autoRestartItems = CachePolicy.isAutoDownloadEnabled();
                if (syncAudioService != null) {
                    boolean isCurrentPlaylist = syncPlaylist.isSameAs(syncAudioService.getPlaylist());
                    // For another list, a placeholder from AudioItem.empty() stands in as the
                    // current item for matching.
                    AudioItem currentItem = isCurrentPlaylist ? syncAudioService.getCurrentItem() : AudioItem.empty();
                    playlistCount = syncItems.length;
                    for (pos = 0; pos < playlistCount; pos++) {
                        // Cancellation is checked once per item, so onStop's cancel ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = syncItems[pos];
                        if (item != null) {
                            String path = item.uri;
                            boolean activeItem = item.matches(currentItem);
                            CacheItem cacheItem;
                            if (syncCacheService.hasItem(path)) {
                                cacheItem = syncCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    // The file check needs a non-empty path before it asks the
                                    // cache service for the file location.
                                    boolean fileExists = (syncCacheService != null) && (path != null) && (path.length() > 0);
                                    if (fileExists) {
                                        fileExists = (new File(syncCacheService.getFilePath(path))).exists();
                                    }
                                    if (!(autoDeleteUncachedItems && fileExists)) {
                                        syncCacheService.setItemCached(path, false);
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheState oldState = cacheItem.state;
                                // With auto download on, QUEUED items that are downloadable and
                                // not live are queued again without autoplay.
                                if ((autoRestartItems) && (oldState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            syncCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING) || (oldState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isCurrentPlaylist) || (!activeItem)) {
                                        syncCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The active item of the played list gets STREAMING, PLAYING or PAUSED
                            // from the service. These writes report a change even when the state
                            // is already the same.
                            if (isCurrentPlaylist) {
                                if (activeItem) {
                                    if (syncAudioService.isPlaying()) {
                                        if (syncAudioService.isStreaming()) {
                                            syncCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                            hasChanges = true;
                                        } else {
                                            syncCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                            hasChanges = true;
                                        }
                                    } else if (syncAudioService.isPaused()) {
                                        syncCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached-file check runs.
                    playlistCount = syncItems.length;
                    for (pos = 0; pos < playlistCount; pos++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = syncItems[pos];
                        if (item != null) {
                            String path = item.uri;
                            if ((syncCacheService.hasItem(path)) && (syncCacheService.getItem(path).cached)) {
                                boolean fileExists = (syncCacheService != null) && (path != null) && (path.length() > 0);
                                if (fileExists) {
                                    fileExists = (new File(syncCacheService.getFilePath(path))).exists();
                                }
                                if (!(autoDeleteUncachedItems && fileExists)) {
                                    syncCacheService.setItemCached(path, false);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanges);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Runs on the UI thread; the list redraws only for a finished task that changed a
            // record.
            if (!isCancelled()) {
                if (changed) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
                        if (localAdapter != null) {
                            localAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
