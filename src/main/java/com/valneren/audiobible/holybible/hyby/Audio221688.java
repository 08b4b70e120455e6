/*
 * Shows a fixed list of audio tracks in a RecyclerView with a play, pause, seek and shuffle/repeat
 * control bar. Playback runs through a bound AudioService, and per-track download state through a
 * bound AudioCacheService. The playlist is built straight from resource arrays in onCreate, or,
 * when it is expandable, loaded or expanded by the Audio221688_PlaylistManager service.
 * PlaylistManagerReceiver handles that service's broadcasts: it swaps the playlist in, syncs it to
 * the audio service and refreshes the list. onStart sets up both bindings and the three registered
 * receivers and onStop tears them down, so most UI updates depend on audioService being set
 * between those calls. Shuffle and repeat modes persist in a shared preferences file and are
 * copied onto both the local and the service playlist, while context menu entries lead to sound
 * setting behind permission checks, sharing, track info dialogs and cache actions.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

public class Audio221688 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about reachability with
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeUtils.resolve, and both share
     * fallbacks pass it to ThemeUtils.getAppName.
     */
    int themeResId = -1;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting, so turning one off removes both the
     * entry and its action. The ringtone entry also needs hasTelephony.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as a permanent action with its icon;
     * when false it removes the item.
     */
    private boolean showShareAction = true;
    /**
     * True when the resource arrays describe a playlist the playlist manager must expand; it
     * decides whether onStop saves the playlist and whether onRestart reloads it, and it is kept
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainInstance;
    /**
     * Whether the options menu keeps its refresh item; set together with playlistExpandable and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu applies it once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Requests playback of track 0 when the service connects or the list is refreshed; both places
     * reset it so the request fires at most once. onCreate sets it to false on every creation.
     */
    private boolean playOnConnect;
    boolean showingTrackInfo;
    /**
     * Last text passed to setStatusText, kept even when the title view is missing so it can be
     * saved and restored, and compared with the no_track string by the service receiver.
     */
    private String statusText;
    private MenuItem refreshItem;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound type waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm, as mapped
     * in requestSoundPermission and onRequestPermissionsResult; -1 means nothing is pending.
     * pendingTrackIndex holds the track it applies to, and the two are always set and cleared
     * together.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader actionTask;
    private Toast toast = null;
    /**
     * Tint for enabled controls and texts; applyColors replaces both defaults from the theme or
     * the toolbar swatch, and inactiveColor tints the shuffle and repeat indicators while their
     * mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved in onSaveInstanceState, restored by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog, filled by setTrackInfo and saved and restored with
     * the instance state; onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; onPrepareDialog reads it when dialog 3 is shown. A
     * non-null value in the saved state makes onCreate treat the info dialog as still pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Background task fetching track info; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back empty. A handler runnable writes it,
     * and isNewLastHtml reads it so a second request for the same stream shows the empty info
     * without another fetch. It survives recreation through the saved state.
     */
    volatile String lastBad7Html;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false, and onStop unbinds if either is set, so a
     * bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Reconciles cache entries with the playlist after the cache service connects; cancelled in
     * onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; the task callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Visibility the next blink tick applies to the current-time view; it flips on every tick.
     */
    private boolean blinkOn = false;
    /**
     * BlinkController runs this runnable on each tick, so the current-time view alternates between
     * visible and invisible while a track is paused. Nothing happens until the time view has been
     * looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service is read from its serviceRef, so a
            // binder of another type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update UI
            updatePlayerControls();
            // onStop stops the blinking, so it starts again here when the service is paused on
            // this activity's playlist.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service already holds a different playlist, neither side is changed here;
            // only an empty service or one holding the same playlist is touched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means the service is idle: it receives this
                // playlist at start index 0 with autoplay off, so nothing starts until the user
                // asks.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service not playing anything yet, give it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Service already has a playlist?
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // From here the activity and the service hold the same Playlist object,
                        // and the adapter must be given that instance too, or the list would keep
                        // showing the replaced one.
                        PlaylistAdapter adapter;
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (playOnConnect) {
                    // Start playing
                    playTrack(0);

                    // Prevent restart
                    playOnConnect = false;
                }
            }

            // Update the shuffle and repeat mode indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same cast as for the audio service: the binder must be a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file is loaded before CacheUpdateTask starts, because the task queries
            // hasItem and getItem for every track.
            audioCacheService.loadCache("Audio221688_cache.dat");
            // A new task is created for each connection because an AsyncTask instance can run only
            // once; its activity field is set before execute since doInBackground reads the
            // activity's fields directly.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio221688.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            actionTask = null;
        }
    };
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops quietly without a service reference; the next updatePlayerControls starts the
            // chain again.
            if (audioService == null) return;

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 shows as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // Start/update again
                if (audioService.isPlaying()) {
                    // Reposts itself every second only while the service is playing; after a pause
                    // or stop the chain ends, and a Playing state broadcast restarts it through
                    // updatePlayerControls.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns audio_event: "Audio" lower-cased, then an underscore and "event".
     */
    private static String getEventName() {
        return (((((((("Audio").toLowerCase() + "_") + (("event"))))))));
    }

    /**
     * Builds the share text for an item. A non-empty title is followed by whichever of artist,
     * album and year exist, comma separated in parentheses, then by the URI when hasShareableUri
     * is true. For title "Psalm 23", artist "Reader", no album and year "1999" the text is "Psalm
     * 23 (Reader, 1999)". Without a title only the URI is used, or an empty string, and the result
     * is formatted into the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of the three details the title stays bare, without empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the available details in parentheses
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // An untitled item falls back to its raw URI alone, with no details and no second
                // copy of the URI.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to LOAD the saved playlist JSON, passing maxCacheAge in
     * milliseconds as the max-age extra. PlaylistManagerReceiver reacts to the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED actions.
     */
    private void startTrackInfoService(long maxCacheAge) {
        Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.action.LOAD",
                null, this, Audio221688_PlaylistManager.class);
        String FILENAME = ("Audio221688_playlist.json");
        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", FILENAME);
        serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(serviceIntent);
    }

    /**
     * Fills the dialog fields from the item and the fetched metadata. Metadata counts as missing
     * when it is null or the very object TrackMetadata.empty() returns, compared by reference.
     * With a song title, the dialog title becomes the track title, a blank line, then the song
     * title. The stream section lists online or offline state, current and unique listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        if (info != null && info != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections
        // for freshly fetched info; only the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion callback of the track info tasks. The task references are cleared at once, and
     * the dialog work is posted to the handler so removeDialog and showDialog run on the
     * activity's thread, whichever thread calls the listener.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes progress dialog 3 before showing info dialog 2; the scroll offset is
                    // reset because this is new content.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty answer for a live stream records its URI, so onPrepareDialog skips
                    // the fetch next time for the same stream and shows the empty info at once.
                    if ((info == null || info == TrackMetadata.empty()) && item.type.isLiveStream()) {
                        lastBad7Html = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the icon with activeColor and keeps whatever drawable is set; the other
     * modes reset the shuffle drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton t = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (t != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    t.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    t.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    t.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * preferences, then shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // Update the local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders the local list at once; SEQUENTIAL only changes the mode
            // field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled on its own only when there is no local playlist or
                // hasSameOrder reports an order different from the local one.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // The preferences file name is shared with getShuffleMode, getRepeatMode and
        // setRepeatMode; PLAYLIST_MODE holds the enum name so valueOf can read it back, and commit
        // writes synchronously before the toast.
        SharedPreferences sharedPrefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use activeColor with different icons, while OFF and any other mode
     * use the plain repeat icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView t = (ImageView) findViewById(R.id.indicator_repeat);
        if (t != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    t.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    t.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    t.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    t.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    t.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    t.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode while the local playlist field is set
     * directly; the mode is saved under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Shows a message dialog. onDialogClick is handed to the builder twice and onCancel once, so
     * callers tell the choices apart by the which argument, switching on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener onDialogClick,
            DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        builder.b(text);
        builder.a(onDialogClick);
        builder.b(onDialogClick);
        builder.a(onCancel);

        android.support.v7.app.c r = builder.b();
        r.show();
    }

    /**
     * Shows the pause button only when isPlaying is true and the service holds this activity's
     * playlist; otherwise the play button shows, so playback of another playlist leaves this
     * screen in the play state. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean buttonAreVisible = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonAreVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonAreVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service maps it to; CacheUpdateTask uses it to clear stale cached flags.
     */
    private boolean isFileCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a URI different from the one whose metadata last came back empty. A null URI is
     * never new, so onPrepareDialog then shows empty info without fetching.
     */
    private boolean isNewLastHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * First step of a sound request when the app may not write system settings. The type and track
     * are stored before the dialog because the answer arrives later in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Save for onActivityResult
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Opens the system screen for this package with request code 50, which
                            // onActivityResult matches to continue with requestSoundPermission.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");

                                settingsIntent.setData(Uri
                                        .parse("package:com.valneren.audiobible.holybible.hyby"));
                                startActivityForResult(settingsIntent, 50);

                                // Will continue in onActivityResult
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear pending operations
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Clear pending operations
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pending operations
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of a sound request: makes sure external storage may be written, then calls
     * setAsSound. Without the permission it either explains first through showConfirmDialog or
     * asks directly. Both ways use the sound type, 1 to 3, as the request code, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestSoundPermission(int type, int trackIndex) {
        // Save for onRequestPermissionsResult
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType equals the type passed in, so this
                                        // request code is the same as in the direct request below.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio221688.this,
                                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingSoundType);

                                        // Will continue in onRequestPermissionsResult
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear pending operations
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        // Clear pending operations
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear pending operations
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);

                // Will continue in onRequestPermissionsResult
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // The types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm;
                // any other value does nothing before the pending request is cleared.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pending operations
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over while the service is unbound or the new playlist is null.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // The caller has already stored the new playlist in the playlist field, so this
                // compares the service's copy with the new one. When they differ and the service
                // holds an unrelated playlist, the method returns without replacing it and leaves
                // that playback alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service playlist's current index unless it is -1 or no longer
                    // points at the item the service is actually playing; then the playing item is
                    // searched in the new playlist, first as an item and then by URI. Example: the
                    // service plays a track whose URI sat at index 4 of the old list and sits at
                    // index 6 of the new one, so index 6 becomes current.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // Fallback
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied whenever the service had a playlist, so
                // saveListPosition later stores the service's real state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; the new one is then handed
            // over without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a {@link Toast}, reusing the same instance.
     * @param text The message to show.
     */
    private void showToast(String text) {
        // Null or empty text is ignored. Reusing one Toast means a quick series of mode changes
        // replaces the message instead of queueing several.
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

    /**
     * Sets activeColor and inactiveColor, then tints the control bar. -1 means there is no swatch
     * color: activeColor then comes from the toolbar theme's text color when that theme attribute
     * exists, and otherwise keeps its previous value. inactiveColor starts equal to activeColor
     * and is dimmed through ThemeUtils.getInactiveColor when a toolbar theme is found.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get inactiveColor here whatever the mode, until updateShuffleIndicator
        // and updateRepeatIndicator retint them for the current mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks the preconditions in order and reports the first one that fails with a toast: mounted
     * external storage, a playlist, a valid track index, a track that is not a live stream, and
     * telephony for a ringtone. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without telephony cannot set a ringtone, while notification and
                        // alarm types still go through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; nothing happens if the layout has no such
     * view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track from the list. The local cursor moves first; playback is only requested when
     * the adapter has an item at that index and the service is bound. The service then receives
     * this playlist, and the play action is sent with the track index as an extra.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerControls call
            // setStatusText with the new now-playing text, since it only does so while
            // trackTitleView is null.
            trackTitleView = null;
            // If the service is not bound yet, the same intent binds it and onServiceConnected
            // refreshes the controls; otherwise they are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used by the sound menu are valid; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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

    /**
     * Stores the text before touching the view, so it is saved with the instance state even when
     * the control bar is missing.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist carrying the name, source, current modes and owner class is published through
     * setCurrentPlaylist before the EXPAND intent starts, and the intent also asks for the result
     * to be saved to the playlist JSON. Refresh progress is shown; PlaylistManagerReceiver hides
     * it on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio221688_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // Same name as the playlist onCreate builds directly, so both paths describe one playlist.
        expander.name = "Audio221688/playlist_698220_495624_221688";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio221688_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio221688_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio221688_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio221688_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio221688_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                "Audio221688_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Binds the current playlist to the list: the first call creates the adapter and later calls
     * give it the new playlist. The list then scrolls back to the position saveListPosition
     * stored.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio221688));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playOnConnect && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts from track 0 when the service is stopped, or when it is paused on a
                // different playlist; && binds tighter than ||, so a service paused on this same
                // playlist is left as it is.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                playOnConnect = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode, with OFF when nothing is stored; a stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        // Reached when no preferences object was available: the local playlist's mode wins, then
        // the service's, then OFF.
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
     * Reads the saved shuffle mode, with SEQUENTIAL when nothing is stored; a stored name that is
     * not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached when no preferences object was available: the local playlist's mode wins, then
        // the service's, then SEQUENTIAL.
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
     * Stores the first fully visible row so refreshList can scroll back, using 0 when
     * findFirstCompletelyVisibleItemPosition returns -1, for example on an empty list. With a
     * playlist it also stores the player state name and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Checks only that the service holds the same playlist through isSameAs, not that it is
     * playing; most control updates use it to ignore playback of other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 this returns true without asking the system; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the blinker and leaves the time visible, whatever phase the blink was in; does nothing
     * until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item available, the helper is applied to it at once and the deferred request
     * is cleared; otherwise the request stays in startProgressWhenReady for onCreateOptionsMenu.
     */
    void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Menu not created yet; show progress once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when the menu item does not exist yet.
     */
    void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the bar and the elapsed time back to zero, looking the bar up again if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Brings the control bar in line with the service. The seek bar is looked up on every call
     * because onStop drops the reference. It is enabled only while the service holds this
     * activity's playlist. When the service is prepared, the maximum becomes the duration, the
     * position and both times are shown, and the progress updater is scheduled if the service is
     * playing.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Fills the title only when the cached title view was cleared, as by playTrack
                    // or onStop, so a status set by the receiver is not overwritten on every
                    // refresh.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only drags made by the user seek, and
                // only while the service holds this playlist; the elapsed time text follows the
                // thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
     * Publishes the current playlist through setCurrentPlaylist before starting the SAVE intent,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.action.SAVE", null,
                this, Audio221688_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                "Audio221688_playlist.json");
        Audio221688_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both modes are read through the getters, so the indicators show the persisted choice rather
     * than a playlist's own field.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes, such as a click on a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Track info is offered only when the item exists, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (((((((getString(R.string.Audio221688_activity_title))))))));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();

        return (((((((((res.getStringArray(R.array.activity_000_classes))))))))));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return (((((((((activityHelper.isReachable(this, "material"))))))))));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (((((((true)))))));
    }

    /**
     * Handles the return from the system write-settings screen started with request code 50. If
     * the permission was granted and a request is pending, it continues at the storage permission
     * step; otherwise the pending request is dropped. Every request code is passed on to the
     * superclass afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            // Returning from the WRITE_SETTINGS permission screen
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                // Clear pending operations
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar clicks by view id. Play, pause and stop go to the service as intents.
     * Previous and next go to the service when it holds this playlist and otherwise only move the
     * local cursor. The two indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service, so pressing play while
                    // another playlist was loaded switches to this one at the local current index,
                    // or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start AudioService from intent
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    i.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Start AudioService from intent
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Start AudioService from intent
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    // With the service on another playlist, only the local current track moves and
                    // the rows are redrawn; nothing plays.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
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
                // Any mode other than SEQUENTIAL counts as on, so a toggle turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String text;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, text);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String text;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                switch (repeatMode) {
                    case OFF:
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;
                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action. Groups 1 to 3 set a sound
     * in two permission steps, 4 shares, 6 shows track info, and 11 to 19 handle downloads and
     * per-track playback. Any other group, or an id of -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            AudioItem audioItem;

            // Group ids match the ones added in onCreateTrackContextMenu and by the adapter
            switch (item.getGroupId()) {
                case 1:
                    // The flag is checked again here, and the case counts as handled even when the
                    // option is off.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    // Example for an alarm on API 23 or later without the settings permission:
                    // requestWriteSettingsPermission(3, i), the settings screen, onActivityResult
                    // with code 50, requestSoundPermission(3, i), possibly the storage prompt with
                    // request code 3, and finally setAsSound(i, TYPE_ALARM).
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (showShareOption) {
                        // Share builds a plain-text ACTION_SEND intent from getListeningToText,
                        // using the app name when the text is empty; an error leaves intent null,
                        // so no activity starts.
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = getListeningToText(audioItem);

                                // Fallback text
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeUtils.getAppName(this, themeResId));
                                }

                                // Shared text
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    // Track info only records the item and shows progress dialog 3;
                    // onPrepareDialog for that dialog picks the fetch method by item type, so both
                    // branches here act the same.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (track.type.isLiveStream()) {
                                gettingTrackInfoItem = track;

                                showDialog(3);
                            } else {
                                gettingTrackInfoItem = track;
                                showDialog(3);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    // Queues a download for items that are downloadable and not live. With the
                    // cache service bound it is called directly; otherwise an intent with the URI
                    // goes to AudioCacheService. The third argument to download matches the
                    // AUTOPLAY extra: true here, false in group 12.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cIntent;
                                cIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI",
                                        audioItem.uri);
                                cIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                startService(cIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cIntent;
                                cIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI",
                                        audioItem.uri);
                                cIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                startService(cIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; while it is unbound nothing
                    // happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    // Groups 14 and 15 both start the track through playTrack.
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the service holds this playlist and
                    // the chosen row is its current track, so these entries cannot stop another
                    // playlist.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    // Resets a track's playback position to 0. The player seeks to the start when
                    // the row is the current track of this playlist, and the bound cache service
                    // stores 0 for the URI. Rows are redrawn only if something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(trackIndex), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    // Deletes the item's cache entry, through the bound cache service or else
                    // through a DELETE intent.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    /**
     * Builds the screen and the playlist. After the toolbar title, the music_controls stub is
     * inflated and the control buttons get this activity as click listener. Saved state restores
     * the track info dialog fields and the status text. The playlist then comes from the playlist
     * manager when it is expandable, or straight from the resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio221688_activity_title);

        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            // If inflating yields nothing, the stub is hidden.
            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Get reference to button
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Set button click handler
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            // Get reference to button
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Set button click handler
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // recyclerView and layoutManager are used without null checks in playTrack, onClick and
        // refreshList, so they are set up before any playlist work.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (themeResId == -1) {
            themeResId = ThemeUtils.resolve(this);
        }

        // True when the saved state had the info dialog open or a fetch in progress; it picks the
        // cache age below.
        boolean showTrackInfo;

        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Applied through setStatusText so the restored text reaches the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // Cleared on every creation, so a recreated screen does not start playback on its own.
        playOnConnect = false;

        // While the playlist manager is still loading or expanding, no new request is started, and
        // PlaylistManagerReceiver handles the running job's result.
        if (!Audio221688_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio221688_track_types, R.array.Audio221688_track_files);

            // needRefreshAction keeps the refresh item for expandable playlists, and the LOADED or
            // NOT_LOADED answer goes to PlaylistManagerReceiver; 86400000 ms is 24 hours.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Allow a cached playlist up to a day old unless track info is being shown
                boolean showProgress = !showingTrackInfo && !showTrackInfo;
                startTrackInfoService(showProgress ? 86400000L : 0L);
            } else {
                // Creates a Playlist object containing the AudioItems as defined in the Resources
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio221688/playlist_698220_495624_221688";
                Playlist.PlaylistBuilder tracks = expander.addTracks(this, R.array.Audio221688_track_files,
                        R.array.Audio221688_track_titles,
                        R.array.Audio221688_track_descriptions,
                        R.array.Audio221688_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from preferences, so a rebuilt playlist keeps the user's last
                // choice.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // refreshList needs recyclerView and layoutManager, set up above.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio221688_track_types, R.array.Audio221688_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running gets its refresh progress back, deferred until the menu
            // exists if needed.
            if (Audio221688_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Allow volume keys to control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with theme colors; onToolbarSwatchReady applies swatch colors later.
        applyColors(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info in the inflated audio_track_info
     * layout and clears showingTrackInfo when a button is pressed or it is cancelled. Dialog 3 is
     * an indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.c.a builder;

        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                builder = new android.support.v7.app.c.a(this);
                builder.a();
                builder.a(trackInfoView);
                builder.a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.b();
                break;
            case 3:
                // Progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running task and forgets the item;
                // removeDialog makes the next showDialog(3) create a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (dialog);
    }

    /**
     * Inflates the options menu. The share item becomes a permanent action when showShareAction is
     * set and is removed otherwise. The refresh item stays only for expandable playlists, and a
     * progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();

        inflator.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflator, menu, false);
    }

    /**
     * Cancels any running info task and drops the service reference; onStop has already released
     * the bindings.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = (null);
    }

    /**
     * Share builds its text from the service when it is prepared: the now-playing text unless it
     * is empty or the no_track placeholder, then the current item's URI if shareable. Without a
     * prepared service, the local current item goes through getListeningToText, and an empty
     * result falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String currentText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.hasShareableUri()) {
                        if (currentText.length() > 0) {
                            currentText += " ";
                        }

                        currentText += info.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentText = getListeningToText(playlist.getCurrentItem());
                }

                // Fallback text
                if (currentText.length() == 0) {
                    currentText = getString(R.string.listening_to,
                            ThemeUtils.getAppName(this, themeResId));
                }

                // Shared text
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Start AudioService from intent
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // Refresh saves the scroll position so refreshList can return to it once the expanded
            // playlist arrives.
            case R.id.refresh:
                // Save list position
                saveListPosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries are ignored without a playlist.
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
            // Jumps the list to the current track, or reports that there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    /**
     * Saves the scroll position while the layout still exists; retainInstance is reset here and
     * set again by onRetainCustomNonConfigurationInstance during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position for restoring it later
        saveListPosition();

        retainInstance = false;
    }

    /**
     * Fills a managed dialog before each showing. For dialog 2, the title, artist, album, year,
     * stream and description sections are each shown when their string is non-empty and hidden
     * entirely otherwise; the title falls back to track_has_no_title. For dialog 3 it starts the
     * fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position
                                final ScrollView nested_scroll_view = scrollView;
                                // Posted so the scroll runs after layout, when the content is tall
                                // enough for the restored offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        nested_scroll_view.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // A final copy is taken because the listeners and runnables below capture it.
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {

                // Live streams fetch metadata from the stream URI unless that URI is the one that
                // last returned nothing; then empty info shows at once.
                if (item.type.isLiveStream()) {
                    // Live streams: read the stream's metadata
                    if (isNewLastHtml(item.uri)) {
                        gettingTrackInfoItem = item;

                        TrackInfoTask.Listener listener;
                        listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };

                        MetadataFetchTask downloader = new MetadataFetchTask(listener);
                        trackInfoTask = downloader;

                        downloader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;

                    TrackInfoTask.Listener listener;
                    listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackMetadata result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Asset tracks are opened through the asset manager with a non-empty playlist
                    // folder as prefix: folder "audio" and URI "ps23.mp3" open "audio/ps23.mp3".
                    boolean atAssets = item.isAsset();
                    if (atAssets) {
                        // Track is an asset
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String trackPath = item.uri;
                            String subFolder = playlist != null ? playlist.folder : null;
                            if ((subFolder != null) && (!"".equals(subFolder))) {
                                trackPath = subFolder + "/" + trackPath;
                            }

                            AssetFileDescriptor afd = getAssets()
                                    .openFd(trackPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset clears the fetch state, then a posted runnable
                            // closes the progress dialog and shows an error toast.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        Toast.makeText(Audio221688.this,
                                                R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Track is read from its location
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        // Other tracks are read from their URI by FileTrackInfoTask.
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch: the progress dialog is removed and an
                // error shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            Toast.makeText(Audio221688.this, R.string.error_getting_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleTypeItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleTypeItem != null) {
                    shuffleTypeItem.setChecked(true);
                }
            }
        }

        // Update repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;

                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatTypeItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatTypeItem != null) {
                    repeatTypeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestSoundPermission. The sound is set
     * only when the first result is a grant, and a cancelled request arrives with empty arrays.
     * The pending request is cleared afterwards in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear pending operations
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists returning from the stopped state, refreshes the ad and reads the
     * manager's status. EXPANDED repeats the expansion, SAVED reloads the saved JSON accepting a
     * copy up to a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio221688_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86400000 ms, the same one-day limit onCreate uses.
                long maxCacheAge = 24 * 60 * 60 * 1000;
                startTrackInfoService(maxCacheAge);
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
        // Marks that the instance is kept across a configuration change; onPause resets the flag.
        retainInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the dialog and status state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved only while a fetch is pending, and onCreate then treats
        // the dialog as pending.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // none is saved and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reconnects what onStop released. The audio service is bound with the START action unless a
     * binding exists or is in progress, and the cache service binding result goes straight into
     * cacheBound. Receivers for the service, ringtone and playlist manager broadcasts are
     * registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent i = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, keeping register and unregister calls paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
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
            IntentFilter bIntent = new IntentFilter(
                    "com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            bIntent.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, bIntent);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If audioService is still null this disables the seek bar; onServiceConnected runs the
        // update again once bound.
        updatePlayerControls();
    }

    /**
     * Releases what onStart acquired, and saves an expandable playlist when the manager is not
     * already saving or expanding it. The cache task is cancelled before the cache binding goes
     * away, since the task uses that service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio221688_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBinding) {
            // Disconnect from the service
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinker != null) {
            blinker.stop();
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

        // Cached views are dropped so they are looked up again after a restart; clearing
        // trackTitleView also lets updatePlayerControls refill the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A headerColor of -1 leaves the control bar background as it is; bodyColor goes to
     * applyColors, where -1 selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int bodyColor) {

        if (headerColor != -1) {
            // Update current color
            toolbarColor = headerColor;

            LinearLayout v;
            v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Handles the playlist manager's results. LOADED and EXPANDED both take the playlist published
     * through getCurrentPlaylist, apply the persisted modes, sync it to the service and refresh
     * the list. NOT_LOADED starts an expansion instead, and an ERROR with status ERROR_EXPANDING
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            PlaylistStatus status = null;
            String statusStr;

            if ("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced, because it compares the service's
                // playlist with the old one: true when the service has none or holds the same
                // playlist.
                boolean serviceUsesOurPlaylist = audioService != null;
                if (serviceUsesOurPlaylist) {
                    Playlist lPlaylist = audioService.getPlaylist();
                    serviceUsesOurPlaylist = (lPlaylist == null)
                            || (lPlaylist.isSameAs(playlist));
                }

                // The persisted modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio221688_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update UI
                    updateModeIndicators();

                    // The loaded playlist is saved again through the manager.
                    savePlaylist();

                    // This hand-over follows syncServicePlaylist, so a service that held this
                    // playlist or none gets the new instance with start index 0.
                    if (serviceUsesOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update player UI
                    updatePlayerControls();

                    // Blinking resumes if the service is paused on the new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is built from the resource arrays.
                expandPlaylist();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceUsesOurPlaylist = audioService != null;
                if (serviceUsesOurPlaylist) {
                    Playlist lPlaylist = audioService.getPlaylist();
                    serviceUsesOurPlaylist = (lPlaylist == null)
                            || (lPlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio221688_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update UI
                    updateModeIndicators();

                    if (serviceUsesOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden after EXPANDED even when no playlist was published.
                hideRefreshItem();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                statusStr = intent
                        .getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusStr);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's broadcasts and updates the control bar; nothing happens unless
     * the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingCurrentPlaylist = false;

            String action = intent.getAction();

            // Only react when the current playlist is being played
            isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();

            if (isPlayingCurrentPlaylist) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent
                            .getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                        // Preparing shows the pause button and zeroes the progress before the
                        // track starts.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar, shows play, and blanks the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    // Reset status text
                                    setStatusText("");
                                }
                            }
                            break;
                        // Playing refreshes the whole bar, which also restarts the once-a-second
                        // progress updater.
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newStatusText = intent.getStringExtra(
                            "com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text while the service
                    // is stopped is blanked unless the title already shows no_track, matching the
                    // Stopped case above.
                    if ((newStatusText == null) || (newStatusText.length() == 0)) {
                        newStatusText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        newStatusText = "";
                                    }
                                }
                            }
                        }
                    }
                    setStatusText(newStatusText);
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    String errorStatus = intent.getStringExtra(
                            "com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    // The error message replaces the title; a missing message leaves it.
                    if (errorStatus != null) {
                        setStatusText(errorStatus);
                    }
                }
            }
        }
    }

    /**
     * Background pass, run after the cache service connects, that brings cache entries in line
     * with storage and the player. For each track known to the cache it clears the cached flag
     * when storage is unavailable or the file is missing. It also resumes QUEUED downloads if auto
     * download is on, and marks PLAYING or STREAMING entries STOPPED unless they are the service's
     * current item, which is then set to STREAMING, PLAYING or PAUSED. It returns true when
     * anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and service references
         * directly.
         */
        Audio221688 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                // The cached flag survives only when keepDownloads is true and the file exists.
                boolean keepDownloads = CachePolicy.isStorageAvailable();
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();

                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean playingOurPlaylist = playlist.isSameAs(playerService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // against instead, and isPlayingTrack is acted on only together with
                    // playingOurPlaylist.
                    AudioItem playingItem = playingOurPlaylist
                            ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    result = false;
                    // The loop checks isCancelled on every track, so cancellation in onStop ends
                    // it early.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String path = track.uri;
                            boolean isPlayingTrack = track.matches(playingItem);

                            // Check file state
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // Example: a file deleted outside the app is still marked cached;
                                // isFileCached finds no file, so the flag is cleared and result
                                // becomes true.
                                if (cacheItem.cached && !(keepDownloads && activity.isFileCached(path))) {
                                    activity.audioCacheService.setItemCached(path, false);
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingOurPlaylist || !isPlayingTrack)) {
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Only the track the service is on gets a play state; a service that
                            // is neither playing nor paused leaves it unchanged.
                            if (playingOurPlaylist && isPlayingTrack) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached flags are reconciled; play states
                    // stay as they are.
                    int count = playlist.size();
                    result = false;
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String path = track.uri;
                            if (activity.audioCacheService.hasItem(path)
                                    && activity.audioCacheService.getItem(path).cached
                                    && !(keepDownloads && activity.isFileCached(path))) {
                                activity.audioCacheService.setItemCached(path, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                result = false;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows on the main thread only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object res) {
            Boolean result = (Boolean) res;

            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
