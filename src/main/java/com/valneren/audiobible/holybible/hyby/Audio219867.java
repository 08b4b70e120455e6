/*
 * Runs an audio playlist screen: it builds a playlist from resource arrays or asks
 * Audio219867_PlaylistManager to load or expand one, shows it in a RecyclerView, and drives
 * AudioService and AudioCacheService through bindings and start intents. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them. The
 * playlist field is shared with the service: the connection callback and PlaylistManagerReceiver
 * hand it over or adopt the service's instance. Service broadcasts update the seek bar, buttons
 * and title, while shuffle and repeat modes live in shared preferences and are reread when needed.
 * Ringtone, share, download and track-info actions come from per-row context menus.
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
 * Serves as its own click, row-click and context-menu listener, which is why updatePlaylistView
 * passes this three times when it creates the PlaylistAdapter. Dialog ids 2 (track info) and 3
 * (lookup progress) and the permission types 1 to 3 are plain integers shared by several methods,
 * so a change to one must be mirrored in the others.
 */
public class Audio219867 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background colour from onToolbarSwatchReady, kept so it can be applied to the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText. It is saved under "StatusText" and restored in onCreate,
     * and the service receiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It stays null until the first
     * connection and is cleared in onDestroy but not in onStop, so most callers test it for null
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the bindService result in onStart and again when the connection arrives; onStop
     * uses it to decide whether to unbind the cache service.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop; its background loop
     * checks isCancelled between items.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, captured on save and reapplied after layout in
     * onPrepareDialog; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of dialog 2. They are filled before showDialog(2) and
     * survive recreation through the saved bundle; a null or empty string hides that section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running behind progress dialog 3. It must be set before
     * showDialog(3), because onPrepareDialog(3) reads it to choose a lookup; it is cleared when
     * the result arrives or the dialog is cancelled, and saved as "GettingTrackInfo" so a
     * recreated activity can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup behind dialog 3, kept so cancelling the dialog or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back null or empty. isNewHtml compares
     * against it so the same stream is not fetched again; the value is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays describe a playlist that goes through the playlist manager
     * rather than being built directly. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view update starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Assigned in onCreate; several handlers call recyclerView.getAdapter() without a null check,
     * so it must be set before a service connection, broadcast or click can arrive.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action captured in onCreateOptionsMenu. Null until the menu is built, or when the
     * refresh item was removed; starting and stopping the refresh progress test it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while refreshMenuItem was still null. onCreateOptionsMenu
     * replays it once the item exists, and it is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from the expandable check,
     * so the refresh action follows whether the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's click and cancel listeners clear
     * it, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Activity's copy of the playlist. After a service connection it may be replaced by the
     * service's own instance, and playlist manager broadcasts replace it with loaded or expanded
     * lists.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader trackLoader;
    /**
     * The seek bar and the time and title views are looked up lazily; onStop and playTrackAt null
     * some of them so the next access finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate resolves it through ThemeUtils, and the share fallbacks
     * pass it to getAppName.
     */
    int appNameId = -1;
    /**
     * Permission chain state: the menu type (1 ringtone, 2 notification, 3 alarm) and the row
     * position waiting on a permission answer. -1 in either means nothing is pending; the dialog
     * answers and the permission result reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast instead of creating a new Toast for each message.
     */
    private Toast toast = null;
    /**
     * Defaults used until applyControlColors replaces them; accentColor tints active controls and
     * toolbarIconColor the inactive shuffle and repeat states.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is set and onStop unbinds if either is set, so
     * one bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected to offer and
     * perform the ringtone, notification, alarm and share actions.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuShown = true;
    private boolean timeVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and onPrepareDialog post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect it takes the service from the binder, refreshes the seek bar and mode icons, and
     * reconciles playlists: if the service already holds this playlist the activity adopts the
     * service's instance, and if the service has none or an empty one it receives ours. A service
     * holding a different non-empty playlist is left untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // ServiceBinder exposes the service through serviceRef; the cast relies on this
            // connection being bound only to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Reconnecting while this playlist is paused restarts the blinking time that onStop
            // stopped.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // After this assignment the activity and the service refer to one Playlist
                    // object, so changes the service makes to it, such as the current index, show
                    // up in the rows without another hand-over.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Existing service instance, just update our playlist instance
                        playlist = servicePlaylist;
                        // Every hand-over of a playlist to the service in this class also resets
                        // startIndex to 0. The same pairing is repeated wherever setPlaylist is
                        // called.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update list view data
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // New service instance, set playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service connected starts the first track now that
                // the service can take it.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The icons come from the saved preferences, not from either playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, which other methods
            // may still call.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is asked to load "Audio219867_cache.dat", then
            // CacheStatusTask starts. The activity reference must be set before execute because
            // doInBackground reads the playlist and services through it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCacheLoad("Audio219867_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio219867.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The track loader depends on the cache service, so it is dropped with it.
            trackLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view: with timeVisible false it hides the view and sets the
            // flag, and the next tick shows it again.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Progress poll: it reads the position from the service and reposts itself on the seek bar
     * after 1000 ms only while the service reports playing, so pausing or stopping ends the loop
     * on its next tick. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // After onDestroy clears the service reference, a pending tick ends here instead of
            // touching it.
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item: listening_to wrapped around the title, its metadata in
     * parentheses and, when shareable, the uri. Example: title "Psalm 1", no artist, album "Book",
     * year "2001" gives "Psalm 1 (Book, 2001)". With no title the uri alone is used, and a null
     * item or empty uri leaves the argument empty; the formatted resource is returned in each
     * case.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo;
        if (item != null) {
            trackInfo = item.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                // Show more track metadata when available
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: artist "A" and year "1999" with no album yields "(A, 1999)"; the branch
                // order puts commas only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    // Be careful not to add empty parenthesis
                    String text = trackInfo + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    trackInfo = text + ")";
                }
                // Do we want to include the path name as well?
                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    trackInfo = item.uri;
                } else {
                    trackInfo = "";
                }
            }
        } else {
            trackInfo = "";
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Second step of the set-as-sound chain, after write-settings access. It stores type and track
     * in the pending fields, then acts at once when storage access is granted or asks for it. The
     * request code is the menu type itself, so onRequestPermissionsResult recovers the type from
     * requestCode and the row from pendingPermissionTrack.
     */
    private void ensureStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains first, and only
            // its positive button raises the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The type saved above in the field is passed as the request code,
                                // which onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio219867.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button and any other button abandon the chain by
                            // clearing both pending values.
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                // Backing out of the dialog abandons the chain in the same way.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positive, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission is already held: menu types 1, 2 and 3 map to sound codes 1, 2 and 4, the
            // codes getSoundTypeName accepts. Example: the alarm entry for row 5 (group 3, id 5)
            // calls setTrackAsSound(5, 4).
            switch (type) {
            case 1:
                setTrackAsSound(track, 1);
                break;
            case 2:
                setTrackAsSound(track, 2);
                break;
            case 3:
                setTrackAsSound(track, 4);
                break;
            default:
                break;
            }

            // Cleared after the immediate call because no permission answer will arrive to clear
            // them.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in the
     * MAX_AGE_MILLISECS extra. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, which expands the playlist from resources in the
     * second case. Callers pass 86400000, which is 24 hours, or 0.
     */
    private void startPlaylistLoad(long maxAge) {
        // Load new playlist to see if anything changed.
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.action.LOAD", null,
                this, Audio219867_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219867_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result callback used by the metadata, asset and file lookups started in onPrepareDialog(3).
     * It clears the lookup state at once, then posts the dialog work to the main handler, where it
     * closes progress dialog 3 and shows dialog 2. Artist, album and year are blanked on this
     * path, so the dialog shows title, station data and description.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Cleared first so a state save during the posted gap does not store a lookup that has
        // already finished.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    // Add current station information
                    if (info != null && info != TrackMetadata.empty()) {
                        // Non-empty metadata adds the current song under the item title and fills
                        // the station section. Example: item title "Radio" and song "Hymn" give
                        // "Radio", an empty line, then "Hymn".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: status (online when status is non-zero), current and unique
                        // listeners, peak listeners, max listeners and bitrate, each formatted by
                        // its string resource.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item starts its description at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned no metadata is remembered, so a later info
                    // request for the same uri goes straight to the empty dialog without another
                    // fetch.
                    if ((info == null || info == TrackMetadata.empty()) && item.type.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours with the accent and keeps whatever drawable is set; the other modes
     * restore the shuffle drawable and the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, persists it and
     * optionally shows a toast. The menu paths pass null, so no toast appears; the toolbar button
     * passes a message.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when hasSameOrder reports an order different
            // from the activity's list, or when there is no activity list.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Both modes live in the shared "AudioActivity" preferences file, separate from the
        // per-activity preferences that hold the list position. commit writes synchronously on the
        // calling thread.
        SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The enum constant's name is stored. Renaming a ShuffleMode constant makes valueOf
                // in loadShuffleMode throw on a previously saved value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both of these in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, then on the activity playlist, then saves it under
     * REPEAT_MODE; the icon is updated even when neither object exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Callers supply one click listener that switches on its which argument to tell the buttons
     * apart, plus a cancel listener for backing out.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * The pause button appears only when playback is running and the service holds this playlist;
     * otherwise play is shown, so a different playlist playing in the service leaves this screen
     * offering play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * True only when the cache service is bound and the file it maps path to exists on disk.
     * CacheStatusTask calls it from its background thread.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a uri that differs from the last one that returned no metadata; false for null, so
     * a null uri goes to the empty dialog.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the set-as-sound chain when writing system settings is not yet allowed. It
     * stores type and track, and the positive button opens the system write-settings screen for
     * this package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettings(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // This action string is the value of
                            // Settings.ACTION_MANAGE_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Passes a loaded playlist to the service and keeps the service's current track when the
        // new list still contains it. Callers assign the field playlist before calling, so the
        // isEqualTo check below compares against the new list too.
        if (audioService != null && newPlaylist != null) {
            // With no service playlist nothing is reconciled, and the new list is handed over
            // below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Equal lists need no index reconciliation; a service list with a different
                // identity is left alone and the new list is not handed over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only when it points at the item actually
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri. Example: service at index 4 while the new list has
                    // an extra row before that track gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) is not valid, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows draw the right state before the
                // next broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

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
     * Colour pass for the control bar. color -1 means use the toolbar theme's text colour; if no
     * toolbar theme resolves, accentColor keeps its previous value. toolbarIconColor then becomes
     * the theme's inactive variant of the accent for shuffle and repeat, while play, pause, prev,
     * next, title and both times use the accent.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeRes));
            }
        } else {
            accentColor = color;
        }
        // Starts equal to the accent so it is still set when no toolbar theme resolves.
        toolbarIconColor = accentColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeRes), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Final step of the set-as-sound chain; type is a sound code (1 ringtone, 2 notification, 4
     * alarm). It refuses with a toast when external storage is not mounted, there is no playlist
     * or item, the item is a live stream, or a ringtone is asked for on a device without
     * telephony; otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for codes other than 1, 2 and 4, so callers must
                        // pass only those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in the activity's playlist, then, if the adapter has a row there and the
     * service exists, hands the playlist over and sends the play action with TRACK_INDEX. The
     * current index changes even when nothing is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and
            // refresh the status with the service's now-playing text.
            titleView = null;
            // Without a live binding the same play intent is used to bind, and onServiceConnected
            // then updates the seek bar; with a binding the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is stored even when the view is missing, so it can be saved and shown later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * carrying name, source, saved modes and this class as owner is staged in the manager's static
     * slot before the intent is sent, and the manager is told to save after expanding. The refresh
     * progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio219867_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio219867/playlist_698220_495624_219867";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio219867_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219867_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219867_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219867_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219867_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                "Audio219867_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the current playlist to the rows: creates the adapter on first use, otherwise swaps
     * its playlist, then restores the scroll position that saveListState wrote.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio219867));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // listIndex lives in the per-activity preferences from getPreferences, not in the
                // shared modes file; it is 0 when never saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // different playlist; && binds tighter than ||, so a service paused on this playlist
            // keeps its track.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode, OFF when the key is missing. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            // A missing key falls back to SEQUENTIAL. A stored name that is not a ShuffleMode
            // constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the player
     * state and current track when a playlist exists, into the per-activity preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service holds this playlist, whether it is playing, paused or stopped; most UI
     * updates and the service receiver are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the chain skips the settings
     * screen there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Leaves the time visible so a blink stopped mid-cycle does not strand it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE hides the
     * ringtone entry and makes setTrackAsSound refuse a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu is not built yet, the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any remembered request too, so a stop before the menu exists cancels a later replay.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Zeroes the bar and current time without touching the total time or the bar's max.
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
     * Re-finds the seek bar on each call. If the service holds this playlist the bar is enabled
     * and, once the service is prepared, gets max equal to the duration, the current position, the
     * total time and a progress poll while playing; user drags then seek the service. Otherwise
     * the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is refreshed from the service only when the title view was
                    // dropped by onStop or playTrackAt.
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The poll started here stops by itself once the service no longer reports
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act here. The time label follows the drag even when the
                        // service holds another playlist, but the service is seeked only for this
                        // playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stages the current playlist in the manager's static slot and asks it to write the JSON file;
     * a PLAYLIST_SAVED broadcast leads to no action in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.action.SAVE", null,
                this, Audio219867_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                "Audio219867_playlist.json");
        Audio219867_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Both icons follow the preferences, which setPlayMode and setRepeatMode keep current.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action in the group id and the row position in the item id: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info. Example: long-pressing row 7 adds a ringtone
     * entry with group 1 and id 7, which onContextItemSelected turns into
     * ensureStoragePermission(1, 7) or requestWriteSettings(1, 7).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setTrackAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219867_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. The grant is checked
     * with canWriteSettings rather than resultCode; when it is granted and a type and track are
     * pending, the chain moves on to storage access, and when it is not, the pending values are
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play hands the activity playlist to the service and
     * starts at its current index; pause and stop send their actions; prev and next go through the
     * service only when it holds this playlist and otherwise move the local current index; shuffle
     * and repeat cycle the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index defaults to 0.
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving locally only changes which row is current; nothing plays until play
                    // is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes using the saved value, not the playlist's field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles row menu entries: the group id names the action and the item id is the row position,
     * as set up in onCreateItemContextMenu. An item id of -1 and unknown groups go to the
     * superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set-as-sound entries enter the chain at write-settings access when that
                    // grant is missing, otherwise at storage access.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                // Falls back to listening_to with the app name when the
                                // description is empty.
                                String text = describeTrack(selected);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ThemeUtils.getAppName(this, appNameId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // pendingTrackItem is set before showDialog(3) because onPrepareDialog(3) reads it
                // to start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            pendingTrackItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item through the bound cache
                // service or, when unbound, a DOWNLOAD intent that starts it. Group 11 passes true
                // as the last download argument and AUTOPLAY true, group 12 passes false for both.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one this entry does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row's track.
                case 14:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restarts a track from 0: for the current track of this playlist the service
                // seeks to 0 and the cached position is cleared; for another row only the cached
                // position is cleared, which needs the cache service. Rows redraw when something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached copy through the bound service, or with a DELETE intent
                // when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selected.uri);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons, sets up the
     * rows, restores dialog and status state, then obtains a playlist. If the playlist manager is
     * idle, an expandable playlist is requested from it and a plain one is built at once from the
     * resource arrays; if the manager is busy, its current work is awaited instead. Colours use
     * the theme until onToolbarSwatchReady provides a swatch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio219867_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = ThemeUtils.resolve(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" as spelled there.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running or a dialog that was open counts as restoring track info,
            // which changes the load age below.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        if (!Audio219867_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219867_track_types,
                    R.array.Audio219867_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 86400000 ms (24 hours) on a plain launch and 0 when track info is
                // shown or being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays, with the saved shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio219867/playlist_698220_495624_219867";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio219867_track_files,
                        R.array.Audio219867_track_titles,
                        R.array.Audio219867_track_descriptions,
                        R.array.Audio219867_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            }
        } else {
            // Only a fresh launch recomputes the flags; a recreated activity keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219867_track_types,
                        R.array.Audio219867_track_files);
            }
            // An expansion already under way shows the refresh progress again.
            if (Audio219867_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's text colour.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 wraps trackInfoView and clears showingTrackInfo on its button or cancel. Dialog 3
     * is an indeterminate progress whose cancel stops the running lookup and removes the dialog,
     * so the next showDialog(3) builds and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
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

    /**
     * Pins share when shareMenuShown and keeps refresh only when needRefreshAction; capturing
     * refreshMenuItem here lets a progress request made before the menu existed start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup and clears pendingTrackItem and the service reference;
     * progressUpdater returns early once audioService is null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text, unless it equals no_track, plus a
     * shareable uri; without a prepared service it describes the playlist's current item, and with
     * neither it names the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, ThemeUtils.getAppName(this, appNameId)) : text;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also sees them; the
            // repeat entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Scrolls to the current row, or shows a toast when no track is current.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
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
        // The superclass is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground, so updatePlaylistView
     * can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills dialogs before they appear. For 2, each section (artist, album, year, station,
     * description) shows its heading, divider and text only when its string is non-empty, and the
     * title falls back to track_has_no_title. For 3, a lookup starts that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
                            // Restore the previous scroll position once laid out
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
        } else if (id == 3) {
            // The lookup depends on the item: live streams get a metadata fetch unless the uri
            // already failed, assets are opened from the app's assets, and other items are read by
            // uri; each listener calls showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "gen1.mp3" open "audio/gen1.mp3"; a
                            // null or empty folder opens "gen1.mp3" as given.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // empty dialog is shown through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed from a posted runnable.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries that match the saved modes each time the menu is shown; a repeat
     * value outside the three cases checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the menu type passed by ensureStoragePermission; a grant maps 1, 2 and 3 to
     * sound codes 1, 2 and 4 for the pending row. Both pending values are cleared afterwards
     * whether or not the grant came, and for other request codes as well.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Coming back to a stopped screen refreshes an expandable playlist: an EXPANDED status expands
     * again, and a SAVED status reloads with a 24-hour maxAge. The ad is refreshed as well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219867_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that the instance is retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The description scroll offset is taken from the
     * live view only while dialog 2 is showing; otherwise the key is absent and onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
     * Reads the player type preference, binds the audio service once (guarded by the bound and
     * binding flags) and the cache service, and registers the three receivers that onStop removes.
     * updateSeekBar runs before any new connection arrives, so it uses whatever audioService
     * reference remains from an earlier binding, or finds none.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, the same type the play
            // button sends.
            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The bind result is stored at once, so a failed bind leaves the flag false and onStop
            // does not unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The service receiver listens for state, now-playing text, position, track and error
            // broadcasts; CATEGORY_DEFAULT is added to each filter.
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receives the playlist manager's loaded, not loaded, saved, expanded and error broadcasts
        // for this playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache status task, unbinds both services, stops the blink,
     * unregisters the receivers, drops cached views and stops the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio219867_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Unbind from AudioService
        if (serviceBound || serviceBinding) {
            // Both flags are cleared here because onServiceDisconnected is not called for an
            // unbindService, so onStart will bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (timeBlinker != null) {
            timeBlinker.stop();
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
        // Cached views are dropped so later accesses look them up again; a null titleView also
        // lets the next updateSeekBar refresh the status text.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the bar colour alone; the foreground colour, -1 included, goes to
     * applyControlColors, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlist manager results. LOADED and EXPANDED adopt the manager's playlist, overlay
     * the saved shuffle and repeat modes, reconcile it with the service, refresh rows and icons,
     * and hand it to the service unless that service is missing or holds another list. NOT_LOADED
     * falls back to expansion, and an ERROR carrying ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before playlist is replaced, so the service is compared with the old
                // activity list; && binds tighter than ||.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playMode = loadShuffleMode();
                Playlist loaded = Audio219867_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The saved preferences win over whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    // Only the LOADED path saves here; expansion was requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist resumes the time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playMode = loadShuffleMode();
                Playlist loaded = Audio219867_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress stops even when the manager had no playlist to give.
                stopRefreshProgress();
            } else if (!"com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Mirrors service broadcasts in the UI, but only while the service holds this playlist;
     * broadcasts while it holds another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // The state extra is an enum name, and a null or unknown name makes valueOf
                    // throw. Preparing shows pause and zeroes the time, Stopped resets the bar and
                    // blanks the status unless it already reads no_track, Playing rereads the
                    // service through updateSeekBar, and Paused starts the blink; the rows redraw
                    // afterwards.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked when the service
                    // is stopped and the title shows something other than no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                } else if (!"com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)
                        && "com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    // Only an error that carries a message changes the title.
                    String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player and the storage
    final class CacheStatusTask extends AsyncTask {
        /**
         * Owning activity, set by the cache connection before execute; the task reads its
         * playlist, services and views through it.
         */
        Audio219867 activity;

        /**
         * Runs off the main thread and walks the playlist once. With the service known, an item's
         * cached flag is cleared when storage is unavailable or its file is gone, queued items are
         * downloaded when CachePolicy allows automatic download, PLAYING or STREAMING items that
         * are not the service's current track become STOPPED, and the current track takes
         * STREAMING, PLAYING or PAUSED from the service. Without the service only the cached flag
         * is checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean networkAvailable = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, the comparison uses
                    // AudioItem.empty() instead of the service's item, and the samePlaylist checks
                    // below keep rows from being treated as current.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop also ends early when onStop cancels the task.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // Example: an item marked cached while external storage is
                                // unavailable loses the mark even if its file exists, because both
                                // conditions must hold to keep it.
                                if (cacheItem.cached && !(storageAvailable && activity.hasCachedFile(path))) {
                                    activity.audioCacheService.setItemCached(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Setting the current item's state counts as a change even when the
                            // value is unchanged, so the rows redraw after each run while the
                            // current track plays or is paused.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.hasItem(path) && activity.audioCacheService.getItem(path).cached
                                    && !(storageAvailable && activity.hasCachedFile(path))) {
                                activity.audioCacheService.setItemCached(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Rows redraw only when the background pass reported a change and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Runnable task that shows the track info dialog for an item without metadata.
 */
final class ShowTrackInfoTask implements Runnable {
	// Audio owning listener
	final Audio219867 audio;
	// Item that audio represents
	final AudioItem item;

	/**
	 * Creates a listener
	 * 
	 * @param audio Owning audio
	 * @param item Item that audio represents
	 */
	ShowTrackInfoTask(Audio219867 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Closes progress dialog 3, stops the refresh progress, fills the info fields with the item's
	 * title and description only, refreshes the rows and opens dialog 2. The blank artist, album,
	 * year and station fields make onPrepareDialog hide those sections.
	 */
	@Override
	public final void run() {
		// loading dialog
		audio.removeDialog(3);
		audio.stopRefreshProgress();
		audio.stopRefreshProgress();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updatePlaylistView();
		// showingTrackInfo must be true before showDialog(2), because onPrepareDialog fills the
		// view only while it is set.
		audio.showingTrackInfo = true;
		// track info dialog
		audio.showDialog(2);
	}
}

/**
 * Listener that receives track file information and shows it in the track info dialog.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
	// Audio owning listener
	final Audio219867 audio;
	// Item that audio represents
	final AudioItem item;

	/**
	 * Creates a listener
	 * 
	 * @param audio Owning audio
	 * @param item Item that audio represents
	 */
	TrackInfoLoadListener(Audio219867 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Like showTrackInfo but for file tags: the title comes from the item and artist, album and
	 * year from info, the station section is cleared, and dialog 2 opens after the rows are
	 * refreshed.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// loading dialog
		audio.removeDialog(3);
		audio.stopRefreshProgress();
		audio.trackInfoTitle = item.title;
		// A null info blanks the three tag fields, which hides their sections in onPrepareDialog.
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updatePlaylistView();
		// showingTrackInfo is set before stopRefreshProgress so the refresh reflects the info being
		// shown.
		audio.showingTrackInfo = true;
		audio.stopRefreshProgress();
		// track info dialog
		audio.showDialog(2);
	}
}
}
