/*
 * Screen that lists one fixed audio playlist and drives playback through a bound AudioService,
 * keeping the seek bar, time labels, title and play/pause/shuffle/repeat controls in step with the
 * service's broadcasts. The playlist is either built straight from resource arrays in onCreate, or
 * loaded or expanded by Audio221674_PlaylistManager, which hands it back through a static slot
 * plus a broadcast that PlaylistManagerReceiver reconciles with whatever list the service already
 * holds. A bound AudioCacheService tracks downloads, and CacheSyncTask corrects its per-item
 * states off the main thread. onStart binds both services and registers the receivers, and onStop
 * undoes both, so service and broadcast handling only happen between the two calls.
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
import android.media.MediaMetadataRetriever;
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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * the playlist rows, so user actions from the controls and the list are routed through this one
 * instance. Most methods read and write the shared fields playlist, audioService and cacheService
 * on the main thread; CacheSyncTask is the one place that reads them from a background thread.
 */
public class Audio221674
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Prefix for the two file names below, which become Audio221674_playlist.json and
     * Audio221674_cache.dat.
     */
    private static final String AUDIO_PLAYLIST_NAME = "Audio221674";

    /**
     * Passed as the FILENAME extra on every load, save and expand request, so all three playlist
     * manager actions work on the same file.
     */
    private static final String PLAYLIST_FILENAME = AUDIO_PLAYLIST_NAME + "_playlist.json";
    /**
     * Handed to the cache service through requestCacheLoad each time the cache connection is
     * established.
     */
    private static final String CACHE_FILENAME = AUDIO_PLAYLIST_NAME + "_cache.dat";

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog (3) starts the info fetch, and showTrackInfo replaces it with the details
     * dialog (2) once the fetch ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; it differs from the permission request
     * codes 1 to 3, so onActivityResult and onRequestPermissionsResult cannot mistake one request
     * for the other.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * Shared by setupPlaylistAdapter, savePlaybackState and the go-to-current-track menu item,
     * which restore, record and move the scroll position through it.
     */
    protected LinearLayoutManager layoutManager;
    private CacheLoader pendingAdapter;
    /**
     * Created on each cache connection and cancelled in onStop; only one reference is held, so a
     * new connection replaces the previous task reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The activity's view of the track list. After onServiceConnected finds an isSameAs match it
     * may be the very instance the service holds, which is why setShuffleMode compares orders
     * before shuffling the service copy.
     */
    private Playlist playlist;

    /**
     * -1 means not yet resolved; the share fallbacks pass the resolved value to
     * ThemeUtils.getAppName.
     */
    int colorTheme = -1;

    // Permission requests
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode it records a sound request that waits on a permission
     * dialog or the settings screen: the type (1 ringtone, 2 notification, 3 alarm) and the track
     * index. A value of -1 in either field means nothing is pending.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the first track is started once both a playlist and the service exist; whichever
     * of onServiceConnected or setupPlaylistAdapter sees both first consumes the flag, so the
     * start fires at most once.
     */
    private boolean startPlaybackPending;
    private boolean startProgressWhenReady;
    /**
     * True when the track arrays must be expanded by the playlist manager. It decides between the
     * manager path and direct building in onCreate, and whether onStop saves and onRestart reloads
     * the list.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Whether the refresh item stays in the options menu; set together with playlistExpandable and
     * carried across recreation in the saved state.
     */
    private boolean needRefreshAction;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Used for track info task
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the details dialog. showTrackInfo writes them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so a reopened dialog shows the same content at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while a fetch is in flight, and saved as a
     * Parcelable so the progress dialog can start the fetch again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last metadata fetch that failed or was cancelled; isNewHtml compares against it
     * so the same stream is not fetched again. Declared volatile; it is written in task listener
     * callbacks and read in isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Assigned only when the menu is built with needRefreshAction; while it is null,
     * showRefreshAction defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Single reused toast; see showToast.
     */
    private Toast toast = null;

    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons; updatePlayPauseButtons always shows
     * exactly one of play and pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set to null in onStop and looked up again by updateSeekBar, so it can be null between those
     * calls; progressUpdater and the receiver check for that before using it.
     */
    private SeekBar seekBar;

    private boolean cacheBound;
    /**
     * Bound cache service, set on connection. The download, cancel, reset and delete menu actions
     * call it directly when it is present, and most of them start the service with an intent
     * instead when it is not.
     */
    private AudioCacheService cacheService;

    /**
     * serviceBound turns true when the playback connection delivers the service;
     * serviceStartRequested turns true as soon as a bind is issued, so onStart does not bind twice
     * while the connection is pending, and onStop knows a bind needs undoing.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Kept after onServiceDisconnected, which only clears serviceBound, and set to null in
     * onDestroy; each user checks it for null before calling it.
     */
    private AudioService audioService;

    /**
     * Active tint for controls and text, a mostly opaque white until applyThemeColors replaces it
     * with the toolbar theme's text colour or the swatch tag colour.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * True while the details dialog is up; onPrepareDialog leaves the dialog untouched when it is
     * false, and the flag is saved so recreation can tell whether the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Last text put in the title view. It is compared with the no_track string to decide whether a
     * stop should blank the title, and it is saved and restored across recreation.
     */
    private String statusText;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Switches for the context-menu entries; each is checked when the menu is built and again when
     * its entry is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareOptionVisible = true;
    /**
     * Phase of the time blink: each run of the blink task shows the current time when this is true
     * and hides it when false, then flips it, so consecutive runs alternate.
     */
    private boolean blinkVisible = false;

    // Theme colors
    private int toolbarColor;
    /**
     * Tint for shuffle and repeat icons in their off state; applyThemeColors derives it from
     * primaryColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Main-thread handler used to move dialog changes out of fetch callbacks and out of
     * onPrepareDialog.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Alternates the current-time label between visible and invisible to mark a paused track. Each
     * stop call in this class is followed by setVisibility(VISIBLE), so the label is not left
     * hidden once blinking ends.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it reports playing and mirrors the position into the
     * seek bar and the time label. It posts itself again only while isPlaying is true, so a pause
     * or stop ends the loop, and the Playing broadcast starts it again through updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            // Disconnected service?
            if (audioService == null) {
                return;
            }

            // No seek bar?
            if (seekBar == null) {
                return;
            }

            if (audioService != null) {
                int progress = audioService.getPosition();
                // A position of -1 is treated as unknown; the label then falls back to 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                // Update if still playing
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the next run happens on the UI thread one second
                    // later.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    private int lastRotation = -1;

    /**
     * Receives the playback service. On connection it refreshes the seek bar and blink, then
     * reconciles playlists: a service with no list is given this one, a service on an equivalent
     * list lends its own instance so both sides share state, and a service on a different list is
     * left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service object itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Refresh UI; the time blinks only when the service is paused on this playlist.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Resumes blinking when the screen returns to a track of this list that was left
                // paused.
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Retrieve the current playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is handed this playlist without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Deferred start requested before the connection existed; cleared after use so it
                // fires once.
                if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // Update shuffle/repeat state
            updateShuffleIcon(getShuffleMode());
            // Icons are set from the stored preferences rather than from the service, so they show
            // the user's last choice.
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection it asks the cache service to load its saved state from CACHE_FILENAME and
     * starts a CacheSyncTask, which reconciles item states with the files on disk and with the
     * current playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCacheLoad(CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            // The task reads this activity's fields directly, so the reference is set before
            // execute starts the background work.
            cacheTask.activity = Audio221674.this;
            cacheTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingAdapter = null;
        }
    };

    /**
     * Builds the share text for the options-menu share action. With a prepared service it uses the
     * service's now-playing text plus the current item's URI when shareable; without one it uses
     * buildTrackLabel on the playlist's current item; if neither gives anything it falls back to
     * the listening_to string around the app name.
     */
    private String getCurrentTrackDescription() {
        String desc = "";
        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null) {
                // The no_track placeholder is left out of the share text.
                if (trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, trackTitle);
                }
            }

            final AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                // A space separates the title text and the URI only when title text was added;
                // otherwise the URI stands alone.
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            }
        } else {
            // Without a prepared service the text comes from the list's current index instead; -1
            // means no current track, which leaves desc empty for the fallback below.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                desc = buildTrackLabel(playlist.getCurrentItem());
            }
        }

        if (desc.length() == 0) {
            desc = getString(R.string.listening_to,
                ThemeUtils.getAppName(this, colorTheme));
        }
        return desc;
    }

    /**
     * Formats an item as the listening_to string around its title plus an optional parenthesised
     * part joining the non-empty artist, album and year with ", ". Example: title "Psalm 23", no
     * artist, album "Vol 2" and no year give "Psalm 23 (Vol 2)". With no title the label is just
     * the URI, and a null item yields listening_to around an empty string.
     */
    private String buildTrackLabel(final AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            final String trackTitle = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final String itemUri = item.uri;
            final boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
            final boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
            final boolean hasYear = (year != null && year.length() > 0) ? true : false;

            if (trackTitle != null && trackTitle.length() > 0) {
                trackLabel = trackTitle;
                // The bracket part is added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += (", " + album);
                        }
                        if (hasYear) {
                            trackLabel += (", " + year);
                        }
                    } else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += (", " + year);
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }

                // The shareable URI is appended only in the titled branch; the untitled branch
                // already uses the URI as the whole label.
                if (item.hasShareableUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else {
                if (itemUri != null && itemUri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Runs a ringtone, notification or alarm request (type 1, 2 or 3) once storage write
     * permission is held. With permission it acts at once and clears the pending pair; without it,
     * it either explains first, when the system says a rationale is due, or requests directly,
     * using the type as the request code so onRequestPermissionsResult can map the answer back to
     * a sound type.
     */
    private void setSoundWithPermission(final int type, final int trackIndex) {
        // For the case where the user presses back from settings
        permissionRequestCode = type;
        // Stored first so the request survives a trip through the permission dialog or the
        // settings screen.
        pendingItemIndex = trackIndex;

        // Do we have storage permission?
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The user has previously denied requesting this permission
                final String message = getString(R.string.file_save_permission_request);
                
                showPermissionDialog(message, new android.content.DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int option) {
                        switch (option) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio221674.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            }
                            // Negative, or any other option, abandons the pending request.
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // Request permission
                ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Type codes match the context-menu group ids: 1 ringtone, 2 notification, 3 alarm.
            // Any other type does nothing here but still clears the pending state.
            switch (type) {
                case 1: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the given age
     * limit in milliseconds as the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0.
     * The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long milliseconds) {
        // Load the playlist in a separate service
        final Intent intent = new Intent(
            "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.action.LOAD", null,
            this, Audio221674_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(intent);
    }

    /**
     * Completion path for every metadata and track-info fetch. It clears the in-flight markers at
     * once, then on the UI thread swaps the progress dialog for the details dialog. Artist, album
     * and year are always reset to empty here; the title gains the stream's song title after two
     * line breaks when one is reported, and the listener block is filled only for non-empty
     * metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            // Posted to the UI handler so the dialog calls run on the main thread, whatever thread
            // the callback came from.
            uiHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String br = "" + System.getProperty("line.separator");
                    // Null and the shared empty instance both mean no stream metadata; only the
                    // item title is shown and the listener section stays empty, which hides it in
                    // onPrepareDialog.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The following lines give
                        // current/unique listeners, peak, maximum and bitrate, each on its own
                        // line separated by the platform line separator.
                        String shoutcastMetadata = metadata.status != 0
                             ? getString(R.string.metadata_status_online)
                             : getString(R.string.metadata_status_offline);
                        shoutcastMetadata += br +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                            getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = shoutcastMetadata;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A details dialog opened this way starts at the top; a saved offset is only
                    // reused after recreation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog fills the views from the fields just set before the dialog
                    // appears.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity and service playlists, refreshes the icon,
     * persists the mode name and optionally shows a toast. SHUFFLE reshuffles every time it is
     * applied, so choosing it again while already shuffled produces a new order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String userToast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the field, so this.playlist is the activity's copy. The service copy
        // is shuffled only when hasSameOrder says it differs from the order just produced. This
        // keeps a shared instance (see onServiceConnected) from being shuffled twice.
        final Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        // The icon follows the requested mode even when no playlist exists yet.
        updateShuffleIcon(mode);

        // Store in preferences to recreate
        final SharedPreferences pf = getSharedPreferences(
            "com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        // The mode is stored by enum name in the file and key that getShuffleMode reads back with
        // valueOf; commit writes the change synchronously.
        SharedPreferences.Editor editor;
        if (pf != null) {
            editor = pf.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (userToast != null && userToast.length() > 0) {
            showToast(userToast);
        }
    }

    /**
     * Active shuffle takes the primary tint on whatever drawable is set; any other mode restores
     * the default shuffle drawable and the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Picks icon and tint per repeat mode: OFF shows the plain icon inactive, ONE_TRACK the
     * single-repeat icon active, ALL_TRACKS the plain icon active, and any other value matches
     * OFF.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets repeat on the service and on the activity playlist, updates the icon and stores the
     * mode name under REPEAT_MODE in the same file as the shuffle mode. Repeat does not reorder
     * anything, so no order check against the service copy is needed.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String userToast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Store in preferences to recreate
        final SharedPreferences pf = getSharedPreferences(
            "com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (pf != null) {
            editor = pf.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (userToast != null && userToast.length() > 0) {
            showToast(userToast);
        }
    }

    /**
     * Attaches the playlist to the RecyclerView, creating the adapter on first use and swapping
     * its list afterwards, then restores the saved scroll position. It runs after the fixed list
     * is built in onCreate and after each load or expand broadcast, so a repeated call must only
     * replace the list, never add a second adapter.
     */
    void setupPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221674));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is the activity-private file written by savePlaybackState, separate
            // from the shared file that holds the shuffle and repeat modes.
            final SharedPreferences pf = getPreferences(MODE_PRIVATE);
            if (pf != null) {
                final int index = pf.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending start only restarts playback when the service is stopped, or paused on
            // another list; a service paused on this same list is left paused for the user to
            // resume.
            if (startPlaybackPending && playlist != null && audioService != null) {
                final boolean toBeStarted = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !toBeStarted)) {
                    playTrackAt(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. A stored name that
     * is not one of the enum constants makes valueOf throw IllegalArgumentException. The fallback
     * chain of playlist, then service, then OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Restore from preferences
        final SharedPreferences pf = getSharedPreferences(
            "com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (pf != null) {
            mode = Playlist.RepeatMode.valueOf(
                pf.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode: the stored PLAYLIST_MODE name, SEQUENTIAL
     * when nothing is stored, and a playlist, service, SEQUENTIAL chain when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Restore from preferences
        final SharedPreferences pf = getSharedPreferences(
            "com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (pf != null) {
            mode = Playlist.ShuffleMode.valueOf(
                pf.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Records the first fully visible row, the list's player state and its current index in the
     * activity's private preferences. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row fits entirely, which is stored as 0. Nothing is written when the layout manager is
     * missing.
     */
    private void savePlaybackState() {
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            // Save list view state
            int pos = 0;
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            // Persist the last used track
            final SharedPreferences pf = getPreferences(MODE_PRIVATE);
            if (pf != null) {
                editor = pf.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Shows pause in place of play only when the caller reports playing and the service is on this
     * list; playback of another screen's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean toBeStarted = playing ? isPlayingPlaylist() : false;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (toBeStarted) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (toBeStarted) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below Android 6.0 the write-settings permission is granted at install time, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * The service counts as serving this screen when its playlist isSameAs this one; most
     * receivers and controls ignore the service otherwise.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }

        return false;
    }

    /**
     * A device reporting PHONE_TYPE_NONE is treated as unable to take a ringtone, which hides and
     * refuses the ringtone option; a missing TelephonyManager is treated as having phone service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maps RingtoneManager type constants to display names used in the refusal toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks the preconditions in order (external storage mounted, a playlist, a valid index, not
     * a live stream, phone service for ringtones) and shows a long toast for the first one that
     * fails. When all pass it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(final int trackIndex, final int type) {
        final String extStorageState = Environment.getExternalStorageState();
        if (            Environment.MEDIA_MOUNTED.equals(extStorageState)) {

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				
				if (item != null) {
					// Live streams are refused for every sound type, with the sound type named in
					// the toast.
					if (item.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						// Save the track as the selected sound type
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							// Only the ringtone type needs phone service; notification and alarm
							// sounds go ahead on devices without it.
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used when system settings cannot be written. It stores the pending request, then offers to
     * open the system screen for this package; onActivityResult resumes the stored type and index
     * if access was granted and drops them otherwise.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        // For the case where the user presses back from settings
        permissionRequestCode = type;
        pendingItemIndex = trackIndex;

        // Request permission
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new android.content.DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int option) {
                switch (option) {
                    case Dialog.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        },
        new android.content.DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Makes the index current, hands this playlist to the service without autoplay and sends the
     * play action with TRACK_INDEX. The item is fetched from the adapter, so an adapter must be
     * attached; an index without an item returns before anything is sent, although the playlist's
     * current index has already moved.
     */
    private void playTrackAt(int index) {
        // Make the selected track current
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the track
        AudioItem audioItem = null;
        final PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX",
                index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar read the now-playing
            // text from the service again.
            trackTitleView = null;
            // When the connection is not up yet, the same intent is also used to bind, and
            // serviceStartRequested keeps onStart from binding a second time; when it is up, the
            // controls are refreshed right away.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the seek bar up again and configures it for the service's current track: disabled when
     * the service is absent or on another list; otherwise the maximum is set to the duration,
     * progress and time labels come from the position, and the one-second updater starts if
     * playing. It also installs the scrub listener again and syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Disabling keeps the user from scrubbing a track that belongs to another list.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            if (seekBar != null) {
                seekBar.setMax(audioService.getDuration());
            }
            // The title is taken from the service only while the cached title view is null, that
            // is on first use or after playTrackAt or onStop cleared it, so a later status or
            // error text is not overwritten.
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            final int startSeconds = audioService.getPosition();
            if (startSeconds != -1) {
                if (seekBar != null) {
                    seekBar.setProgress(startSeconds);
                }
                setCurrentTimeText(TimeFormatter.format(startSeconds));
            } else {
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText("0:00");
            }

            final int totalSeconds = audioService.getDuration();
            if (totalSeconds != -1) {
                setTotalTimeText(TimeFormatter.format(totalSeconds));
            } else {
                setTotalTimeText("0:00");
            }

            // Automatically update the progress bar
            if (audioService.isPlaying()) {
                if (seekBar != null) {
                    // Each call posts another updater run; the updater then keeps posting itself
                    // only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            if (seekBar != null) {
                seekBar.setProgress(0);
            }
        }

        if (seekBar != null) {
            // Replaced on every call; the listener reads fields rather than captured values, so it
            // follows later changes to audioService and playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                 public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                     // Disconnected service?
                    if (audioService == null) {
                        return;
                    }

                    // Check if user is scrubbing
                    if (fromUser) {
                        // Scrubbing while the service is on another list moves the label only; the
                        // service position is left alone.
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do for now
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing to do for now
                }
            });

            // audioService is non-null here because the null case returned earlier in this method.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up once and reuses it on later calls; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Keeps statusText in step with the shown title; the Stopped and now-playing checks read it,
     * and onCreate restores the title from it.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it afterwards. The builder carries only name, source, modes and owner; the manager receives
     * it through its static setPlaylist before the intent is sent and replies with
     * PLAYLIST_EXPANDED or an ERROR broadcast. The refresh indicator stays on until one of those
     * arrives.
     */
    private void expandPlaylist() {
        // Expand and save to file in a separate service
        final Intent intent = new Intent(
            "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio221674_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same name as the list built directly in onCreate, so both paths produce playlists with
        // matching names.
        builder.name = "Audio221674/playlist_698220_495624_221674";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio221674_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221674_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221674_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221674_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221674_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write
     * PLAYLIST_FILENAME; completion arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
            "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.action.SAVE", null,
            this, Audio221674_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio221674_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reuses one Toast so rapid shuffle or repeat taps replace the text instead of queueing
     * several toasts; null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Receives playback status from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles playback broadcasts from AudioService. Every action is ignored unless the
         * service's playlist isSameAs this one, so a service playing another screen's list leaves
         * this screen's controls untouched.
         */
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                // A missing STATE extra gives null, and valueOf(null) throws NullPointerException;
                // a name not in PlaybackState throws IllegalArgumentException.
                final String playbackStateName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                    playbackStateName);
                switch (playbackState) {
                    // Stopped resets the seek bar and label to zero, shows play, ends the blink
                    // and blanks the title unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {    
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false); 

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }

                        break;
                    }
                    // Playing runs updateSeekBar again, which also starts the one-second updater
                    // and sets the buttons before this call repeats that.
                    case Playing: {
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Paused starts the blink; position and label stay where they were.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // Preparing shows the pause button early and resets progress while the new
                    // track loads, with the title taken from the service.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                }

                // Refresh the playlist display
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after any state change so the playing and paused markers follow
                // it.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; nothing changes while the seek bar
                // is not looked up.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                // While stopped, a non-empty text becomes an empty title unless the title
                // currently shows no_track; an empty or missing text becomes no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place until the next status or text broadcast
                // replaces it.
                final String message = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    // Receives broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives status from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED both replace the activity
         * playlist with the manager's static one, apply the stored modes, reconcile with the
         * service and refresh list and icons; LOADED also saves the list back and updates the seek
         * bar, while EXPANDED clears the refresh indicator. NOT_LOADED falls through to an expand,
         * and an ERROR with ERROR_EXPANDING also clears the indicator.
         */
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Apply the loaded playlist to the service if it is already using it
                boolean notifyService = false;
                // Decided against the old playlist before it is replaced: the service is later
                // given the new list if it holds no list or holds the old one.
                if (audioService != null) {
                    final Playlist currentServicePlaylist = audioService.getPlaylist();
                    if (currentServicePlaylist == null ||
                        currentServicePlaylist.isSameAs(playlist)) {
                        notifyService = true;
                    }
                }

                // Modes are read from preferences before the swap and written onto the new list,
                // so the stored choice wins over whatever the loaded list carries.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio221674_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Restore previously current track
                    if (audioService != null && newPlaylist != null) {
                        boolean applyToService = true;
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkConsistency();
                            // When isEqualTo reports a difference, the service keeps its own
                            // playlist unless isSameAs matches. If it matches, the track the
                            // service is playing is located in the new list: first the old current
                            // index (if that item is still the playing track), then by item, then
                            // by URI. Only a valid index is applied.
                            if (!servicePlaylist.isEqualTo((Object) playlist)) {
                                // Worked example: the service list has current index 3 but now
                                // plays item X; areSame fails so index becomes -1, indexOf(X) in
                                // the new list returns 5, and 5 becomes current. If X is absent,
                                // indexOfUri tries its URI, and a -1 result leaves the new list's
                                // current index as it was.
                                if (!servicePlaylist.isSameAs(newPlaylist)) {
                                    applyToService = false;
                                } else {
                                    // Does the current playlist index match the track now playing?
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index != -1) {
                                        final AudioItem oldItem = servicePlaylist.getItem(index);
                                        if (!AudioItem.areSame(oldItem, audioService.getCurrentItem())) {
                                            index = -1;
                                        }
                                    }
                                    if (index == -1) {
                                        // Try to find the track
                                        final AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = newPlaylist.indexOf(currentItem);
                                            if (index == -1) {
                                                // Try to find the path
                                                index = newPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(index)) {
                                        newPlaylist.setCurrentIndex(index);
                                    }
                                }
                            }
                            // The service's playback state is copied onto the new list only when
                            // that list is going to be handed to the service.
                            if (applyToService) {
                                newPlaylist.playerState = audioService.getState();
                            }
                        }
                        if (applyToService) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager together with the modes
                    // just applied.
                    savePlaylist();

                    // This second hand-over covers a service whose list was null or the old one;
                    // the reconciliation above may already have given it the same list.
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Refresh UI
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is rebuilt from the resource arrays instead,
                // which ends in PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Apply the expanded playlist to the service if it is already using it
                boolean notifyService = false;
                if (audioService != null) {
                    final Playlist currentServicePlaylist = audioService.getPlaylist();
                    if (currentServicePlaylist == null ||
                        currentServicePlaylist.isSameAs(playlist)) {
                        notifyService = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio221674_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Restore previously current track
                    if (audioService != null && newPlaylist != null) {
                        boolean applyToService = true;
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkConsistency();
                            if (!servicePlaylist.isEqualTo((Object) playlist)) {
                                if (!servicePlaylist.isSameAs(newPlaylist)) {
                                    applyToService = false;
                                } else {
                                    // Does the current playlist index match the track now playing?
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index != -1) {
                                        final AudioItem oldItem = servicePlaylist.getItem(index);
                                        if (!AudioItem.areSame(oldItem, audioService.getCurrentItem())) {
                                            index = -1;
                                        }
                                    }
                                    if (index == -1) {
                                        // Try to find the track
                                        final AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = newPlaylist.indexOf(currentItem);
                                            if (index == -1) {
                                                // Try to find the path
                                                index = newPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(index)) {
                                        newPlaylist.setCurrentIndex(index);
                                    }
                                }
                            }
                            if (applyToService) {
                                newPlaylist.playerState = audioService.getState();
                            }
                        }
                        if (applyToService) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    setupPlaylistAdapter();

                    // Update shuffle/repeat state
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatusName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // A status name not in PlaylistStatus throws; statuses other than
                    // ERROR_EXPANDING have no effect here.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that makes the cache service's per-item flags agree with the files on disk
     * and with what the playback service is doing. It reads the activity's fields from the
     * background thread, stops between items once cancelled, and returns whether anything changed
     * so onPostExecute can redraw the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio221674 activity;

        protected final Object doInBackground(Object[] params) {
            boolean needsNotifyDataSetChanged = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            // Set cache status and auto download
            if (playlist != null && activity.cacheService != null) {
                // An item keeps its cached flag only when CachePolicy.isStorageAvailable() is true
                // and its file exists; otherwise the flag is cleared, so a false result uncaches
                // every item that was marked cached in one pass.
                final boolean cacheWiFiDownloadsOnly = CachePolicy.isStorageAvailable();
                final boolean offlineCacheEnabled = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    AudioItem nowPlayingItem = AudioItem.empty();
                    boolean playing = false;
                    // playing here means the service is on this list, not that audio is sounding;
                    // the actual state is checked further down.
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        nowPlayingItem = audioService.getCurrentItem();
                        playing = true;
                    }

                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String itemUrl = item.uri;
                            boolean itemIsNowPlaying = item.matches(nowPlayingItem);

                            // Verify cache state and also check if downloading
                            if (activity.cacheService.hasItem(itemUrl)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    // Check the cached file
                                    boolean cachedFilesExist = activity.cacheService != null &&
                                        itemUrl != null && itemUrl.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(itemUrl)).exists();
                                    if (!(cacheWiFiDownloadsOnly && cachedFilesExist)) {
                                        activity.cacheService.setItemCached(itemUrl, false);
                                        needsNotifyDataSetChanged = true;
                                    }
                                }

                                // Queued downloads: start them if downloading is possible now
                                final CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items are started only when auto download is enabled and
                                // the item is a downloadable non-stream; the two false arguments
                                // match the plain download used by menu group 12.
                                if (offlineCacheEnabled &&
                                    cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false,
                                            false);
                                    }
                                } else {
                                    // If not currently playing, check for inconsistent state
                                    if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) {
                                        // A row left marked PLAYING or STREAMING that is not the
                                        // service's current item of this list is reset to STOPPED.
                                        if (!playing || !itemIsNowPlaying) {
                                            activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                            needsNotifyDataSetChanged = true;
                                        }
                                    }
                                }
                            }

                            // Reflect the playback state of the current item
                            if (playing && itemIsNowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemState(itemUrl,
                                            CacheItem.CacheState.STREAMING);
                                        needsNotifyDataSetChanged = true;
                                    } else {
                                        activity.cacheService.setItemState(itemUrl,
                                            CacheItem.CacheState.PLAYING);
                                        needsNotifyDataSetChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemState(itemUrl,
                                        CacheItem.CacheState.PAUSED);
                                    needsNotifyDataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached-file check runs; play states are
                    // left alone.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String itemUrl = item.uri;
                            // Verify cache state
                            if (activity.cacheService.hasItem(itemUrl)
                                    && activity.cacheService.getItem(itemUrl).cached) {
                                // Check the cached file
                                boolean cachedFilesExist = activity.cacheService != null &&
                                    itemUrl != null && itemUrl.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(itemUrl)).exists();
                                if (!(cacheWiFiDownloadsOnly && cachedFilesExist)) {
                                    activity.cacheService.setItemCached(itemUrl, false);
                                    needsNotifyDataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            // Boxed result for onPostExecute; true when any cached flag or item state was changed.
            return new Boolean(needsNotifyDataSetChanged);
        }

        protected final void onCancelled() {
            ;
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        protected final void onPostExecute(final Object boolResult) {
            final boolean doRefresh = ((Boolean)boolResult).booleanValue();
            if (!isCancelled() && doRefresh) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts the refresh indicator through the menu item when it exists; before the menu is built
     * it sets startProgressWhenReady instead, which onCreateOptionsMenu checks to call this again.
     */
    void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the indicator if the item exists and always clears the deferred flag, so a later menu
     * build does not restart it.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
        return;
    }

    /**
     * True for a non-null URL that differs from the last failed one; null is never treated as new.
     * Example: after a failed fetch for stream S, asking again for S returns false and the dialog
     * shows the item without fetching.
     */
    private boolean isNewHtml(final String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Sets the active and inactive tints and applies them to the control widgets. A color of -1
	 * means use the toolbar theme's text colour; if no toolbar theme is defined, primaryColor
	 * keeps its previous value. The inactive tint equals the active one unless a toolbar theme
	 * provides getInactiveColor.
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			final int globalToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (globalToolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, globalToolbarTheme));
			}
		} else {
			primaryColor = color;
		}

		// Colours
		inactiveColor = primaryColor;
		final int globalToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (globalToolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, globalToolbarTheme), primaryColor);
		}

		// Apply to widgets
		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}		
		final ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon switch
		// them to the active tint when their mode is on.
		final ImageView shufflePic = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shufflePic != null) {
			shufflePic.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatPic = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatPic != null) {
			repeatPic.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

    /**
     * The same click listener is passed twice and tells the choices apart by the option value it
     * receives; the cancel listener clears the pending request when the dialog is dismissed
     * without a choice.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b().show();
    }

    // Implement the View.OnClickListener callback
    public void onClick(View v) {
        // Dispatches the control buttons by view id. Play, pause and stop always go through the
        // service; prev and next go through the service only when it is on this list, and
        // otherwise just move the activity's own current index and redraw the rows.
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first, so pressing play after another
                // screen used the service switches it back to this list; the track index is the
                // list's current one, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE",
                    0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(
                    audioService.getPreviousAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, the stored mode deciding the
            // direction.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            final Playlist.RepeatMode curRepeat = getRepeatMode();
            switch (curRepeat) {
                case OFF: {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }
            }

        }
    }

    /**
     * Only the write-settings screen's result is handled; resultCode is not consulted because
     * access is checked directly with canWriteSettings. With access the stored request resumes
     * through the storage-permission step; without it the request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Newer versions of Android need to verify write settings access
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Start the previously requested action
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio221674_activity_title);
    }

    /**
     * Persists the scroll and playback position each time the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels an in-flight track info fetch and drops the pending item and the service reference.
     */
    protected void onDestroy() {
        super.onDestroy();
        // Cancel and release any tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        
        audioService = null;
    }

    /**
     * Binds the playback service with the START action and the cache service, then registers the
     * three receivers. Each registration is guarded by a null check and onStop sets the fields
     * back to null, so registrations and unregistrations stay paired across repeated start and
     * stop cycles.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound) {   
            // serviceStartRequested stays true until onStop, so a second onStart before the
            // connection arrives does not bind again.
            if (!serviceStartRequested) {
                serviceStartRequested = true;
                final Intent intent = new Intent(
                    "com.valneren.audiobible.holybible.hyby.audio.action.START", null,
                    this, AudioService.class);
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE",
                    0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // bindService returns whether the bind was started, so cacheBound is true before the
            // connection callback and onStop will unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update seek bar
        updateSeekBar();
    }

    /**
     * The playlist is saved only when the manager is not saving, so an in-flight save or expand is not
     * overwritten.
     */
    protected void onStop() {
        super.onStop();

        // Lists built directly in onCreate are not saved; a save already under way in the manager
        // is left to finish.
        if (playlistExpandable) {
            // Save to file in a separate service
            if (!Audio221674_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Clear all tasks
        if (cacheTask != null) {
            // The cache task checks isCancelled before each item, so cancelling stops its loop at
            // the next item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Release the service
        if (serviceBound || serviceStartRequested) {
            // Unbinds even while the connection is still pending, since the bind call was already
            // made.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinkController != null) {
            blinkController.stop();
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

        // Dropped so the next updateSeekBar and setTrackTitleText look the views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * When a file-backed list returns to the screen it is refreshed from the manager's stored
     * status: EXPANDED re-expands from resources, SAVED reloads the file with a 24-hour limit
     * (86400000 ms = 24 × 60 × 60 × 1000), and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
			AdManager.refresh();
            final PlaylistStatus playlistState = Audio221674_PlaylistManager.loadStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                // Load from file in a separate service
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause sets it back to
     * false.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, refresh flags and status text under the keys that onCreate reads
     * back; the key strings must match exactly on both sides.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save any track details
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing, so recreation can
        // return to the same place.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the two managed dialogs: an indeterminate progress dialog whose cancel aborts the
     * fetch, and the details dialog built from audio_track_info, whose button and cancel both
     * clear showingTrackInfo. Other ids go to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Display a progress dialog while the track details are fetched
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }            
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Construct layout
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int button) {
							showingTrackInfo = false;
                        }
                    })
                    .a(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
                        }
                    })
                    .b();            
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Prepares a dialog each time it is shown. For the details dialog it fills each section from
     * the trackInfo fields and hides heading, divider and text for empty ones. For the progress
     * dialog it starts the matching fetch: a metadata fetch for live streams, an asset or file
     * track info task otherwise.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Display the track details dialog
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    // Fill with current details
                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: a non-empty value shows heading, line
                    // and text; an empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is applied from a runnable posted to the scroll
                            // view, so it runs after the text has been set.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Start task
                final AudioItem audioItem = pendingTrackInfoItem;
                // With no item to fetch, the progress dialog is removed on a later main-thread
                // turn rather than inside this callback.
                if (audioItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (audioItem.type.isLiveStream()) {
                    // A stream whose last fetch failed is not tried again; the dialog shows the
                    // item with empty metadata.
                    if (isNewHtml(audioItem.uri)) {
                        // Create a new task to get the track info
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.AudioListener listener = new MetadataFetchTask.AudioListener() {
                            public final void onMetadata(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            // Error and cancel both record the URL as failed before showing what
                            // is known about the item.
                            public final void onError(String url, int code) {
                                lastBadHtml = url;
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }

                            public final void onMetadataFetchCancelled(String url) {
                                lastBadHtml = url;
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        };

                        final MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    // Create a new task to get the track info
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public final void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }

                        public final void onTrackInfoFetchFailure(String url) {
                            lastBadHtml = url;
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }

                        public final void onTrackInfoFetchCancelled(String url) {
                            lastBadHtml = url;
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    };

                    // Asset items are opened from the app's assets, under the playlist folder when
                    // one is set, e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            final String filename = audioItem.uri;
                            String filepath;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                // Use the audio sub-folder in assets
                                filepath = playlist.folder +
                                    "" + "/" + filename;
                            } else {
                                filepath = filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filepath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        final FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the tag colour is always passed on,
     * where -1 selects the theme default.
     */
    protected void onToolbarSwatchReady(final int swatchColor,
        final int tagColor) {
        if (swatchColor != -1) {
            // Persist the colour
            toolbarColor = swatchColor;

            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(tagColor);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track index; onContextItemSelected decodes both. Nothing is
		// added for an invalid index.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);

				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both its switch and phone service.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
		
			if (shareMenuEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
    }

    /**
     * Builds the options menu: the share item is pinned to the toolbar, and the refresh item is
     * kept and remembered only when needRefreshAction is set. A refresh started before the menu
     * existed is shown now through startProgressWhenReady.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareMenuItem;
        if (shareOptionVisible) {
            shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
	            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set share icon
                if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleTopMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleTopMenuItem != null) {
            final SubMenu shuffleMenu = shuffleTopMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem curMenuItem;

                // Item has a submenu
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    curMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    curMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (curMenuItem != null) {
                    curMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatTopMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatTopMenuItem != null) {
            final SubMenu repeatMenu = repeatTopMenuItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = 0;
                switch (repeatMode) {
                    case OFF: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }
                if (resId != 0) {
                    final MenuItem curMenuItem = repeatMenu.findItem(resId);
                    if (curMenuItem != null) {
                        curMenuItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; only the items it acts on set wasHandled, and the superclass gets
     * every other item.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean wasHandled = false;

        // Activity-specific menu request
        if (itemId == R.id.share) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getCurrentTrackDescription());
            startActivity(intent);
            
            wasHandled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            
            wasHandled = true;
        } else if (itemId == R.id.refresh) {
            // Refresh saves the scroll position first, then rebuilds the list from resources.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            wasHandled = true;
        } else if (itemId == R.id.shuffle_mode_on) { // Shuffle On
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) { // Shuffle Off
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) { // Repeat Off
            // Repeat items need a playlist; without one they are passed on to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                wasHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) { // Repeat Single
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                wasHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) { // Repeat All
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                wasHandled = true;
            }
        } else if (itemId == R.id.goto_current_track) { // Go to current track
            // Scrolls to the list's current index; -1 or no list shows a toast instead.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            wasHandled = true;
        }
        
        return wasHandled || super.onOptionsItemSelected(menuItem);
    }

    // Context menu event handler
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set in onCreateItemContextMenu, and the group id selects
        // the action.
        final int index = menuItem.getItemId();

        final int groupId = menuItem.getGroupId();
        boolean wasHandled = true;

        // Activity-specific menu request
        if (index != -1) {
            // Groups 1 to 3 first make sure system settings can be written, then pass through the
            // storage permission step; the same numbers serve as the permission request codes.
            switch (groupId) {
                case 1: {
                    if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1,
								index);

						} else {
							requestWriteSettingsPermission(1,
								index);
						}
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2,
								index);

                        } else {
                            requestWriteSettingsPermission(2,
								index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3,
								index);

                        } else {
                            requestWriteSettingsPermission(3,
								index);
                        }
                    }
                    break;
                }
                // Share sends the formatted track label as plain text; a missing item or list
                // shows a toast and sends nothing.
                case 4: {
                    if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String desc = buildTrackLabel(audioItem);
								if (desc.length() == 0) {
									desc = getString(R.string.listening_to,
										ThemeUtils.getAppName(this, colorTheme));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, desc);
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
                }
                // Track info records the item and opens the progress dialog, whose onPrepareDialog
                // starts the fetch.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Track the item
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a downloadable non-stream item, with autoplay for 11
                // and without for 12, through the bound cache service or, when it is not bound, by
                // starting it with a DOWNLOAD intent.
                case 11: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        final Intent intent = new Intent(
                                            "com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    final Intent intent = new Intent(
                                        "com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start playback at the chosen index.
                case 14: { // Play
                    // Advance the current playlist to the specified index
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                case 15: {
                    // Advance the current playlist to the specified index
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                // Pause and stop act only on the service's current track of this list; other rows
                // do nothing.
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);

                        }
                    }
                    break;
                }
                case 17: { // Stop Playing
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Reset position: for the playing track the service seeks to 0 and the stored
                // position is cleared; for any other row only the cache's stored position is
                // cleared. The list is redrawn when either happened.
                case 18: {
                    // Reset the playback position to zero
                    boolean needRefresh = false;
                    if (audioService != null &&
                        playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getItemUri(index), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getItemUri(index), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly or by starting the cache service with a DELETE
                // intent.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                    "com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.valneren.audiobible.holybible.hyby.extra.FROM_URI",
                                    audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    wasHandled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            wasHandled = super.onContextItemSelected(menuItem);
        }

        return wasHandled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission. An empty grantResults means the
        // request was cancelled; a grant runs the stored track index as the matching sound type.
        // The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == 
							PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == 
							PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == 
							PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
		
        // Clear last
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved dialog and status state, then starts
        // getting the playlist. If the manager is not already loading, a file-backed list is
        // requested through loadPlaylist and a fixed list is built directly from four resource
        // arrays; if it is loading, its broadcast delivers the list and this only sets the flags.
        super.onCreate(savedInstanceState);

        // Setup the toolbar
        setToolbarTitle(R.string.Audio221674_activity_title);

        // Inflate the music controls
        final ViewStub musicViewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by music_controls; NO_ID keeps the inflated layout's own id.
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.music_controls);
            musicViewStub.setInflatedId(ViewStub.NO_ID);

            final View musicView = musicViewStub.inflate();
            if (musicView == null) {
                musicViewStub.setVisibility(View.GONE);
            }
        }

        // Set up the Play/Pause button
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

        // Set up the Prev/Next button
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Set up the playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorTheme == -1) {
			// -1 means not yet set. The value is later passed to ThemeUtils.getAppName.
			colorTheme = ThemeUtils.resolve(this);
        }

        // Restores the values written in onSaveInstanceState, including the pending track info
        // item so onPrepareDialog can resume the fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the last status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startPlaybackPending = false;
        // A load already in progress is left to finish; its PLAYLIST_LOADED broadcast supplies the
        // list.
        if (!Audio221674_PlaylistManager.isLoading(this)) {
            // Whether the list needs expanding is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio221674_track_types,
                R.array.Audio221674_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist, ignoring its age while track info is being shown
                long expires = 86400000L;
                // When the details dialog was showing or being fetched, 0 is passed instead of the
                // 24-hour limit.
                if (showingTrackInfo || pendingTrackInfoItem != null) {
                    expires = 0;
                }
                loadPlaylist(expires);

            } else {
                // Fixed list: built synchronously from the four arrays with the stored modes, then
                // attached at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio221674/playlist_698220_495624_221674";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                    this,
                    R.array.Audio221674_track_files,
                    R.array.Audio221674_track_titles,
                    R.array.Audio221674_track_descriptions,
                    R.array.Audio221674_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Initialise the list
                setupPlaylistAdapter();
            }
        } else {
            // After recreation the flags come from the saved state; only a fresh start computes
            // them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio221674_track_types, R.array.Audio221674_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio221674_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set up to use volume controls to adjust the audio track
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the last rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is recorded in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default theme tints are applied now; onToolbarSwatchReady may apply others once the
        // swatch colour is known.
        applyThemeColors(-1);
    }
}
