/*
 * Runs a playlist screen: shows the tracks in a RecyclerView, sends playback commands as intents
 * to a bound AudioService, and keeps per-track cache records in step through a bound
 * AudioCacheService. onCreate builds the playlist straight from four resource arrays, or, when the
 * list is expandable, asks Audio221686_PlaylistManager to load or expand it; the result comes back
 * through PlaylistManagerReceiver broadcasts. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters, so service references and
 * receivers are live only between those two calls. The seek bar, times, title and play/pause
 * buttons follow AudioService broadcasts plus a one-second position poll. Shuffle and repeat modes
 * persist in shared preferences and are reapplied to every playlist the manager delivers.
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

/**
 * The activity is its own click listener for the transport buttons and, through setupAdapter, the
 * item-click and context-menu listener of the PlaylistAdapter, so list taps arrive in onItemClick
 * and onCreateItemContextMenu.
 */
public class Audio221686 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons; stays null if the inflated controls
     * have no play button, and every use checks for that.
     */
    private ImageButton playButton;

    /**
     * Shown instead of playButton while the service is playing this activity's playlist; found
     * lazily the same way.
     */
    private ImageButton pauseButton;

    /**
     * Holds -1 until onCreate resolves the theme; the share actions pass it to
     * ThemeUtils.getAppName for the fallback share text.
     */
    int defaultTheme = -1;

    /**
     * Both connections are built once in the constructor and reused for every bind and unbind
     * between onStart and onStop.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null so the next onStart registers again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it in
     * place, so most methods guard with a null check or isPlayingOurPlaylist instead of
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * A sound request parked while a permission dialog is open: soundType uses the context-menu
     * codes 1 ringtone, 2 notification, 3 alarm, and -1 in both fields means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Started fresh on every cache-service connection and cancelled in onStop so the background
     * loop stops touching the cache once the screen is gone.
     */
    private CacheSyncTask syncTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private SeekBar seekBar;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing, so it
     * survives rotation via the bundle and so the Stopped handling can compare it with the
     * no_track string.
     */
    private String statusText;

    private View trackInfoView;
    /**
     * True while the track info dialog is open; both dialog buttons and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, saved across rotation and reapplied after the dialog
     * is prepared; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings are written by fillTrackInfo, rendered by onPrepareDialog for
     * dialog 2, and round-tripped through the saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means dialog 3 should start or is running a
     * fetch, and it is saved as a Parcelable so a rotation restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info came back empty; isNewHtml compares against it so
     * reopening that stream's info skips another network fetch. Volatile because task callbacks
     * may read it off the main thread.
     */
    volatile String lastHtml;

    private static boolean firstRun = true;

    private boolean retainingInstance;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity;
     * track info callbacks use it to move dialog changes onto that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities come from a string array resource rather than code, so the
        // navigation parent can be changed in resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio221686_activity_title);
    }

    /**
     * Both colours are recomputed by applyTheme during onCreate and again whenever
     * onToolbarSwatchReady runs; the icon updaters read them afterwards.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set when bindService is issued and cleared in onStop; together with serviceBound it keeps
     * onStart from binding twice while a connection is still on its way.
     */
    private boolean serviceStarting = false;

    /**
     * The two connection callbacks are created here rather than in onCreate so the fields are
     * ready before any lifecycle method binds.
     */
    public Audio221686() {
        super();
        audioConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName class_name, IBinder service)
            {
                // The binder carries a reference to the running service, which is unwrapped and
                // cast; the service instance is then shared by all UI methods.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                // Nothing clears serviceStarting here; it is reset only in onStop, so it stays
                // true for the rest of the started period.
                serviceBound = true;

                // Finish initializing UI
                updateSeekBar();
                // A service paused on our playlist starts the time display blinking at once, the
                // same as a Paused broadcast does.
                if (isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();

                // If our playlist isn't the AudioService's playlist then see if we can switch
                // to it. (This can happen when the Activity is resumed.)
                if (playlist != null && audioService != null)
                {
                    // Only two cases make the service adopt this activity's list: the service has
                    // no tracks, or its list plays the same files. Otherwise the service keeps
                    // playing another list and this screen treats its own list as not playing.
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.size() == 0)
                    {
                        // The AudioService playlist is null or empty.
                        audioService.setPlaylist(playlist);
                        // startIndex 0 with autoplay off means handing over the playlist on
                        // connect does not start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(oldPlaylist))
                    {
                        // The new playlist plays the same files as the old.
                        playlist = oldPlaylist;
                        // The activity switches to the service's own instance so the current index
                        // and player state the service updates are what the list shows.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must be pointed at the same instance, otherwise the rows
                        // would keep reading the discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                    // A pending refresh starts the first track once the service is ready; clearing
                    // the flag keeps a later connection from starting it again.
                    if (refreshPending)
                    {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }

                // Run after the playlist decision so the shuffle and repeat icons reflect the
                // persisted modes once the service is known.
                updateIndicators();
            }

            public void onServiceDisconnected(ComponentName class_name)
            {
                // Only the flag changes; audioService keeps its old reference until onDestroy.
                serviceBound = false;
            }
        };

        // The cache connection triggers the reconciliation task, which reads audioCacheService, so
        // the field must be set before the task starts.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
                cacheBound = true;

                // Asks the cache service to load this screen's cache file before the sync task
                // queries its records.
                audioCacheService.requestCacheLoad("Audio221686_cache.dat");
                syncTask = new CacheSyncTask();
                // The task reads the playlist and services through this back-reference, so it is
                // set before execute.
                syncTask.activity = Audio221686.this;
                syncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // pendingCacheLoad is dropped together with the binding.
                cacheBound = false;
                pendingCacheLoad = null;
            }
        };
    }

    /**
     * Records that the refresh progress was requested before onCreateOptionsMenu created the
     * refresh item; onCreateOptionsMenu honours it, and it is saved across rotation.
     */
    private boolean progressWhenReady;
    /**
     * Non-null only when the options menu kept the refresh item; startRefreshing and
     * stopRefreshing act on it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; true only for
     * expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Chooses the whole loading path: expandable lists go through Audio221686_PlaylistManager, are
     * saved on onStop and reloaded on onRestart, while fixed lists are built in onCreate.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's list; null until built in onCreate or delivered by the manager, and it may be
     * replaced by the service's own instance when both play the same files.
     */
    private Playlist playlist;
    private boolean cacheBound;
    private CacheLoader pendingCacheLoad;
    private int toolbarColor2;
    /**
     * These four flags gate both the entries added to the context menu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Controls whether the toolbar share item is shown as an action or removed.
     */
    private boolean shareOptionEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view through setContentView(), so the views looked up
        // below exist from here on.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio221686_activity_title);

        // The player controls are inflated from a ViewStub; NO_ID as inflated id leaves the
        // inflated root with the id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // The buttons are only looked up when not already cached, matching the lazy lookup in
        // updatePlayPauseButtons.
        if (playButton ==  null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton ==  null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton playlistShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (playlistShuffle != null)
            playlistShuffle.setOnClickListener(this);
        ImageButton playlistRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (playlistRepeat != null)
            playlistRepeat.setOnClickListener(this);

        // audio_main must contain this RecyclerView; the rest of the class calls it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance since -1 is replaced after the first call.
        if (defaultTheme == -1)
            defaultTheme = ThemeUtils.resolve(this);

        // Take care of screen rotation
        boolean gettingTrackInfo = false;
        // After a rotation the dialog state, status text and refresh flags come back under the
        // same keys onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string must match the one written in onSaveInstanceState exactly.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was interrupted; onPrepareDialog for dialog 3 starts a
            // new one from it.
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before the service connects, so the screen shows the last text
            // instead of an empty line.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on each creation, so a restored activity never starts a track because of an
        // earlier pending refresh.
        refreshPending = false;
        // When the manager is idle this activity decides the path itself; when it is still busy
        // with a previous load or expand, its broadcasts will deliver the playlist.
        if (!Audio221686_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio221686_track_types, R.array.Audio221686_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while track info
                // is showing or being fetched the request passes 0 instead.
                loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // Fixed playlists are built from four parallel arrays (files, titles,
                // descriptions, types); the name and owner match what expandPlaylist uses for
                // expanded lists.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio221686/playlist_698220_495624_221686";
                Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this, R.array.Audio221686_track_files, R.array.Audio221686_track_titles, R.array.Audio221686_track_descriptions, R.array.Audio221686_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from shared preferences, so a fixed list starts with the user's last
                // shuffle and repeat choice.
                filledBuilder.shuffleMode = loadShuffleMode();
                filledBuilder.repeatMode = loadRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                // The adapter can only be created once the playlist exists.
                setupAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes these; after rotation the values restored from the
            // bundle are kept.
            if (savedInstanceState == null)
            {
                // The PlaylistManager is busy with the playlist from a previous run.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio221686_track_types, R.array.Audio221686_track_files);
                needRefresh = playlistExpandable;
            }

            // An expand already running shows the refresh progress right away; the
            // PLAYLIST_EXPANDED or ERROR broadcast stops it.
            if (Audio221686_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored in lastRotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 asks applyTheme to take the control colour from the toolbar theme;
        // onToolbarSwatchReady may apply another colour later.
        applyTheme(0xffffffff);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written when a fetch is in progress; onCreate then reads null and gettingTrackInfo
        // stays false.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags are saved so a rotation during an expand keeps the refresh item and
        // its progress state.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position and current track in preferences for
        // setupAdapter to scroll back to.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()  {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a preference change made on another screen takes effect when
        // returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while already bound or while a bind is still in flight, which avoids
        // two outstanding bindings on the same connection.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and player type 0.
            Intent audioIntent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            // The filter lists every action AudioServiceReceiver distinguishes; an action missing
            // here would never reach it.
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            // The five manager actions match the branches of PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // If audioService is still null the seek bar is disabled here and onServiceConnected
        // updates it again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clear anything that might cause a leak
        if (trackInfoTask != null)
        {
            // Cancelling the task and clearing the item and service references stops callbacks
            // from reaching a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // Play always hands this screen's playlist to the service, replacing whatever it held, and
        // starts at the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent audioIntent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop only send an action intent; the UI changes when the service
            // broadcasts its new state.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this list it moves the track; otherwise only the local
            // selection moves and the list is redrawn to show it.
            if (isPlayingOurPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingOurPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                // MANUAL tells the playlist the advance came from the user rather than from a
                // finished track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the persisted mode, not the playlist field, so the button and
            // preferences agree even when no playlist exists yet.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves one step around a cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS back to OFF, each with its own toast text.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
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
     * Stores the list position in the activity's private preferences for setupAdapter, plus the
     * playlist's player state and current track when a playlist exists.
     */
    private void saveListState()
    {
        int listIndex = 0;

        if (layoutManager != null)
        {
            // The first fully visible row is used; when no row is fully visible the method returns
            // -1 and 0 is stored instead, e.g. a single row taller than the screen.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True only when the service exists and its playlist plays the same files as this screen's;
     * buttons, receivers and the seek bar all gate on this rather than on object identity.
     */
    private boolean isPlayingOurPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // so a running job is not overlapped by a second save.
        if (playlistExpandable && !Audio221686_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinding also when only serviceStarting is set covers a bind issued but not yet
        // connected.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinkTicker != null)
            blinkTicker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views forces fresh lookups; a null trackTitleView also makes
        // updateSeekBar refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Stopping the refresh progress here also clears any deferred start request.
        stopRefreshing();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can
            // fill the fields each time it is shown.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Closing the dialog by its button or by cancelling clears showingTrackInfo, so a
                // later rotation does not reopen it.
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                {
                    // Dialog 3 is an indeterminate progress dialog shown while a track info fetch
                    // runs.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog stops the fetch and removes dialog 3,
                            // so the next showDialog(3) creates it anew and onPrepareDialog starts
                            // a fresh fetch.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // onPrepareDialog runs on every showDialog call and when dialogs are restored after
        // rotation, so dialog 2 is refilled and dialog 3 starts its fetch here.
        super.onPrepareDialog(id, dialog);

        // 2 is the track info dialog, 3 the "getting track info" progress dialog
        if (id == 2)
        {
            // Each of the five optional sections (artist, album, year, stream info, description)
            // shows its heading, divider and text only when its value is non-empty, and hides all
            // three otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty or missing title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView content = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (content != null)
                    {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                content = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (content != null)
                    {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                content = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (content != null)
                    {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (content != null)
                    {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                content = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (content != null)
                    {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out and
                            // the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 picks a fetch by item type: live streams fetch stream metadata, assets read
            // through an asset file descriptor, other items read from their URI.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Is this Shoutcast web stream the same as the last Shoutcast web stream?
                    if (isNewHtml(item.uri))
                    {
                        // A stream URI differing from lastHtml triggers a metadata fetch; the same
                        // URI shows empty metadata directly, e.g. reopening info for a stream
                        // whose last fetch returned nothing.
                        trackInfoItem = item;
                        TrackInfoTaskHandler listener = new TrackInfoTaskHandler(item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // Passing the shared empty metadata makes fillTrackInfo show only the
                        // title and description.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // The handler binds the item to the task callback so showTrackInfo knows which
                    // track the result belongs to.
                    trackInfoItem = item;
                    TrackInfoTaskHandler listener = new TrackInfoTaskHandler(item);

                    // Is this a file in the assets folder?
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is set:
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                path = audioFolder + '/' + path;

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which lands in the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(fd);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and the dialog removal and
                            // toast are posted, so they run after this prepare call has returned.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio221686.this, "Unable to find " + item.uri, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset files pass their URI string straight to the task.
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so the progress dialog is removed on
                // the handler's next pass.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // A null URI counts as not new, so the caller shows empty info instead of fetching.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Adapter from the task's listener interface to showTrackInfo, carrying the item the fetch was
     * started for.
     */
    class TrackInfoTaskHandler implements TrackInfoTask.Listener
    {
        private AudioItem item;
        TrackInfoTaskHandler(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackMetadata trackInfo) {
            showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Fills the dialog fields from the item and, for a non-empty result, from stream metadata;
     * artist, album and year are always set to empty, so those sections stay hidden in dialog 2.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        if (info != null && info != TrackMetadata.empty())
        {
            // The platform line separator joins the parts; with title "Station" and song "Song"
            // the dialog title becomes "Station", a blank line, then "Song".
            String seperator = System.getProperty("line.separator");

            boolean hasSongTitle = info.getSongTitle().length() > 0;
            if (hasSongTitle)
                trackInfoTitle = item.title + seperator + seperator + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            // The stream block has five lines: online when status is non-zero and offline
            // otherwise, then current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
                    (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + seperator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + seperator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + seperator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + seperator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The fetch state is cleared at once, while the dialog work is posted to the handler so it
     * runs on the handler's thread: close the progress dialog, fill fields, reset scroll, mark
     * showing, open dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty result for a live stream is remembered in lastHtml, so isNewHtml
                    // skips refetching the same stream next time.
                    if ((trackInfo == null || trackInfo == TrackMetadata.empty()) && item.type.isLiveStream())
                    {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * The playlist travels through the manager's static setter; the intent itself carries only the
     * file name to save to.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.action.SAVE", null, this, Audio221686_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221686_playlist.json");
        Audio221686_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, modes and owner, then
     * asks it to fill it from the four resource arrays and save afterwards; the result comes back
     * as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // The application context is used for this intent, while the other manager requests use
        // the activity.
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221686_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio221686/playlist_698220_495624_221686";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio221686_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221686_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221686_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221686_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221686_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221686_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress starts now or, if the menu is not built yet, once onCreateOptionsMenu runs.
        startRefreshing();
    }

    void startRefreshing()
    {
        // With the refresh item present the call is made at once; otherwise progressWhenReady
        // records the request and onCreateOptionsMenu repeats it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // Start once the refresh action exists
            progressWhenReady = true;
        }
    }

    void stopRefreshing()
    {
        // Clearing progressWhenReady as well cancels a deferred start that has not run yet.
        if (refreshMenuItem != null)
            android.support.v4.view.g.a(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so the chain ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Re-finds the seek bar each call, enables it only when the service plays this list, and when
     * a track is prepared sets its range to the duration, fills both times and starts the poll if
     * playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingOurPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view reference was
                    // cleared, as onStop and playTrackAt do, so a restored title is otherwise left
                    // alone.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00" as the total.
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // A new listener is attached on each call; user drags seek the service only if it
                // still plays this list at drag time, while the time text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingOurPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The button pair is brought in line with the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled when the service is absent or playing another list, so dragging cannot
                // seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar()
    {
        // The seek bar reference may have been nulled by onStop, so it is looked up again before
        // resetting.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Flips each time the blink runnable fires, alternating the current time between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private BlinkController blinkTicker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking()
    {
        if (blinkTicker != null)
            blinkTicker.start();
    }

    private void stopBlinking()
    {
        // Stopping leaves the time visible so a blink does not end with the text hidden; nothing
        // happens when the time view was never found.
        if (blinkTicker != null && currentTimeView != null)
        {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators()
    {
        // Both icons follow the persisted modes rather than the playlist fields.
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Ignores every service broadcast unless the service is playing this screen's list, so another
     * list's playback never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingOurPlaylist())
            {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action))
                {
                    // Play, pause, stop or prepare. Also blink the current time display.
                    String state = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // Preparing resets the time and shows pause, Stopped resets the bar and shows
                    // play, Playing reloads the seek bar so the poll restarts, and Paused shows
                    // play and starts blinking.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it already shows the no_track
                            // text, which then stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Refresh the list so it shows the new playback state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows show the playback state, so every state change redraws the list.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; a stopped service with a title other
                    // than no_track yields an empty title, matching the Stopped branch.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action))
                {
                    // Errors replace the track title, which also updates statusText.
                    String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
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

    /**
     * Background task that reconciles cache records with files on disk and with what the service
     * is playing, returning whether any record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio221686 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Playlist and service are read once into locals, so the whole loop works on one
            // consistent pair even if the activity fields change meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null)
            {
                // A record marked cached is reset unless verifyPresence is true and its file
                // exists; when storage is reported unavailable, every cached record in the list is
                // reset.
                boolean verifyPresence = CachePolicy.isStorageAvailable();
                // With auto-download on, queued downloadable non-stream items are handed to the
                // cache service again.
                boolean resumePaused = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean ours = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list the empty item is used, so no track of
                    // this list matches.
                    AudioItem playing = ours ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled on each item so onStop's cancel stops it between
                    // tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean match = item.matches(playing);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached && !(verifyPresence && activity.isCachedFilePresent(uri)))
                                {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }

                                // A record still marked PLAYING or STREAMING for a track that is
                                // not the service's current one on this list is reset to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumePaused && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ours || !match))
                                {
                                    // Update this record in the cache
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is overwritten to STREAMING or PLAYING
                            // while playing and to PAUSED while paused; any other state leaves it
                            // untouched.
                            if (ours && match)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only file presence is checked.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(verifyPresence && activity.isCachedFilePresent(uri)))
                            {
                                activity.audioCacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; a cancelled task or a missing list view skips the redraw.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isCachedFilePresent(String uri)
    {
        // False for a null or empty URI or without the cache service; otherwise true only if a
        // file exists at the path the cache service reports.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // For example playing=true while the service plays another screen's list still shows the
        // play button here.
        boolean ours = playing && isPlayingOurPlaylist();
        // Pause is shown while our playlist is playing, play otherwise.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (ours)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (ours)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

    private void setCurrentTimeText(String text)
    {
        // The time and title views are found lazily and cached; a missing view makes the setter a
        // no-op.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored before the view lookup, so the text is saved for rotation even when
        // no title view exists.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Active colour is the toolbar theme's text colour when -1 is passed, or the passed colour;
     * inactive starts equal to active and is darkened through the theme when one exists. Transport
     * icons, title and times get the active colour; shuffle and repeat get the inactive one until
     * their updaters recolour them.
     */
    private void applyTheme(int toolbarColor2)
    {
        // -1 means: derive the control color from the toolbar theme
        if (toolbarColor2 == 0xffffffff)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 leaves activeColor at its previous value.
            if (themeId != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
        }
        else
            activeColor = toolbarColor2;
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), activeColor);

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);
        title = (TextView)findViewById(R.id.time_current);
        if (title != null)
            title.setTextColor(activeColor);
        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        title = (TextView)findViewById(R.id.time_total);
        if (title != null)
            title.setTextColor(activeColor);
    }

    /**
     * Moves the local selection first, then, if the adapter yields an item and the service exists,
     * gives the service this list and sends a play intent for that index; without the service only
     * the selection changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The adapter index must line up with the playlist index, since the item comes from the
        // adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Clearing the title reference makes the next updateSeekBar refresh the title from the
            // service.
            trackTitleView = null;
            // When unbound, the same play intent is used to bind so the UI attaches once the
            // service connects; otherwise the seek bar is refreshed right away.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index >= 0)
        {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            // SHUFFLE only recolours with the active colour and keeps the current image;
            // SEQUENTIAL and any other value reset the shuffle image and use the inactive colour.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            // ONE_TRACK switches to the repeat-one image, ALL_TRACKS keeps the plain repeat image,
            // and both end with the active colour; OFF and any other value use the inactive
            // colour.
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused; each showToast updates its text rather than creating
     * another.
     */
    private Toast toast = null;

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on this list and the service's list and shuffles both, persists it and updates
     * the icon; the service's list is shuffled only if its order differs from this list's, e.g.
     * when both are the same instance it was just shuffled once and is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        // The same preferences file and key are read by loadShuffleMode.
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies the mode to the service and to this list, updates the icon and persists it under
     * REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Builds "Title (Artist, Album, Year)" with missing parts left out, e.g. title "Track 1" with
     * only album "Album" gives "Track 1 (Album)", appends a shareable URI after a space, and wraps
     * the result in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text;
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title +" (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }

                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else
            {
                // Without a title the URI is used, or an empty string when that is missing too.
                title = item.uri;
                if (title == null || title.length() <= 0)
                    title = "";
            }
            text = title;
        }
        else
            text = "";

        return getString(R.string.listening_to, text);
    }

    private boolean canWriteSettings()
    {
        // Before API level 23 writing system settings needs no runtime check, so it is reported as
        // allowed.
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener receives the dialog's button presses; callers tell the buttons apart
        // by the which argument.
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Parks the request, then on the positive button opens the system screen for granting this
     * package write-settings access with request code 50; any other outcome clears the parked
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int pendingIndex)
    {
        pendingSoundType = type;
        pendingTrackIndex = pendingIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request 50 comes back from the write-settings screen; if access is now granted the
            // parked request continues, otherwise it is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
                else
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor2, int controlColor)
    {
        // A background of -1 leaves the controls' background unchanged; any other colour is stored
        // and painted behind them.
        if (backgroundColor2 != 0xffffffff)
        {
            toolbarColor2 = backgroundColor2;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor2);
        }
        // applyTheme treats -1 as a request to take the colour from the toolbar theme.
        applyTheme(controlColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled the share item is shown as an always-visible action with the share icon.
        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only when needRefresh is set; a deferred progress request is
        // honoured now that the item exists.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshing();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries are recomputed from the persisted modes each time the menu
        // opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checked = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId;
                switch (loadRepeatMode())
                {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise the selection
                // falls through to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // The list jumps to the current track, or a toast says there is none when the
                // index is -1.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                {
                    // Prefers the service's now-playing text, unless it is the no_track string,
                    // plus a shareable URI; otherwise this list's current item; otherwise the app
                    // name in the listening_to string.
                    String nowPlaying = "";
                    if (audioService != null && audioService.isPrepared())
                    {
                        String text = audioService.getNowPlayingText();

                        if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                            nowPlaying = getString(R.string.listening_to, text);

                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.hasShareableUri())
                        {
                            if (nowPlaying.length() > 0)
                                nowPlaying += " ";
                            nowPlaying += item2.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());

                    if (nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.listening_to, ThemeUtils.getAppName(this, defaultTheme));

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(shareIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so setupAdapter scrolls back to it
                // when the new list arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the internal sound code used when asking (1 ringtone, 2
        // notification, 3 alarm) and is mapped here to the RingtoneManager type.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after every result, granted or not.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio221686_PlaylistManager.readStatus(this);
            // For expandable lists the manager's saved status decides: EXPANDED starts another
            // expand, SAVED loads the file if it is older than a day (86,400,000 ms), and any
            // other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item id of every entry is the track index, so onContextItemSelected gets the track
        // from getItemId and the action from the group id.
        if (playlist != null && playlist.isValidIndex(index))
        {
            // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track index; -1 is passed straight to super.
        int index = menuItem.getItemId();
        boolean handled;

        if (index != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Groups 1 to 3 set a system sound: with write-settings access granted the
                // storage-permission path starts at once, otherwise the write-settings request
                // comes first.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    // Sharing a row uses the same text as getNowPlayingText, with the app name as
                    // fallback for an empty result.
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                String text = getNowPlayingText(item);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ThemeUtils.getAppName(this, defaultTheme));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
            // Track info parks the item and opens the progress dialog; onPrepareDialog then starts
            // the fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-and-play goes through the bound cache service, or, when it is not bound,
            // through a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                // Download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(item.uri, false, true);
                        else
                        {
                            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download-only follows the same two routes with autoplay off.
            case 12:
                // Download only
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(item.uri, false, false);
                        else
                        {
                            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
            case 15:
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop are sent only when the row is the current track of the list the
            // service is playing.
            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart seeks the service to 0 and resets the stored position when the row is the
            // playing track; for other rows only the stored position is reset, which needs the
            // cache service.
            case 18:
                // Restart from the beginning
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    else
                        changed = false;
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deleting uses the bound cache service or, when unbound, a DELETE intent naming the
            // URI.
            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(item.uri);
                        else
                        {
                            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
            // Any group handled above counts as handled even if its guards skipped the action;
            // unlisted groups return super's result directly.
            handled = true;
        }
        else
            handled = super.onContextItemSelected(menuItem);

        return handled;
    }

    /**
     * Requires mounted external storage and a valid track; live streams are rejected, as is a
     * ringtone on a device without a phone radio, and otherwise SetRingtoneService gets the item,
     * folder and RingtoneManager type.
     */
    private void setSoundFromTrack(int index, int soundType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE counts as not
        // having it.
        if (manager != null)
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            hasTelephony = true;
        return hasTelephony;
    }

    /**
     * Takes the internal code 1, 2 or 3; without storage permission it asks, using the code as
     * request code so onRequestPermissionsResult can map it back, and with permission it maps the
     * code to a RingtoneManager type, calls setSoundFromTrack and clears the parked request.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the parked field, which
                                        // still holds the code stored above.
                                        ActivityCompat.requestPermissions(Audio221686.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
        }
        else
        {
            switch (soundType)
            {
                case 1:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Expects RingtoneManager types, not the internal codes 1 to 3; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    private void loadPlaylistIfStale(long maxAgeInMillisecs)
    {
        // Asks the manager to load the saved file subject to the age limit;
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers, the latter by
        // expanding.
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.action.LOAD", null, this, Audio221686_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221686_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Hands the new playlist to the AudioService, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.checkConsistency();
                // isEqualTo compares against the playlist field, which both receivers have already
                // set to newPlaylist. The selection is carried over only when the service holds a
                // different list from the one being passed in.
                if (!oldPlaylist.isEqualTo((Object) playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;
                    // The selection is kept when the old index still points at the service's
                    // current item; otherwise the item is located in the new list by item, then by
                    // URI, e.g. a track at index 5 before and 7 after becomes index 7.
                    int selectedIndex = oldPlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            selectedIndex = newPlaylist.indexOf(item);
                            if (selectedIndex == -1)
                                selectedIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            selectedIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(selectedIndex))
                        newPlaylist.setCurrentIndex(selectedIndex);
                }
                // The new list takes over the service's player state so rows show the right
                // playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, since it compares the service's
                // list with the old list; it is true when the service has no list or plays the
                // same files.
                boolean setServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio221686_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // A newly delivered list gets the persisted modes, not whatever it was saved
                    // with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateIndicators();

                    // A loaded list is saved again right away.
                    savePlaylist();

                    if (setServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // Mirrors onServiceConnected: a service paused on this list starts blinking
                    // once the new list is in place.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list can be used, the list is built by expanding.
                expandPlaylist();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean setServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio221686_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateIndicators();
                    if (setServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress stops even when no playlist was delivered.
                stopRefreshing();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING needs a reaction here, stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private int lastRotation = -1;

    /**
     * Creates the adapter once, passing this activity as its three listeners, and afterwards only
     * swaps the playlist; then scrolls to the position saveListState stored, 0 if none.
     */
    void setupAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221686));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // different list; the flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean setServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !setServicePlaylist))
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // The preference holds the enum name, with SEQUENTIAL when nothing is stored; if no
        // preferences object is returned the mode comes from the playlist, then the service, then
        // SEQUENTIAL.
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // Same scheme as loadShuffleMode under REPEAT_MODE, with OFF as the default and final
        // fallback.
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
}
