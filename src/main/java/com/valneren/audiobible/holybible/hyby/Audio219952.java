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
 * Serves as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter, so every user action on this screen ends in a method of this
 * class.
 */
public class Audio219952 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

    /**
     * Background color from the toolbar swatch, applied to the music_controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and restored in onCreate; AudioServiceReceiver compares it with the
     * no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared only in onDestroy; a disconnect clears
     * serviceBound but leaves this reference, so most callers test it for null rather than testing
     * the bound flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service succeeded or it connected; onStop unbinds only
     * while this is true.
     */
    private boolean cacheBound;
    /**
     * Set in cacheConnection; CacheSyncTask reads it from its background thread and
     * cacheFileExists uses it to build file paths.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A fresh task is started on every cache-service connection and cancelled in onStop, so its
     * loops stop early once the screen is gone.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated body of dialog 2; onPrepareDialog fills its views and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved only while the dialog is showing and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog and carried
     * across recreation in the saved instance state; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3), cleared when showTrackInfo runs
     * or the fetch is cancelled. A non-null value restored in onCreate counts as track info being
     * shown.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * The uri of the last live stream for which no metadata came back; hasNewErrorHtml reports
     * false for that uri, so the next info request for it skips the network fetch. Written from a
     * posted runnable and read on the main thread.
     */
    volatile String lastErrorHtml;
    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager; it switches onCreate, onRestart and onStop between the manager path and the direct
     * build.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first chance to play (service connection or refreshList) starts track 0 and
     * then clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created and whenever the refresh action is removed;
     * startRefreshAnimation and stopRefreshAnimation use it to drive the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it; it is saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; cleared by the dialog's button and cancel
     * listeners.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it once from ThemeUtils.resolve, and it is passed
     * to ThemeUtils.getAppName for the share fallback text.
     */
    int defaultTextColor = -1;
    /**
     * Holds the ringtone action across permission prompts and the system settings screen: 1
     * ringtone, 2 notification sound, 3 alarm sound; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that the pending ringtone action applies to, or -1 when nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    /**
     * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Both tint colors are overwritten by applyToolbarTheme in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set by the connection callback; onStop unbinds when either this or serviceBindRequested is
     * true.
     */
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService call while the first bind is still waiting for its
     * connection callback.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the elapsed-time blink, flipped by blinkTimer's runnable.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from background
     * listeners run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * screen's playlist and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder exposes the service object through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Updated right away so the seek bar, times and play/pause buttons show the service's
            // current state before any broadcast arrives.
            updateSeekBar();
            // A service paused on this playlist resumes the blinking elapsed time that signals the
            // paused state.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases: a service with no playlist is given this one without auto-play; a
            // service already holding the same playlist keeps its own instance, which this screen
            // and the adapter then adopt so both see one cursor and state; a service playing
            // another playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                final Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Update the adapter
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A refresh waiting for the service can start track 0 only now that the service is
                // known.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Modes come from preferences, so the indicators match the saved choice whatever the
            // service reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old service object.
            serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService; each connect asks it to load its cache file and then
     * reconciles the playlist's cache entries in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file name is specific to this activity, so each playlist screen keeps its
            // own cache records.
            cacheService.requestCacheLoad("Audio219952_cache.dat");
            // A new task per connection is needed because an AsyncTask instance can execute only
            // once; the activity reference lets it read the playlist and services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio219952.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            // Dropping the load task on disconnect keeps it from being reused with a service that
            // is gone.
            playlistLoadTask = null;
        }
    };

    /**
     * Each time BlinkController runs this, the elapsed-time view flips between visible and
     * invisible; nothing happens once the view has not been looked up.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Polls the service once per second while it plays and reschedules itself on the seek bar; the
     * loop ends when playback stops, the service is gone or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int seekPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the elapsed text falls back
                    // to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing means a pause or stop ends the polling
                    // without any explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as "title (album, artist, year) uri", leaving out empty parts and their
     * commas. Example: title "Genesis 1", album "Old Testament", empty artist, year "2010" gives
     * "Genesis 1 (Old Testament, 2010)"; with a shareable uri, a space and the uri follow. With no
     * title the uri alone is used, and a null item yields an empty string; each result is passed
     * through the listening_to format.
     */
    private String formatItemTitle(final AudioItem item) {
        final boolean returnTitle;
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            returnTitle = (itemTitle != null) && (itemTitle.length() > 0);
            if (returnTitle) {
                final String composer = item.album;
                final String conductor = item.artist;
                final String orchestra = item.year;
                final boolean hasComposer = (composer != null) && (composer.length() > 0);
                final boolean hasConductor = (conductor != null) && (conductor.length() > 0);
                final boolean hasOrchestra = (orchestra != null) && (orchestra.length() > 0);
                if (hasComposer || hasConductor || hasOrchestra) {
                    itemTitle += " (";
                    if (hasComposer) {
                        itemTitle += composer;
                        if (hasConductor) {
                            itemTitle += ", " + conductor;
                        }
                        if (hasOrchestra) {
                            itemTitle += ", " + orchestra;
                        }
                    } else if (hasConductor) {
                        itemTitle += conductor;
                        if (hasOrchestra) {
                            itemTitle += ", " + orchestra;
                        }
                    } else if (hasOrchestra) {
                        itemTitle += orchestra;
                    }
                    itemTitle += ")";
                }
                // Only items whose uri is shareable have it appended; the space is added only when
                // some text already exists.
                if (item.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                final String itemUrl = item.uri;
                final boolean returnUrl = (itemUrl != null) && (itemUrl.length() > 0);
                if (returnUrl) {
                    itemTitle = item.uri;
                } else {
                    itemTitle = "";
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Background pass that brings the cache service's per-item records in line with reality:
     * cached flags are cleared when files are gone, queued items start downloading when
     * auto-download is on, and playing states are moved to whatever the service is actually doing.
     * It returns whether anything changed so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219952 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            final AudioCacheService cacheService;

            changed = false;
            // Fields are read once into locals, so a playlist swapped while the task runs does not
            // affect this pass.
            final Playlist playlist = activity.playlist;
            cacheService = activity.cacheService;
            if ((playlist != null) && (cacheService != null)) {
                // When storage is not available every cached flag is cleared, since the files
                // cannot be reached.
                final boolean useCaching = CachePolicy.isStorageAvailable();
                final boolean autoStream = CachePolicy.isAutoDownloadEnabled();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // Playback states are only trusted when the service is playing this same
                    // playlist.
                    final boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentItem;
                    if (inPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // A placeholder item stands in for the current item when the service plays
                        // another list.
                        currentItem = AudioItem.empty();
                    }
                    boolean isCurrent;
                    boolean forceStopState;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    final int count = playlist.size();
                    // The loop checks for cancellation on each item so onStop can end a long pass
                    // early.
                    for (int i = 0; (i < count) && (! isCancelled()); i += 1) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            isCurrent = item.matches(currentItem);
                            forceStopState = false;
                            if (cacheService.hasItem(uri)) {
                                cacheItem = cacheService.getItem(uri);
                                // A cached entry whose file is gone is no longer cached
                                if (cacheItem.cached && (!useCaching || !activity.cacheFileExists(uri))) {
                                    cacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                                cacheState = cacheItem.state;
                                // Queued items are downloaded without autoplay, and only when they
                                // are downloadable and not live streams; a queued item never
                                // reaches the state reset below.
                                if (autoStream && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // service's current item is left over from earlier playback,
                                    // so it is reset to STOPPED.
                                    if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        forceStopState = (! inPlaylist) || (! isCurrent);
                                    }
                                    if (forceStopState) {
                                        cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets its live state: STREAMING or PLAYING while the
                            // service plays, PAUSED while it is paused; a stopped service leaves
                            // the state as it is. Example: the service streams item 3, so item 3
                            // becomes STREAMING while an item 5 still marked PLAYING was reset
                            // above.
                            if (inPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-existence check runs; playback
                    // states are left untouched.
                    final int count = playlist.size();
                    for (int i = 0; (i < count) && (! isCancelled()); i += 1) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached && (!useCaching || !activity.cacheFileExists(uri))) {
                                    cacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed;
            final RecyclerView recyclerView;

            changed = (Boolean) result;
            if (! isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    recyclerView = activity.recyclerView;
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Stores the action and position as pending, then either asks for write-external-storage
     * permission or, when already granted, starts the ringtone service at once. The request code
     * doubles as the permission request code so onRequestPermissionsResult can map 1, 2 and 3 back
     * to ringtone, notification and alarm.
     */
    private void requestStorageAndSave(final int requestCode, final int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user to
            // confirm the explanation dialog; declining or cancelling clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds requestCode here, since nothing
                                // else changed it while the dialog was shown.
                                ActivityCompat.requestPermissions(Audio219952.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positive, cancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes outside 1 to 3 start nothing but still clear the pending state.
            switch (requestCode) {
                case 1:
                    startSetRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(final int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * The title view is looked up lazily and cached; setting trackTitleView to null elsewhere
     * forces a fresh lookup and lets updateSeekBar refill the title.
     */
    private void setTrackTitle(final String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Hands an empty playlist skeleton to the playlist manager through its static slot and asks it
     * to fill it from the four resource arrays, then save it to the JSON file. The result arrives
     * as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        // The actual expansion happens in the PlaylistManager service, so just tell that service to do it
        final Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219952_PlaylistManager.class);
        // Create the builder for the playlist we'll need
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio219952/playlist_698220_495624_219952";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The owner class name ties the playlist to this activity so other code can tell whose
        // list it is.
        builder.ownerClassName = getClass().getName();
        // Hand the built playlist to the playlist manager
        Audio219952_PlaylistManager.setCurrentPlaylist(builder.build());
        // Tell it where to find the definition arrays (titles, files, etc.)
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219952_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219952_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219952_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219952_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219952_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * scroll position that savePosition stored under "listIndex", and honors a pending refresh.
     * Does nothing until onCreate has set recyclerView.
     */
    void refreshList() {
        if (recyclerView != null) {
            // Update the list -- get the existing adapter, if there is one, and rebuild (or create) it based on the current playlist
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219952));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Defaults to row 0 when no position was ever saved.
                final int scrollPosition = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Starts track 0 only when the service is stopped or paused on a different list,
                // so playback of this list is never restarted; the flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && (! isSameList))) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Moves the playlist cursor even when no adapter exists yet. recyclerView must already be set,
     * as onCreate does. Playing also resets the service's start index and turns off auto-play,
     * so an explicit choice is not overridden.
     */
    private void playTrack(final int index) {
        Intent intent;
        final AudioItem item;
        final PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Without an adapter the item stays null, so nothing plays even though the playlist cursor
        // already moved.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play action and the service class come from the bound service; the track
                // index goes as an extra so the service starts at the chosen row.
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the next updateSeekBar looks the view up again and fills in the new
                // now-playing text.
                trackTitleView = null;
                // A service reference without a live binding, as after a disconnect, is bound
                // again using the same play intent.
                if (! serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's no-position value of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        final AudioItem item;

        if ((playlist != null) && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Add "track info" option
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry is added only when isNoTelephony returns true.
                if (isNoTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219952_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activity classes that can act as this screen's parent, read from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                        requestStorageAndSave(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        // Every result, including code 50, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        Intent intent;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this playlist before the play intent so it plays
                        // this list even if it held another, starting from the playlist's current
                        // index or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between sequential and shuffle and shows a toast
                    // naming the new mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF, with a toast for each step.
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        final int playlistPosition;
        Intent shareIntent;
        AudioItem audioItem;
        Intent intent;

        playlistPosition = item.getItemId();
        shareIntent = null;
        if (playlistPosition != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        // On Android 6.0 and later the app must be allowed to modify system
                        // settings first; requestWriteSettingsPermission sends the user to the
                        // settings screen and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStorageAndSave(1, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(1, playlistPosition);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(2, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(2, playlistPosition);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(3, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(3, playlistPosition);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(playlistPosition);
                            if (audioItem != null) {
                                String itemTitle = formatItemTitle(audioItem);
                                // Falls back to a "listening to" text naming the app when the
                                // formatted title is empty.
                                if (itemTitle.length() == 0) {
                                    itemTitle = getString(R.string.listening_to, ThemeUtils.getAppName(this, defaultTextColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain"); // setting MIME type
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The chosen item is parked in pendingItem; showing dialog 3 makes
                            // onPrepareDialog start the matching info fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistPosition);
                        // Live streams and items that are not downloadable are skipped. The cache
                        // service is called directly when bound; otherwise a DOWNLOAD intent
                        // starts it, here with autoplay true so playback follows the download.
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download only
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistPosition);
                        // Same checks as download-and-play, but with autoplay false so the file is
                        // only stored.
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15:
                    playTrack(playlistPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    // Pause the current track
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the row is the service's current item of
                        // this same playlist; choosing them on another row does nothing.
                        final boolean currentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition);
                        if (currentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop the current track
                    if ((audioService != null) && (playlist != null)) {
                        final boolean currentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition);
                        if (currentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Reset the playback position to the start
                    boolean update;
                    // When the row is the current track the service seeks to 0 and the cached
                    // position is cleared; otherwise only the cached position is cleared, which
                    // needs the cache service. The list is redrawn whenever a position was reset
                    // so the row's progress updates.
                    if ((audioService != null) && (playlist != null)) {
                        final boolean currentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition);
                        if (currentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getItemUri(playlistPosition), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getItemUri(playlistPosition), 0);
                            update = true;
                        } else {
                            update = false;
                        }
                        if (update) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                    // Delete the downloaded file
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            // Deletes through the bound cache service, or starts it with a DELETE
                            // intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
            // If sharing...
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        boolean showingInfo;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio219952_activity_title);
        final ViewStub controlsLayout = (ViewStub) findViewById(R.id.music_controls);
        if (controlsLayout != null) {
            controlsLayout.setLayoutResource(R.layout.music_controls);
            controlsLayout.setInflatedId(View.NO_ID);
            // When the stub cannot inflate the controls it is hidden so no empty space remains.
            if (controlsLayout.inflate() == null) {
                controlsLayout.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, which lets it skip full relayouts on data
        // changes.
        recyclerView.setHasFixedSize(true);
        // Kept for saving and restoring the list position
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTextColor == -1) {
            defaultTextColor = ThemeUtils.resolve(this);
        }
        showingInfo = false;
        // The keys read here are the ones onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means an info fetch was running when the activity went away,
            // so the screen is treated as showing track info.
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring through setTrackTitle refills the title view before the service
                // reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // When the playlist manager is already loading or expanding, no new request is sent; its
        // result will arrive as a broadcast once onStart registers the receiver.
        if (! Audio219952_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219952_track_types, R.array.Audio219952_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // maxAge is 0 when track info is showing or being fetched, and one day otherwise:
                // 1000 × 60 × 60 × 24 = 86,400,000 ms.
                if (showingInfo) {
                    maxAge = 0l;
                } else {
                    // One day
                    maxAge = 1000l * 60l * 60l * 24l;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // Build the playlist directly from the resource arrays
                final Playlist.PlaylistBuilder builder;
                final Playlist.PlaylistBuilder tracksBuilder;

                builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio219952/playlist_698220_495624_219952";
                tracksBuilder = builder.addTracks(this, R.array.Audio219952_track_files, R.array.Audio219952_track_titles, R.array.Audio219952_track_descriptions, R.array.Audio219952_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // Expandability is worked out again only on a fresh start; after recreation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219952_track_types, R.array.Audio219952_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner when an expansion is still running, so it can stop on the
            // EXPANDED or ERROR broadcast.
            if (Audio219952_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take its colors from the toolbar theme attribute, since no
        // swatch color is known yet.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;
        final ProgressDialog progressDialog;

        switch (dialogId) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .a(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .b();
                break;
            case 3:
                // Progress while the track info is loaded
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and discards the dialog, so
                // the result of a cancelled fetch never opens the info dialog; with no task
                // running nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                String itemTitle = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    final String serviceTitle = audioService.getNowPlayingText();
                    // Uses the service's now-playing text unless it is empty or the no_track
                    // placeholder, then appends the current item's uri when shareable. Example:
                    // "Genesis 1" with a shareable uri gives the listening_to text for "Genesis
                    // 1", a space and the uri.
                    if ((serviceTitle != null) && (serviceTitle.length() > 0) && (!serviceTitle.equals(getString(R.string.no_track)))) {
                        itemTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        final boolean isUrl = serviceItem.hasShareableUri();
                        if (isUrl) {
                            if (itemTitle.length() > 0) {
                                itemTitle += " ";
                            }
                            itemTitle += serviceItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem playlistItem = playlist.getCurrentItem();
                    itemTitle = formatItemTitle(playlistItem);
                }
                if (itemTitle.length() == 0) {
                    itemTitle = getString(R.string.listening_to, ThemeUtils.getAppName(this, defaultTextColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // setting MIME type
                intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items return false after changing the mode, so the base class also sees
                // them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists; without one the mode is
                // not changed and the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Only the scroll position changes; the playlist cursor is not touched.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        TextView titleText;
        TextView artistText;
        TextView albumText;
        TextView yearText;
        TextView descriptionText;
        TextView shoutcastText;
        View artistHeading;
        View artistLine;
        View albumHeading;
        View albumLine;
        View yearHeading;
        View yearLine;
        View shoutcastHeading;
        View shoutcastLine;
        View descriptionHeading;
        View descriptionLine;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            // An empty or missing title shows a placeholder instead of a blank
                            // line.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The restore is posted so it runs after the description has been
                                // laid out and the scroll view knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // A live stream is fetched only when its uri differs from lastErrorHtml;
                        // the stream that last returned no metadata goes straight to the
                        // empty-metadata dialog.
                        if (hasNewErrorHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            final MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(final TrackMetadata metadata) {
                                    showTrackInfo(requestedItem, metadata);
                                }
                            });
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{ requestedItem.uri });
                        } else {
                            showTrackInfo(requestedItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = requestedItem;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final TrackMetadata metadata) {
                                showTrackInfo(requestedItem, metadata);
                            }
                        };
                        // Assets are opened through the asset manager, with the playlist's folder
                        // prefixed when set. Example: folder "audio" and uri "gen1.mp3" give
                        // "audio/gen1.mp3"; an empty folder leaves "gen1.mp3".
                        if (requestedItem.isAsset()) {
                            final AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String filePath = requestedItem.uri;
                                final String playlistAssetFolder = playlist != null ? playlist.folder : null;
                                if ((playlistAssetFolder != null) && (!"".equals(playlistAssetFolder))) {
                                    filePath = playlistAssetFolder + "/" + filePath;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filePath) });
                            } catch (final IOException exception) {
                                // When the asset cannot be opened the fetch is dropped and the
                                // info dialog is shown with empty metadata; posting defers it
                                // until onPrepareDialog has returned.
                                exception.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(requestedItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read by uri with
                            // FileTrackInfoTask.
                            final FileTrackInfoTask fileInfoTask = new FileTrackInfoTask(listener);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{ requestedItem.uri });
                        }
                    }
                } else {
                    // With nothing to fetch the progress dialog is removed on the next pass of the
                    // message loop, after this preparation finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeMenu;
        final SubMenu shuffleModeSubmenu;
        MenuItem shuffleModeOption;
        final MenuItem repeatModeMenu;
        final SubMenu repeatModeSubmenu;
        MenuItem repeatModeOption;
        final Playlist.RepeatMode repeatMode;
        int repatModeOptionId;

        shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                shuffleModeOption = shuffleModeSubmenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeOption != null) {
                    shuffleModeOption.setChecked(true);
                }
            }
        }
        repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repatModeOptionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repatModeOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repatModeOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        repatModeOptionId = R.id.repeat_mode_off;
                        break;
                }
                repeatModeOption = repeatModeSubmenu.findItem(repatModeOptionId);
                if (repeatModeOption != null) {
                    repeatModeOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio219952_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day
                loadPlaylistIfStale(1000l * 60l * 60l * 24l);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        View scrollView;

        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound) {
            if (! serviceBindRequested) {
                serviceBindRequested = true;
                final Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (! cacheBound) {
            // The bound flag takes the bind result, so onStop will unbind even if the connection
            // callback has not arrived yet.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when none exists; onStop unregisters it and clears the
        // field, so registration and unregistration stay paired.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio219952_PlaylistManager.isSavingOrExpanding(this)) {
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
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar stops progressUpdater, and both views are looked up again after the
        // next onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks the view up once and caches it; without the view the text is dropped.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Does nothing if the blink controller is missing.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The time is made visible again because the blink may have stopped in its hidden phase;
     * without the view nothing is stopped.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also resets the elapsed text, so the bar and the time always agree at 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Lowercases the type and appends the suffix: "Audio" becomes "audio", then "audio_event".
     */
    private static String getEventName() {
        String eventName;

        eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName += "_" + "event";
        return eventName;
    }

    /**
     * True for any non-null link that differs from lastErrorHtml. Example: with lastErrorHtml set
     * to stream A, stream A gives false and stream B gives true; a null link gives false.
     */
    private boolean hasNewErrorHtml(final String link) {
        final boolean hasNew;
        hasNew = (link != null)
            && (!link.equals(lastErrorHtml));
        return hasNew;
    }

    /**
     * Called from CacheSyncTask's background thread. Returns false for a null or empty uri and
     * when the cache service is not bound; otherwise it asks the service for the file path and
     * checks the file.
     */
    private boolean cacheFileExists(final String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service is
     * playing this playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; a missing or unknown name
                    // makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button, clears the blink and resets the bar;
                        // Stopped resets the bar, shows play and blanks the title unless it
                        // already reads no_track; Playing refreshes the bar and restarts polling;
                        // Paused shows play and starts the blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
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
                    // Every state change redraws the list so row states follow playback.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder; a non-empty text arriving
                    // while the service is stopped blanks the title instead, unless the title
                    // already reads no_track.
                    if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one and is synced to the service, a missing saved playlist triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean sync;
                // Only hand the playlist to the service if the service has none or already plays this one
                sync = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist tempPlaylist = Audio219952_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // The saved modes from preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list resumes the blink that marks the paused state.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist, so expand it
                expandPlaylist();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean sync;
                sync = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist tempPlaylist = Audio219952_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusCode = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives the service the new playlist while keeping its place. When the service's list differs
     * from this screen's but is the same playlist, the new list's cursor is set to the service's
     * current item; a service playing an unrelated list is left untouched. Example: the old index
     * 4 no longer points at the playing item, which the new list holds at 7 by item or, failing
     * that, by uri, so the cursor becomes 7.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        int index;

        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                // Compares with the playlist field, which callers have just set to newPlaylist.
                if (! oldPlaylist.isEqualTo((Object) playlist)) {
                    if (! oldPlaylist.isSameAs(newPlaylist)) {
                        // A service playing a different playlist keeps it; the method returns
                        // before setPlaylist.
                        return;
                    }
                    index = oldPlaylist.getCurrentIndex();
                    // The old index only carries over if it still points at the item the service is playing
                    if ((index == -1) || (! AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Fall back on matching the item's uri
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor as built.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so row states in the new list match the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the allowed age in
     * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * answer, the latter leading to expandPlaylist.
     */
    private void loadPlaylistIfStale(final long maxAge) {
        // Load the saved playlist
        final Intent loadIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.action.LOAD", null, this, Audio219952_PlaylistManager.class);
        loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219952_playlist.json");
        loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The playlist travels through the manager's static slot, not the intent, so it must be set
     * before the SAVE request starts.
     */
    private void savePlaylist() {
        // Call the intent service to save the current playlist
        final Intent expandIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.action.SAVE", null, this, Audio219952_PlaylistManager.class);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219952_playlist.json");
        Audio219952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(expandIntent);
    }

    /**
     * Stores the first fully visible row, defaulting to 0 when no row is fully visible, plus the
     * playlist's player state and current track; commit writes synchronously before onPause
     * returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int seekPosition;
            seekPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (seekPosition == RecyclerView.NO_POSITION) {
                seekPosition = 0;
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", seekPosition);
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
     * Reads the saved shuffle mode from the shared audio preferences, defaulting to SEQUENTIAL
     * when none is stored; a stored value that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = null;
        final SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Sequential mode shows the shuffle icon with the inactive tint; shuffle keeps the current
     * image and switches to the active tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator;
        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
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
     * Reads the saved repeat mode from the same preferences, defaulting to OFF; a stored value
     * that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences;

        preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, ALL_TRACKS the repeat icon ending with the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator;
        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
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
     * The service is updated first so playback follows the new mode at once, then the local
     * playlist, the indicator and the preference; the toast shows only for non-empty text.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences;
        preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it when the mode is SHUFFLE, then on the
     * service's playlist. The service's list is shuffled again only when its order differs from
     * this playlist's, so a shared list is not shuffled twice; switching to sequential only sets
     * the mode.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;

        serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // Only shuffle the service's list if it does not already share this playlist's order
                    if (! serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences;
        preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Checks that external storage is mounted, a playlist exists, the position is valid and the
     * item is not a live stream, then hands item, folder and type to SetRingtoneService; each
     * failing check shows its own toast.
     */
    private void startSetRingtone(final int playlistPosition, final int ringtoneType) {
        AudioItem item;
        final Intent downloadIntent;

        final String androidState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(androidState)) {
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(playlistPosition)) {
                    item = playlist.getItem(playlistPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone request also requires isNoTelephony to return true;
                        // notification and alarm sounds skip that check.
                        if ((ringtoneType != RingtoneManager.TYPE_RINGTONE) || isNoTelephony()) {
                            downloadIntent = new Intent(this, SetRingtoneService.class);
                            downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                            downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(downloadIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from fetch listeners, possibly off the main thread, so the dialog work is posted to
     * the handler. The pending fetch state is cleared at once; the posted step drops the progress
     * dialog, builds the fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Empty metadata is recognized by identity with TrackMetadata.empty(), not by
                    // content.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        final String separator = System.getProperty("line.separator");
                        final String metadataTitle = metadata.getSongTitle();
                        final boolean hasMetadataTitle = (metadataTitle.length() > 0);
                        if (hasMetadataTitle) {
                            // A song title from metadata goes below the item title after a blank
                            // line.
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line each: online or offline from status, current and unique
                        // listeners, peak, maximum and bitrate.
                        String shoutcastText = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastText += separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastText += separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastText += separator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastText += separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned no metadata is remembered, so the next info
                    // request for it skips the fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()) {
                        lastErrorHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * action changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen for
     * this package; the screen is started with request code 50 so onActivityResult can continue.
     * Declining or cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        final DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                Intent intent;

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positive, cancel);
    }

    /**
     * Returns true when no TelephonyManager is available or when the phone type is anything other
     * than PHONE_TYPE_NONE.
     */
    private boolean isNoTelephony() {
        final TelephonyManager telephonyManager;
        boolean isNoTelephony;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        isNoTelephony = (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isNoTelephony;
    }

    /**
     * "This playlist" means equal by Playlist.isSameAs, not the same object, and needs both a
     * service and a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        final boolean playingThisList;

        playingThisList = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
        return playingThisList;
    }

    /**
     * The same click listener is given for both buttons and tells them apart by the which
     * argument; the cancel listener handles the dialog being dismissed.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positive, final DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(positive)
                .b(positive)
                .a(cancel)
                .b()
                .show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this playlist, so
     * playback of another list shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause;
        showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the menu item does not exist yet, the request is recorded in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not there yet; start once it is created
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared too, so a menu created later does not start a spinner that was already
     * stopped.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up every time because onStop clears it. With the service playing this
     * list, it sets the bar's range to the track duration, shows elapsed and total times, starts
     * polling while playing and lets user drags seek the service; for any other list the bar is
     * disabled.
     */
    private void updateSeekBar() {
        int seekPosition;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    seekPosition = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (seekPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the elapsed text follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Chooses the active tint, from the toolbar theme's text color when textColor is -1 or the
     * given color otherwise, and derives the inactive tint from the theme. Play, pause, previous,
     * next and both time texts get the active tint; shuffle and repeat get the inactive one until
     * their indicators are updated.
     */
    private void applyToolbarTheme(final int textColor) {
        int toolbarTheme;
        if (textColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }
        // Without a toolbar theme attribute the inactive tint stays equal to the active one.
        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView elapsedTime = (TextView) findViewById(R.id.time_current);
        if (elapsedTime != null) {
            elapsedTime.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView remainingTime = (TextView) findViewById(R.id.time_total);
        if (remainingTime != null) {
            remainingTime.setTextColor(activeColor);
        }
    }

/**
 * Shows the info dialog for an item from its own fields only, clearing the metadata sections,
 * after removing the progress dialog and stopping the spinner; it also redraws the list.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio219952 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio219952 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.stopRefreshAnimation();
      owner.stopRefreshAnimation();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshList();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  }

/**
 * Removes the progress dialog and shows a long toast saying track info could not be read.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio219952 owner;

    TrackInfoErrorToast(Audio219952 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
}
