/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService while a second bound
 * AudioCacheService keeps per-track cache records. The playlist comes either straight from four
 * string-array resources or from the playlist manager service, whose LOADED and EXPANDED
 * broadcasts replace the playlist field, hand it to the audio service and rebind the list adapter.
 * onStart binds both services and registers three receivers, and onStop undoes those bindings and
 * registrations, so service calls and broadcasts reach this screen only between the two. Shuffle
 * and repeat modes live in one SharedPreferences file and are copied onto both this screen's
 * playlist and the service's. Setting a track as ringtone, notification or alarm sound passes a
 * write-settings check and a storage-permission request before a separate service does the work.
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
 * Acts as the click listener for every header control and as the item-click and context-menu
 * listener for the list adapter, so requests from both the header and the list rows end in
 * playTrack or in intents sent to the audio service.
 */
public class Audio219797 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Theme id used for the app-name lookup in share text; -1 means not resolved yet, and onCreate
     * replaces it once with ThemeUtils.resolve(this).
     */
    int colorTheme = -1;
    private CacheLoader cacheLoader;
    private TextView trackTitleView;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color last applied to the music controls; set only when onToolbarSwatchReady
     * receives a swatch other than -1.
     */
    private int toolbarColor;
    /**
     * pendingType and pendingIndex hold a ringtone-type request (context-menu group 1 to 3 and
     * list position) while the settings screen or a permission prompt is open; -1 means nothing is
     * pending, and every outcome path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced from PodcastPreferences on every onStart, so this default only holds before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from a successful bindService call in onStart until onStop unbinds or the connection
     * reports a disconnect; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask trackInfoTask;
    /**
     * On connect, takes the cache service from the binder's serviceRef, marks it bound, asks it to
     * load this screen's cache file and starts CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The load is requested before the sync task starts, so the task's hasItem and getItem
            // queries go to a service already asked for these records.
            audioCacheService.requestCacheLoad("Audio219797_cache.dat");
            trackInfoTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads
            // activity.playlist, activity.audioService and activity.audioCacheService at once and
            // would fail on a null field.
            trackInfoTask.activity = Audio219797.this;
            trackInfoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets the next onStart bind the cache service again.
            Audio219797.this.cacheBound = false;
            Audio219797.this.cacheLoader = null;
        }
    };
    /**
     * One Toast instance reused by showToast, so a new message replaces the text of the toast on
     * screen instead of queueing a second toast behind it.
     */
    private Toast toast = null;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These values feed the track-info dialog; showTrackInfo fills them, onSaveInstanceState
     * stores them and onCreate reads them back, so the dialog's contents survive recreation of the
     * activity.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Tints for enabled and disabled controls; applyThemeColors overwrites both at the end of
     * onCreate and again when a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true when the audio connection is established and bindPending when a bind
     * is requested; onStart binds only when both are false, so it does not bind again after
     * playTrack or an earlier onStart already did, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    /**
     * The order in this callback matters: audioService is stored first because updateSeekBar,
     * isPlayingThisPlaylist and the playlist reconciliation all read it, and the indicators are
     * repainted last from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // A service paused on this playlist restarts the blinking time display after a rebind.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists: a service holding no list or an empty one receives
            // this screen's list without starting playback, while a service already holding the
            // same playlist keeps its own instance, which this screen then adopts.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                        // startIndex 0 and autoplay off only hand the list over; nothing plays
                        // until a play intent arrives.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Adopting the service's instance means its current index, player state
                        // and shuffle order are what the adapter shows and what later changes here
                        // edit; when the lists differ, the service keeps the other list untouched.
                        if (playlist.isSameAs(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }
                }
                // A refresh requested before the connection existed is served here once by playing
                // the first track, then cleared.
                if ((pendingRefresh) && (playlist != null) && (audioService != null)) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Repainting from SharedPreferences after the connection also replaces the inactive
            // tint that applyThemeColors gave both indicators in onCreate.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * allowRingtone, allowNotificationSound, allowAlarmSound and allowShare each gate adding their
     * context-menu item and handling it in onContextItemSelected; showShareAction decides whether
     * the toolbar share item stays in the menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Set in onCreate from Playlist.isExpandable over the track types and files; it decides
     * whether onCreate asks the manager for a saved list, whether onStop saves it and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate; when true, refreshTrackList or onServiceConnected starts the first
     * track once and clears it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * Kept from onCreateOptionsMenu so showRefreshAction and hideRefreshAction can change the item
     * later; null while the menu is not built or has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Below Build.VERSION_CODES.M the app needs no runtime grant to write system settings, so only
     * M and later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false, which hides the ringtone menu item and blocks setting a ringtone in
        // setTrackAsType.
        boolean hasService = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

        return hasService;
    }

    /**
     * Remembers the request, then asks the user to allow changing system settings; the positive
     * button opens the system write-settings screen for this package with request code 50, and
     * onActivityResult replays the stored request when the user comes back.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                        // Any other button, like cancelling below, drops the stored request so a
                        // later settings result cannot act on it.
                        default: {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Lower-cases the joined text, giving "audio_event".
     */
    private static String getAnalyticsKey() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Maps the ringtone type codes used by setTrackAsType to a display name: 1 ringtone, 2
     * notification sound, 4 alarm sound. Any other code throws IllegalArgumentException, which is
     * why the alarm's context-menu group 3 is turned into 4 before setTrackAsType runs.
     */
    private String getTypeName(int type) {
        String result = "";

        switch (type) {
            case 1: {
                result = getString(R.string.ringtone);
                break;
            }
            case 2: {
                result = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return result;
    }

    /**
     * Asks the playlist manager service to rebuild the list from the four track resource arrays
     * and save it to the playlist file; the outcome comes back as a broadcast to
     * PlaylistManagerReceiver, which installs the new list or hides the refresh indicator.
     */
    private void expandPlaylist() {
        Intent intent = new Intent();
        intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Audio219797_PlaylistManager.class);
        // The builder carries only the name, source, stored shuffle and repeat modes and owner
        // class; the tracks come from the resource ids put into the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio219797/playlist_698220_495624_219797";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The starting playlist goes to the manager through its static setter, not through the
        // intent, so it is set before startService sends the request.
        Audio219797_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219797_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219797_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219797_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219797_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219797_playlist.json");
        // Because the manager is asked to save after expanding, the EXPANDED branch of the
        // receiver, unlike the LOADED branch, does not call savePlaylist.
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Marks a refresh in progress until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved playlist file, with maxAge in milliseconds; the reply
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * list from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent();
        intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio219797_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219797_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sends the SAVE action for the playlist file; the list itself travels through the manager's
     * static holder, so it is set before the intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent();
        intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio219797_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219797_playlist.json");

        Audio219797_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    private Playlist playlist;
    /**
     * Binds the playlist to the RecyclerView: the first call creates the PlaylistAdapter with this
     * activity as item-click and context-menu listener, later calls only swap its playlist. It
     * then scrolls to the row savePlaybackState stored and serves a pending refresh.
     */
    void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio219797));
                    }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences(0) is this activity's private preference file; listIndex is written
            // there by savePlaybackState in onPause and defaults to row 0 on first run.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different list; a service that is playing, or paused on this list, is left
            // alone. The flag is cleared only once both the playlist and the service exist.
            if (pendingRefresh) {
                if ((playlist != null) && (audioService != null)) {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else {
                        if (audioService.isPaused() && !isSameList) {
                            playTrack(0);
                        }
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Makes index the playlist's current track, hands the playlist to the service and sends a play
     * intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item at index or the
     * service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // trackList is set in onCreate, so this method must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar look it up again and write the
            // now-playing text, since it sets the title only while trackTitleView is null.
            trackTitleView = null;
            // When the connection is not marked bound, the same play intent is used to bind, and
            // setting bindPending keeps onStart from binding again.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads the repeat mode name stored under REPEAT_MODE, defaulting to OFF. Enum.valueOf returns
     * a constant or throws, so the playlist, service and OFF fallbacks below are reached only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        // The same preference file and keys are written by setRepeatMode and setPlaylistMode, so
        // the stored modes outlive both this screen's playlist and the service.
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                result = (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
            }
        }

        return result;
    }

    /**
     * Same scheme as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL; an
     * unknown stored name makes valueOf throw rather than fall back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                result = (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index, so refreshTrackList can scroll back when the list is shown again. Nothing is
     * saved before onCreate has created the layout manager.
     */
    private void savePlaybackState() {
        if (listLayoutManager != null) {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully on screen, for example with an empty list, so row 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Bundle keys for the state onSaveInstanceState writes and onCreate reads back; the fields
     * declared between them hold that state.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Track whose info is being looked up; non-null while the loading dialog is up, and saved to
     * the Bundle so the lookup can start again in onPrepareDialog after recreation.
     */
    AudioItem pendingTrackItem;
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Running info task, kept so cancelling the loading dialog or onDestroy can cancel it;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URI of the last live stream whose metadata came back empty; hasNewTrackInfo compares against
     * it, so asking about the same stream again opens the dialog without another fetch.
     */
    volatile String lastTrackInfoHtml;
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * True while the track-info dialog should be visible; its button and cancel clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Records that showRefreshAction ran before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the toolbar keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved,
     * restored and compared with the no_track text in AudioServiceReceiver.
     */
    private String statusText;

    /**
     * Null is never new; any other value is new unless it equals the stored URI, so while
     * lastTrackInfoHtml is null every non-null URI counts as new.
     */
    private boolean hasNewTrackInfo(String html) {
        boolean result = ((html != null) && !html.equals(lastTrackInfoHtml));

        return result;
    }

    /**
     * Builds share text as the title, then any non-empty album, artist and year in parentheses
     * joined by commas, then the URI when it is shareable, all passed through the listening_to
     * format. Example: title "Psalm 1", album "Book", artist "Reader" and no year give "Psalm 1
     * (Book, Reader)". An item without a title falls back to its URI or the empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                result = item.title;
                // The parentheses are added only when at least one of album, artist and year is
                // present, so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += (", " + artist);
                        }
                        if (hasYear) {
                            result += (", " + year);
                        }
                    } else {
                        if (hasArtist) {
                            result += artist;
                            if (hasYear) {
                                result += (", " + year);
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                // hasShareableUri decides whether the URI is appended; a space separates it from
                // any text before it.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                result = ((item.uri != null) && (item.uri.length() > 0) ? item.uri : "");
            }
        }
        // Even an empty result still goes through the listening_to format string.
        String text = getString(R.string.listening_to, result);

        return text;
    }

    /**
     * Applies a shuffle mode to this screen's playlist, shuffling it when the mode is SHUFFLE,
     * then to the service's playlist, then repaints the indicator and stores the mode under
     * PLAYLIST_MODE. The toast appears only for a non-empty message: the menu passes null, the
     * indicator button passes text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from this screen's;
            // when both fields refer to the one list adopted in onServiceConnected, it was already
            // shuffled above and is not shuffled a second time.
            if ((currentPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current drawable; every other
     * mode restores the shuffle icon and uses inactiveColor. A missing indicator view is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on this screen's playlist, repaints the
     * indicator and stores the mode under REPEAT_MODE; each step is skipped when its target is
     * missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and the other modes use the plain repeat icon;
     * ONE_TRACK and ALL_TRACKS end tinted activeColor, OFF and any other value inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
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
     * Checks, in order, that external storage is mounted, a playlist exists, position is valid,
     * the item is not a live stream and, for a ringtone, that the device has phone service; each
     * failed check shows a long toast. Only then does SetRingtoneService receive the item, the
     * playlist folder and the type, which must be 1, 2 or 4 because getTypeName throws for
     * anything else.
     */
    private void setTrackAsType(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                       getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only type 1, the ringtone, needs phone service; notification and alarm
                        // sounds are set either way.
                        if (!hasPhoneService() && (ringtoneType == 1)) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                           getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Hands the new playlist to the service, keeping the service's current track where it can be found.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing while the service is unbound or the new list is null.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list is not equal to this screen's current list, the
                // service's current track is carried over to the new list; an equal list skips
                // straight to copying the player state.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A service list that is not the same playlist belongs to something else, so
                    // the method returns without giving the service anything.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is trusted only when its item is the one the service
                    // reports as current.
                    int oldCurrent = oldPlaylist.getCurrentIndex();
                    boolean currentMatch = ((oldCurrent != -1) && (AudioItem.areSame(oldPlaylist.getItem(oldCurrent), audioService.getCurrentItem())));
                    // Otherwise the playing item is looked up in the new list, first with indexOf
                    // and then by URI, which still finds a track whose item object was rebuilt on
                    // reload.
                    if (!currentMatch) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        oldCurrent = (currentItem != null ? newPlaylist.indexOf(currentItem) : -1);
                        if (oldCurrent == -1) {
                            oldCurrent = (currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1);
                        }
                    }
                    // A failed lookup leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(oldCurrent)) {
                        newPlaylist.setCurrentIndex(oldCurrent);
                    }
                }
                // Copying the service's state lets the new list report paused or playing just like
                // the list it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces this screen's
     * list and is handed to the service, a missing saved list triggers an expansion, and an
     * expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new list; true when the service has no list or holds this screen's
                // old one.
                boolean isOnService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                // Modes read from preferences override whatever the loaded file contains.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio219797_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is saved back, now carrying the stored modes.
                    savePlaylist();

                    // A service that was on the old list, or on none, takes the new list even when
                    // updateServicePlaylist returned early.
                    if (isOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // As in onServiceConnected, a service paused on this list restarts the
                    // blinking time display.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else {
                // No usable saved list, so the list is rebuilt from resources; that result comes
                // back as PLAYLIST_EXPANDED.
                if ("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isOnService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                        Playlist.RepeatMode repeatMode = loadRepeatMode();
                        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                        Playlist newPlaylist = Audio219797_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            updateServicePlaylist(playlist);

                            refreshTrackList();
                            updateShuffleIndicator(loadShuffleMode());
                            updateRepeatIndicator(loadRepeatMode());

                            if (isOnService) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        // Runs even when the manager returned no list, so the refresh indicator
                        // stops after any expansion reply.
                        hideRefreshAction();
                    } else {
                        // A finished save needs no reaction here.
                        if ("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusString = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    // PlaylistStatus.valueOf throws on a status name it does not
                                    // know; only ERROR_EXPANDING changes anything, by stopping the
                                    // refresh indicator.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status) {
                                        case ERROR_EXPANDING: {
                                            hideRefreshAction();
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; track-info callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Receives a finished lookup, possibly from a task callback: it first clears the loader and
     * pending item so a recreation will not start the lookup again, then on the main thread fills
     * the dialog fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed loading dialog, so onCreateDialog builds a
                    // new one for the next lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String sep = System.getProperty("line.separator");
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        // A non-empty song title is placed under the item title after two line
                        // separators.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream status block, one entry per line: online when status is non-zero
                        // and offline otherwise, then current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + sep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared for every result, so onPrepareDialog
                    // hides those sections for lookups made here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a Bundle restored in onCreate brings
                    // back an earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that gave no metadata is remembered by URI, so the next
                    // request for it skips the fetch in onPrepareDialog.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()) {
                        lastTrackInfoHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Each tick toggles the current-time view between visible and invisible; it starts while
     * playback of this list is paused, and the Playing, Preparing and Stopped handlers and onStop
     * stop it and leave the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message)
            .a(okListener)
            .b(okListener)
            .a(cancelListener)
            .b()
            .show();
    }

    /**
     * Null or empty messages are ignored; the Toast is created once and afterwards only has its
     * text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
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
        return getString(R.string.Audio219797_activity_title);
    }

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With color -1 the active tint is the text color of the toolbar theme, otherwise it is color;
     * the inactive tint starts as the active one and is derived from the toolbar theme when there
     * is one. Buttons, title and times take the active tint, and the shuffle and repeat indicators
     * the inactive one until their update methods repaint them.
     */
    private void applyThemeColors(int color) {
        // If the toolbar theme attribute resolves to 0, activeColor keeps its previous value.
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone; sameSwatchColor goes on to
     * applyThemeColors, where -1 means falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int sameSwatchColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(sameSwatchColor);
    }

    /**
     * Looks the seek bar up on every call because onStop nulls it. The bar is enabled only while
     * the service holds this screen's list; once the track is prepared it takes the duration as
     * maximum, shows position and length, and starts the one-second progressUpdater while playing.
     * Before preparation the bar sits at 0.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is written only when the view reference was dropped, as playTrack
                    // and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    // getPosition and getDuration return -1 when the value is unknown, which is
                    // shown as 0:00.
                    if (currentPos != -1) {
                        progressBar.setProgress(currentPos);
                        setTimeCurrentText(TimeFormatter.format(currentPos));
                    } else {
                        progressBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotalText(TimeFormatter.format(duration));
                    } else {
                        setTimeTotalText("0:00");
                    }
                    // Each call while playing posts progressUpdater once; from then on the
                    // runnable reposts itself.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Only user drags act: they seek when the service is on this list, and the time
                // label follows the thumb in either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrentText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * When both views exist exactly one is visible: pause only while the service is playing this
     * screen's list, play in every other case, including playback of a different list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state still holds
        // the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotalText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Moves the bar and current time to the service's position, then reposts itself after 1000 ms
     * while the service is playing; the loop ends when playback stops, audioService is cleared or
     * onStop nulls progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        progressBar.setProgress(currentPos);
                        setTimeCurrentText(TimeFormatter.format(currentPos));
                    } else {
                        progressBar.setProgress(currentPos);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean isPlayingThisPlaylist() {
        // False when the service or this screen's list is missing; otherwise Playlist.isSameAs
        // against the service's list decides.
        boolean result = ((audioService != null) && ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())));

        return result;
    }

    private int lastRotation = -1;

    /**
     * Writes the info-dialog state, refresh flags and status text; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a lookup runs, so after restore a non-null value
        // means the loading dialog has to come back.
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastTrackInfoHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the open dialog; with no dialog showing the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Nothing extra is restored here; onCreate reads every key from the Bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the toolbar menu: the share item, when enabled, is forced onto the toolbar with its
     * icon; the refresh item is kept only when needRefreshAction is set, and a refresh indicator
     * requested before this point is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the item lets showRefreshAction and hideRefreshAction reach it later; without it
        // refreshMenuItem stays null and those methods only track the deferred flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
     * is prepared, so changes made with the indicator buttons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeMenu = modeMenuItem.getSubMenu();
            if (modeMenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode mode = loadShuffleMode();
                // SEQUENTIAL and any unlisted mode check the off entry; the repeat switch below
                // does the same with OFF.
                switch (mode) {
                    case SEQUENTIAL:
                    default: {
                        item = modeMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    }
                    case SHUFFLE: {
                        item = modeMenu.findItem(R.id.shuffle_mode_on);
                        break;
                    }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                    default: {
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; handled decides whether the base class also gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Refresh first saves the scroll position and playback state, then asks the manager to
            // rebuild the list from resources.
            case R.id.refresh: {
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsKey();
                getActivityTitleForAnalytics();
                break;
            }
            // Share text prefers the service's now-playing text while a track is prepared,
            // skipping the placeholder no_track text, and appends a shareable URI; without a
            // prepared track it describes the list's current item; if both give nothing, the app
            // name is shared instead.
            case R.id.share: {
                String textToShare = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            textToShare = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                } else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    textToShare = buildNowPlayingText(currentItem);
                }
                if (textToShare.length() == 0) {
                    String activityTitle = ThemeUtils.getAppName(this, colorTheme);
                    textToShare = getString(R.string.listening_to, activityTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // handled stays false for both shuffle entries, so the base class also receives
                // them after the mode changes.
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Each repeat entry acts, and counts as handled, only when a playlist exists.
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // listLayoutManager is created in onCreate, before the menu can be used.
                    listLayoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * When the refresh item exists it is updated at once and the deferred flag cleared; otherwise
     * progressWhenReady is set so onCreateOptionsMenu calls this again once the item exists.
     */
    void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared in every case, so a request made before the menu existed is not
     * replayed after the refresh has already ended.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Ids for the managed dialogs shown with showDialog and discarded with removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the two managed dialogs: the info dialog around a newly inflated view kept in
     * trackInfoView, and an indeterminate progress dialog whose cancel stops the running lookup.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The dialog's button and a cancel both clear showingTrackInfo, so onPrepareDialog
            // stops filling the view and the saved state records the dialog as closed.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a()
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a recorded loader is cancelled; the dialog is then removed so a
                        // later lookup gets a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before a managed dialog is displayed: for the info dialog it fills every section from
     * the stored fields, for the loading dialog it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the artist, album, year, stream and description sections shows its heading,
        // divider and text only when its value is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title is replaced by the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text has been
                            // measured and there is height to scroll through; only a dialog with a
                            // description restores the offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Because the lookup starts here, a loading dialog prepared again after recreation
            // starts it anew from the saved pendingTrackItem.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch server metadata unless the URI matches the last stream
                    // that had none, in which case the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        boolean hasNewInfo = hasNewTrackInfo(item.uri);
                        if (hasNewInfo) {
                            pendingTrackItem = item;

                            MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    AudioItem taskItem = item;
                                    showTrackInfo(taskItem, metadata);
                                }
                            });
                            // The task is recorded before execute so the loading dialog's cancel
                            // can reach it.
                            trackInfoLoader = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        // Assets and files share one listener that hands the result to
                        // showTrackInfo.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                AudioItem taskItem = item;
                                // A file without metadata shows the item's own title and
                                // description.
                                if (taskItem != null) {
                                    showTrackInfo(taskItem, metadata);
                                }
                            }
                        };

                        // Assets are read through a file descriptor from the app's assets; every
                        // other item is read by its URI.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoLoader = assetTask;
                            try {
                                String asset = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset name: folder "audio" and
                                // URI "a.mp3" give "audio/a.mp3", while a null or empty folder
                                // leaves "a.mp3".
                                String assetFilename = (((folder != null) && !"".equals(folder)) ? (folder + "/" + asset) : asset);
                                assetTask.execute(getAssets().openFd(assetFilename));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the main thread removes the loading dialog and reports the
                                // failure.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio219797.this, R.string.failed_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            trackInfoLoader = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the dialog is removed
                // with a failure toast.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio219797.this, R.string.failed_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. The grant is checked again rather than
     * read from resultCode; when granted, the stored request moves on to the storage-permission
     * step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setTrackWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the control header, wires the buttons, sets up the list, restores saved state and
     * then picks the playlist's source. With the manager idle, an expandable list is requested
     * from the saved file and arrives later by broadcast, while a fixed list is built from
     * resources at once; with the manager busy, only the flags and refresh indicator are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio219797_activity_title);

        ViewStub headerStub = (ViewStub)findViewById(R.id.music_controls);
        if (headerStub != null) {
            headerStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // one from the stub.
            headerStub.setInflatedId(View.NO_ID);
            View headerView = headerStub.inflate();
            if (headerView == null) {
                headerStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // trackList is used here and by later methods without null checks, so the layout must
        // contain this RecyclerView.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        boolean gettingTrackInfo = false;
        if (colorTheme == -1) {
            colorTheme = ThemeUtils.resolve(this);
        }
        // State is restored before the playlist request so the dialog flags can lower maxAge
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastTrackInfoHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // A saved status text is shown at once, before any service connection supplies new
                // text.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        pendingRefresh = false;

        // When the manager reports it is already loading, no new request is sent; the reply
        // reaches PlaylistManagerReceiver as a broadcast.
        boolean listExists = Audio219797_PlaylistManager.isLoading(this);
        if (!listExists) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio219797_track_types, R.array.Audio219797_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before
                // it is widened to long.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays with the stored modes and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio219797/playlist_698220_495624_219797";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Audio219797_track_files, R.array.Audio219797_track_titles,
                    R.array.Audio219797_track_descriptions, R.array.Audio219797_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // After recreation the flags come from the Bundle; only a fresh start computes them
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio219797_track_types, R.array.Audio219797_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh indicator, deferred until the
            // menu exists.
            if (Audio219797_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the creator before execute and read from the background thread.
         */
        Audio219797 activity;

        /**
         * Runs off the main thread and reports whether any cache record changed, so onPostExecute
         * redraws the list only when needed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updatedCaches = false;
            // playlist and audioService are read once, so the loop keeps working on the references
            // that were current when it started.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // When storage is unavailable every cached flag found is cleared, since the file
                // check below is then skipped; with storage available a flag survives only if its
                // file exists.
                boolean syncOnStartup = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another list the items are compared with AudioItem.empty() instead of
                    // the service's playing item.
                    AudioItem currentItem = (playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = playlist.size();
                    for (int position = 0; position < itemCount; position++) {
                        // Cancellation is checked before each item, so onStop can end the loop
                        // early.
                        if (!isCancelled()) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentItem = item.matches(currentItem);

                                if (activity.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    if (cacheItem.cached) {
                                        if (!(syncOnStartup && Audio219797.fileExists(activity, uri))) {
                                            activity.audioCacheService.setItemCached(uri, false);
                                            updatedCaches = true;
                                        }
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // With auto-download on, a QUEUED item that is downloadable
                                    // and not a live stream starts downloading; otherwise a
                                    // PLAYING or STREAMING mark left on an item that is not the
                                    // current one of this list is reset to STOPPED.
                                    if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                        if (item.isDownloadable()) {
                                            if (!item.type.isLiveStream()) {
                                                activity.audioCacheService.download(item.uri, false, false);
                                            }
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!playingThisPlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            updatedCaches = true;
                                        }
                                    }
                                }

                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and a stopped
                                // service leaves it unchanged. This runs even when the item had no
                                // cache record.
                                if (playingThisPlaylist && isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                            updatedCaches = true;
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                            updatedCaches = true;
                                        }
                                    } else {
                                        if (audioService.isPaused()) {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                            updatedCaches = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else
                {
                    // Without an audio service only the cached-file check runs.
                    int itemCount = playlist.size();
                    for (int position = 0; position < itemCount; position++) {
                        if (!isCancelled()) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    if (cacheItem.cached) {
                                        if (!(syncOnStartup && Audio219797.fileExists(activity, uri))) {
                                            activity.audioCacheService.setItemCached(uri, false);
                                            updatedCaches = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }

            return new Boolean(updatedCaches);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the list alone.
            if (isCancelled()) {
                return;
            }

            if (result && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls, but only while the service plays
     * this screen's list; broadcasts arriving while it holds another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or names an unknown state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Playing refreshes the bar, which posts the progress loop again, shows
                        // pause and stops blinking with the time left visible.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        // Paused shows play and blinks the current time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Preparing shows the new now-playing text and the pause button and resets
                        // the bar and time to zero.
                        case Preparing: {
                            if (audioService != null) {
                                String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            break;
                        }
                        // Stopped resets bar and time, shows play, stops blinking and clears the
                        // title, except when the title already shows the no_track text.
                        case Stopped: {
                            if (progressBar == null) {
                                progressBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after every state change.
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                        if (progressBar != null) {
                            int seekPos = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                            progressBar.setProgress(seekPos);
                            setTimeCurrentText(TimeFormatter.format(seekPos));
                        }
                    } else {
                        // An empty text becomes the no_track text; a non-empty text is blanked
                        // while the service is stopped unless the title already shows no_track.
                        if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String nowPlayingText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                                nowPlayingText = getString(R.string.no_track);
                            } else {
                                if (audioService != null) {
                                    AudioService.PlaybackState state = audioService.getState();
                                    if ((state == AudioService.PlaybackState.Stopped) && (statusText != null)) {
                                        if (!statusText.equals(getString(R.string.no_track))) {
                                            nowPlayingText = "";
                                        }
                                    }
                                }
                            }
                            setTrackTitle(nowPlayingText);
                        } else {
                            if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                            } else {
                                // An error message, when present, replaces the title.
                                if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                                    String message = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                                    if (message != null) {
                                        setTrackTitle(message);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu: the group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. Info (group 6) needs a non-null item,
     * ringtone (group 1) also needs phone service, and each action needs its allow flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the row position as item id; an item id of -1 and unknown
     * groups go to the base class, and every known group counts as handled even when its checks
     * let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 need write-settings access first: with it the request moves on to
                // the storage-permission step, without it the user is asked and onActivityResult
                // continues. Group 3 stays 3 here and becomes alarm type 4 later.
                case 1: {
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Shares the text built for this row's item, or the app name when that text is
                // empty; a missing list or item gives an error toast instead.
                case 4: {
                    if (allowShare) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String textToShare = buildNowPlayingText(item);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, ThemeUtils.getAppName(this, colorTheme));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the item and opens the loading dialog; onPrepareDialog then starts the
                // lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Starts a download of a downloadable, non-live item, directly through the bound
                // cache service or, when unbound, with a DOWNLOAD intent that sets AUTOPLAY to
                // true.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as group 11, with AUTOPLAY false in the intent form.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; while it is unbound nothing
                // happens.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrack(itemId);
                    getAnalyticsKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause here, and stop in group 17, act only on the row that is the current track
                // of the list the service is playing.
                case 16: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Resets the row's position to 0: the current track of the playing list is also
                // seeked to 0, and the stored position is reset whenever the cache service is
                // bound; the rows are redrawn if anything changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly when the cache service is bound or
                // through a DELETE intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Handles the header buttons: play, pause and stop go to the service; previous and next go to
     * the service only while it plays this list and otherwise just move this list's cursor; the
     * indicators change the modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and asks for its current index, or 0 without
                // a list; it does nothing until the service is connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = null;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsKey();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    } else {
                        // Without playback of this list, previous only moves the current index and
                        // redraws the rows; nothing starts playing. Next below works the same way.
                        if (id == R.id.prev) {
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = trackList.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = trackList.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // Shuffle toggles between SHUFFLE and SEQUENTIAL, any other value
                                // going to SEQUENTIAL, and shows a toast naming the new state.
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode mode = loadShuffleMode();
                                    switch (mode) {
                                        case SHUFFLE: {
                                            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                            break;
                                        }
                                        case SEQUENTIAL: {
                                            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                            break;
                                        }
                                        default: {
                                            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                            break;
                                        }
                                    }
                                } else {
                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                                    // with a toast for each step.
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode mode = loadRepeatMode();
                                        switch (mode) {
                                            case ONE_TRACK: {
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            }
                                            case ALL_TRACKS: {
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            }
                                            case OFF: {
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bindings and receivers were already undone in onStop; here the info lookup is cancelled and
     * the service reference dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * retainingInstance is set when a configuration change retains state and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code is the context-menu group passed by setTrackWithPermission: 1 and 2 map to
     * types 1 and 2, and 3 maps to alarm type 4, so a granted code 3 calls
     * setTrackAsType(pendingIndex, 4). For codes 1 to 3 a denial does nothing, and the stored
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it the system prompt is
     * shown, after a rationale dialog when the system says one is due, with the group number as
     * request code; with it the group becomes the ringtone type at once, 3 becoming 4, and the
     * stored request is cleared. A group outside 1 to 3 only clears it.
     */
    private void setTrackWithPermission(int ringtoneType, int position) {
        pendingType = ringtoneType;
        pendingIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingType supplies the request code, the same value
                                    // ringtoneType had when it was stored.
                                    ActivityCompat.requestPermissions(Audio219797.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEUTRAL:
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1: {
                    setTrackAsType(position, 1);
                    break;
                }
                case 2: {
                    setTrackAsType(position, 2);
                    break;
                }
                case 3: {
                    setTrackAsType(position, 4);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores scroll position and playback state on every pause, so refreshTrackList can return to
     * the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * False when the cache service is unbound or the URI is null or empty; otherwise checks that
     * the file at the service's path for the URI exists. Called from CacheSyncTask's background
     * thread.
     */
    private static boolean fileExists(Audio219797 activity, String uri) {
        return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
            && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Binds both services, registers the three receivers and updates the seek bar; each step is
     * skipped while its earlier binding or receiver still exists, and onStop undoes each of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with PLAYER_TYPE 0 is used only to bind; audioConnection's callback
        // does the rest of the setup.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent();
            intent.setAction("com.valneren.audiobible.holybible.hyby.audio.action.START");
            intent.setClass(this, AudioService.class);
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind leaves it false and the
        // next onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only while null; onStop unregisters and nulls them, so each
        // registration is paired with one unregistration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // While the service is not connected yet this only disables the bar; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    /**
     * On return to an expandable list, calls AdManager.refresh and reloads the list according to
     * the manager's status: EXPANDED starts another expansion, SAVED a load of a file up to one
     * day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio219797_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 24 * 60 * 60 * 1000;
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
     * sync, unbinds both services, stops the blinking, unregisters the receivers, drops cached
     * views and ends the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio219797_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // A pending bind is unbound too, because bindService registers the connection before
        // onServiceConnected runs.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes the next updateSeekBar and setTrackTitle find fresh
        // views, and ends the progress loop, which checks progressBar.
        trackTitleView = null;
        progressBar = null;
        // Also clears progressWhenReady, so an unfinished refresh is not replayed by the next
        // onCreateOptionsMenu.
        hideRefreshAction();
    }
}
