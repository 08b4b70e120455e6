/*
 * An Android screen that lists one playlist of audio tracks, drives playback through a bound
 * AudioService and keeps track downloads in step through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or, when expandable, loaded and expanded by
 * Audio219943_PlaylistManager, whose broadcasts install it here and hand it to the audio service.
 * Both service connections and three broadcast receivers are created in onStart and released in
 * onStop, and the receivers mirror playback state into the buttons, seek bar, blinking time and
 * now-playing text. Shuffle and repeat modes live in shared preferences and are written to both
 * the local and the service playlist. Per-track context actions (ringtone via a two-step
 * permission chain, sharing, caching, track info) carry state such as pendingType/pendingIndex and
 * the trackInfo fields across asynchronous dialogs, tasks and callbacks.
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
 * The screen serves as its own click handler for the control bar and as the adapter's item-click
 * and context-menu listener, which is why setupAdapter passes this twice to the PlaylistAdapter
 * constructor.
 */
public class Audio219943 extends AndromoActivity
                          implements View.OnClickListener,
                                     PlaylistAdapter.ItemClickListener,
                                     PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared-preferences file holding PLAYLIST_MODE and REPEAT_MODE, read back by getShuffleMode
     * and getRepeatMode. Scroll position and player state go elsewhere: savePosition uses
     * getPreferences, the activity's own file, under listIndex, playerState and currentTrack.
     */
    private static final String PREF_FILENAME = "com.valneren.audiobible.holybible.hyby.AudioActivity";

    // Context menu groups; the first three are also used as permission request codes
    private static final int MENU_RINGTONE = 1;
    /**
     * The values 1 to 3 double as the type argument to requestStoragePermission and
     * requestWriteSettingsPermission and as the permission request code, so
     * onRequestPermissionsResult can match them to ringtone, notification and alarm.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Every context entry carries the track index as its item id and one of these values as its
     * group id; onContextItemSelected switches on the group and reads the index back from the id.
     */
    private static final int MENU_DOWNLOAD_ACTION = 11;
    private static final int MENU_PRECACHE_ACTION = 12;
    private static final int MENU_DOWNLOAD_REMOVE = 13;
    private static final int MENU_PLAY_ACTION = 14;
    private static final int MENU_PLAY_NEXT = 15;
    private static final int MENU_PLAY_PAUSE_ACTION = 16;
    private static final int MENU_STOP_ACTION = 17;
    private static final int MENU_RESET_ACTION = 18;
    private static final int MENU_DOWNLOAD_DELETE = 19;

    /**
     * Request code for the system write-settings screen; kept apart from 1 to 3 so
     * onActivityResult can tell this return from a permission request.
     */
    private static final int WRITE_SETTINGS_ACTIVITY_RESULT = 50;

    /**
     * TrackInfoErrorRunnable and TrackInfoLoadListener use the literals 3 and 2 for these dialogs,
     * so the two places must change together if either id changes.
     */
    final static int DIALOG_GETTING_TRACK_INFO_ID = 3;
    final static int DIALOG_SHOW_TRACK_INFO_ID = 2;

    // Settings
    int themeIndex = -1;
    /**
     * pendingType and pendingIndex hold the chosen sound type and track index while a permission
     * dialog or the settings screen is open; -1 in either means nothing is pending, and every
     * outcome path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Volatile because CacheUpdateTask reads it from its background thread while the main thread
     * may replace it when a playlist broadcast arrives.
     */
    private volatile Playlist currentPlaylist;
    private AudioService audioService;
    private CacheLoader cacheLoader;
    private PlayerType playerType = PlayerType.STREAM;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered; onStart registers only when null and onStop
     * unregisters and nulls it, so a start/stop pair never registers twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * cacheService is set when cacheConnection connects; cacheServiceBound turns true as soon as
     * bindService returns true in onStart, before the connection callback runs, and
     * cacheUpdateTask exists from connection until onStop cancels it.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheUpdateTask cacheUpdateTask;

    // For showing the track info dialog while it is being constructed
    private View trackInfoView;
    /**
     * The trackInfo values are written by showTrackInfo or TrackInfoLoadListener, read by
     * onPrepareDialog to fill the info dialog, and saved in onSaveInstanceState so a recreated
     * screen can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml returns false for a uri equal to this value, and onPrepareDialog then shows empty
     * stream info instead of fetching metadata. It survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Expandable playlists come from the playlist manager and are saved in onStop and refreshed in
     * onRestart; a non-expandable one is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are present;
     * onServiceConnected and setupAdapter each consume it and reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * showRefresh may run before the options menu exists; this flag records that request so
     * onCreateOptionsMenu can replay it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true only on
     * paths where the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * One toast is created lazily and reused, so a new message replaces the text of one still on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * True while the track info dialog is up; the dialog's button and cancel handlers clear it,
     * and onCreate uses the restored value to load the saved playlist with no age limit.
     */
    boolean showingTrackInfo;

    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Both colors start as 0xDFFFFFFF, white at alpha 0xDF (223 of 255), until applyColors
     * replaces them from the toolbar theme or a supplied text color.
     */
    private int swatchColor;
    private int activeColor = 0xDF << 24 | (0xFF << 16) | (0xFF << 8) | 0xFF;
    private int inactiveColor = 0xDF << 24 | (0xFF << 16) | (0xFF << 8) | 0xFF;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds if either is set, so an
     * unfinished bind is still released.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    // Blinks the current time while playback is paused
    private boolean blinkVisible;

    /**
     * Each run of the blink action flips the current-time view between visible and invisible, so
     * two runs make one full blink. The receivers start it on pause and stop it, restoring
     * visibility, on other states.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private static boolean firstInstance = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Created with the instance on the main thread, so runnables posted here, such as the dialog
     * updates in showTrackInfo, run on the UI thread whatever thread posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Mirrors the last now-playing text set through setNowPlayingText; it is saved in the bundle
     * and restored into the title view in onCreate, and the receivers compare it with the no-track
     * string.
     */
    private String statusText;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public final void onServiceConnected(
            final ComponentName name,
            final IBinder binder
            )
        {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService instance; any other binder type makes this cast throw.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Update the seek bar for the service's current state.
            updateSeekBar();

            // A service that is already paused on this playlist when this screen binds starts the
            // blink at once, as a Paused broadcast would.
            if (isActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            // Reconciles playlists: an empty service receives ours, and a service already holding
            // the same playlist has its copy adopted, so the screen and the service share one
            // object with one current index and state.
            if ((currentPlaylist != null) && (audioService != null))
            {
                final Playlist playlist = audioService.getPlaylist();

                // Covers both a service with no playlist and one with an empty list, for example
                // right after the service is created by this bind.
                if ((playlist == null) || (playlist.size() == 0))
                {
                    // The service does not have a playlist that can be used.
                    // Provide it with our current playlist.
                    audioService.setPlaylist(currentPlaylist);
                    // Every hand-off from this screen resets startIndex and turns auto-play off.
                    // The same pair appears wherever a playlist or a command is sent.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.isSameAs(playlist))
                {
                    // Our playlist matches the service's one; use the
                    // service's copy and update the adapter.
                    currentPlaylist = playlist;

                    // From here on currentPlaylist is the service's object, so index changes made
                    // by the service show up in the adapter without another hand-off.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // Plays track 0 only after the playlist has been reconciled above, so the service
                // plays from the list it now holds.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from stored preferences rather than the service, because
            // applyColors in onCreate tinted both indicators inactive regardless of mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public final void onServiceDisconnected(
            final ComponentName name
            )
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // that checks audioService for null can still reach it after a disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
            ComponentName name,
            IBinder binder
            )
        {
            // Same unwrapping as the audio connection: the binder must be a ServiceBinder whose
            // reference yields the cache service.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is loaded before the update task starts, so the task's hasItem and
            // getItem lookups run after this call.
            cacheService.loadCache("Audio219943_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads every field through activity, so it must be set before execute;
            // doInBackground would throw on a null owner.
            cacheUpdateTask.activity = Audio219943.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(
            ComponentName name
            )
        {
            // The cache service reference itself is kept; code that checks cacheService for null
            // may still call it after the connection is lost.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Lower-cases the prefix and appends the suffix, giving "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Example: title "Track", artist "A", album "B" gives "Track (A, B)", and a web url is
     * appended after a space. Without a title, the url alone is used, or an empty text. A null
     * item, or one with no title and no url, yields an empty string.
     */
    private String formatNowPlaying(
        final AudioItem item
        )
    {
        // Stays empty for a null item, so the final check returns an empty string and callers such
        // as the share actions can substitute the app-name message.
        String text = "";

        if (item != null)
        {
            String title = item.title;

            // A title is required for the bracketed form; an empty title drops to the uri-only
            // branch below.
            if ((title != null) && (title.length() > 0))
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, so "Track" with none of them stays "Track".
                if (haveArtist || haveAlbum || haveYear)
                {
                    title = title + " (";

                    // Fields are joined with ", " in artist, album, year order and skipped when
                    // empty; for example album "B" and year "1999" with no artist give "Track (B,
                    // 1999)".
                    if (haveArtist)
                    {
                        title = title + artist;

                        if (haveAlbum)
                            title = title + ", " + album;

                        if (haveYear)
                            title = title + ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        title = title + album;
                        if (haveYear)
                            title = title + ", " + year;
                    }
                    else if (haveYear)
                    {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The uri is appended only when the item reports a shareable one, for example
                // "Track (A, B) " followed by its uri.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri; // Link to the item
                }
            }
            else
            {
                // Without a title the raw uri is used whether or not it is shareable; a null or
                // empty uri leaves the text empty.
                String description = item.uri;

                if ((description != null) && (description.length() > 0))
                    title = item.uri;
                else
                    title = "";
            }

            text = title;
        }

        // Non-empty text is placed into the listening_to string resource; an empty result stays
        // empty so callers can test length() == 0.
        return (text.length() > 0) ?
            getString(com.valneren.audiobible.holybible.hyby.R.string.listening_to, text) : "";
    }

    /**
     * Second step of the ringtone chain after write settings: sets the sound at once when storage
     * is writable, otherwise asks for WRITE_EXTERNAL_STORAGE and lets onRequestPermissionsResult
     * finish using the pending values stored here.
     */
    private void requestStoragePermission(
        final int type,
        final int index
        )
    {
        // Stored before any dialog because the dialog callbacks and onRequestPermissionsResult run
        // later and read these fields instead of the arguments.
        pendingType = type;
        pendingIndex = index;

        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // On a denied or never-asked permission the request is made with the type as request code,
        // matching cases 1 to 3 in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user first sees an explanation
            // and the request is made only after the positive choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(com.valneren.audiobible.holybible.hyby.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(
                            final DialogInterface dialog,
                            final int which
                            )
                        {
                            // Only BUTTON_POSITIVE proceeds; any other button clears the pending
                            // values so a later result cannot act on a stale track index.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio219943.this,
                                        new String[]
                                        {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingType);
                                    break;

                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(
                            final DialogInterface dialog
                            )
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]
                    {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, type);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing, but the pending values are still cleared.
            switch (type)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    protected void onToolbarSwatchReady(
        final int swatchColor,
        final int textColor
        )
    {
        // A swatch of -1 means none was found, so the control bar keeps its color; text colors are
        // applied either way, with -1 letting applyColors fall back to the toolbar theme.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            final LinearLayout musicControls = (LinearLayout)findViewById(
                    R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);
        }

        applyColors(textColor);
    }

    private void startPlaylistLoad(final long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved JSON playlist; the outcome arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver, where not loaded leads to expandPlaylist.
        final Intent intent = new Intent(
                "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.action.LOAD", null, this,
                Audio219943_PlaylistManager.class);

        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
            "Audio219943_playlist.json");

        // onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000, one day in
        // milliseconds; onCreate passes 0 when the track info dialog is being restored.
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(
        final AudioItem item,
        final TrackMetadata trackInfo
        )
    {
        // Cleared first so the progress dialog's cancel handler, which acts only while
        // trackInfoTask is set, does nothing once results have arrived.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // The fetch listener may call this from another thread, so all dialog and field work
            // is posted to the main-thread handler.
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed so a later showDialog
                    // creates it fresh and runs onPrepareDialog, which starts the next fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    final String newLine =
                        System.getProperty("line.separator");

                    // A null or empty metadata result shows only the item title, and an empty
                    // stream section hides that block in onPrepareDialog.
                    if ((trackInfo == null) || (trackInfo == TrackMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // The stream's song title goes below the item title after two line
                        // separators, for example "Station", a blank line, then "Song".
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // The stream section is five lines: online or offline from a non-zero
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each formatted by its string resource.
                        trackInfoShoutcast =
                            (trackInfo.status != 0 ? getString(com.valneren.audiobible.holybible.hyby.R.string.metadata_status_online) :
                            getString(com.valneren.audiobible.holybible.hyby.R.string.metadata_status_offline)) + newLine +
                            getString(com.valneren.audiobible.holybible.hyby.R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                            getString(com.valneren.audiobible.holybible.hyby.R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners) + newLine +
                            getString(com.valneren.audiobible.holybible.hyby.R.string.metadata_max_listeners,
                                    trackInfo.maxListeners) + newLine +
                            getString(com.valneren.audiobible.holybible.hyby.R.string.metadata_bitrate,
                                    trackInfo.bitrate);
                    }

                    // Streams carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Fields are set before showDialog because showDialog triggers
                    // onPrepareDialog, which reads them to fill the view; the scroll offset of 0
                    // opens the description at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton indicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle keeps whatever drawable the indicator already has and only switches the
                // tint to the active color.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local and the service playlist, updates the icon and persists the
     * mode, then shows the toast when one is given; menu calls pass null and get no toast.
     */
    private void setShuffleMode(
        final Playlist.ShuffleMode shuffleMode,
        final String toastMessage
        )
    {
        // Shuffling the local list reorders it in place, so the adapter shows the new order on its
        // next redraw.
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist serviceList = null;

        if (audioService != null)
            serviceList = audioService.getPlaylist();

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when it is not already in the same order as
                // ours; otherwise it keeps the order the local shuffle produced.
                if ((currentPlaylist == null) || (!serviceList.hasSameOrder(currentPlaylist)))
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // The enum name is stored, for example "SHUFFLE", and getShuffleMode reads it back with
        // valueOf; commit writes synchronously before the toast appears.
        final SharedPreferences prefs =
            getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                    shuffleMode.name());

                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Off and all-tracks use the plain repeat drawable and one-track uses the repeat-one drawable;
     * the tint distinguishes off from all-tracks.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        final ImageView indicator =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter while the local playlist's field is set
     * directly; the name is then persisted under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(
        final Playlist.RepeatMode repeatMode,
        final String toastMessage
        )
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs =
            getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                    repeatMode.name());

                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    private void showConfirmDialog(
        final String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener
        )
    {
        // The same click listener is passed twice and the cancel listener once, so a caller's
        // listener must act on the which argument; both callers act only on BUTTON_POSITIVE and
        // treat anything else as a refusal.
        new android.support.v7.app.c.a(Audio219943.this).b(message)
            .a(listener).b(listener).a(cancelListener).b().show();
    }

    private void updatePlayPauseButtons(
        final boolean playing
        )
    {
        // Pause shows only when the service is playing this screen's playlist; a service playing
        // another screen's list leaves play visible here. Exactly one of the two buttons is
        // visible after each call.
        final boolean isActive = (playing && isActivePlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (isActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri counts as not new, so callers skip the metadata fetch for it.
     */
    private boolean isNewHtml(
        final String item
        )
    {
        return ((item != null) && !item.equals(lastBadHtml));
    }

    /**
     * Checks the file on disk at the path the cache service gives for the url; an unbound cache
     * service or an empty url yields false. CacheUpdateTask calls it from its background thread.
     */
    private boolean isCachedFile(
        final String url
        )
    {
        return ((cacheService != null) && (url != null) && (url.length() > 0) &&
            new File(cacheService.getFilePath(url)).exists());
    }

    /**
     * First step of the ringtone chain when the app may not yet change system settings: after the
     * user agrees, the system write-settings screen for this package opens and onActivityResult
     * continues with the storage step.
     */
    private void requestWriteSettingsPermission(
        final int type,
        final int index
        )
    {
        // Saved before the dialog so onActivityResult can resume with the same type and track
        // after the settings screen returns.
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(com.valneren.audiobible.holybible.hyby.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(
                    final DialogInterface dialog,
                    final int which
                    )
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri must name this app's package, otherwise the settings
                            // screen opens for a different app or none.
                            intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                            startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_RESULT);
                            break;

                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(
                    final DialogInterface dialog
                    )
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    private void showToast(
        final String message
        )
    {
        if ((message != null) && (message.length() > 0))
        {
            // After the first call the same toast object is reused, so setText and show replace
            // any message still visible.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyColors(
        final int textColor
        )
    {
        // Unless a text color is given, use the toolbar theme's
        // title text color.
        if (textColor == -1)
        {
            // A theme attribute of 0 means no toolbar theme is set, and activeColor then keeps its
            // previous value, initially 0xDFFFFFFF.
            final int theme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (theme != 0)
            {
                activeColor = ThemeUtils.getTextColor(
                            ThemeUtils.obtainTheme(this, theme));
            }
        }
        else
            activeColor = textColor;

        // Inactive starts equal to active and is replaced by a color derived from the toolbar
        // theme when one exists.
        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                        ThemeUtils.obtainTheme(this, theme), activeColor);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Both indicators are tinted inactive here whatever the mode; updateShuffleIcon and
        // updateRepeatIcon, called when the service connects, turn them active again for an
        // enabled mode.
        final ImageView shuffleIndicator =
            (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    private void setAsSound(
        final int index,
        final int type
        )
    {
        // Requires mounted external storage, a playlist, a valid index, a non-stream item and, for
        // ringtones, a phone; each failed check shows a long toast naming the problem.
        final boolean mounted =
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted)
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(index))
                    item = currentPlaylist.getItem(index);

                if (item != null)
                {
                    // Live streams have no file to install, so they are refused with a message
                    // that names the sound type through typeLabel.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(com.valneren.audiobible.holybible.hyby.R.string.unable_to_set_live_stream,
                            typeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work is handed to SetRingtoneService with the item, the playlist's
                        // folder and the RingtoneManager type; its result comes back as a
                        // broadcast that SetRingtoneReceiver receives.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(com.valneren.audiobible.holybible.hyby.R.string.unable_to_set_no_external_storage,
                typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.valneren.audiobible.holybible.hyby.R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(
        final int requestCode,
        final int resultCode,
        final Intent data
        )
    {
        // The settings screen's resultCode is not consulted; canWriteSettings is checked again to
        // learn whether the user granted the right.
        if (requestCode == WRITE_SETTINGS_ACTIVITY_RESULT)
        {
            // On success the flow continues with storage permission only when a choice is still
            // pending; otherwise both pending values are cleared.
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingIndex != -1))
                    requestStoragePermission(pendingType, pendingIndex);
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(
        final MenuItem item
        )
    {
        boolean success = false;

        // The item id is the track index set in onCreateItemContextMenu; INVALID_POSITION (-1)
        // skips every group and passes the item to the superclass.
        final int index = item.getItemId();

        if (index != android.widget.AdapterView.INVALID_POSITION)
        {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm share one pattern: write-settings permission is
                // obtained first, then storage, and each step continues the next through the
                // pending values.
                case MENU_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case MENU_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                // Shares a text built by formatNowPlaying; an item with no title and no uri gives
                // an empty text, and the listening_to message with the app name is sent instead.
                case MENU_SHARE:
                    if (shareEnabled)
                    {
                        String message;
                        Intent intent = null;

                        if (currentPlaylist != null)
                        {
                            final AudioItem playlistItem = currentPlaylist.getItem(index);

                            if (playlistItem != null)
                            {
                                message = formatNowPlaying(playlistItem);

                                if (message.length() == 0)
                                {
                                    message = getString(com.valneren.audiobible.holybible.hyby.R.string.listening_to,
                                        ThemeUtils.getAppName(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Live streams and non-downloadable items are skipped. With the cache service
                // bound the download is started directly, otherwise through a DOWNLOAD intent; the
                // direct call's third argument corresponds to the AUTOPLAY extra, true here and
                // false for precache.
                case MENU_DOWNLOAD_ACTION:
                    if (currentPlaylist != null)
                    {
                        final AudioItem playlistItem = currentPlaylist.getItem(index);

                        if ((playlistItem != null) && (playlistItem.isDownloadable()) &&
                            !playlistItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(
                                    playlistItem.uri, false, true);
                            }
                            else
                            {
                                final Intent intent = new Intent(
                                        "com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI",
                                    playlistItem.uri);

                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_PRECACHE_ACTION:
                    if (currentPlaylist != null)
                    {
                        final AudioItem playlistItem = currentPlaylist.getItem(index);

                        if ((playlistItem != null) && playlistItem.isDownloadable() &&
                            !playlistItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(
                                    playlistItem.uri, false, false);
                            }
                            else
                            {
                                final Intent intent = new Intent(
                                    "com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI",
                                    playlistItem.uri);

                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent fallback, so nothing happens before the cache service connects.
                case MENU_DOWNLOAD_REMOVE:
                    if ((currentPlaylist != null) && (cacheService != null))
                    {
                        final AudioItem playlistItem = currentPlaylist.getItem(index);

                        if (playlistItem != null)
                        {
                            if (cacheService != null)
                               cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;

                // Deletes the cached copy, through the bound cache service when present or
                // otherwise through a DELETE intent to the cache service.
                case MENU_DOWNLOAD_DELETE:
                    if (currentPlaylist != null)
                    {
                        final AudioItem playlistItem = currentPlaylist.getItem(index);

                        if (playlistItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(playlistItem.uri);
                            }
                            else
                            {
                                final Intent intent = new Intent(
                                    "com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI",
                                    playlistItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_TRACK_INFO:
                    if (currentPlaylist != null)
                    {
                        final AudioItem playlistItem = currentPlaylist.getItem(index);

                        if (playlistItem != null)
                        {
                            final boolean forShoutcast = playlistItem.type.isLiveStream();

                            // The item must be stored before showDialog, because onPrepareDialog
                            // for the progress dialog reads trackInfoItem to start the fetch.
                            trackInfoItem = playlistItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;

                case MENU_PLAY_ACTION:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PLAY_NEXT:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, stop and reset act only when the chosen index is the service's current
                // track in this same playlist; for any other track pause and stop do nothing.
                case MENU_PLAY_PAUSE_ACTION:
                    if (audioService != null)
                    {
                        final boolean current = ((currentPlaylist != null) &&
                            (currentPlaylist.isSameAs(audioService.getPlaylist())) &&
                            currentPlaylist.isCurrentIndex(index));

                        if (current)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_STOP_ACTION:
                    if (audioService != null)
                    {
                        final boolean current = ((currentPlaylist != null) &&
                            (currentPlaylist.isSameAs(audioService.getPlaylist())) &&
                            currentPlaylist.isCurrentIndex(index));

                        if (current)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_RESET_ACTION:
                    if ((audioService != null) && (currentPlaylist != null))
                    {
                        boolean success2 = false;
                        final boolean current = ((currentPlaylist != null) &&
                            (currentPlaylist.isSameAs(audioService.getPlaylist())) &&
                            currentPlaylist.isCurrentIndex(index));

                        // The current track is rewound in the service and its saved cache position
                        // reset; another track only has its cache position set to 0, which
                        // requires the cache service.
                        if (current)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setItemPosition(currentPlaylist.getItemUri(index), 0);

                            success2 = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemPosition(currentPlaylist.getItemUri(index), 0);
                            success2 = true;
                        }

                        if (success2)
                        {
                            final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly and skip setting success.
                default:
                    return super.onContextItemSelected(item);
            }

            success = true;
        }
        else
            success = super.onContextItemSelected(item);

        return success;
    }

    @Override
    public void onCreate(
        final Bundle savedInstanceState
        )
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.valneren.audiobible.holybible.hyby.R.string.Audio219943_activity_title);

        // The music controls are inflated into the stub; with NO_ID as the inflated id, the
        // inflated root keeps whatever id its own layout gives it instead of taking one from the
        // stub.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            final View stubbed = stub.inflate();

            if (stubbed == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        final ImageButton repeatIndicator =
            (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The recycler view is assumed present; a layout without it throws here. Fixed size lets
        // the recycler view skip re-measuring itself when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share actions pass it to getAppName for the fallback
        // message.
        if (themeIndex == -1)
            themeIndex = ThemeUtils.resolve(this);

        // The local flag also turns true when a track info fetch was in progress, while the field
        // keeps only the saved dialog state; the cache age below checks both.
        boolean showingTrackInfo = false;

        // Restore the track info and status state
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys read here must match those written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the now-playing text into the title view immediately, before any service
            // connection can supply a newer one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setNowPlayingText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // Decided by the playlist manager: if no load is running, this screen starts one or builds
        // the list directly; if one is running, its broadcast will deliver the playlist.
        if (!Audio219943_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio219943_track_types, R.array.Audio219943_track_files);

            if (playlistExpandable)
            {
                // Load the saved playlist; no age limit applies while
                // track info is shown.
                refreshNeeded = true;

                final Long cacheAge;

                // A normal start accepts a saved playlist up to one day old; restoring the info
                // dialog or a pending fetch passes 0 instead.
                if (!this.showingTrackInfo && !showingTrackInfo)
                    cacheAge = 86400000L;
                else
                    cacheAge = 0L;

                startPlaylistLoad(cacheAge);
            }
            else
            {
                // The fixed list is built synchronously from resource arrays with the stored
                // shuffle and repeat modes and shown at once.
                final Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);

                // The same name is used by expandPlaylist, so both ways of building the playlist
                // label it alike.
                builder.name = "Audio219943/" +
                    "playlist_698220_495624_219943";

                final Playlist.PlaylistBuilder tracksBuilder =
                    builder.addTracks(this, R.array.Audio219943_track_files,
                        R.array.Audio219943_track_titles,
                        R.array.Audio219943_track_descriptions,
                        R.array.Audio219943_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                currentPlaylist = tracksBuilder.build();
                setupAdapter();
            }
        }
        else // Playlist is loading
        {
            // On recreation the restored playlistExpandable and refreshNeeded are kept; only a
            // fresh start recomputes them from the resource arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio219943_track_types, R.array.Audio219943_track_files);

                // Only expandable playlists have a refresh action
                refreshNeeded = playlistExpandable;
            }

            // If the running job is an expansion, the refresh indicator is requested now; it is
            // replayed when the menu is built if the menu does not exist yet.
            if (Audio219943_PlaylistManager.isExpanding(this))
                showRefresh();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current rotation
        final Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // Runs last so the controls inflated from the stub exist when applyColors looks them up.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(
        final int dialogId
        )
    {
        Dialog dialog;

        switch (dialogId)
        {
            case DIALOG_SHOW_TRACK_INFO_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView =
                    LayoutInflater.from(this).inflate(com.valneren.audiobible.holybible.hyby.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
                    .a(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            final DialogInterface dialog,
                            final int which
                            )
                        {
                            // Both the button and a cancel clear the flag, so a later save does
                            // not record the dialog as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .a(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(
                            final DialogInterface dialog
                            )
                        {
                            showingTrackInfo = false;
                        }
                    }).b();
                break;

            case DIALOG_GETTING_TRACK_INFO_ID:
                // An indeterminate progress dialog shown while track info is fetched; cancelling
                // it stops the fetch.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(
                    getString(com.valneren.audiobible.holybible.hyby.R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(
                        final DialogInterface dlg
                        )
                    {
                        // Acts only while a task is running; showTrackInfo clears trackInfoTask
                        // first, so a cancel after results arrived does nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog lets the next showDialog create it again and run
                            // onPrepareDialog, which starts a new fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
    protected void onPrepareDialog(
        final int id,
        final Dialog dialog
        )
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO_ID)
        {
            // Each section, its heading and its divider are shown only when the matching field is
            // non-empty, so a stream shows title, stream details and description while a file
            // shows title, artist, album, year and description.
            if (showingTrackInfo && (trackInfoView != null))
            {
                final TextView titleText =
                    (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(com.valneren.audiobible.holybible.hyby.R.string.track_has_no_title));
                }

                final View artistHeader =
                    trackInfoView.findViewById(R.id.artist_heading);

                final View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);

                final TextView artistText =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                final View albumHeader =
                    trackInfoView.findViewById(R.id.album_heading);

                final View albumLine =
                    trackInfoView.findViewById(R.id.album_line);

                final TextView albumText =
                    (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                final View yearHeader =
                    trackInfoView.findViewById(R.id.year_heading);

                final View yearLine =
                    trackInfoView.findViewById(R.id.year_line);

                final TextView yearText =
                    (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeader =
                    trackInfoView.findViewById(R.id.shoutcast_heading);

                final View shoutecastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);

                final TextView shoutcastText =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.VISIBLE);

                    if (shoutecastLine != null)
                        shoutecastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.GONE);

                    if (shoutecastLine != null)
                        shoutecastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeader =
                    trackInfoView.findViewById(R.id.description_heading);

                final View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);

                final TextView descriptionText =
                    (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after layout; trackInfoScrollY
                            // restores the saved offset after recreation and is 0 for a newly
                            // opened dialog.
                            scrollView.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO_ID)
        {
            // A local copy is used because the fetch callbacks and the error path may clear
            // trackInfoItem while this method runs.
            final AudioItem copy = trackInfoItem;

            if (copy != null)
            {
                if (copy.type.isLiveStream())
                {
                    // Streams get a metadata fetch whose listener reports back; a stream whose uri
                    // isNewHtml rejects shows empty stream info at once.
                    if (isNewHtml(copy.uri))
                    {
                        trackInfoItem = copy;

                        final AudioItemDownloadListener listener =
                            new AudioItemDownloadListener(this, copy);

                        final MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{ copy.uri });
                    }
                    else
                        showTrackInfo(copy, TrackMetadata.empty());
                }
                else
                {
                    trackInfoItem = copy;

                    final TrackInfoLoadListener listener =
                        new TrackInfoLoadListener(this, copy);

                    // Bundled assets are opened by file descriptor, prefixed by the playlist
                    // folder when one is set; folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (copy.isAsset())
                    {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String filename = copy.uri;
                            final String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;

                            if ((assetFolder != null) && (!"".equals(assetFolder)))
                                filename = assetFolder + "/" + filename;

                            final AssetFileDescriptor fd = getAssets().openFd(filename);

                            assetTask.execute(new AssetFileDescriptor[]{ fd });
                        }
                        catch (final IOException e)
                        {
                            e.printStackTrace();
                            // A missing asset clears the fetch state and posts
                            // PlaybackResetRunnable for the item instead of starting the task.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new PlaybackResetRunnable(this, copy));
                        }
                    }
                    else
                    {
                        final FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{ copy.uri });
                    }
                }
            }
            else
            {
                // With no item, for example when the dialog is prepared again after the fetch
                // state was cleared, the error runnable removes the progress dialog and shows a
                // toast.
                if (handler != null)
                    handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(
        final Menu menu
        )
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Always show the share action in the toolbar
        if (showShareAction)
        {
            final MenuItem item = menu.findItem(R.id.share);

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

        // The refresh item is kept only when refreshNeeded is set; keeping a reference lets
        // showRefresh and hideRefresh reach it later.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // Replays a showRefresh that arrived before this menu existed.
            if (progressWhenReady)
                showRefresh();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The superclass runs first, then any running fetch is cancelled so its callbacks do not
        // act after the screen is destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(
        final MenuItem item
        )
    {
        boolean success = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String message = "";

                // With a prepared service the service's now-playing text is used unless it is the
                // no-track string; a shareable uri of the current item is appended after a space.
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    final String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        !nowPlaying.equals(getString(com.valneren.audiobible.holybible.hyby.R.string.no_track)))
                    {
                        message = getString(com.valneren.audiobible.holybible.hyby.R.string.listening_to, nowPlaying);
                    }

                    final AudioItem copy = audioService.getCurrentItem();

                    if ((copy != null) && (copy.hasShareableUri()))
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += copy.uri;
                    }
                }
                else if ((currentPlaylist != null) &&
                        (currentPlaylist.getCurrentIndex() != -1))
                {
                    // Without a prepared service the current item of the local list is formatted;
                    // formatNowPlaying already wraps the text in listening_to.
                    message = formatNowPlaying(currentPlaylist.getCurrentItem());
                }

                // Any empty result falls back to the listening_to message with the app name, so a
                // share always has text.
                if (message.length() == 0)
                    message = getString(com.valneren.audiobible.holybible.hyby.R.string.listening_to,  ThemeUtils.getAppName(this, themeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                success = true;
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                success = true;
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before expanding because PLAYLIST_EXPANDED leads to
                // setupAdapter, which scrolls back to the saved listIndex.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                success = true;
            }
            break;

            // The shuffle cases leave success false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            // Scrolls to the current track; -1 means no track is current and a toast says so.
            case R.id.goto_current_track:
                if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                success = true;
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here keeps the list position for setupAdapter after this screen is left or
        // recreated.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(
        final Menu menu
        )
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            final SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                final int id;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Checks the radio entry matching the stored mode, so the submenu reflects
                // preferences rather than the playlist object.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;

                final MenuItem radioItem = subMenu.findItem(id);

                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                final int id;
                final Playlist.RepeatMode repeatMode = getRepeatMode();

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

                final MenuItem radioItem = subMenu.findItem(id);

                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String[] permissions,
        final int[] grantResults
        )
    {
        // Request codes 1 to 3 are the types passed by requestStoragePermission; on a grant the
        // sound is set for pendingIndex, and a denial shows nothing.
        switch (requestCode)
        {
            case MENU_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh here; the stored status decides whether to run the
        // expansion again or reload the saved list with a one-day age limit.
        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus status = Audio219943_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(
        final Bundle savedInstanceState
        )
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(
        final Bundle outState
        )
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is in progress; onCreate treats its presence as the
        // info dialog being shown.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView =
                trackInfoView.findViewById(
                    R.id.scrollview);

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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we haven't already done so.
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before the call so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;

            final Intent intent = new Intent(
                    "com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);

            // The bind intent names the START action and player type 0, the same player-type value
            // the play button sends.
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // bindService's result is stored directly, so the flag is true as soon as the bind was
        // accepted, before the connection callback runs.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
                "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Until the audio service connects, this leaves the seek bar disabled; onServiceConnected
        // calls it again once the service is present.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable &&
            !Audio219943_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The cache scan checks isCancelled on each track, so cancelling here ends it early and
        // onPostExecute skips the redraw.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unbinds even when only a bind was requested, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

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

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next lookup finds them again; with seekBar null the
        // progress updater stops rescheduling itself.
        titleView = null;
        seekBar = null;

        // The refresh indicator is cleared on stop, including the pending replay flag.
        hideRefresh();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    void savePosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, as with an empty list or no fully
            // visible row, is stored as 0.
            int position =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            // Player state name and current index are written only when a playlist exists, while
            // listIndex is written every time.
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor =
                    prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState",
                            currentPlaylist.playerState.name());

                        editor.putInt("currentTrack",
                            currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The service's playlist must be the same as this screen's list; the receivers, seek bar and
     * prev/next buttons act on the service only when this holds.
     */
    private boolean isActivePlaylist()
    {
        return ((audioService != null) && (currentPlaylist != null) &&
            (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Below API level 23 there is no separate write-settings permission, so writing is assumed
        // to be allowed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(this))
                canWrite = false;
        }

        return canWrite;
    }

    private boolean hasPhone()
    {
        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE hides the
        // ringtone option and blocks setting a ringtone.
        return ((manager == null) ||
            (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * When the refresh item exists it is handed on at once and the flag cleared; otherwise
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    void showRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.g.b(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    void hideRefresh()
    {
        if (refreshItem != null)
            android.support.v4.view.g.a(refreshItem);

        // The flag is cleared even without a menu, so a later menu build does not start the
        // indicator.
        progressWhenReady = false;
    }

    private void updateSeekBar()
    {
        // Looked up again on every call, since onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this screen's playlist; for any
            // other list it is disabled and left as it was.
            if ((audioService != null) && isActivePlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The bar's maximum is the track duration, so progress and position share the
                    // service's units.
                    seekBar.setMax(audioService.getDuration());

                    // playTrack nulls titleView, so the next call here loads the now-playing text
                    // from the service; otherwise the text set by broadcasts is kept.
                    if (titleView == null)
                        setNowPlayingText(audioService.getNowPlayingText());

                    // Retrieve current position and set the seek bar to match
                    int position = audioService.getPosition();

                    // A position of -1 means the service reports none, and the bar and time show 0
                    // and "0:00".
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

                    int total = audioService.getDuration();

                    if (total != -1)
                        setTotalTimeText(TimeFormatter.format(total));
                    else
                        setTotalTimeText("0:00");

                    // While playing, the progress updater takes over and refreshes the bar every
                    // 1000 ms.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(
                        final SeekBar seekBar,
                        final int progress,
                        final boolean fromUser
                        )
                    {
                        // Only user drags seek, and only on the active playlist; the time label
                        // follows the drag either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isActivePlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reschedules itself every 1000 ms only while the service is playing and the seek bar
            // is known, so pausing or onStop ends the loop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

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

                    // Reschedule the update if still playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs =
                getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);

        if (prefs != null)
        {
            // The default is SEQUENTIAL when nothing is stored; valueOf throws
            // IllegalArgumentException for a stored name that is not a mode.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // valueOf never returns null, so this fallback chain runs only when no preferences object
        // is returned.
        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs =
                getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);

        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    void setupAdapter()
    {
        if (recyclerView != null)
        {
            // The adapter is created once and later only given the new playlist, so row views stay
            // attached across reloads.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, currentPlaylist,
                            com.valneren.audiobible.holybible.hyby.R.layout.audio_list_row_audio219943));
            }
            else
            {
                // Update the adapter if it's already defined
                PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(currentPlaylist);
            }

            // Load the saved list index
            final SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);

            // Scrolls to the index savePosition stored, or the top when none was stored.
            if (prefs != null)
            {
                // Scroll to the saved list index
                final int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (autoPlayPending && (currentPlaylist != null) &&
                    (audioService != null))
            {
                final boolean isSamePlaylist =
                    currentPlaylist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a paused track of this same list is not restarted.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's
    // current track when the service plays a copy of the same playlist.
    private void syncServicePlaylist(
        final Playlist playlist
        )
    {
        // Nothing is handed over without a service or a playlist; a service holding no playlist
        // simply receives the new one.
        if ((audioService != null) && (playlist != null))
        {
            final Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.checkConsistency();

                // Both callers have already set currentPlaylist to the loaded playlist, so this
                // compares the service's list with the one being installed.
                if (!serviceList.isEqualTo(currentPlaylist))
                {
                    // A service playing a different playlist keeps it; returning here skips the
                    // hand-off below.
                    if (!serviceList.isSameAs(playlist))
                        return;

                    // Starts from the service's own index and keeps it when the item there is the
                    // one the service is playing.
                    int newTrack = serviceList.getCurrentIndex();

                    // Otherwise the playing item is searched in the new list, first by item and
                    // then by uri; for example, if the service plays the item that sits at index 6
                    // in the reloaded list, index 6 becomes current.
                    if ((newTrack == -1) ||
                        (!AudioItem.areSame(
                            serviceList.getItem(newTrack), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            newTrack = playlist.indexOf(item);

                            if (newTrack == -1)
                                newTrack = playlist.indexOfUri(item.uri);
                        }
                        else
                            newTrack = -1;
                    }

                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (playlist.isValidIndex(newTrack))
                        playlist.setCurrentIndex(newTrack);
                }

                // The new list takes the service's playback state so the adapter can show it.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.action.SAVE",
            null, this, Audio219943_PlaylistManager.class);

        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
            "Audio219943_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent,
        // because the manager service reads it from there.
        Audio219943_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(),
                Audio219943_PlaylistManager.class);

        // A named playlist with the stored modes is placed in the manager's static slot before the
        // EXPAND intent; the track resource ids travel in the intent.
        final Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);

        builder.name = "Audio219943/" +
            "playlist_698220_495624_219943";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio219943_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio219943_track_files);

        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio219943_track_titles);

        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio219943_track_descriptions);

        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio219943_track_types);

        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
            "Audio219943_playlist.json");

        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefresh.
        showRefresh();
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setNowPlayingText(String text)
    {
        // The text is recorded even when the title view is missing, so a saved state still carries
        // it.
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private String typeLabel(final int type)
    {
        String label = null;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(com.valneren.audiobible.holybible.hyby.R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(com.valneren.audiobible.holybible.hyby.R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(com.valneren.audiobible.holybible.hyby.R.string.alarm_sound);
                break;

            // Only the three RingtoneManager types have labels; any other value throws, and
            // setAsSound receives only those three.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    private void playTrack(
        final int index
        )
    {
        if (currentPlaylist != null)
        {
            // The local current index is set even when nothing is sent to the service below.
            currentPlaylist.setCurrentIndex(index);
        }

        // The item is taken from the adapter; without an adapter or a bound service nothing plays.
        final PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();

        final AudioItem item =
            (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        // Each play hands this playlist to the service, resets startIndex, turns auto-play off and
        // sends the track index with the play action.
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling titleView makes the next updateSeekBar refresh the now-playing text from the
            // service.
            titleView = null;

            // When the service is not bound yet, the play intent itself is used to bind, and
            // onServiceConnected then updates the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else // If already bound, update the seek bar as it is now
                updateSeekBar();
        }
    }

    // ------------------------------
    // Implement View.OnClickListener
    // ------------------------------

    @Override
    public void onClick(
        final View view
        )
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    final Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The play button plays the playlist's current index, falling back to 0 only
                    // when there is no playlist.
                    int trackIndex = 0;

                    if (currentPlaylist != null)
                        trackIndex = currentPlaylist.getCurrentIndex();

                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // On the active playlist prev and next go to the service; otherwise only the local
                // selection moves and the list is redrawn, without starting playback.
                if (isActivePlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (currentPlaylist != null)
                {
                    // The list is not playing: only move the selection
                    // to the previous track.
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isActivePlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (currentPlaylist != null)
                {
                    // The list is not playing: only move the selection
                    // to the next track.
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes and confirms the new one with a
                // toast.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.valneren.audiobible.holybible.hyby.R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.valneren.audiobible.holybible.hyby.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // confirming each with a toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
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
                }
            }
        }
    }

    // --------------------------------------------
    // Implement PlaylistAdapter.ItemClickListener
    // --------------------------------------------

    @Override
    public final void onItemClick(
        final int position
        )
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio219943_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent reachability depends on the shared helper and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // -------------------------------------------------------------------
    // Implement PlaylistAdapter.ContextMenuListener (context menus, etc.)
    // -------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(
        final ContextMenu menu,
        final int index
        )
    {
        // An invalid index adds no entries; a valid one always allows the sound and share entries
        // their flags permit, while track info needs a non-null item.
        if (currentPlaylist != null)
        {
            if (currentPlaylist.isValidIndex(index))
            {
                final AudioItem item = currentPlaylist.getItem(index);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    menu.add(MENU_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs a phone, matching the check setAsSound makes again
                // before setting a ringtone.
                if (ringtoneEnabled && hasPhone())
                {
                    menu.add(MENU_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(MENU_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(MENU_ALARM_SOUND, index, 0,
                        R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(MENU_SHARE, index, 0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    // ------------------
    // BroadcastReceivers
    // ------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the service is playing this screen's playlist, so another
         * screen's playback does not move these controls.
         */
        @Override
        public void onReceive(
            final Context context,
            final Intent intent
            )
        {
            final String action = intent.getAction();

            if (isActivePlaylist())
            {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateValue = intent.getStringExtra(
                        "com.valneren.audiobible.holybible.hyby.extra.STATE");

                    // This extra is not currently needed (but is available)
                    final int playerValue = intent.getIntExtra(
                        "com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name.
                    final AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateValue);

                    switch (playbackState)
                    {
                        // Preparing and stopped reset the bar to 0 and "0:00"; preparing and
                        // playing stop the blink and show the time.
                        case Preparing:
                            if (audioService != null)
                                setNowPlayingText(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                                blinker.start();
                            break;

                        // Stopped looks the seek bar up again if needed and clears the status text
                        // unless it is already the no-track string.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((statusText != null) && (!statusText.equals(
                                    Audio219943.this.getString(com.valneren.audiobible.holybible.hyby.R.string.no_track))))
                            {
                                setNowPlayingText("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        final int position = intent.getIntExtra(
                                "com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string; while the service is stopped and the
                    // shown text is not no-track, new text is replaced by an empty string.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                        nowPlayingText = Audio219943.this.getString(com.valneren.audiobible.holybible.hyby.R.string.no_track);
                    else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(
                            Audio219943.this.getString(com.valneren.audiobible.holybible.hyby.R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }

                    setNowPlayingText(nowPlayingText);
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");

                    if (error != null)
                        setNowPlayingText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context,
            final Intent intent
            )
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context,
            final Intent intent
            )
        {
            // All results from the playlist manager arrive here; loaded and expanded lists are
            // installed and handed to the service, and errors stop the refresh indicator.
            final String action = intent.getAction();

            if ("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // useService is decided against the old currentPlaylist before it is replaced, so
                // it is true only if the service held the same playlist or none.
                boolean useService = (audioService != null);

                if (useService)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) &&
                        !servicePlaylist.isSameAs(currentPlaylist))
                    {
                        useService = false;
                    }
                }

                // The stored modes override whatever the loaded list carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist =
                        Audio219943_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter is set up so setupAdapter's
                    // auto-play check sees the service's current playlist.
                    syncServicePlaylist(currentPlaylist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again right away, unlike an expanded one, which the
                    // manager saves itself.
                    savePlaylist();

                    // Hands the new list to a service that held the same playlist, so screen and
                    // service share this object.
                    if (useService)
                    {
                        // Sync the service's copy of the playlist afterwards
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isActivePlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Without a saved playlist the list is expanded from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded list, except no save here and the refresh indicator is
                // cleared at the end.
                boolean useService = (audioService != null);

                if (useService)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) &&
                        !servicePlaylist.isSameAs(currentPlaylist))
                    {
                        useService = false;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist =
                        Audio219943_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (useService)
                    {
                        // Sync the service's copy of the playlist afterwards
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefresh();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING has an effect, and
                // valueOf throws for an unknown name.
                final String status = intent.getStringExtra(
                    "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    final PlaylistStatus answer = PlaylistStatus.valueOf(status);

                    switch (answer)
                    {
                        case ERROR_EXPANDING:
                            // Stop showing the refresh progress.
                            hideRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone results are received but cause no visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context,
            final Intent intent
            )
        {
            final String action = intent.getAction();

            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Runs over the playlist on a background thread, reconciling cache entries with files on disk
     * and with playback, and returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio219943 activity;

        @Override
        protected final Object doInBackground(
            final Object[] items
            )
        {
            boolean changed = false;
            // The owner's playlist and service are read once at the start, so a playlist swapped
            // in during the scan is not seen until the next run.
            final Playlist playlist = activity.currentPlaylist;
            final AudioService audioService = activity.audioService;

            if ((playlist != null) &&
                (activity.cacheService != null))
            {
                // Cached entries survive only while storage is available; auto-download decides
                // whether queued items are pushed to download.
                boolean cacheTracks = CachePolicy.isStorageAvailable();
                boolean cacheWhileQueued = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    final boolean isActive =
                        playlist.isSameAs(
                            audioService.getPlaylist());

                    // When the service plays another playlist, isCurrent is used only together
                    // with isActive, so the placeholder item never marks a track as current.
                    final AudioItem currentTrack =
                        (isActive ? audioService.getCurrentItem() :
                                    AudioItem.empty());

                    final int trackCount = playlist.size();

                    // isCancelled is checked before each track so onStop's cancel ends the scan
                    // early.
                    for (int index = 0; ((index < trackCount) && !isCancelled()); index++)
                    {
                        final AudioItem playlistItem =
                            playlist.getItem(index);

                        if (playlistItem != null)
                        {
                            final String url = playlistItem.uri;
                            final boolean isCurrent = playlistItem.matches(currentTrack);

                            // An entry marked cached whose file is gone, or whose storage is
                            // unavailable, is marked uncached.
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(url);

                                // Clear downloaded items whose file is gone or
                                // that should no longer be cached.
                                if (cacheItem.cached)
                                {
                                    boolean keepItem =
                                        (cacheTracks &&
                                        activity.isCachedFile(url));

                                    if (!keepItem)
                                    {
                                        activity.cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheState state =
                                    cacheItem.state;

                                // A queued item is pushed to download only when auto-download is
                                // on and the item is a downloadable non-stream.
                                if (cacheWhileQueued &&
                                        (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Make sure the item is downloading
                                    if (playlistItem.isDownloadable() &&
                                        !playlistItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(
                                            playlistItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                                {
                                    // Entries left marked playing or streaming that are not the
                                    // service's current track become stopped.
                                    if (!isActive || !isCurrent)
                                    {
                                        activity.cacheService.setItemState(url,
                                            CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets PLAYING, STREAMING or PAUSED from
                            // the service state; a stopped service leaves its entry as it was.
                            if (isActive && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(url,
                                            CacheItem.CacheState.STREAMING);

                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(url,
                                            CacheItem.CacheState.PLAYING);

                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(url,
                                        CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else // No audio service
                {
                    // Without a service only the file check runs, and no playback states change.
                    final int trackCount = playlist.size();

                    for (int index = 0; ((index < trackCount) && !isCancelled()); index++)
                    {
                        final AudioItem playlistItem =
                            playlist.getItem(index);

                        if (playlistItem != null)
                        {
                            final String url = playlistItem.uri;

                            if (activity.cacheService.hasItem(url))
                            {
                                final CacheItem cacheItem =
                                    activity.cacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    boolean keepItem =
                                        (cacheTracks &&
                                        activity.isCachedFile(url));

                                    if (!keepItem)
                                    {
                                        activity.cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed so onPostExecute can read it from the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(
            final Object result
            )
        {
            final Boolean changed = (Boolean)result;

            // A cancelled run does not redraw, and a run that changed nothing leaves the list
            // alone.
            if (!isCancelled() && changed.booleanValue() &&
                (activity.recyclerView != null))
            {
                final RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        { }
    }

/**
 * Posted when track info cannot be fetched: it removes the progress dialog, id 3, and shows a
 * toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio219943 owner;

	TrackInfoErrorRunnable(Audio219943 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/**
 * Receives file or asset track info, fills the owner's dialog fields and opens the info dialog, id
 * 2.
 */
final class TrackInfoLoadListener implements com.valneren.audiobible.holybible.hyby.TrackInfoListener {
	
	final Audio219943 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio219943 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		
		// The refresh indicator is hidden only when no expansion is running, so an expansion's
		// indicator stays visible.
		this.owner.removeDialog(3);
		if (!Audio219943_PlaylistManager.isExpanding(this.owner))
			this.owner.hideRefresh();
				
		this.owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, which hides those sections.
		if (track != null) {
			this.owner.trackInfoArtist = track.artist;
			this.owner.trackInfoAlbum = track.album;
			this.owner.trackInfoYear = track.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		// Saving the position first means setupAdapter scrolls back to the same row, so the list
		// does not jump when the dialog opens.
		this.owner.savePosition();
		this.owner.setupAdapter();
		
		this.owner.showingTrackInfo = true;
		if (!Audio219943_PlaylistManager.isExpanding(this.owner))
			this.owner.hideRefresh();
		// The dialog is shown after the fields are set because onPrepareDialog reads them.
		this.owner.showDialog(2);
	}
}
}
