/*
 * Shows an audio playlist in a RecyclerView under a player bar (play, pause, previous, next, seek
 * bar, shuffle and repeat toggles) and drives playback by sending intents to a bound AudioService.
 * Between onStart and onStop it binds the playback service and AudioCacheService and registers
 * three broadcast receivers that mirror service state, ringtone results and playlist-manager
 * events onto the screen. The playlist is either built at once from four parallel resource arrays
 * or, when expandable, requested from Audio219945_PlaylistManager, whose broadcasts replace the
 * playlist field and hand it to the service through syncServicePlaylist. Per-track context actions
 * set ringtone, notification or alarm sounds after storage and write-settings checks, share text,
 * fetch track metadata into a dialog, and control cache downloads. Shuffle and repeat choices are
 * persisted in shared preferences and read back first by getShuffleMode and getRepeatMode.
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
import android.os.Parcelable;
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
 * Implements the player-bar click listener plus the adapter's item-click and context-menu
 * callbacks, so PlaylistAdapter reports taps and long-presses back here as playlist positions.
 */
public class Audio219945 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs, passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog: 3 is the progress dialog shown while metadata is fetched, 2 the dialog that
     * shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a sound setting the user was asked to allow.
     */
    private static final int REQUEST_SET_RINGTONE_WITHOUT_PERMISSION = 50;
    /**
     * Context-menu group ids name the action while the item id of each entry carries the track
     * position. Groups 1 to 3 also serve as permission request codes in setSoundWithPermission,
     * which lets onRequestPermissionsResult switch on the same values.
     */
    private final static int MENU_CONTEXT_SET_RINGTONE = 1;
    private final static int MENU_CONTEXT_SET_NOTIFICATION = 2;
    private final static int MENU_CONTEXT_SET_ALARM = 3;
    private final static int MENU_CONTEXT_SHARE = 4;
    private final static int MENU_CONTEXT_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 cover download, cancel, playback and delete actions handled in
     * onContextItemSelected.
     */
    private final static int MENU_CONTEXT_DOWNLOAD_NOW = 11;
    private final static int MENU_CONTEXT_DOWNLOAD_ADDTOQUEUE = 12;
    private final static int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private final static int MENU_CONTEXT_PLAY_NOW = 14;
    private final static int MENU_CONTEXT_PLAY = 15;
    private final static int MENU_CONTEXT_PAUSE = 16;
    private final static int MENU_CONTEXT_STOP = 17;
    private final static int MENU_CONTEXT_RESTART = 18;
    private final static int MENU_CONTEXT_DELETE_LOCAL = 19;
    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper activityChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared in onCreate; when true, onServiceConnected and refreshList start track 0 and then
     * clear it again.
     */
    private boolean pendingScroll;
    /**
     * Records a refresh-spinner request made before the options menu existed, so
     * onCreateOptionsMenu can replay it; it is saved and restored across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only on the
     * expandable-playlist paths.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist the playlist manager must load or expand;
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set while a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, or null while the menu does not exist or has no refresh entry;
     * startRefreshAnimation and stopRefreshAnimation branch on it.
     */
    private MenuItem refreshItem;
    /**
     * Views below are looked up lazily and cached; onStop drops trackTitleView and seekBar so they
     * are found again on the next update.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it; it is used to name the app in fallback share text.
     */
    int themeId = -1;
    private CacheLoader actionTask;
    /**
     * Sound type and track waiting on a permission prompt or the write-settings screen; -1 in both
     * means nothing is pending. Every outcome of a prompt resets them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so quick successive messages replace each other rather than queue.
     */
    private Toast toast = null;
    /**
     * Colour for active controls; applyToolbarColor replaces this initial value once a toolbar
     * theme or swatch colour is available.
     */
    private int textColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off; derived in
     * applyToolbarColor.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between a connection and its loss or onStop; serviceBindRequested
     * marks that bindService was called, so onStart does not bind twice and onStop unbinds even if
     * the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Obtained through the binder's serviceRef; null until the first connection and again after
     * onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking current-time display, flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the main thread with the activity; metadata callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Also saved in onSaveInstanceState and restored in onCreate, so an error message survives
     * rotation.
     */
    private String statusText; // Current track name, or error message displayed in title view
    // -- Track Info
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description, saved on rotation and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Track whose metadata is being fetched; a non-null value saved across rotation makes onCreate
     * treat a fetch as still in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned nothing; hasNewBadHtml compares
     * against it so the same stream is not queried again.
     */
    volatile String lastBad7Html;
    /**
     * Read once in onCreate from the default display; -1 when no display was returned.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, so it is true as soon as the bind is
     * requested, not only once connected.
     */
    private boolean cacheBound;
    /**
     * The reconciliation task started on each cache connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * Receives AudioService through the binder and reconciles the service's playlist with this
     * screen's before refreshing controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Now that audioService is set, the seek bar, times and play/pause buttons can be read
            // from the service.
            updateSeekBar();
            // Reconnecting to a service paused on this playlist restarts the flashing time display.
            if (isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty service adopts this playlist without autoplay. A service already holding
            // the same list keeps its own instance, which this screen and the adapter then share
            // so index and state stay in step. A service holding a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter tracklistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (tracklistAdapter != null) {
                        tracklistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Starts track 0 only when pendingScroll was set; the flag is cleared so a later
                // reconnect does not restart playback.
                if (pendingScroll) {
                    // Start playing the first track
                    playTrack(0);
                    pendingScroll = false;
                }
            }
            // Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
            // to the now connected service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService is kept, so null checks on it still pass after a disconnect;
            // serviceBound is what playTrack uses to decide whether to bind again.
            serviceBound = false;
        }
    };
    /**
     * Receives AudioCacheService, asks it to load its saved state, and starts a CacheSyncTask
     * against this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Load cache
            cacheService.requestCacheLoad("Audio219945_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, audioService and cacheService through this reference, so it
            // must be set before execute.
            cacheSyncTask.activity = Audio219945.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Cleared together with cacheBound so onStart binds again on the next start.
            actionTask = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible; BlinkController sets
     * the timing. It runs only while this playlist is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once per second while it plays; it reschedules itself only while
     * isPlaying() is true, so pause or stop ends the loop and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means unknown, shown as 0:00; any other value is formatted as
                // the current time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio219945_activity_title);

        int layoutId = R.id.music_controls;
        // The controls are inflated into the stub; if inflation returns null the stub is hidden so
        // no empty area remains.
        ViewStub viewStub = ((ViewStub) findViewById(layoutId));
        if (viewStub != null) {
            // Inflate the music controls view
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                // Inflation failed
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; updatePlayPauseButtons uses the same
        // lazy lookup.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The list needs a layout manager before any adapter is set in refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeUtils.resolve(this);
        }

        // Local flag, distinct from the field of the same name: true when a metadata fetch or the
        // info dialog was active before rotation, which later forces a playlist load with no
        // maximum age instead of 24 hours.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = showingTrackInfo;
            // A saved item means the progress dialog was open; restoring it lets onPrepareDialog
            // restart the fetch.
            Parcelable parcelable = savedInstanceState.getParcelable("GettingTrackInfo");
            if (parcelable != null) {
                gettingTrackInfo = true;
                this.gettingTrackInfo = (AudioItem) parcelable;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the status or error text that the title view showed before rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingScroll = false;

        // When the manager is not already loading, an expandable playlist is requested from it and
        // arrives later through PlaylistManagerReceiver, while a fixed playlist is built
        // synchronously from the four resource arrays and shown immediately.
        if (!Audio219945_PlaylistManager.isLoading(Audio219945.this)) {
            // Playlist is not loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219945_track_types,
                    R.array.Audio219945_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load Playlist
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L); // 24 hours or instant
            } else {
                // Use hard-coded playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is given in expandPlaylist, so both paths describe the same
                // playlist.
                builder.name = "Audio219945/playlist_698220_495624_219945";
                Playlist.PlaylistBuilder expander = builder
                        .addTracks(this, R.array.Audio219945_track_files,
                                R.array.Audio219945_track_titles,
                                R.array.Audio219945_track_descriptions,
                                R.array.Audio219945_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences, so a rebuilt playlist keeps the user's last shuffle
                // and repeat choices.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Playlist is loading or expanding

            // Assume we're expandable if orientation change occurred while loading or services will be out of sync
            if (savedInstanceState == null) {
                // Only on a fresh start; after rotation the restored flags are kept so the refresh
                // item and the save in onStop match the load already in progress.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219945_track_types,
                        R.array.Audio219945_track_files);
            }
            // Resumes the spinner for an expansion in progress; if the menu does not exist yet,
            // startRefreshAnimation only records the request.
            if (Audio219945_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passes the layout that holds the ad; AdManager decides what is shown there.
        AdManager.loadAd(Audio219945.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take colours from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real colour later.
        applyToolbarColor(-1);
    }

    /**
     * Builds share text from a track: the title, then a bracketed list of whichever of artist,
     * album and year are non-empty, then the uri when it is shareable. Example: title Track 1,
     * artist Reader, album Psalms and no year give Track 1 (Reader, Psalms). Without a title, the
     * uri alone is used, or an empty string. The result is formatted into R.string.listening_to.
     */
    private String getListeningToText(AudioItem audioItem) {
        String trackName = "";
        String artistName = "";
        String albumName = "";
        String publishDate = "";

        if (audioItem != null) {
            trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                artistName = audioItem.artist;
                albumName = audioItem.album;
                publishDate = audioItem.year;
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveAlbum = (albumName != null && albumName.length() > 0);
                boolean havePublishDate = (publishDate != null && publishDate.length() > 0);
                // Commas are placed only between fields that are present, so no leading or doubled
                // separator appears.
                if (haveArtist || haveAlbum || havePublishDate) {
                    trackName += " (";
                    if (haveArtist) {
                        trackName += artistName;
                        if (haveAlbum) {
                            trackName += ", " + albumName;
                        }
                        if (havePublishDate) {
                            trackName += ", " + publishDate;
                        }
                    } else if (haveAlbum) {
                        trackName += albumName;
                        if (havePublishDate) {
                            trackName += ", " + publishDate;
                        }
                    } else if (havePublishDate) {
                        trackName += publishDate;
                    }
                    trackName += ")";
                }
                // In this branch the title is non-empty, so a space always separates it from the
                // uri.
                if (audioItem.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else {
                // Untitled tracks fall back to their uri; a null or empty uri gives an empty
                // string.
                trackName = audioItem.uri;
                if (trackName == null || trackName.length() == 0) {
                    trackName = "";
                } else {
                    trackName = audioItem.uri;
                }
            }
        }
        String text = getString(R.string.listening_to, trackName);
        return text;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound, requesting the storage permission first if needed.
     *
     * @param settingType   The type of sound setting: 1 = ringtone, 2 = notification, 3 = alarm.
     * @param trackPosition The position in the playlist of the track to use for the new setting.
     */
    private void setSoundWithPermission(int settingType, final int trackPosition) {
        // The pair is stored first so the rationale dialog and onRequestPermissionsResult can find
        // the track after the asynchronous prompt returns.
        pendingType = settingType;
        pendingPosition = trackPosition;
        // Without storage permission, either a rationale dialog precedes the system request or the
        // request is made at once; the setting type is used as request code in both cases.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingType as request code because the listener has no
                                // parameter of its own to carry the setting type.
                                ActivityCompat.requestPermissions(Audio219945.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending pair so no later
                                // result acts on a stale track.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingType);
            }
        } else {
            // Permission already granted: the menu group maps straight to a RingtoneManager type,
            // and the pending pair is cleared at once since nothing is waiting.
            switch (settingType) {
                case MENU_CONTEXT_SET_RINGTONE:
                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_CONTEXT_SET_NOTIFICATION:
                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_CONTEXT_SET_ALARM:
                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches player-bar buttons by view id; most actions are intents to the service's own
     * action strings, so they need a connected service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            /**
             * Play/Resume
             */
            if (viewId == R.id.play) {
                // Play hands the whole playlist to the service and starts at the playlist's
                // current index, or 0 without a playlist; PLAYER_TYPE 0 matches the value used
                // when binding in onStart.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            /**
             * Pause
             */
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            /**
             * Stop
             */
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            /**
             * Previous
             */
            else if (viewId == R.id.prev) {
                // When the service plays this playlist, navigation is delegated to it; otherwise
                // only the local current index moves and the list redraws to show the new position
                // without starting playback.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            /**
             * Next
             */
            else if (viewId == R.id.next) {
                // Same split as Previous: the service advances when playing this playlist,
                // otherwise the local playlist advances with reason MANUAL.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            /**
             * Shuffle (toggle)
             */
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, treating any mode other than SEQUENTIAL
                // as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            /**
             * Repeat (toggle)
             */
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        RecyclerView.Adapter adapter = null;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_CONTEXT_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // On Android 6 and later, changing system sounds needs a separate
                        // write-settings grant; without it the user is sent to that screen first
                        // and onActivityResult resumes the pending request.
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_CONTEXT_SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(MENU_CONTEXT_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_CONTEXT_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_CONTEXT_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(MENU_CONTEXT_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_CONTEXT_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_CONTEXT_SET_ALARM, position);
                        } else {
                            requestWriteSettings(MENU_CONTEXT_SET_ALARM, position);
                        }
                    }
                    break;
                case MENU_CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        // Stores the item and opens the progress dialog; onPrepareDialog starts
                        // the matching metadata task for it.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_CONTEXT_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String trackName = getListeningToText(item1);
                                // Falls back to a listening-to text naming the app when no track
                                // text could be built.
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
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
                case MENU_CONTEXT_PLAY_NOW:
                case MENU_CONTEXT_PLAY:
                    // Play now and play both go through playTrack, which moves the current index
                    // and starts the service on that position.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_CONTEXT_PAUSE:
                    // Pause and stop act only when the service plays this same playlist and the
                    // chosen row is its current track; on any other row they do nothing.
                    if ((audioService != null) && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_CONTEXT_STOP:
                    if ((audioService != null) && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart on the playing track seeks to 0 and resets its saved cache position; on
                // any other track only the saved position is reset, which needs the cache service.
                // The list redraws only when something changed.
                case MENU_CONTEXT_RESTART:
                    boolean go = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getItemUri(position), 0);
                            }
                            go = true;
                        } else {
                            // Just reset the saved position without affecting playback
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getItemUri(position), 0);
                                go = true;
                            }
                        }
                        if (go) {
                            // Redraw
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Download now uses the bound cache service when connected, or starts it with a
                // DOWNLOAD intent otherwise; both paths request autoplay. Live streams and items
                // that are not downloadable are skipped.
                case MENU_CONTEXT_DOWNLOAD_NOW: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true); // Autoplay
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                // Same as download now but without autoplay, so the item is only queued.
                case MENU_CONTEXT_DOWNLOAD_ADDTOQUEUE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false); // No autoplay
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case MENU_CONTEXT_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Removes the local copy through the bound service, or through a DELETE intent
                // when the service is not connected.
                case MENU_CONTEXT_DELETE_LOCAL: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Unknown groups go to the superclass and return here, before the combined return
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * @param message            The message text to display in the dialog.
     * @param clickListener      What to do when a dialog button is clicked.
     * @param cancelListener     What to do when cancelled, by back button, cancel button, or tapping outside dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.c.a builder;
        builder = new android.support.v7.app.c.a(this);
        builder.b(message).a(clickListener).b(clickListener)
                .a(cancelListener).b().show();
    }

    /**
     * Pre: playButton and pauseButton have been referenced.
     * Post: Play button and pause button visibilities correctly set.
     *
     * @param playing If true, simulate that player is playing (when service not yet started).
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The requested state is honoured only while the service plays this playlist, so another
        // playlist's playback always shows Play. When both buttons exist exactly one is visible.
        playing = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last stream whose fetch failed. Example: with
     * stream A remembered, asking for A returns false and empty info is shown at once, while
     * asking for B returns true and B is fetched.
     */
    private boolean hasNewBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBad7Html);
    }

    /**
     * Displays a dialog explaining why we need to be able to write settings.
     */
    private void requestWriteSettings(int settingType, final int trackPosition) {
        // Stores the pending pair, then on confirmation opens the system write-settings screen for
        // this package with REQUEST_SET_RINGTONE_WITHOUT_PERMISSION; any other button or a cancel
        // clears the pair.
        pendingType = settingType;
        pendingPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(intent, REQUEST_SET_RINGTONE_WITHOUT_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SET_RINGTONE_WITHOUT_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty messages are ignored; the shared Toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the text colour comes from the toolbar theme, and stays unchanged if none resolves;
     * otherwise the given colour is used. The inactive colour is derived from the theme and text
     * colour, falling back to the text colour. Active controls are tinted SRC_IN with the text
     * colour, shuffle and repeat with the inactive colour until their indicators redraw them.
     */
    private void applyToolbarColor(int toolbarColor2) {
        if (toolbarColor2 == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            textColor = toolbarColor2;
        }

        inactiveColor = textColor;
        // Local variable that hides the field of the same name; it holds the attribute id, not the
        // resolved theme.
        int themeId = R.attr.toolbar_theme;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, themeId);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(textColor);
        }
    }

    /**
     * Checks in order mounted external storage, a playlist, a valid index, not a live stream, and
     * for ringtones only, phone service; each failure shows its own toast. On success the item,
     * playlist folder and type go to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio219945.this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio219945.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio219945.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; nothing happens if the layout has no total-time view.
     */
    private void setTimeTotal(String time) {
        // References
        if (timeTotalView == null) {
            timeTotalView = ((TextView) findViewById(R.id.time_total));
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index, then takes the item at the same position from the
     * adapter; nothing more happens if the adapter, the item or the service is missing.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter tracklistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (tracklistAdapter != null ? (AudioItem) tracklistAdapter.getItem(position) : null);
        if (audioItem != null) {
            AudioService service = audioService;
            if (service != null) {
                // The service gets the whole playlist with autoplay off and the chosen index in
                // the intent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar reload the title
                // from the service's now-playing text.
                trackTitleView = null;
                // If not yet bound, binding with the play intent lets onServiceConnected refresh
                // the controls; if bound, they are refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * @param time Text to display for current time (usually timer as it changes).
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = ((TextView) findViewById(R.id.time_current));
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Builds the fixed event name audio_event from a literal.
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types used by setRingtone.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries a START action and PLAYER_TYPE 0; onServiceConnected then
        // reconciles the playlists.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Service state, now-playing text, position, track change and error broadcasts all go to
        // one receiver that dispatches on the action.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes controls in case the service was already connected while stopped.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio219945_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds when a bind was only requested, since bindService was called in that case too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release references
        trackTitleView = null;
        // Dropped so updateSeekBar and the receiver look them up again.
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request made while stopped is not
        // replayed.
        stopRefreshAnimation();
    }

    /**
     * Save list position to sharedpreferences
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * An AudioServiceReceiver must be registered in order to receive notifications from AudioService.
     * Post: If correct playlist loaded, 1. seekbar is updated according to current track's progress;
     * 2. if currently paused, play button is shown and pause button hidden.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored unless the service is playing this playlist, so updates
            // for another playlist never touch this player bar.
            if (isPlayingCurrent()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateName);
                    switch (state) {
                        // Playing refreshes the bar, shows Pause and stops blinking with the time
                        // left visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows Play and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the bar and time to zero, shows Play and stops blinking.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = ((SeekBar) findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Clear the title unless it already indicates no track
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the now-playing text and Pause, with the position reset
                        // to 0:00 while buffering.
                        case Preparing: // Streaming buffering
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                    }
                    // Track item colors depend on state of service ... so refresh list
                    RecyclerView.Adapter tracklistAdapter = recyclerView.getAdapter();
                    if (tracklistAdapter != null) {
                        tracklistAdapter.notifyDataSetChanged();
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    // Uses the SEEK_POSITION extra, 0 when absent, only while a seek bar is
                    // cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Notification text changed
                    String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string; while stopped, any other text is
                    // replaced by a blank unless the title already shows the no-track string.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                    // New track started playing
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    // A null error message leaves the current title in place.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * A SetRingtoneReceiver must be registered in order to receive notifications from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions are told apart but neither changes this screen.
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone has been set
            } else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
                // Error
            }
        }
    }

    /**
     * An AudioCacheServiceReceiver must be registered in order to receive notifications from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs after each cache connection and reconciles every playlist item's cache record with
     * files on disk and with the service's current track; onPostExecute redraws the list only when
     * a record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio219945 activity;

        /**
         * Used to determine which cached items are not stored locally, or cached items which are
         * not the current track.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Nothing is checked without a playlist and a cache service; the result stays false.
            if (playlist != null && activity.cacheService != null) {
                // Read once per run so every item is judged by the same policy.
                boolean keepFiles = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    // currentIsPlaying means the service holds this same list; otherwise an empty
                    // item stands in, so no item matches as current.
                    boolean currentIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentAudioItem = (currentIsPlaying ? audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.matches(currentAudioItem);
                            if (activity.cacheService.hasItem(fileName)) { // Has a cache item for this filename
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.cached) { // Cache item is marked as cached
                                    // A record marked cached keeps that flag only when files are
                                    // kept and the file exists at the service's path; otherwise
                                    // the flag is cleared and the change noted.
                                    if (keepFiles && activity.cacheService != null
                                            && fileName != null && fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(fileName)).exists()) {
                                        // Local file exists
                                    } else {
                                        // Cache item is marked as Cached, but there is no local file - we must correct this!
                                        activity.cacheService.setItemCached(fileName, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading without
                                // autoplay; records in Playing or Streaming state that are not the
                                // service's current track become Stopped.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download queued items, unless they are live streams
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    boolean isPlaying = cacheState == CacheItem.CacheState.PLAYING;
                                    boolean isStreaming = cacheState == CacheItem.CacheState.STREAMING;
                                    if (isPlaying || isStreaming) { // Cache state is Playing or Streaming
                                        if (!currentIsPlaying || !isCurrentItem) {
                                            // Not playing or not current => Stopped
                                            activity.cacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's state then follows the service: Streaming or
                            // Playing while playing, Paused when paused; a stopped service leaves
                            // it as set above.
                            if (currentIsPlaying && isCurrentItem) {
                                // This is current item, so update its cache state
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemState(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemState(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemState(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // activity.audioService == null
                    // Without the playback service only the cached flags are corrected; playback
                    // states are left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.cached) { // Cache item is marked as cached
                                    if (keepFiles && activity.cacheService != null
                                            && fileName != null && fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(fileName)).exists()) {
                                        // Local file exists
                                    } else {
                                        // Cache item is marked as Cached, but there is no local file - we must correct this!
                                        activity.cacheService.setItemCached(fileName, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task cancelled in onStop does not redraw.
            if (!isCancelled() && result.booleanValue()) {
                // Items have been changed
                if (activity.recyclerView != null) {
                    // Refresh tracklist
                    RecyclerView.Adapter tracklistAdapter = activity.recyclerView.getAdapter();
                    if (tracklistAdapter != null) {
                        tracklistAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the material style name.
        return activityChecker.isReachable(Audio219945.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting a copy up to maxAge
     * milliseconds old; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // Load Playlist
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.action.LOAD", null,
                this, Audio219945_PlaylistManager.class); // New intent, explicit service
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                "Audio219945_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from a metadata task's listener; clears the task and pending item at once, then on
     * the main thread closes the progress dialog, fills the info fields and opens the info dialog.
     */
    void onTrackInfoReady(final AudioItem gettingTrackInfo, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Non-empty metadata puts the stream's song title under the track title after
                    // a blank line and builds a block of status, listener counts, peak and maximum
                    // listeners and bitrate; otherwise only the track title is shown.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = gettingTrackInfo.title + newline + newline
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = gettingTrackInfo.title;
                        }
                        // A status of 0 reads as offline, any other value as online.
                        String shoutCastDetails = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutCastDetails += newline;
                        shoutCastDetails += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutCastDetails += newline;
                        shoutCastDetails += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        shoutCastDetails += newline;
                        shoutCastDetails += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        shoutCastDetails += newline;
                        shoutCastDetails += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        trackInfoShoutcast = shoutCastDetails;
                    } else {
                        trackInfoTitle = gettingTrackInfo.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = gettingTrackInfo.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that returned no metadata is remembered so the next request
                    // for it skips the fetch.
                    if ((trackInfo == null || trackInfo == TrackMetadata.empty()) && gettingTrackInfo.type.isLiveStream()) {
                        lastBad7Html = gettingTrackInfo.uri;
                    }
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator for the given shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle indicator
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and separately to the service's playlist, since
     * they can be different objects. Turning shuffle on reshuffles the local list, and reshuffles
     * the service's list only when its order differs from the local one or no local playlist
     * exists. The mode is then saved under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Need to reset positions when shuffling (forces a new shuffle order)
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Need to reset positions when shuffling (forces a new shuffle order)
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Persist with preferences
        SharedPreferences pref = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator for the given repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Repeat indicator
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the icon and saves it under
     * REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Persist with preferences
        SharedPreferences pref = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are applied only while the dialog is meant to be open and its view was
            // inflated in onCreateDialog.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View container;
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the no-title string instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    container = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    container = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    container = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    container = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    container = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the saved offset is applied after the description has been
                            // laid out with its new text.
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
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Always restart because we might have been rotated
            final AudioItem _gettingTrackInfo = gettingTrackInfo;
            if (_gettingTrackInfo != null) {
                if (_gettingTrackInfo.type.isLiveStream()) {
                    if (hasNewBadHtml(_gettingTrackInfo.uri)) {
                        gettingTrackInfo = _gettingTrackInfo;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata trackInfo) {
                                onTrackInfoReady(_gettingTrackInfo, trackInfo);
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{_gettingTrackInfo.uri});
                    } else {
                        onTrackInfoReady(_gettingTrackInfo, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = _gettingTrackInfo;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata trackInfo) {
                            onTrackInfoReady(_gettingTrackInfo, trackInfo);
                        }
                    };
                    // Assets are opened inside the playlist folder when one is set; example:
                    // folder audio and uri a.mp3 open audio/a.mp3. An open failure clears the
                    // task, closes the dialog and shows an error toast naming the track.
                    if (_gettingTrackInfo.isAsset()) {
                        // Asset file
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = _gettingTrackInfo.uri;
                            String subdir = playlist != null ? playlist.folder : null;
                            String filePath = fileName;
                            if (subdir != null && !"".equals(subdir)) {
                                filePath = subdir + "/" + filePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_getting_track_info, _gettingTrackInfo.title));
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote file
                        FileTrackInfoTask remoteTask = new FileTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{_gettingTrackInfo.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog closes and a no-current-track toast
                // is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showToast(getString(R.string.no_current_track));
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Material icon
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop sends the service's stop action; the item counts as handled even without a
                // service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Refresh saves the scroll position first so refreshList can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Share prefers the service's now-playing text plus the current item's shareable
                // uri; with an unprepared service it builds text from the local current item; if
                // still empty, the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(
                            getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = getListeningToText(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(i);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a playlist exists and otherwise fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Scrolls to the playlist's current index, or toasts when there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Hands the playlist manager a playlist built with the same name, source and modes as onCreate
     * but no tracks added, plus the four resource array ids, and asks it to expand and then save
     * to the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio219945_PlaylistManager.class); // Explicit call
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        String playlistLabel = "Audio219945/playlist_698220_495624_219945";
        expander.name = playlistLabel;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio219945_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219945_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219945_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219945_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219945_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219945_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // Always save
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_CONTEXT_SET_RINGTONE:
                // A denied or empty result does nothing beyond clearing the pending pair below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_CONTEXT_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_CONTEXT_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio219945_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 Hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Creates a dialog and sets its properties.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // Build dialog
                dialog = new android.support.v7.app.c.a(this)
                        .a().a(trackInfoView).a(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).a(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).b();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // removeDialog discards the dialog so onCreateDialog builds a fresh
                            // one on the next request.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Returns the saved repeat mode, falling back to the playlist or service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            String repeatModeValue = pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode, falling back to the playlist or service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            String modeValue = pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeValue);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu
                        .findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With a refresh item present the pending flag is cleared; without one the request is stored
     * in startProgressWhenReady so onCreateOptionsMenu can replay it.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag in every case, so a request stored before the menu existed is
     * dropped.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up fresh on each call. When the service plays this playlist the bar is
     * enabled and, once prepared, its maximum becomes the duration and its progress the position,
     * with both times formatted; the one-second updater starts if playing. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when playTrack or onStop has cleared the cached
                    // title view.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    // A duration of -1 means unknown and shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call. User drags move playback
                // only while this playlist plays, but the current-time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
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
                // Play and Pause visibility follow the service's actual playing state.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows the playlist in the list and restores the saved list position.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio219945));
            } else {
                PlaylistAdapter tracklistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (tracklistAdapter != null) {
                    tracklistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingScroll && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // By operator precedence this reads stopped, or paused on a different playlist; in
                // either case track 0 of this playlist starts.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
                pendingScroll = false;
            }
        }
    }

    /**
     * Hands the new playlist to the service, keeping the current track position if it is the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        // A service playing a different list keeps it; nothing is installed.
                        return;
                    }
                    int newPosition = oldPlaylist.getCurrentIndex();
                    if (newPosition == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            newPosition = newPlaylist.indexOf(currentAudioItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // The service's playback state is copied so list rows draw the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives load, expand, save and error notifications from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only sync if the service has no playlist or is playing this playlist
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio219945_PlaylistManager.getCurrentPlaylist();
                // The manager hands over the loaded list through a static holder; the stored
                // shuffle and repeat modes override those loaded with it.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update service
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Resumes blinking when reopening on a paused track of this playlist.
                    if (audioService != null && isPlayingCurrent()) {
                        boolean paused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if (paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding from resources.
                expandPlaylist();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio219945_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update service
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even if the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist is saved
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent
                        .getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING is acted
                    // on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static holder before starting SAVE, since the
     * intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.action.SAVE", null,
                this, Audio219945_PlaylistManager.class); // explicit
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                "Audio219945_playlist.json");
        Audio219945_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_CONTEXT_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            int groupId = -1;
            if (ringtoneEnabled && hasPhoneService()) {
                groupId = MENU_CONTEXT_SET_RINGTONE;
                menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                groupId = MENU_CONTEXT_SET_NOTIFICATION;
                menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                groupId = MENU_CONTEXT_SET_ALARM;
                menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                groupId = MENU_CONTEXT_SHARE;
                menu.add(groupId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when the service is connected and holds a playlist that isSameAs this screen's; most
     * player-bar updates are gated on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor2, int titleColor) {
        if (toolbarColor2 != -1) {
            toolbarColor = toolbarColor2;
            LinearLayout musicPlayer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicPlayer != null) {
                musicPlayer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before Android 6 there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * @return True if the device has phone service, e.g. not WiFi only.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219945_activity_title);
    }

}
