/*
 * Runs a track list screen that binds to AudioService for playback and AudioCacheService for
 * cached copies, and mirrors playback in a seek bar, play and pause buttons, a blinking clock and
 * mode indicators. The playlist is built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio221692_PlaylistManager, which
 * answers through PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers and onStop undoes them, so callbacks and broadcasts arrive only in between. Shuffle
 * and repeat modes live in shared preferences and are pushed onto both the local and the service
 * playlist.
 */
package com.valneren.audiobible.holybible.hyby;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio221692 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True while the track info dialog (id 2) should be up. It is saved and restored across
     * recreation and cleared by the dialog's button or cancel. When it is set at startup for an
     * expandable playlist, onCreate loads the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    int themeId;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it only while
     * the dialog shows, showTrackInfo resets it to 0 for fresh info, and onPrepareDialog reapplies
     * it after layout.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold what the track info dialog shows. fillTrackInfo writes them and
     * onPrepareDialog reads them; a null or empty string hides that section's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. onPrepareDialog reads it to start
     * the fetch and showTrackInfo clears it. It is parcelled into the saved state, so a recreated
     * screen still knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed, and dropped by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private static boolean initialized;
    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker;
    /**
     * Uri of the last live stream whose fetch came back without metadata. onPrepareDialog compares
     * a new request against it and, for that same uri, shows empty info straight away instead of
     * fetching again.
     */
    volatile String lastBad7Html;
    /**
     * Chooses the playlist path. True routes loading, expanding and saving through
     * Audio221692_PlaylistManager and also drives the save in onStop and the reload in onRestart;
     * false means onCreate builds the playlist from resource arrays.
     */
    private boolean playlistExpandable;
    private boolean playlistNeedsRefresh;
    private boolean retainedInstance;
    /**
     * Action (1 ringtone, 2 notification, 3 alarm) and playlist position of a system sound request
     * waiting on a permission; -1 in both means nothing is pending. The action also serves as the
     * permission request code, which is how onRequestPermissionsResult maps a result back to its
     * action.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text shown as the track title. It is kept even when the title view is missing, so it
     * survives recreation through the saved state.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Set by onCreateOptionsMenu. It is null both before the menu exists and when the refresh
     * action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshButton call that arrived while refreshMenuItem was null.
     * onCreateOptionsMenu replays it once the menu item exists, and hideRefreshButton clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The list shown on screen. It may be swapped for the service's own copy on connect, or for
     * the playlist delivered by PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Obtained from the binder's serviceRef when the player connection is made. onStop unbinds but
     * leaves the reference in place, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader pendingCacheService;
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast reused by showToast, so quick mode changes replace its text instead of
     * queuing new toasts.
     */
    private Toast toast;
    /**
     * Tint for the controls. inactiveColor colours the shuffle and repeat indicators while their
     * mode is off, and applyToolbarTheme recomputes both colours.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceStarting is set when a bind is requested and stays set until onStop, so onStart does
     * not issue a second bind while one is in flight. onStop unbinds when either flag is set.
     */
    private boolean serviceStarting;
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * blinker repeatedly runs a runnable that flips the clock's visibility; blinkOn holds the
     * visibility that the next run applies.
     */
    private BlinkController blinker;
    private boolean blinkOn;
    /**
     * Created in the constructor, so posted work runs on the thread that built the activity;
     * showTrackInfo and onPrepareDialog post onto it.
     */
    private final Handler handler;
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Updates the seek bar and clock once, then re-posts itself with a one-second delay while the
     * service reports playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater;

    static {
        initialized = true;
        parentChecker = new AndromoActivity.ActivityHelper();
    }

    public Audio221692() {
        super();
        // -1 marks the theme as not yet resolved; onCreate resolves it once.
        this.themeId = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        // Both colours start out equal until applyToolbarTheme derives a separate inactive colour.
        this.inactiveColor = this.activeColor;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // Runs when AudioService is bound. It stores the service, refreshes the seek bar,
        // reconciles the service playlist with the local one, and refreshes the mode indicators
        // last.
        this.playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder rawBinder) {
                // The binder must be a ServiceBinder; its serviceRef yields the service instance.
                Audio221692.this.audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
                Audio221692.this.serviceBound = true;
                Audio221692.this.updateSeekBar();
                // A service that is already paused on this playlist starts the blinking clock
                // straight away.
                if(Audio221692.this.isPlayingPlaylist() && Audio221692.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio221692.this.startBlinking();
                }

                // There are three outcomes. A service with no playlist, or an empty one, gets the
                // local playlist. A service already holding an isSameAs playlist lends its copy to
                // the screen. A service busy with any other playlist is left untouched.
                if(Audio221692.this.playlist != null && Audio221692.this.audioService != null) {
                    Playlist servicePlaylist = Audio221692.this.audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio221692.this.audioService.setPlaylist(Audio221692.this.playlist);
                        // startIndex 0 and auto-play off mean that handing over the playlist does
                        // not start playback.
                        Audio221692.this.audioService.startIndex = 0;
                        Audio221692.this.audioService.setAutoPlay(false);
                    }
                    else if(Audio221692.this.playlist.isSameAs(servicePlaylist)) {
                        // The service already holds this playlist, so use its copy
                        Audio221692.this.playlist = servicePlaylist;
                        Audio221692.this.audioService.startIndex = 0;
                        Audio221692.this.audioService.setAutoPlay(false);
                        // The adapter is pointed at the service copy as well, so the list and the
                        // screen read the same object.
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio221692.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    if(Audio221692.this.playlistNeedsRefresh) {
                        Audio221692.this.playTrack(0);
                        Audio221692.this.playlistNeedsRefresh = false;
                    }
                }

                // Indicators are refreshed after any playlist swap above.
                Audio221692.this.updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Audio221692.this.serviceBound = false;
            }
        };
        // Runs when AudioCacheService is bound. It asks the service to load its saved cache file,
        // then starts a CacheSyncTask to reconcile each playlist item with the cache.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder rawBinder) {
                Audio221692.this.cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
                Audio221692.this.cacheBound = true;
                Audio221692.this.cacheService.requestCacheLoad("Audio221692_cache.dat");
                Audio221692.this.cacheSyncTask = new CacheSyncTask();
                // The task reads the activity's playlist and services in doInBackground, so this
                // link must be set before execute.
                Audio221692.this.cacheSyncTask.activity = Audio221692.this;
                Audio221692.this.cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Audio221692.this.cacheBound = false;
                Audio221692.this.pendingCacheService = null;
            }
        };
        // Each run flips the clock view between visible and invisible. Before the view has been
        // looked up it does nothing and leaves blinkOn unchanged.
        this.blinker = new BlinkController(new Runnable() {
            public void run() {
                if(Audio221692.this.timeCurrentView != null) {
                    if(Audio221692.this.blinkOn) {
                        Audio221692.this.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio221692.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    Audio221692.this.blinkOn = !Audio221692.this.blinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            public void run() {
                if(Audio221692.this.audioService != null) {
                    if(Audio221692.this.seekBar != null) {
                        int pos = Audio221692.this.audioService.getPosition();
                        // getPosition returns -1 when no position is known; the clock then shows
                        // 0:00.
                        if(pos != -1) {
                            Audio221692.this.seekBar.setProgress(pos);
                            Audio221692.this.setTimeCurrent(TimeFormatter.format(pos));
                        }
                        else {
                            Audio221692.this.seekBar.setProgress(pos);
                            Audio221692.this.setTimeCurrent("0:00");
                        }

                        // Checking isPlaying before re-posting ends the loop on pause or stop, and
                        // updateSeekBar starts it again. After onStop sets seekBar to null, the
                        // next run exits without re-posting.
                        if(Audio221692.this.audioService.isPlaying()) {
                            Audio221692.this.seekBar.postDelayed(Audio221692.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio221692_activity_title);
    }

    /**
     * Builds the screen. It inflates the control bar, wires button clicks, sets up the list and
     * restores saved state. It then starts a playlist load, builds the playlist directly, or waits
     * for a load already running in Audio221692_PlaylistManager.
     */
    public void onCreate(Bundle savedInstanceState) {
        boolean initialLoad;
        boolean restoredShowingTrackInfo;
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio221692_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(-1);
            // If inflation yields nothing, the stub is hidden instead.
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons are looked up once here.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeId == -1) {
            this.themeId = ThemeUtils.resolve(this);
        }

        initialLoad = false;
        restoredShowingTrackInfo = false;
        // A non-null bundle means the activity is being recreated. initialLoad records that for
        // the branch below where a load is already running.
        if(savedInstanceState != null) {
            initialLoad = true;
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = this.showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as showing info, so the playlist load below
            // also uses a zero maximum age.
            if(this.pendingTrackItem != null) {
                restoredShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title before the service reconnects keeps the last status visible.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.playlistNeedsRefresh = false;
        // No load is running. Expandable playlists go through the manager; others are built here
        // at once.
        if(!Audio221692_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio221692_track_types, R.array.Audio221692_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is one day, the maximum playlist age sent to the manager. It drops
                // to 0 when the info dialog was showing or pending.
                long loadTime = 86400000L;
                if(this.showingTrackInfo || restoredShowingTrackInfo) {
                    loadTime = 0L;
                }

                this.loadPlaylist(loadTime);
            }
            else {
                // Built from the files, titles, descriptions and types arrays, with the same id
                // string that expandPlaylist uses and with the current shuffle and repeat
                // preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio221692/playlist_698220_495624_221692";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio221692_track_files, R.array.Audio221692_track_titles, R.array.Audio221692_track_descriptions, R.array.Audio221692_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        }
        else {
            if(!initialLoad) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio221692_track_types, R.array.Audio221692_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // While the manager is expanding, the refresh progress is shown. If the menu is not
            // ready yet, the request is deferred through progressWhenReady.
            if(Audio221692_PlaylistManager.isExpanding(this)) {
                this.showRefreshButton();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take its colours from the toolbar theme attribute.
        this.applyToolbarTheme(-1);
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent loadIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.action.LOAD", (Uri)null, this, Audio221692_PlaylistManager.class);
        loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221692_playlist.json");
        loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than through the
     * intent, so it must be set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.action.SAVE", (Uri)null, this, Audio221692_PlaylistManager.class);
        saveIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221692_playlist.json");
        Audio221692_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Starts a fresh expansion. An empty playlist carrying the id and current modes is handed to
     * the manager, and the intent names the four resource arrays, the file to save into and a
     * request to save afterwards. PLAYLIST_EXPANDED then delivers the filled playlist through
     * getCurrentPlaylist.
     */
    private void expandPlaylist() {
        // The intent's component is built with the application context rather than the activity.
        Intent expandIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio221692_PlaylistManager.class);
        Playlist.PlaylistBuilder newPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        newPlaylistBuilder.id = "Audio221692/playlist_698220_495624_221692";
        newPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        newPlaylistBuilder.shuffleMode = this.getShuffleMode();
        newPlaylistBuilder.repeatMode = this.getRepeatMode();
        newPlaylistBuilder.ownerClassName = this.getClass().getName();
        Audio221692_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder.build());
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221692_track_files);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221692_track_titles);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221692_track_descriptions);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221692_track_types);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221692_playlist.json");
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The refresh progress shows until the receiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop hides it.
        this.showRefreshButton();
    }

    /**
     * Binds the player and cache services and registers the service, ringtone and playlist
     * receivers. Each step is guarded, so repeated onStart calls without an onStop do not bind or
     * register twice.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", (Uri)null, this, AudioService.class);
            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            // Flag 1 is the value of Context.BIND_AUTO_CREATE, the flag used for the cache service
            // below.
            this.bindService(serviceIntent, this.playerConnection, 1);
        }

        if(!this.cacheBound) {
            // cacheBound takes the bind result, so a failed bind leaves it false and the next
            // onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // If the service has not connected yet, the seek bar is disabled here; onServiceConnected
        // calls updateSeekBar again.
        this.updateSeekBar();
    }

    protected void onUserLeaveHint() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * The first fully visible row is stored so refreshList can scroll back to it.
     */
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainedInstance = false;
    }

    /**
     * Only expandable playlists react. A manager status of EXPANDED starts a fresh expansion,
     * SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio221692_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the dialog state, track info strings, refresh flags and status text that onCreate
     * reads back under the same keys.
     */
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if(this.pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedState.putString("LastBad7Html", this.lastBad7Html);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog is up. Otherwise nothing is written
        // under that key and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    /**
     * Releases everything onStart acquired, saves an expandable playlist unless a save is already
     * running, and cancels the cache sync.
     */
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio221692_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            // Cancelling with interruption makes the task's loop stop at its next isCancelled
            // check and keeps onPostExecute from redrawing the list.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // serviceStarting is included so that a bind which has not connected yet is still
        // released.
        if(this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if(this.blinker != null) {
            this.blinker.stop();
        }
        if(this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updateSeekBar look them up again after a
        // restart, and ends progressUpdater at its next run.
        this.trackTitleView = null;
        this.seekBar = null;
        // This also clears progressWhenReady, so a deferred refresh request does not survive the
        // stop.
        this.hideRefreshButton();
    }

    /**
     * Stops any running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the list menu and keeps or removes the share and refresh items according to their
     * flags. It also replays a refresh request that arrived before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so the share item sits in the toolbar.
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so from now on showRefreshButton can act directly.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.showRefreshButton();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so the
     * checks follow changes made through the indicator buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                MenuItem item;
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }

                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuID;
                switch(repeatMode) {
                    case OFF:
                        menuID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                    default:
                        menuID = R.id.repeat_mode_off;
                }

                MenuItem item = repeatSubMenu.findItem(menuID);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions. handled stays true for each case that does its work, and any case that
     * leaves it false hands the item to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item falls through to the
                // superclass.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter's data.
                this.saveListPosition();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                }
                else {
                    handled = false;
                }
                break;
            // The shuffle cases leave handled false, so after the mode change the item also
            // reaches the superclass.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                handled = false;
                break;
            case R.id.goto_current_track:
                // -1 means there is no current track, which is reported with a long toast.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, 1).show();
                }
                break;
            case R.id.share:
                // Share text comes from the service when it is prepared, else from the local
                // current item, else a generic line naming the app. Example: now playing "Song A"
                // with a shareable uri U gives the listening_to text for "Song A", a space and U.
                String musicText = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String shareTitle = this.audioService.getNowPlayingText();
                    // Text equal to the no_track string is not shared as a title.
                    if(shareTitle != null && shareTitle.length() > 0 && !shareTitle.equals(this.getString(R.string.no_track))) {
                        musicText = this.getString(R.string.listening_to, new Object[]{shareTitle});
                    }

                    AudioItem currentAudio = this.audioService.getCurrentItem();
                    if(currentAudio != null && currentAudio.hasShareableUri()) {
                        if(musicText.length() > 0) {
                            musicText = musicText + " ";
                        }

                        musicText = musicText + currentAudio.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    musicText = this.describeItem(this.playlist.getCurrentItem());
                }

                if(musicText.length() == 0) {
                    musicText = this.getString(R.string.listening_to, new Object[]{ThemeUtils.getAppName(this, this.themeId)});
                }

                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", musicText);
                this.startActivity(share);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    // Stop goes to the service as a started-service intent carrying its own action
                    // string, not as a direct call.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Re-reads the seek bar. When the service is playing this screen's playlist, it sets the bar's
     * range and position from the service, updates both clocks, restarts the progress loop if
     * playing, installs the drag listener and sets the play and pause buttons. Otherwise the bar
     * is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    // The service duration is used as max, so progress values are positions in the
                    // same unit that getPosition returns.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A null title view means onStop or playTrack dropped it, so the title is
                    // refreshed from the service.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setTimeCurrent(TimeFormatter.format(pos));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }

                    int dur = this.audioService.getDuration();
                    // -1 from getDuration means the length is unknown, and the total shows 0:00.
                    if(dur != -1) {
                        this.setTimeTotal(TimeFormatter.format(dur));
                    }
                    else {
                        this.setTimeTotal("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on each call and acts only on user drags. The service
                // seeks only while it still plays this playlist, but the clock follows the thumb
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {
                        if(pFromUser && Audio221692.this.audioService != null) {
                            if(Audio221692.this.isPlayingPlaylist()) {
                                Audio221692.this.audioService.seekTo(pProgress);
                            }

                            Audio221692.this.setTimeCurrent(TimeFormatter.format(pProgress));
                        }

                    }

                    public void onStartTrackingTouch(SeekBar pSeekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar pSeekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Puts the bar and clock back to zero, looking up the bar again if onStop dropped it.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeCurrent("0:00");
    }

    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops blinking only when the clock view is known, and leaves the clock visible so a stop
     * does not leave it hidden mid-blink.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows play or pause, not both. Pause appears only when playing is true and the service plays
     * this playlist; for example, a service playing another playlist keeps the play button
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * When the menu item exists, the call goes through at once and clears progressWhenReady.
     * Otherwise the request is parked in progressWhenReady for onCreateOptionsMenu.
     */
    void showRefreshButton() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.g.b(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Clears progressWhenReady whether or not the menu item exists, which cancels any deferred
     * request.
     */
    void hideRefreshButton() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.g.a(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved by saveListPosition, or to 0 when none was saved.
     */
    void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio221692);
                this.recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's own preference file, separate from the named file
            // that holds the modes.
            SharedPreferences settings = this.getPreferences(0);
            if(settings != null) {
                int index = settings.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if(this.playlistNeedsRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.playlistNeedsRefresh = false;
            }
        }

    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState still keeps the
     * text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Looks the clock view up lazily; the blinker and stopBlinking depend on this field being set
     * here.
     */
    private void setTimeCurrent(String time) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    private void setTimeTotal(String time) {
        if(this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }

    }

    /**
     * -1 means the active colour comes from the toolbar theme's text colour; any other value is
     * used as is. The inactive colour is then derived from the active one. The controls are
     * tinted, with shuffle and repeat in the inactive colour until their indicators are refreshed.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if(toolbarColor == -1) {
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // An attribute id of 0 means the theme defines none, so the previous active colour
            // stays.
            if(themeAttr != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeAttr));
            }
        }
        else {
            this.activeColor = toolbarColor;
        }

        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), this.activeColor);
        }

        ImageView tv = (ImageView)this.findViewById(R.id.play);
        if(tv != null) {
            tv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (ImageView)this.findViewById(R.id.pause);
        if(tv != null) {
            tv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv1 = (TextView)this.findViewById(R.id.track_title);
        if(tv1 != null) {
            tv1.setTextColor(this.activeColor);
        }

        tv1 = (TextView)this.findViewById(R.id.time_current);
        if(tv1 != null) {
            tv1.setTextColor(this.activeColor);
        }

        tv = (ImageView)this.findViewById(R.id.prev);
        if(tv != null) {
            tv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (ImageView)this.findViewById(R.id.next);
        if(tv != null) {
            tv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(tv != null) {
            tv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(tv != null) {
            tv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv1 = (TextView)this.findViewById(R.id.time_total);
        if(tv1 != null) {
            tv1.setTextColor(this.activeColor);
        }

    }

    /**
     * Called with colours picked for the toolbar. A vibrant colour other than -1 becomes the
     * control bar's background. The muted colour goes to applyToolbarTheme, where -1 falls back to
     * the theme.
     */
    protected void onToolbarSwatchReady(int vibrantSwatchRGB, int mutedSwatchRGB) {
        if(vibrantSwatchRGB != -1) {
            this.toolbarColor = vibrantSwatchRGB;
            LinearLayout llMusicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(llMusicControls != null) {
                llMusicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(mutedSwatchRGB);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 is ringtone, 2 is notification sound and 4 is alarm
     * sound. Any other value throws; each call in this class passes one of those three.
     */
    private String getSoundTypeName(int pSoundType) {
        String soundTypeName = "";
        switch(pSoundType) {
            case 1:
                soundTypeName = this.getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + pSoundType);
        }

        return soundTypeName;
    }

    /**
     * Dispatches control bar clicks. Previous, next, pause and stop are sent to the service as
     * intents. Previous and next fall back to moving the local playlist's cursor when the service
     * plays something else.
     */
    public void onClick(View pView) {
        if(pView != null) {
            switch(pView.getId()) {
                case R.id.next:
                    if(this.isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    }
                    else if(this.playlist != null) {
                        // Without the service, the cursor moves locally and the list is redrawn so
                        // the highlighted row follows.
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                case R.id.pause:
                    if(this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.play:
                    if(this.audioService != null) {
                        // When the service is known, play hands it the local playlist before
                        // starting at the current index, or at 0 with no playlist, so playback
                        // switches to this screen's list.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                        playIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                        playIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);
                        eventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap moves repeat one step, from OFF to ONE_TRACK to ALL_TRACKS and back
                    // to OFF, with a toast naming the new mode.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Each tap toggles shuffle between SEQUENTIAL and SHUFFLE.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.prev:
                    if(this.isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(prevIntent);
                    }
                    else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
            }
        }

    }

    /**
     * Request 50 returns from the system write-settings screen opened by requestWriteSettings. If
     * writing is now allowed, the pending request continues to the storage permission step;
     * otherwise it is dropped.
     */
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        if(pRequestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingRequestType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }

        super.onActivityResult(pRequestCode, pResultCode, pData);
    }

    /**
     * The request code is the pending action, 1, 2 or 3, which maps to sound type 1, 2 or 4; the
     * position comes from pendingRequestType. A grant is a first result of 0. The pending request
     * is cleared afterwards whatever the outcome.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if(position >= 0) {
            this.playTrack(position);
            eventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if(selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.hasTelephonyRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Decodes the group id as the action and the item id as the playlist position. An item id of
     * -1 goes straight to the superclass, as does any unknown group.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int selectedItem = item.getItemId();
        boolean podcastChanged = false;
        if(selectedItem != -1) {
            switch(item.getGroupId()) {
                case 1:
                    // Setting a system sound first needs permission to write settings and then
                    // storage permission; both steps keep the action and position in the pending
                    // fields.
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.handleStoragePermission(1, selectedItem);
                        }
                        else {
                            this.requestWriteSettings(1, selectedItem);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.handleStoragePermission(2, selectedItem);
                        }
                        else {
                            this.requestWriteSettings(2, selectedItem);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.handleStoragePermission(3, selectedItem);
                        }
                        else {
                            this.requestWriteSettings(3, selectedItem);
                        }
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent share = null;
                        if(this.playlist != null) {
                            AudioItem selectedAudio = this.playlist.getItem(selectedItem);
                            if(selectedAudio != null) {
                                String shareText = this.describeItem(selectedAudio);
                                // An empty description is replaced by a generic line naming the
                                // app.
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{ThemeUtils.getAppName(this, this.themeId)});
                                }

                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if(share != null) {
                            this.startActivity(share);
                        }
                    }
                    break;
                case 6:
                    // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                    // pendingTrackItem, so it must be set before showDialog.
                    if(this.playlist != null) {
                        AudioItem selectedAudio = this.playlist.getItem(selectedItem);
                        if(selectedAudio != null) {
                            selectedAudio.type.isLiveStream();
                            this.pendingTrackItem = selectedAudio;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Groups 11 and 12 download a downloadable item that is not a live stream, 11
                    // with auto-play and 12 without. Without a bound cache service, the request is
                    // sent to that service as an intent instead.
                    if(this.playlist != null) {
                        AudioItem selectedAudio = this.playlist.getItem(selectedItem);
                        if(selectedAudio != null && selectedAudio.isDownloadable() && !selectedAudio.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(selectedAudio.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selectedAudio.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            eventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem selectedAudio = this.playlist.getItem(selectedItem);
                        if(selectedAudio != null && selectedAudio.isDownloadable() && !selectedAudio.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(selectedAudio.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selectedAudio.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem selectedAudio = this.playlist.getItem(selectedItem);
                        if(selectedAudio != null) {
                            this.cacheService.cancelDownload(selectedAudio.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen track.
                case 14:
                    this.playTrack(selectedItem);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(selectedItem);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current item of the
                    // playlist the service is playing.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItem)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItem)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case 18:
                    // Resets a track to its start. The current track is sought to 0 and its stored
                    // cache position zeroed. Any other track only has its stored position zeroed,
                    // which needs the cache service. The list is redrawn when something changed.
                    if(this.audioService != null && this.playlist != null) {
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItem)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setItemPosition(this.playlist.getItemUri(selectedItem), 0);
                            }

                            podcastChanged = true;
                        }
                        else if(this.cacheService != null) {
                            this.cacheService.setItemPosition(this.playlist.getItemUri(selectedItem), 0);
                            podcastChanged = true;
                        }

                        if(podcastChanged) {
                            RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                            if(listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem selectedAudio = this.playlist.getItem(selectedItem);
                        if(selectedAudio != null) {
                            // Deletion goes to the bound cache service, or as an intent when the
                            // service is not bound.
                            if(this.cacheService != null) {
                                this.cacheService.deleteItem(selectedAudio.uri);
                            }
                            else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selectedAudio.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Moves the local cursor. If the adapter has an item at that index and the service is known,
     * it hands the playlist to the service and sends a play intent for that index. The title view
     * is dropped so that updateSeekBar refreshes the title.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The adapter must already exist, as refreshList creates it; otherwise nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedAudio = adapter != null?(AudioItem)adapter.getItem(trackIndex):null;
        if(selectedAudio != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            playIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            this.trackTitleView = null;
            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then updates the seek bar.
            if(!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(playIntent, this.playerConnection, 1);
            }
            else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Returns false for a null uri, so such a live stream gets empty info without a fetch.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * A cached copy counts only when the cache service is bound, the uri is non-empty and the file
     * at the service's path exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Fills the dialog strings from the item and its metadata. Example: title "Ep 1" with song
     * "Song" gives "Ep 1", two line separators, then "Song". With no metadata, only the title is
     * set and the stream section is emptied. Artist, album and year are always emptied, so those
     * sections stay hidden.
     */
    private void fillTrackInfo(AudioItem podcast, TrackMetadata trackInfo) {
        // The empty marker is compared by reference, so it must be the instance that
        // TrackMetadata.empty() returns.
        if(trackInfo != null && trackInfo != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(trackInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = podcast.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = podcast.title;
            }

            // A non-zero status reads as online and zero as offline. Four more lines follow with
            // the listener counts and bitrate.
            String statusLine = trackInfo.status != 0?this.getString(R.string.metadata_status_online):this.getString(R.string.metadata_status_offline);
            this.trackInfoShoutcast = statusLine + lineSeparator + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + lineSeparator + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + lineSeparator + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + lineSeparator + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
        }
        else {
            this.trackInfoTitle = podcast.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = podcast.description;
    }

    /**
     * Called from fetch callbacks. The work is posted to the handler, where it replaces the
     * progress dialog with the info dialog. A live stream that came back without metadata is
     * recorded in lastBad7Html, so the next request for it skips the fetch.
     */
    void showTrackInfo(final AudioItem podcast, final TrackMetadata trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio221692.this.removeDialog(3);
                    Audio221692.this.fillTrackInfo(podcast, trackInfo);
                    Audio221692.this.trackInfoScrollY = 0;
                    Audio221692.this.showingTrackInfo = true;
                    Audio221692.this.showDialog(2);
                    if((trackInfo == null || trackInfo == TrackMetadata.empty()) && podcast.type.isLiveStream()) {
                        Audio221692.this.lastBad7Html = podcast.uri;
                    }
                }
            });
        }

    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Records the request. If storage permission is missing, it asks for it, after a rationale
     * dialog when the system suggests one. If permission is already granted, it sets the sound at
     * once and clears the pending fields. Action 1, 2 or 3 becomes sound type 1, 2 or 4.
     */
    private void handleStoragePermission(int pAction, int pPosition) {
        this.pendingRequestCode = pAction;
        this.pendingRequestType = pPosition;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // -1 is the positive button, and the request code is the pending
                            // action, matching onRequestPermissionsResult. The negative button or
                            // any other choice drops the request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio221692.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio221692.this.pendingRequestCode);
                                break;
                            case -2:
                            default:
                                Audio221692.this.pendingRequestCode = -1;
                                Audio221692.this.pendingRequestType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface pDialog) {
                        Audio221692.this.pendingRequestCode = -1;
                        Audio221692.this.pendingRequestType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pAction);
            }
        }
        else {
            switch(pAction) {
                case 1:
                    this.setSystemSound(pPosition, 1);
                    break;
                case 2:
                    this.setSystemSound(pPosition, 2);
                    break;
                case 3:
                    this.setSystemSound(pPosition, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }

    }

    /**
     * Below API 23, the check passes without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23?true:Settings.System.canWrite(this);
    }

    /**
     * Opens the system screen that lets this package write settings, with request code 50;
     * onActivityResult continues from the saved pending fields. Declining or cancelling clears
     * them.
     */
    private void requestWriteSettings(int pAction, int pPosition) {
        this.pendingRequestCode = pAction;
        this.pendingRequestType = pPosition;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.valneren.audiobible.holybible.hyby");
                        intent.setData(uri);
                        Audio221692.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        Audio221692.this.pendingRequestCode = -1;
                        Audio221692.this.pendingRequestType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface pDialog) {
                Audio221692.this.pendingRequestCode = -1;
                Audio221692.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Runs the guards before handing the work to SetRingtoneService. Storage must be mounted, a
     * playlist and a valid item must exist, the item must not be a live stream, and a ringtone
     * needs a phone radio. Each failure shows a long toast.
     */
    private void setSystemSound(int pPosition, int pRingtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if(this.playlist != null) {
                AudioItem selectedAudio = null;
                if(this.playlist.isValidIndex(pPosition)) {
                    selectedAudio = this.playlist.getItem(pPosition);
                }

                if(selectedAudio != null) {
                    if(selectedAudio.type.isLiveStream()) {
                        String name = this.getSoundTypeName(pRingtoneType);
                        CharSequence error = this.getString(R.string.unable_to_set_live_stream, new Object[]{name});
                        Toast.makeText(this, error, 1).show();
                    }
                    else if(this.hasTelephonyRadio() || pRingtoneType != 1) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the type. Its
                        // reply arrives as a RINGTONE_SET or ERROR broadcast.
                        setRingtoneIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", selectedAudio);
                        setRingtoneIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", pRingtoneType);
                        this.startService(setRingtoneIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            String name = this.getSoundTypeName(pRingtoneType);
            CharSequence error = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{name});
            Toast.makeText(this, error, 1).show();
        }

    }

    /**
     * Applies the mode to the local and the service playlist, shuffling when the mode is SHUFFLE.
     * It then updates the indicator, persists the mode under PLAYLIST_MODE for getShuffleMode, and
     * shows a toast when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode pMode, String pToast) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = pMode;
            if(pMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = pMode;
            // The service playlist is shuffled only when there is no local playlist or
            // hasSameOrder reports that it differs from the local one.
            if(pMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(pMode);
        SharedPreferences settings = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", pMode.name());
                editor.commit();
            }
        }

        if(pToast != null && pToast.length() > 0) {
            this.showToast(pToast);
        }

    }

    /**
     * SHUFFLE keeps the current image and tints it active; other modes reset the shuffle image and
     * tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode pMode) {
        ImageButton ibShuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(ibShuffleIndicator != null) {
            switch(pMode) {
                case SEQUENTIAL:
                    ibShuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ibShuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ibShuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The service, the local playlist, the indicator and the REPEAT_MODE preference all receive
     * the same mode, so getRepeatMode and the service agree afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode pMode, String pToast) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(pMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = pMode;
        }

        this.updateRepeatIndicator(pMode);
        SharedPreferences settings = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", pMode.name());
                editor.commit();
            }
        }

        if(pToast != null && pToast.length() > 0) {
            this.showToast(pToast);
        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one image. OFF and ALL_TRACKS use the plain repeat image,
     * tinted inactive and active respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode pMode) {
        ImageView ibRepeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(ibRepeatIndicator != null) {
            switch(pMode) {
                case OFF:
                    ibRepeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ibRepeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ibRepeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ibRepeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    ibRepeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ibRepeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * The preference file is the source, and a missing key reads as OFF. A stored string that is
     * not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if(settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Shuffle follows the same scheme: a missing PLAYLIST_MODE key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if(settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Brings the service playlist in line with a freshly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service holds something other than the local playlist, it is left alone
                // unless that is the same list as the new one; then the new playlist inherits the
                // service's position. Example: the service is on index 4 but that item is not its
                // current item, so the current item is looked up in the new list, first as an
                // object and then by uri. A valid hit becomes the current index.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied, so the new playlist reports the same
                // state.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared short toast is reused.
     */
    private void showToast(String pMessage) {
        if(pMessage != null && pMessage.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(pMessage);
                this.toast.show();
            }
        }

    }

    /**
     * Creates the managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is an indeterminate progress
     * dialog shown while info is fetched.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // Both the button and a cancel clear showingTrackInfo, so the flag saved by
                // onSaveInstanceState reflects that the dialog was closed.
                dialog = (new android.support.v7.app.c.a(this)).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        Audio221692.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface pDialog) {
                        Audio221692.this.showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch, forgets the pending item and removes the
                // dialog, so it is built afresh the next time it is shown.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface pDialog) {
                        if(Audio221692.this.trackInfoTask != null) {
                            Audio221692.this.trackInfoTask.cancel(true);
                            Audio221692.this.trackInfoTask = null;
                            Audio221692.this.pendingTrackItem = null;
                            Audio221692.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the stored strings into the
     * view; for id 3 it starts the fetch for pendingTrackItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv3 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(tv3 != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv3.setText(this.trackInfoTitle);
                    }
                    else {
                        tv3.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                tv3 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section below follows one rule: its heading, divider and text are
                // visible only when the string is non-empty.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv3 != null) {
                        tv3.setText(this.trackInfoArtist);
                        tv3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv3 != null) {
                        tv3.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv3 != null) {
                        tv3.setText(this.trackInfoAlbum);
                        tv3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv3 != null) {
                        tv3.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv3 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv3 != null) {
                        tv3.setText(this.trackInfoYear);
                        tv3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv3 != null) {
                        tv3.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv3 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv3 != null) {
                        tv3.setText(this.trackInfoShoutcast);
                        tv3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv3 != null) {
                        tv3.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv3 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv3 != null) {
                        tv3.setText(this.trackInfoDescription);
                        tv3.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio221692.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv3 != null) {
                        tv3.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                // Live streams use MetadataFetchTask, unless the uri is the last one that came
                // back empty; then empty info is shown at once.
                if(item.type.isLiveStream()) {
                    if(this.isDifferentFromLast(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataFetchTask bad7Task = new MetadataFetchTask(new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackMetadata metadata) {
                                Audio221692.this.showTrackInfo(item, metadata);
                            }
                        });
                        this.trackInfoTask = bad7Task;
                        bad7Task.execute(new String[]{item.uri});
                    }
                    else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackMetadata metadata) {
                            Audio221692.this.showTrackInfo(item, metadata);
                        }
                    };
                    // Assets are opened under the playlist folder when one is set. Example: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens the
                    // uri alone.
                    if(item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String podcastPath = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String filePath = folder != null && !"".equals(folder)?folder + "/" + podcastPath:podcastPath;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Audio221692.this.showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item goes to FileTrackInfoTask with its uri.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        Audio221692.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Builds the share line for one item. Example: title "T", album "A", no artist and year "Y"
     * give "T (A, Y)", followed by a space and the uri when it is shareable. An empty title uses
     * the uri alone. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String title;
        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if(hasAlbum) {
                        details = details + album;
                        if(hasArtist) {
                            details = details + ", " + artist;
                        }

                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        details = details + artist;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            }
            else if(item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
            else {
                title = "";
            }
        }
        else {
            title = "";
        }

        return this.getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Saves the first fully visible row, or 0 when there is none, together with the playlist's
     * player state and current index, to this activity's preferences.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is known and holds a playlist that isSameAs the local one; the
     * controls use it to choose between service and local handling.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean hasTelephonyRadio() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        // A missing telephony manager counts as having a radio; phone type 0 means there is no
        // radio.
        return manager == null || manager.getPhoneType() != 0;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from Audio221692_PlaylistManager. Loaded and expanded playlists replace the
     * local one, take the stored modes and are synced to the service. A missing saved file starts
     * an expansion. An ERROR broadcast carrying ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old local playlist before it is replaced: the service is
                // updated again only when it has no playlist or already holds this one. A true
                // result also guarantees that the service is non-null below.
                if(Audio221692.this.audioService == null || Audio221692.this.audioService.getPlaylist() != null && !Audio221692.this.audioService.getPlaylist().isSameAs(Audio221692.this.playlist)) {
                    updateService = false;
                }

                // Modes come from preferences, so a loaded playlist takes the current settings
                // rather than those it was stored with.
                Playlist.RepeatMode repeatMode = Audio221692.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio221692.this.getShuffleMode();
                Playlist loadedPlaylist = Audio221692_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio221692.this.playlist = loadedPlaylist;
                    Audio221692.this.playlist.repeatMode = repeatMode;
                    Audio221692.this.playlist.shuffleMode = shuffleMode;
                    Audio221692.this.syncServicePlaylist(Audio221692.this.playlist);
                    Audio221692.this.refreshList();
                    Audio221692.this.updateModeIndicators();
                    // The loaded playlist is handed back to the manager to save right away.
                    Audio221692.this.savePlaylist();
                    if(updateService) {
                        Audio221692.this.audioService.setPlaylist(Audio221692.this.playlist);
                        Audio221692.this.audioService.startIndex = 0;
                    }

                    Audio221692.this.updateSeekBar();
                    // A service paused on this playlist restarts the blinking clock.
                    if(Audio221692.this.audioService != null && Audio221692.this.isPlayingPlaylist() && Audio221692.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio221692.this.startBlinking();
                    }
                }
            }
            else if("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio221692.this.expandPlaylist();
            }
            else if("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Audio221692.this.audioService == null || Audio221692.this.audioService.getPlaylist() != null && !Audio221692.this.audioService.getPlaylist().isSameAs(Audio221692.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio221692.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio221692.this.getShuffleMode();
                Playlist expandedPlaylist = Audio221692_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Audio221692.this.playlist = expandedPlaylist;
                    Audio221692.this.playlist.repeatMode = repeatMode;
                    Audio221692.this.playlist.shuffleMode = shuffleMode;
                    Audio221692.this.syncServicePlaylist(Audio221692.this.playlist);
                    // No save is sent here; expandPlaylist asked the manager to save after
                    // expanding.
                    Audio221692.this.refreshList();
                    Audio221692.this.updateModeIndicators();
                    if(updateService) {
                        Audio221692.this.audioService.setPlaylist(Audio221692.this.playlist);
                        Audio221692.this.audioService.startIndex = 0;
                    }
                }

                Audio221692.this.hideRefreshButton();
            }
            else if(!"com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio221692.this.hideRefreshButton();
                            break;
                        default:
                            break;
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

    /**
     * Reflects service broadcasts on screen, but only while the service plays this screen's
     * playlist; broadcasts received at any other time are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio221692.this.isPlayingPlaylist()) {
                if("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // Preparing and Playing show pause and stop blinking. Stopped resets the bar,
                    // shows play and stops blinking. Paused shows play and starts blinking. The
                    // list is redrawn afterwards for every state.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if(Audio221692.this.audioService != null) {
                                Audio221692.this.setTrackTitle(Audio221692.this.audioService.getNowPlayingText());
                            }

                            Audio221692.this.updatePlayPauseButtons(true);
                            Audio221692.this.stopBlinking();
                            if(Audio221692.this.seekBar != null) {
                                Audio221692.this.seekBar.setProgress(0);
                            }

                            Audio221692.this.setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            Audio221692.this.resetSeekBar();
                            Audio221692.this.updatePlayPauseButtons(false);
                            Audio221692.this.stopBlinking();
                            // The title is cleared on stop unless it already reads the no_track
                            // text.
                            if(Audio221692.this.statusText != null && !Audio221692.this.statusText.equals(Audio221692.this.getString(R.string.no_track))) {
                                Audio221692.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Rereads the duration and position and restarts the one-second
                            // progress loop.
                            Audio221692.this.updateSeekBar();
                            Audio221692.this.updatePlayPauseButtons(true);
                            Audio221692.this.stopBlinking();
                            break;
                        case Paused:
                            Audio221692.this.updatePlayPauseButtons(false);
                            Audio221692.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter listAdapter = Audio221692.this.recyclerView.getAdapter();
                    if(listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio221692.this.seekBar != null) {
                        // The position arrives in the broadcast extra, and 0 is used when it is
                        // missing.
                        int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        Audio221692.this.seekBar.setProgress(position);
                        Audio221692.this.setTimeCurrent(TimeFormatter.format(position));
                    }
                }
                else if("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text that arrives while
                    // the service is stopped is blanked, unless the title already reads no_track.
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Audio221692.this.audioService != null && Audio221692.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio221692.this.statusText != null && !Audio221692.this.statusText.equals(Audio221692.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio221692.this.getString(R.string.no_track);
                    }

                    Audio221692.this.setTrackTitle(nowPlayingText);
                }
                else if(!"com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action) && "com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    // The error text replaces the track title; TRACK_CHANGED changes nothing on
                    // screen.
                    String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio221692.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and both
         * services through it.
         */
        Audio221692 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // These are read on a worker thread, as they stand when the task runs.
            Playlist tracks = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            if(tracks != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CachePolicy.isStorageAvailable();
                boolean canDownload = CachePolicy.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean isCurrentPlaylist = tracks.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist?audioService.getCurrentItem():AudioItem.empty();
                    int count = tracks.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so the cancel in onStop ends it
                    // early.
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = tracks.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if(this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A cache entry marked cached is unmarked when caching is
                                // unavailable or its file is gone. Example: item U is marked
                                // cached but its file was deleted, so setItemCached(U, false) runs
                                // and changed becomes true.
                                if(cacheItem.cached && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setItemCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded when auto-download is allowed.
                                // Otherwise, an item still marked PLAYING or STREAMING that is not
                                // the service's current item is set to STOPPED.
                                if(canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped current item keeps its state.
                            if(isCurrentPlaylist && isCurrentItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if(audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the cached-file check runs.
                    int count = tracks.size();
                    changed = false;
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = tracks.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).cached && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.cacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if(tracks != null) {
                    AudioCacheService service = this.activity.cacheService;
                }

                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = this.activity.recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
