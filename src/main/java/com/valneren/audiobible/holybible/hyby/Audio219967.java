/*
 * Runs one audio playlist screen. The list is built from resource arrays in place, or it is
 * requested from Audio219967_PlaylistManager and delivered back by broadcast. Playback goes to a
 * bound AudioService through start-service intents carrying action strings, and AudioCacheService
 * tracks downloaded copies that CacheRefreshTask reconciles with the player. playlist,
 * audioService and cacheService are shared by the service connections, three broadcast receivers
 * and the UI handlers. onStart binds and registers, and onStop saves, unbinds and unregisters, so
 * those references are meant to be live between the two calls.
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
 * Implements the PlaylistAdapter listener interfaces so row taps reach onItemClick and long
 * presses reach onCreateItemContextMenu, and View.OnClickListener for the transport buttons wired
 * in onCreate.
 */
public class Audio219967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private final static String ANALYTICS_EVENT_TYPE = "Audio";
    /**
     * File name handed to the playlist manager for LOAD, SAVE and EXPAND alike, so a list saved in
     * onStop, after loading or after expanding is the one loadPlaylist reads back later.
     */
    private static final String PLAYLIST_FILENAME = "Audio219967_playlist.json";
    /**
     * Passed to AudioCacheService.requestCacheLoad each time the cache connection comes up, before
     * CacheRefreshTask starts reconciling entries.
     */
    private static final String CACHE_FILENAME = "Audio219967_cache.dat";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds; the product is computed in int arithmetic,
     * which still fits below 2,147,483,647, and is then widened to long. loadPlaylist and
     * onRestart pass it as the maximum age of a saved list.
     */
    private static final long PLAYLIST_CACHE_TIMEOUT = 1000 * 60 * 60 * 24; // 24 hours

    private static boolean sEnabledFlag = true;
    /**
     * Used only by isParentReachable, which asks it whether the parent is reachable for the
     * "material" value.
     */
    private static ActivityHelper themeChecker = new ActivityHelper();

    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is created on each cache-service connection and cancelled in onStop; while it
     * runs it holds a back-reference to this activity.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * The inflated body of the track-info dialog, kept so onSaveInstanceState can read its scroll
     * offset and onPrepareDialog can refill it through updateTitleText.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view; saved across rotation, reapplied by
     * updateTitleText, and reset to 0 whenever freshly fetched info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents; updateTitleText renders each one and hides
     * the matching heading, line and text when a string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. A non-null value in
     * the saved bundle also tells onCreate a fetch was in flight, which sets the zero playlist
     * age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch came back empty; isNewBadHtml compares
     * against it to skip refetching the same URI. It is written from a posted runnable and carried
     * in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays must go through the playlist manager instead of being built in
     * place; it drives loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * A play request deferred until both a playlist and the service are available;
     * onServiceConnected or updateTrackList consume it. onCreate resets it to false, so it is not
     * restored from the bundle.
     */
    private boolean pendingPlayback;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and reset to null when the refresh
     * action is not wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh that started before the menu item existed, so onCreateOptionsMenu can show
     * progress once it does; it is also saved across rotation.
     */
    private boolean refreshInProgress;

    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible; the dialog's button and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeUtils.resolve, and the share paths
     * use it to look up the app name.
     */
    int themeStyle = -1;

    /**
     * The list this screen shows. It is replaced wholesale when the playlist manager delivers a
     * loaded or expanded list, or by the service's own instance when onServiceConnected finds the
     * two match.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; handlers test it for
     * null because controls can be used before the bind completes.
     */
    private AudioService audioService;

    /**
     * Set from the cache binder on connect; the context-menu actions fall back to start-service
     * intents when it is null.
     */
    private AudioCacheService cacheService;

    private CacheLoader cacheCallbacks;

    /**
     * View references looked up lazily by the text helpers and updatePlayPauseButtons; onStop
     * nulls seekBar and trackTitleView so they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitleText, kept so it survives rotation and so broadcast handlers
     * can compare it with the no-track string.
     */
    private String statusText;

    /**
     * Key in this activity's own preferences for the list scroll position, written by
     * savePlaybackState and read by updateTrackList.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Context menu group ids select the action in onContextItemSelected, while each menu item's id
     * carries the row position.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_REPLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Ids of the two managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission request; onRequestPermissionsResult maps each one
     * back to a RingtoneManager sound type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private int toolbarColor;

    private boolean cacheServiceBound;

    /**
     * Request type and row position waiting on a permission step; -1 in either means nothing is
     * pending. They carry the request from requestWriteSettingsPermission through
     * requestStoragePermission and both result callbacks.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused toast, so a second status message replaces the first instead of queueing
     * behind it.
     */
    private Toast statusToast = null;

    /**
     * Tints for enabled and disabled control states. applyThemeColors replaces both from the theme
     * or the toolbar swatch, and the shuffle and repeat indicators switch between them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Connection to AudioService; onStart binds it, and playTrack binds again when no connection
     * is up.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the referent is read once and
            // stored in audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Seek bar setup needs audioService, so it is repeated here after the call in onStart
            // ran before the service was known.
            updateSeekBar();
            // A paused service on this list restarts the blinking time readout that onStop
            // stopped.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Three cases follow. An empty service takes this list without autoplay. A service
                // holding the same list keeps its own instance, which this activity and the
                // adapter then adopt so they share one current index. A different list is left
                // alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Prevent service from starting to play
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    playlist = serviceList;
                    audioService.startIndex = 0;

                    // Prevent service from starting to play
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A deferred play starts from row 0 now that the service exists.
                if (pendingPlayback)
                {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service is reachable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connect asks for the cache file to be loaded and
     * starts a fresh CacheRefreshTask to reconcile it with the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Request cache load
            cacheService.requestCacheLoad(CACHE_FILENAME);
            // A new task is needed per connection because an AsyncTask instance can execute only
            // once.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio219967.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected so onStart does not
     * bind twice; onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches checked both when building the context menu and again when one of its
     * actions is chosen.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * it removes the item.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the blink: each run applies the current phase and then flips it, so two runs make
     * one visible-then-hidden cycle.
     */
    private boolean blinkVisible = false;
    /**
     * Toggles the current-time view; it is started while playback is paused and stopped on play,
     * stop, prepare and onStop.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted to it from fetch
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so the chain ends by itself on pause or stop; updateSeekBar restarts it.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows 0:00 in the time text.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display, captured at creation.
     */
    private int lastRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_EVENT_TYPE;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Yields "audio_event" from the lower-cased "Audio" prefix.
     */
    private static String getEventName()
    {
        return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio219967_activity_title);

        // The controls layout is inflated into the stub. An inflated id of -1 lets the inflated
        // root keep its own id, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are looked up once and only get the click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Get a handle to the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeStyle is resolved once; -1 marks it unset.
        if (themeStyle == -1)
        {
            themeStyle = ThemeUtils.resolve(this);
        }

        // Restore state
        boolean restoredFromBundle = false;
        // Keys must match those written in onSaveInstanceState, including the literal
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                // Checking track info when state was saved
                restoredFromBundle = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A deferred play is not restored from the bundle; it always starts cleared here.
        pendingPlayback = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no second request is sent; otherwise the list is loaded or built here.
        if (!Audio219967_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio219967_track_types, R.array.Audio219967_track_files);
            if (playlistExpandable)
            {
                // needRefreshAction keeps the refresh item in the options menu for expandable
                // lists.
                needRefreshAction = true;

                // Load the saved playlist
                // Set cache age limit to 0 (anything in cache is valid) if showing track info or if info existed in Bundle
                long maxAge = (showingTrackInfo || restoredFromBundle) ? 0 : PLAYLIST_CACHE_TIMEOUT;
                // Example: a fresh start with no bundle passes 86,400,000; a restore where the
                // info dialog was showing or a fetch was pending passes 0.
                loadPlaylist(maxAge);
            }
            else
            {
                // Playlist not expandable; build it from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name, source, modes and owner class are set the same way in expandPlaylist,
                // so both paths label the list identically. addTracks reads four resource arrays
                // that describe the tracks.
                builder.name = "Audio219967/playlist_698220_495624_219967";
                builder = builder.addTracks(this,
                    R.array.Audio219967_track_files,
                    R.array.Audio219967_track_titles,
                    R.array.Audio219967_track_descriptions,
                    R.array.Audio219967_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // A non-expandable list is built synchronously here, so the rows can be shown at
                // once.
                playlist = builder.build();

                // Inform the UI
                updateTrackList();
            }
        }
        else
        {
            // Expandability is recomputed only on a fresh start; after rotation the flag restored
            // from the bundle is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio219967_track_types, R.array.Audio219967_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Playlist expanding so show refresh action in progress
            if (Audio219967_PlaylistManager.isExpanding(this))
            {
                // While an expansion runs the refresh action shows progress; if the menu is not
                // built yet this only sets refreshInProgress.
                showRefreshAction();
            }
        }

        // Allow controling volume with side buttons
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read only when a default display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Store current rotation
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // calls it again later with the swatch color.
        applyThemeColors(-1);
    }

    /**
     * Second step of setting a sound. It stores the request in the pending fields, then acts at
     * once when the permission is held (0 is PERMISSION_GRANTED), or asks for it, first showing a
     * rationale dialog when the system says one is due. The answer arrives in
     * onRequestPermissionsResult with requestType as the request code.
     */
    private void requestStoragePermission(int requestType, int index)
    {
        pendingRequestType = requestType;
        pendingRingtoneType = index;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Need to provide a reason to user after denial of permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            // The rationale path asks again using pendingRequestType, which holds
                            // requestType at this point.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request again
                                ActivityCompat.requestPermissions(Audio219967.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else
            {
                // Just request permission outright
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        }
        else
        {
            // No need to request permission
            switch (requestType)
            {
            // The permission is already held, so the request maps to its RingtoneManager type and
            // runs now; the pending pair is cleared afterwards.
            case REQUEST_SET_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME if it is no older than maxAge.
     * The outcome returns to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        // Create playlist manager intent and send it
        Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.action.LOAD",
            null, this, Audio219967_PlaylistManager.class);
        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured so showRefreshAction and hideRefreshAction can act on it; a
        // refresh that started before this point is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * True only when the service is known and holds a list that isSameAs this screen's list.
     * Controls use it to choose between driving the service and moving the local cursor.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
     * out. This gates the ringtone option in the context menu and in setAsSound.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens: SEQUENTIAL
     * checks off and any other shuffle mode checks on, while an unknown repeat mode falls back to
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE changes only
     * the tint, to active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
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
     * Each repeat mode picks an icon and a tint: OFF uses the plain icon and the inactive tint,
     * ONE_TRACK the repeat-one icon with the active tint, ALL_TRACKS the plain icon with the
     * active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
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
     * Applies the mode to the activity's list and to the service's list, which can be the same
     * object after onServiceConnected adopted it. It then persists the mode under PLAYLIST_MODE,
     * where getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder reports it differs from the
            // activity's list, which was already reshuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        // Let UI know
        updateShuffleIndicator(shuffleMode);

        // Save playlist mode
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        // This named preferences file is shared by both mode setters and getters; commit writes
        // synchronously before the toast appears.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null to change the mode silently; button taps pass a message.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Repeat mode is set on the service itself rather than on its list, then mirrored into this
     * list and persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // Set repeat mode in playlist as well
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Let UI know
        updateRepeatIndicator(repeatMode);

        // Save repeat mode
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

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands this list to the service before starting it, so pressing play
                // replaces whatever list the service held. The index sent is the list's current
                // one, or 0 when there is no list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this list, prev asks it to step; otherwise only the local
                // cursor moves and the rows redraw, so a later play starts from the new position.
                // Next below works the same way.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // actionHandled starts true; a case that sets it false also gives the superclass the item,
        // as the final return shows.
        boolean actionHandled = true;

        switch (item.getItemId())
        {
        // The shuffle items are applied here and still passed on to the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            actionHandled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            actionHandled = false;
            break;
        // Repeat items are applied only when a playlist exists; otherwise the superclass gets
        // them.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                actionHandled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                actionHandled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                actionHandled = false;
            }
            break;
        // Scrolls to the current row; an index of -1 means there is no current track and a toast
        // says so.
        case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.share:
            // Share text prefers the prepared service's now-playing text plus a shareable URI,
            // then the list's current item, and finally a line naming the app. Example: a title T
            // with a shareable uri U gives the listening_to text for T, a space, then U.
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared())
            {
                String titleText = audioService.getNowPlayingText();
                // The no-track placeholder is not treated as a title.
                if (titleText != null && titleText.length() > 0 &&
                    !titleText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = getString(R.string.listening_to, titleText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem nowPlayingItem = playlist.getCurrentItem();
                nowPlayingText = getNowPlayingText(nowPlayingItem);
            }
            if (nowPlayingText.length() == 0)
            {
                nowPlayingText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeStyle));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.refresh:
            // Refresh first saves the scroll position and player state, then rebuilds the list
            // through the playlist manager.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
        default:
            actionHandled = false;
            break;
        }
        return actionHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" leaving out absent parts, appends a shareable URI, and
     * wraps the result in the listening_to string. Example: title T, no artist, album B and year
     * 2001 give "T (B, 2001)". With no title the URI alone is used, or an empty string; a null
     * item also yields an empty title.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artistName = item.artist;
                String albumName = item.album;
                String yearRecorded = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = yearRecorded != null && yearRecorded.length() > 0;
                // The parentheses are added only if at least one of the three extras is non-empty,
                // so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += artistName;
                        if (hasAlbum)
                        {
                            trackTitle += ", " + albumName;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + yearRecorded;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += albumName;
                        if (hasYear)
                        {
                            trackTitle += ", " + yearRecorded;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += yearRecorded;
                    }
                    trackTitle += ")";
                }

                if (item.hasShareableUri())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else
            {
                trackTitle = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
            }
        }
        String nowPlayingText = getString(R.string.listening_to, trackTitle);
        return nowPlayingText;
    }

    /**
     * Returning to a stopped activity with an expandable list re-reads the manager's status.
     * EXPANDED expands again, SAVED reloads the file under the 24-hour limit, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio219967_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_CACHE_TIMEOUT);
            }
        }
    }

    /**
     * Publishes an empty list carrying name, source, modes and owner through the manager's static
     * setCurrentPlaylist, then sends the resource ids so the manager fills the list and saves it.
     * A PLAYLIST_EXPANDED or expansion ERROR broadcast ends the progress shown here.
     */
    private void expandPlaylist()
    {
        // Create playlist manager intent and send it
        Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio219967_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio219967/playlist_698220_495624_219967";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell must be in place before startService, since the intent carries only resource
        // ids, the file name and the save flag.
        Audio219967_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio219967_track_files);
        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio219967_track_titles);
        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio219967_track_descriptions);
        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio219967_track_types);

        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Shows refresh progress on the menu item when it exists; without the item, refreshInProgress
     * defers it to onCreateOptionsMenu.
     */
    void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.b(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Ends progress on the item when present and clears any deferred request.
     */
    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then scrolls back
     * to the saved position and settles any deferred play.
     */
    void updateTrackList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio219967));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own private file, separate from the named file
            // that holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A deferred play request is carried out only if the service is stopped, or is
            // paused on another list. Either way the request is consumed.
            if (pendingPlayback && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a stopped service plays row 0; a service paused on this same list, or
                // one that is playing, is left as it is.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    // Service is preparing to play the current item so play
                    // the playlist we were waiting for instead

                    // If the service is paused and not playing the playlist we want then play
                    // the selected one instead
                    playTrack(0);
                }
                pendingPlayback = false;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position and player state are written on each pause, so updateTrackList can
        // restore the position later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingInstance is set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, so row 0 is stored instead.
            int centerIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (centerIndex == -1)
            {
                // Nothing completely visible so use the first item
                centerIndex = 0;
            }

            // Remember playback state and current track
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, centerIndex);

                    if (playlist != null)
                    {
                        // The player state is stored by enum name, next to the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Call the superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrackItem is written only when set; onCreate reads a missing key back as null.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Dialog and track info
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is written only while the dialog shows; otherwise the key is
        // absent and a restore reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh and playlist related
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Determine audio player type (stream vs. download)
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service (unless already bound)
        if (!serviceBound && !serviceBinding)
        {
            // The bind intent carries a START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null,
                this, AudioService.class);
            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // The flag takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered at most once per start; the null checks pair with onStop
            // nulling the fields after unregistering.
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, localIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, localIntentFilter);
            }
        }

        // The seek bar is synced here too, although the service may not be connected yet;
        // onServiceConnected repeats the call.
        updateSeekBar();
    }

    /**
     * Re-finds the seek bar, then either enables it and syncs it with the service's position and
     * duration, starting the one-second poller while playing, or disables it when the service is
     * absent or on another list.
     */
    private void updateSeekBar()
    {
        // Update seekbar to reflect service's playback state
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean thisPlaylist = false;
            if (audioService != null)
            {
                thisPlaylist = isPlayingThisPlaylist();
            }

            if (thisPlaylist)
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title comes from the service only when the title view reference has been
                    // dropped, as onStop and playTrack do.
                    if (trackTitleView == null)
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A drag seeks only when this list is playing; otherwise just the time text
                // follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // nothing
                    }
                });

                boolean isPlaying = false;

                if (audioService != null)
                {
                    isPlaying = audioService.isPlaying();
                }

                // The play and pause buttons are refreshed only on the enabled path; a disabled
                // bar leaves them as they were.
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reverses onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels cache reconciliation, unbinds both services and unregisters all three
     * receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if it's expandable
        if (playlistExpandable && !Audio219967_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unbind from player service if bound
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink restarts from onServiceConnected after the next start rebinds while paused.
        // The time is left visible in case playback resumed meanwhile.
        if (blinkTask != null)
        {
            blinkTask.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropping the cached views makes the next lookup find them again after restart.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress on the menu item and any deferred progress flag are cleared.
        hideRefreshAction();
    }

    /**
     * Hands the current list to the manager through its static slot, then asks it to write
     * PLAYLIST_FILENAME; PLAYLIST_SAVED is the reply.
     */
    private void savePlaylist()
    {
        // Create playlist manager intent and send it
        Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.action.SAVE",
            null, this, Audio219967_PlaylistManager.class);
        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio219967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Any outstanding info fetch is cancelled and its item forgotten.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Fills the info view. The title falls back to a no-title string, and each of artist, album,
     * year, stream block and description shows its heading, line and text only when its string is
     * non-empty.
     */
    private void updateTitleText(View trackInfoView)
    {
        if (trackInfoView != null)
        {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    titleText.setText(trackInfoTitle);
                }
                else
                {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading;
            View line;
            TextView text;

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to the content height, so an earlier call
                        // could be cut short.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The item id carries the list position and the group id carries the action, as set up in
     * onCreateItemContextMenu. An id of -1 is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // Ringtone, notification and alarm share a chain: write-settings access first,
                // then storage permission, then setAsSound.
                if (allowRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (allowNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (allowAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            // Share builds text for the chosen row rather than the playing track, with the
            // app-name line as the fallback for empty text.
            case CONTEXT_MENU_GROUP_SHARE:
                if (allowShare)
                {
                    Intent shareIntent;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            String shareText = nowPlayingText.length() == 0
                                ? getString(R.string.listening_to, ThemeUtils.getAppName(this, themeStyle))
                                : nowPlayingText;
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info stores the row as pendingTrackItem and opens the progress dialog;
            // onPrepareDialog then starts the fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // With the cache service bound the download is requested directly; otherwise an intent
            // starts the service with the same URI and autoplay flag. Live streams and items that
            // are not downloadable are skipped.
            case CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                        audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            // Create cache download intent and send it
                            Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as play-and-download, with autoplay false.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                        audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            // Create cache download intent and send it
                            Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Play and replay both go through playTrack with the row position.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_REPLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause acts only when the row is the current track of the list the service is
                // playing, and turns autoplay off first; stop below follows the same rule.
                if (audioService != null && playlist != null)
                {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null)
                {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the row's saved position to 0 in the cache, and if the row is the one playing
            // the service also seeks to 0. The rows redraw only when something changed.
            case CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING:
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemPosition(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemPosition(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service or, when unbound, a DELETE intent.
            case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            // Create cache delete intent and send it
                            Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * True for a non-null URI other than the last one whose fetch came back empty. A null URI
     * yields false, so it shows empty info without fetching.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Looks the view up lazily and tolerates its absence, since the controls come from a stub that
     * may not inflate.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means the swatch gave none, so the controls keep their background. colorDark
     * is passed on either way, and there -1 again means take the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorDark)
    {
        if (color != -1)
        {
            toolbarColor = color;
            // Color the music controls
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(colorDark);
    }

    /**
     * Picks the active tint from the argument or, for -1, from the toolbar theme's text color,
     * derives the inactive tint from it, and paints each control. Shuffle and repeat start
     * inactive here; their update methods switch them to active.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        }
        else
        {
            this.activeColor = color;
        }

        // inactiveColor stays equal to activeColor when the theme attribute resolves to resource
        // id 0.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResId),
                activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Returning from the write-settings screen: if access is now granted and a request is pending,
     * it moves on to the storage-permission step; otherwise the request is dropped.
     * canWriteSettings decides this, not the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRingtoneType != -1)
                {
                    requestStoragePermission(pendingRequestType, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRingtoneType = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the pending sound request when the first result is granted (0). The pending pair is
     * cleared on every path afterwards, so a denial drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
     * callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        String soundType;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            soundType = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundType = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundType = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    /**
     * First step on devices that need write-settings access. It keeps the request pending and asks
     * the user to open the system screen for this package; the result returns to onActivityResult
     * as REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestType, int index)
    {
        pendingRequestType = requestType;
        pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    // The default label shares the negative branch, so any button other than
                    // positive drops the request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Both callers supply a click listener that tests which button was pressed and a cancel
     * listener that clears the pending request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.c.a(this)
            .b(message)
            .a(positiveListener)
            .b(positiveListener)
            .a(cancelListener)
            .b()
            .show();
    }

    /**
     * Reacts to service broadcasts only while the service holds this list, so a service playing
     * another list leaves this seek bar and title alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException if the STATE extra is not a
                    // PlaybackState name, and NullPointerException if it is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                    // Playing re-syncs the seek bar, which restarts the poller, shows the pause
                    // button and stops the blink.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped zeroes the bar and time; the title is blanked unless it already
                    // shows the no-track string.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    // Paused starts the blink; the poller stops by itself because isPlaying is now
                    // false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;
                    // Preparing shows the title the service is about to play and the pause button,
                    // and zeroes the bar ahead of the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitleText(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        // Do nothing
                        break;
                    }
                    // Rows redraw after each state change so their per-track state follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position jumps reported by the service move the bar and the time text.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes the no-track string. Non-empty text that arrives while
                    // the service is stopped is blanked if a real title was showing.
                    String nowPlayingText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }

                    setTrackTitleText(nowPlayingText);
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio219967_activity_title);
    }

    /**
     * When both buttons exist, exactly one is visible: pause shows only when the player is playing
     * and is on this list.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying)
    {
        boolean isPlaying = playerIsPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the row current; then, if the adapter has an item there and the service is known,
     * gives the service this list and asks it to play that index. With no bound connection it
     * binds with the same intent; otherwise it re-syncs the seek bar at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null)
        {
            // Set playlist into service and start playback
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
            startService(intent);

            // Track title now supplied by service
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it is saved across
     * rotation.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row without an adapter position, are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a valid row; each entry's item id is the row position, which
     * onContextItemSelected reads back. Track info needs a non-null item, and the ringtone entry
     * also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone &&
                hasPhoneService())
            {
                contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
        }
    }

    /**
     * Creates the two managed dialogs; onPrepareDialog refreshes them each time they are shown.
     * removeDialog elsewhere discards the progress dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach the inflated layout.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.c.a(this)
                .a()
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .a(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .b();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            dialog = progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch, forgets the item and discards the
            // dialog, but only while a task exists.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * For the progress dialog the fetch begins here. Live streams fetch stream metadata unless
     * their URI last failed, asset tracks read tags from an asset descriptor, and other tracks
     * read them by URI. Each result is posted back to show the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // Update title
                updateTitleText(trackInfoView);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Check if web page has previously rejected track info request
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata trackMetadata)
                            {
                                showToastOnHandler(item, trackMetadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showToastOnHandler(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            showFileTrackInfoOnHandler(item, trackInfo);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path example: folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3"; a null or empty folder uses the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still gets the info dialog, showing
                            // only the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item the progress dialog is removed on a later pass of the main
                // loop, unless an item has been set by then.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (pendingTrackItem == null)
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the dialog fields for a stream. The title gains the current song after a blank line,
     * and the stream block lists online status, listener counts and bitrate. Artist, album and
     * year are cleared, and the description comes from the item.
     */
    void showTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata)
    {
        // TrackMetadata.empty() is a shared instance compared by identity. A null or empty() result
        // shows only the item title.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
        {
            String lineSep = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = audioItem.title + lineSep + lineSep + trackMetadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }
            // Any non-zero status counts as online.
            String statusText = trackMetadata.status != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline);
            trackInfoShoutcast =
                statusText + lineSep +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackMetadata.currentListeners),
                    Integer.valueOf(trackMetadata.uniqueListeners)) + lineSep +
                getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackMetadata.peakListeners)) + lineSep +
                getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackMetadata.maxListeners)) + lineSep +
                getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackMetadata.bitrate));
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the in-flight markers at once, then on the main thread removes the progress dialog
     * and shows the tag info; a null result leaves artist, album and year empty.
     */
    private void showFileTrackInfoOnHandler(final AudioItem item, final TrackInfo trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (trackInfo != null)
                    {
                        trackInfoTitle = item.title;
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Same flow for stream metadata. A null or empty result for a live stream records its URI in
     * lastBadHtml, so the next request for that URI skips the fetch.
     */
    private void showToastOnHandler(final AudioItem item, final TrackMetadata trackMetadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && item.type.isLiveStream())
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared named preferences, defaulting to SEQUENTIAL when the key
     * is unset. Enum.valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If no preference, try to return the playlist's shuffle mode, or if no
        // playlist use the service (or if no service default to sequential mode)
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE from the same preferences, defaulting to OFF; a stored name that is not a
     * RepeatMode constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            // If no preference, try to return the playlist's repeat mode, or if no
            // playlist use the service (or if no service default to no repeat mode)
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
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

    /**
     * Checks mounted external storage, a playlist, a valid row, a non-stream item and, for
     * ringtones, phone service, in that order, with a toast at the first failure. When all pass,
     * SetRingtoneService does the work and replies by broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem contextMenuItem = null;
                if (playlist.isValidIndex(index))
                {
                    contextMenuItem = playlist.getItem(index);
                }
                if (contextMenuItem != null)
                {
                    if (!contextMenuItem.type.isLiveStream())
                    {
                        boolean hasPhoneService = hasPhoneService();
                        // Notification and alarm sounds are allowed without phone service; only
                        // ringtones need it.
                        if (hasPhoneService ||
                            type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Let the service do the real work (we will be notified through
                            // a broadcast when it's done).
                            Intent intent;
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", contextMenuItem);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's two replies.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track when it is the same playlist
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a known service and a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // isEqualTo compares against the playlist field, which both callers have just set
                // to newPlaylist, so a service list equal to it skips index matching.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A service holding a different list keeps it and is not handed the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // While the service list's current index still points at the item the service
                    // reports, that index is reused. Otherwise the new list is searched for the
                    // item, first by item and then by URI. Example: if the service reports an item
                    // that now sits at row 6, indexOf returns 6 and that row becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Try to find the track about to be played by the service.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1)
                            {
                                // Try matching with the URI alone
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // If we found a current track index in the new playlist, make it current
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // Make sure the service is using the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's replies; LOADED and EXPANDED both adopt the manager's current
     * list with the stored repeat and shuffle modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // autoPlay is judged against the old list before it is replaced: true when the
                // service has no list or already holds the same one.
                boolean autoPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Keep current repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update client with new playlist
                Playlist loadedPlaylist = Audio219967_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist runs before updateTrackList, which may carry out a
                    // deferred play against the updated service.
                    updateServicePlaylist(playlist);

                    // Build the list view
                    updateTrackList();

                    // Update shuffle and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Since we got a new playlist, save it
                    savePlaylist();

                    // Only the LOADED path saves the list again; the EXPANDED path relies on the
                    // save-after-expanding flag that expandPlaylist sent.
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update seek bar if we updated the playlist in the service
                    updateSeekBar();

                    // A service paused on this list restarts the blink after the reload.
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist since there was none in the cache
                expandPlaylist();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Keep current repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update client with new playlist
                Playlist loadedPlaylist = Audio219967_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Build the list view
                    updateTrackList();

                    // Update shuffle and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Refresh progress ends whether or not a list came back.
                hideRefreshAction();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expansion error changes the UI.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ignores null or empty text and reuses one toast, replacing its text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Off the main thread, walks this list and corrects cache entries. It marks entries whose
     * files are missing as not cached, resumes queued downloads when auto-download is on, and
     * aligns play states with what the service is doing. It returns whether anything changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set before execute; the task reads the activity's playlist, services and recycler view
         * through it.
         */
        Audio219967 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean needClientUpdate = false;
            // The list and service are read once into locals, while the cache service is read
            // through the activity at each use.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null)
            {
                // When storage is reported unavailable, checkExists is false, so every entry
                // marked cached is set to not cached.
                boolean checkExists = CachePolicy.isStorageAvailable();
                boolean enableDownloads = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used, so no item in
                    // this list counts as current.
                    AudioItem current = (playingCurrentPlaylist) ?
                        audioService.getCurrentItem() : AudioItem.empty();

                    // Need to reconcile the cache state with the player state
                    int count = playlist.size();
                    // The loop stops early once cancellation is requested, as onStop does.
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean cached = cacheItem.cached;
                                if (cached)
                                {
                                    // Example: an entry marked cached whose file was deleted gets
                                    // setItemCached(false) and a redraw.
                                    boolean fileExists = checkExists &&
                                        activity.cacheService != null &&
                                        key != null && key.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(key)).exists();
                                    if (!fileExists)
                                    {
                                        // Update cache info based on file existence
                                        activity.cacheService.setItemCached(key, false);
                                        needClientUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is resubmitted only when auto-downloads are on
                                // and the item is downloadable and not a stream.
                                if (enableDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Resume download if queued item is downloadable
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                {
                                    // Make sure item we think is playing is really playing
                                    boolean playing = playingCurrentPlaylist && isCurrent;
                                    if (!playing)
                                    {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        needClientUpdate = true;
                                    }
                                }
                            }

                            // Check if item is current and the service is playing the current
                            // playlist and update cache state accordingly
                            if (playingCurrentPlaylist && isCurrent)
                            {
                                // For the service's current item the state is then set from live
                                // playback: STREAMING or PLAYING while playing, PAUSED while
                                // paused; a stopped service leaves it.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                        needClientUpdate = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                        needClientUpdate = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    needClientUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only file existence is reconciled; play states stay as
                    // stored.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean cached = cacheItem.cached;
                                if (cached)
                                {
                                    boolean fileExists = checkExists &&
                                        activity.cacheService != null &&
                                        key != null && key.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(key)).exists();
                                    if (!fileExists)
                                    {
                                        // Update cache info based on file existence
                                        activity.cacheService.setItemCached(key, false);
                                        needClientUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needClientUpdate);
        }

        /**
         * Rows redraw only when the result reports a change and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean update = (Boolean) result;
            if (!isCancelled() && update)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
