/*
 * Shows one playlist of audio tracks as a list with a player bar (play, pause, previous, next,
 * shuffle, repeat, seek bar and time labels) and drives a bound AudioService that does the
 * playback. The playlist is either built at once from string-array resources or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio220292_PlaylistManager, which answers
 * through PlaylistManagerReceiver and hands the result over through its static current playlist.
 * AudioServiceReceiver keeps the bar in step with the service's state, position and now-playing
 * broadcasts, and CacheSyncTask, started once AudioCacheService binds, brings each item's cache
 * entry in line with the player and the files on disk. Shuffle and repeat modes persist in shared
 * preferences, and the list scroll position and current track are saved on every pause. Services
 * are bound and receivers registered in onStart and released in onStop, so the service fields can
 * be null or stale outside that window.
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
 * The activity is its own click listener for the player bar buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so a row tap reaches onItemClick and a long
 * press reaches onCreateItemContextMenu with the row's playlist index.
 */
public class Audio220292 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    static private AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background color of the music controls strip, taken from onToolbarSwatchReady only when that
     * callback reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it survives
     * recreation under "StatusText" and the receivers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful bindService call in onStart, not only once onServiceConnected runs,
     * so it can be true while audioCacheService is still null; onStop uses it to decide whether to
     * unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop; the reference is
     * dropped at that point so a later connection starts a fresh task.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read in onPrepareDialog
     * and onSaveInstanceState; it stays null until dialog 2 has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, captured only while the dialog is showing and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; they are written by showTrackInfo, saved
     * to and restored from the state bundle, and each empty or null value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for the progress dialog 3; onPrepareDialog starts the
     * fetch for it, and it is saved as "GettingTrackInfo" so a recreated activity can resume the
     * request.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it;
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream that produced no metadata; written from a handler post and read
     * in onPrepareDialog, and isNewErrorHtml compares against it so the same silent stream is not
     * queried again.
     */
    volatile String lastErrorHtml;

    /**
     * True when the track resources describe a playlist that Audio220292_PlaylistManager has to
     * load or expand; it selects between the manager path and the direct build in onCreate and
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started as soon as both the playlist and the service are
     * available, from onServiceConnected or setupList, and the flag is cleared there so it fires
     * once.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is only true for expandable playlists and is
     * restored from the state bundle.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is on screen; cleared by the dialog's button and cancel
     * listeners and saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheLoader playTask;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeUtils.resolve and it is later passed
     * to ThemeUtils.getAppName for the fallback share text.
     */
    int accentColor = -1;

    /**
     * pendingRequestCode is the action waiting on a permission, 1 ringtone, 2 notification or 3
     * alarm, matching the context menu groups; pendingRequestType holds the playlist index of the
     * chosen track, not a sound type. Both are -1 when nothing is pending, and every end of the
     * permission flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast instance, created lazily by showToast and reused so successive messages replace
     * its text.
     */
    private Toast toast = null;
    /**
     * accentTint colors active controls and defaultTint the inactive shuffle and repeat icons;
     * both start as a mostly opaque white until applyThemeColors derives them from the theme or
     * toolbar swatch.
     */
    private int accentTint = 0xDFFFFFFF;
    private int defaultTint = 0xDFFFFFFF;

    /**
     * serviceBound becomes true only inside onServiceConnected, while bindRequested marks that
     * bindService has already been called; together they stop onStart and playTrack from binding
     * twice and tell onStop that an unbind is due.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate the context menu entries and the share action; all start enabled and are
     * only read in the shown code.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the paused-time blink; the blink Runnable flips it on each call.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation time.
     */
    private int lastRotation = -1;

    /**
     * Handles the audio service binding; on connect it reconciles which playlist the service
     * holds, then refreshes the bar and indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder carries a reference to the service; its current value becomes the field
            // that the rest of the activity calls into.
            Audio220292.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio220292.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so the bar reflects whatever the
            // service held at bind time; later changes arrive through the state broadcasts.
            Audio220292.this.updateSeekBar();
            // When the service already holds this playlist and is paused, blinking restarts here;
            // this is what resumes the blink after onStop stopped it.
            if (Audio220292.this.isPlaylistPlaying() && Audio220292.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio220292.this.blinkController != null) {
                Audio220292.this.blinkController.start();
            }
            if (Audio220292.this.playlist != null && Audio220292.this.audioService != null) {
                final Playlist servicePlaylist = Audio220292.this.audioService.getPlaylist();
                // A non-empty service playlist that isSameAs the local one replaces the local
                // instance, so the activity shares the service's current index and state. A
                // non-empty service playlist that is different is left alone, so the service keeps
                // playing it and the local list stays unselected.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio220292.this.playlist.isSameAs(servicePlaylist)) {
                        Audio220292.this.playlist = servicePlaylist;
                        // startIndex is reset and auto play switched off with each hand-over here,
                        // so connecting never starts playback on its own.
                        Audio220292.this.audioService.startIndex = 0;
                        Audio220292.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio220292.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio220292.this.audioService.setPlaylist(Audio220292.this.playlist);
                    Audio220292.this.audioService.startIndex = 0;
                    Audio220292.this.audioService.setAutoPlay(false);
                }
                // A deferred start request plays track 0 now that the service exists; setupList
                // clears the same flag when it gets there first.
                if (Audio220292.this.refreshPending) {
                    Audio220292.this.playTrack(0);
                    Audio220292.this.refreshPending = false;
                }
            }
            // Indicators use the stored preference modes, which getShuffleMode and getRepeatMode
            // read before looking at the playlist or service.
            Audio220292.this.updateShuffleIndicator(Audio220292.this.getShuffleMode());
            Audio220292.this.updateRepeatIndicator(Audio220292.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference and bindRequested
            // stays set, so onStop still unbinds and onStart does not bind again until then.
            Audio220292.this.serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding; each connection asks the cache to load its state file and
     * then starts CacheSyncTask to reconcile it with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio220292.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio220292.this.cacheBound = true;
            // The cache state is loaded from this file name before the sync task starts, so the
            // task sees the loaded entries when the load completes in time.
            Audio220292.this.audioCacheService.requestCacheLoad("Audio220292_cache.dat");
            // The task reads the activity's playlist and services through this back reference,
            // which must be set before execute.
            Audio220292.this.cacheSyncTask = new CacheSyncTask();
            Audio220292.this.cacheSyncTask.activity = Audio220292.this;
            Audio220292.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // After a disconnect the activity stops treating the cache as bound; audioCacheService
            // keeps its last reference.
            Audio220292.this.cacheBound = false;
            Audio220292.this.playTask = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each call flips the label between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
            // label's space so the bar does not shift while it blinks.
            if (Audio220292.this.currentTimeText != null) {
                if (Audio220292.this.blinkVisible) {
                    Audio220292.this.currentTimeText.setVisibility(0);
                }
                else {
                    Audio220292.this.currentTimeText.setVisibility(4);
                }
                Audio220292.this.blinkVisible = !Audio220292.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time about once per second; it reposts itself on the seek
     * bar only while the service reports playing, so pausing or stopping ends the chain after one
     * more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio220292.this.audioService != null && Audio220292.this.seekBar != null) {
                final int position = Audio220292.this.audioService.getPosition();
                // -1 is the service's marker for no position; the label then shows 0:00 instead of
                // a formatted time.
                if (position != -1) {
                    Audio220292.this.seekBar.setProgress(position);
                    Audio220292.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Audio220292.this.seekBar.setProgress(position);
                    Audio220292.this.setCurrentTimeText("0:00");
                }
                if (Audio220292.this.audioService.isPlaying()) {
                    Audio220292.this.seekBar.postDelayed(Audio220292.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Derives the two tints and paints the player bar. n of -1 means take the text color of the
     * toolbar theme; any other value, such as a swatch color from onToolbarSwatchReady, becomes
     * the accent directly. defaultTint starts as the accent and is replaced by the theme's
     * inactive variant of it when the toolbar theme attribute resolves. If the attribute resolves
     * to 0, accentTint keeps its previous value.
     */
    private void applyThemeColors(final int n) {
        if (n == -1) {
            final int e = ThemeUtils.getAttrResourceId((Context)this, R.attr.toolbar_theme);
            if (e != 0) {
                this.accentTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme((Context)this, e));
            }
        }
        else {
            this.accentTint = n;
        }
        // Copying first means defaultTint equals the accent whenever the theme lookup below fails.
        this.defaultTint = this.accentTint;
        final int e2 = ThemeUtils.getAttrResourceId((Context)this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.defaultTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme((Context)this, e2), this.accentTint);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentTint);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentTint);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when their mode is on.
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentTint);
        }
    }

    /**
     * Builds the analytics event key by lowercasing the type name, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types to the localized name shown in error toasts; setItemAsSound only
     * passes TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4), and any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Builds the "listening to" share text for one item. A titled item gets its non-empty artist,
     * album and year in parentheses, joined by commas in that order, then a space and the uri when
     * hasShareableUri is true. For example title "Track 1", no artist, album "Book", year "2001"
     * gives "Track 1 (Book, 2001)". An untitled item falls back to its uri alone, and a null item
     * to an empty string, before the listening_to wrapper is applied.
     */
    private String formatTrackLabel(final AudioItem audioItem) {
        String string;
        if (audioItem != null) {
            string = audioItem.title;
            if (string != null && string.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three fields is non-empty,
                // so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String s = string + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s = s + year;
                    }
                    string = s + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (string.length() > 0) {
                        string += " ";
                    }
                    string = string + audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
                else {
                    string = "";
                }
            }
        }
        else {
            string = "";
        }
        return this.getString(R.string.listening_to, new Object[] { string });
    }

    /**
     * Second step of setting a track as a system sound: records the request, then needs
     * WRITE_EXTERNAL_STORAGE. If it is missing, the system is asked, after a rationale dialog when
     * the platform wants one, and onRequestPermissionsResult finishes with the same request code.
     * If it is granted already, the track is set at once and the pending state is cleared. Request
     * codes 1, 2 and 3 map to sound types 1, 2 and 4.
     */
    private void requestStorageThenSet(final int pendingRequestCode, final int n) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = n;
        // checkSelfPermission returns 0 for PERMISSION_GRANTED, so any other value means the
        // permission is still missing.
        if (ContextCompat.checkSelfPermission((Context)this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            case -2: {
                                Audio220292.this.pendingRequestCode = -1;
                                Audio220292.this.pendingRequestType = -1;
                                break;
                            }
                            case -1: {
                                // Uses the stored pendingRequestCode as the request code so the
                                // result callback can tell which sound type was wanted.
                                ActivityCompat.requestPermissions(Audio220292.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio220292.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio220292.this.pendingRequestCode = -1;
                                Audio220292.this.pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio220292.this.pendingRequestCode = -1;
                        Audio220292.this.pendingRequestType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Code 3 (alarm) becomes type 4 because TYPE_ALARM is 4 while the menu groups run 1,
            // 2, 3.
            switch (pendingRequestCode) {
                case 1: {
                    this.setItemAsSound(n, 1);
                    break;
                }
                case 2: {
                    this.setItemAsSound(n, 2);
                    break;
                }
                case 3: {
                    this.setItemAsSound(n, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the maximum
     * acceptable age in milliseconds; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(final long n) {
        final Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.action.LOAD", null, (Context)this, Audio220292_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio220292_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Result callback of the track info tasks. The task and pending item are cleared first so the
     * progress dialog will not start another fetch, and the dialog work is posted to the
     * main-thread handler. The progress dialog is removed, the fields for dialog 2 are filled and
     * it is shown. With metadata, the title gains the song title after a blank line, and the
     * stream section lists status, current and unique listeners, peak, maximum and bitrate on
     * separate lines.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds and
                    // prepares a fresh progress dialog.
                    Audio220292.this.removeDialog(3);
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio220292.this.trackInfoTitle = audioItem.title;
                        Audio220292.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String property = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            Audio220292.this.trackInfoTitle = audioItem.title + property + property + trackMetadata.getSongTitle();
                        }
                        else {
                            Audio220292.this.trackInfoTitle = audioItem.title;
                        }
                        Audio220292.this.trackInfoShoutcast = ((trackMetadata.status != 0) ? Audio220292.this.getString(R.string.metadata_status_online) : Audio220292.this.getString(R.string.metadata_status_offline)) + property + Audio220292.this.getString(R.string.metadata_current_listeners, new Object[] { trackMetadata.currentListeners, trackMetadata.uniqueListeners }) + property + Audio220292.this.getString(R.string.metadata_peak_listeners, new Object[] { trackMetadata.peakListeners }) + property + Audio220292.this.getString(R.string.metadata_max_listeners, new Object[] { trackMetadata.maxListeners }) + property + Audio220292.this.getString(R.string.metadata_bitrate, new Object[] { trackMetadata.bitrate });
                    }
                    // Artist, album and year are always blanked here, so their sections stay
                    // hidden in dialogs opened through this path.
                    Audio220292.this.trackInfoArtist = "";
                    Audio220292.this.trackInfoAlbum = "";
                    Audio220292.this.trackInfoYear = "";
                    Audio220292.this.trackInfoDescription = audioItem.description;
                    // A new info dialog starts scrolled to the top; only a restored dialog reuses
                    // a saved offset.
                    Audio220292.this.trackInfoScrollY = 0;
                    Audio220292.this.showingTrackInfo = true;
                    Audio220292.this.showDialog(2);
                    // A live stream that returned no metadata is remembered by uri, so asking for
                    // its info again goes straight to the empty dialog in onPrepareDialog.
                    if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && audioItem.type.isLiveStream()) {
                        Audio220292.this.lastErrorHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both playlists, repaints the indicator, persists the mode and
     * optionally toasts. The local playlist is reshuffled whenever SHUFFLE is chosen. The
     * service's playlist is reshuffled only when there is no local playlist or hasSameOrder
     * reports that its order differs, so a service playlist already matching the local order is
     * not shuffled a second time.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Stored by enum name with commit, which writes synchronously, in the preferences file
        // shared with getShuffleMode and getRepeatMode.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu selections pass null, so only the toggle button shows a toast.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, repaints the indicator, persists
     * the mode under "REPEAT_MODE" and optionally toasts; either target may be missing and is then
     * skipped.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Looks the time label up lazily and ignores the call when the layout has no such view.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText((CharSequence)text);
        }
    }

    /**
     * Writing system settings needs a runtime grant only from API 23; older versions always return
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite((Context)this);
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is not PHONE_TYPE_NONE
     * (0); a device without a phone radio returns false, which hides the ringtone entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache
     * service's path for that uri exists.
     */
    private boolean isCacheFilePresent(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText((CharSequence)text);
        }
    }

    /**
     * Persists the first fully visible row, or 0 when none is fully visible, plus the player state
     * name and current index into the activity's private preferences; setupList scrolls back to
     * listIndex. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The playlist object goes through the manager's static slot because the SAVE intent only
     * carries the file name; the manager's PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.action.SAVE", null, (Context)this, Audio220292_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio220292_playlist.json");
        Audio220292_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The stored preference wins and defaults to SEQUENTIAL; valueOf throws
     * IllegalArgumentException for an unknown stored name. The fallbacks below are only reached
     * when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Despite the name, true whenever the bound service holds a playlist that isSameAs the local
     * one, whether it is playing, paused or stopped; most controls and every AudioServiceReceiver
     * branch depend on it.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Starts the refresh progress on the menu item when it exists; otherwise the request is
     * remembered and onCreateOptionsMenu starts it once the item is found.
     */
    void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.g.b(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request so a later menu creation does not start the spinner.
     */
    void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.g.a(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the seek bar state from the service. The view is looked up on every call because
     * onStop drops the reference. The bar is enabled only when the service holds this playlist;
     * for a prepared track it takes the duration as maximum, shows position and total, and starts
     * progressUpdater while playing. An unprepared track just resets progress. The listener and
     * button visibility are set each time this branch runs.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A null title reference means playTrack or onStop reset it, so the service's
                    // now-playing text is shown again.
                    if (this.trackTitleText == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist when
                // the change arrives; programmatic progress updates from the receivers and the
                // updater pass fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        if (b && Audio220292.this.audioService != null) {
                            if (Audio220292.this.isPlaylistPlaying()) {
                                Audio220292.this.audioService.seekTo(n);
                            }
                            Audio220292.this.setCurrentTimeText(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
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
     * Exactly one of play and pause is visible: pause (VISIBLE 0) only when the caller reports
     * playing and the service holds this playlist, otherwise play, with the other GONE (8).
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last stream recorded without metadata.
     */
    private boolean isNewErrorHtml(final String s) {
        return s != null && !s.equals(this.lastErrorHtml);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the current track.
     * Callers assign it to this.playlist first, so both names refer to the same object here. A
     * service playlist equal to it keeps its index; one that is not the same playlist makes the
     * method return without a hand-over. Otherwise the service's index is kept when it still
     * points at the service's current item, else the item is searched in the new list by identity
     * and then by uri.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, if the service reports index -1 but its current item sits at
                    // position 6 of the expanded list, indexOf finds 6 and that becomes the new
                    // current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the new playlist even when the service
                // playlist was already equal.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service had no playlist or the checks above passed.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Shows the current playlist in the list: the adapter is created on first use and later just
     * handed the new playlist. It then scrolls to the row saved by savePlaylistState and, if a
     * start is pending, plays track 0 when the service is stopped, or paused on a different
     * playlist.
     */
    void setupList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio220292));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // listIndex comes from the same private preferences savePlaylistState writes,
            // defaulting to the first row.
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * The same click listener is passed twice, so each caller's listener tells the buttons apart
     * by the which argument, -1 and -2, and treats anything else as a refusal.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this).b(s).a(onClickListener).b(onClickListener).a(onCancelListener).b().show();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", 0);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)text);
                this.toast.show();
            }
        }
    }

    /**
     * First step for sound settings on API 23 and up: after a confirm dialog, opens the system
     * screen that grants this package write-settings access, with request code 50.
     * onActivityResult then continues with requestStorageThenSet using the stored code and index.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int n) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = n;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -2: {
                        Audio220292.this.pendingRequestCode = -1;
                        Audio220292.this.pendingRequestType = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        Audio220292.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio220292.this.pendingRequestCode = -1;
                        Audio220292.this.pendingRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio220292.this.pendingRequestCode = -1;
                Audio220292.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Starts track n: moves the playlist cursor, checks the row through the adapter, hands the
     * playlist to the service without auto play and sends the play action with TRACK_INDEX. If the
     * service is not bound yet, the same intent is used to bind and onServiceConnected refreshes
     * the bar; otherwise the bar is refreshed now. Without a service only the cursor moves.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        // Needs recyclerView, which onCreate always assigns before any caller can run.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(n) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar show the service's now-playing
            // text for the new track.
            this.trackTitleText = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Remembers the text in statusText even when the title view is missing, so it can be saved and
     * restored.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText((CharSequence)statusText);
        }
    }

    /**
     * Sends the track at index n to SetRingtoneService as sound type n2 (1 ringtone, 2
     * notification, 4 alarm). External storage must be mounted, a playlist and a valid item must
     * exist, live streams are refused, and a ringtone is refused on devices without telephony
     * while notification and alarm sounds are still allowed. Every refusal shows a long toast
     * instead.
     */
    private void setItemAsSound(final int n, final int n2) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(n2) }), 1).show();
        }
        else {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(n2) }), 1).show();
                    }
                    else if (this.hasTelephony() || n2 != 1) {
                        // The service receives the item, the playlist's asset folder and the type;
                        // its outcome arrives as a broadcast to SetRingtoneReceiver.
                        final Intent intent = new Intent((Context)this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText((Context)this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
            }
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four parallel track resource arrays
     * and save it afterwards. An empty named playlist with the stored modes is placed in the
     * manager's static slot first, since the intent carries only resource ids and the file name.
     * The reply is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, both of which stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio220292_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder((Context)this);
        playlistBuilder.name = "Audio220292/playlist_698220_495624_220292";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio220292_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220292_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220292_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220292_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220292_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio220292_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Sets up the controls and list, restores dialog and menu state, and obtains the playlist.
     * When the manager is not already busy, an expandable playlist is loaded from the saved file
     * and anything else is built directly from resources and shown. While a load or expansion is
     * already running, its broadcast will deliver the playlist, so nothing new is started.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio220292_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // setInflatedId(-1) is View.NO_ID, so the inflated controls keep the id from their own
            // layout, which applyThemeColors and onToolbarSwatchReady look up.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when row contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeUtils.resolve(this);
        }
        // True when a track info dialog was showing or being fetched before recreation.
        boolean b = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the uri of the last stream without metadata so its info is not fetched
            // again after recreation.
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                b = true;
            }
            else {
                b = this.showingTrackInfo;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Set false after the bundle is read so a restored activity never auto-starts playback.
        this.refreshPending = false;
        if (!Audio220292_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio220292_track_types, R.array.Audio220292_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A pending or visible info dialog passes 0 as the maximum age, otherwise
                // 86,400,000 ms (24 hours); the manager decides what either age means for the
                // saved file.
                this.startPlaylistLoad(b ? 0L : 86400000L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder((Context)this);
                playlistBuilder.name = "Audio220292/playlist_698220_495624_220292";
                final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks((Context)this, R.array.Audio220292_track_files, R.array.Audio220292_track_titles, R.array.Audio220292_track_descriptions, R.array.Audio220292_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.setupList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; a recreated activity keeps the restored
                // values while the manager works.
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio220292_track_types, R.array.Audio220292_track_files));
            }
            if (Audio220292_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Applied last, after the controls stub has been inflated, so the found views receive the
        // colors.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in a custom view, 3 is the indeterminate
     * progress shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog dialog;
        switch (n) {
            case 2: {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a()
                        .a(this.trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio220292.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio220292.this.showingTrackInfo = false;
                    }
                }).b();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog((Context)this);
                dialog = progressDialog;
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running fetch and removes the
                // dialog so it is rebuilt next time; a cancel with no task leaves everything as it
                // is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio220292.this.trackInfoTask != null) {
                            Audio220292.this.trackInfoTask.cancel(true);
                            Audio220292.this.trackInfoTask = null;
                            Audio220292.this.pendingTrackItem = null;
                            Audio220292.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the managed dialogs each time they are shown. For 2, every section (heading, divider
     * line and text) is VISIBLE (0) only when its value is non-empty and GONE (8) otherwise, and
     * an empty title falls back to track_has_no_title. For 3, the fetch matching the pending item
     * is started here, so showDialog(3) both displays the progress and launches the work.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText((CharSequence)this.trackInfoTitle);
                    }
                    else {
                        textView.setText((CharSequence)this.getString(R.string.track_has_no_title));
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence)this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText((CharSequence)this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText((CharSequence)this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText((CharSequence)this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText((CharSequence)this.trackInfoDescription);
                        textView6.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out;
                            // scrolling earlier would have no content height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio220292.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        }
        else if (n == 3) {
            // Picks the metadata source: a live stream is queried by uri unless it matches the
            // stream last seen without metadata; an asset is read from the app's assets; any other
            // item is read from its uri as a file path.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    if (this.isNewErrorHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final TrackInfoTask.Listener onTrackInfoFetchedListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final TrackMetadata metadata) {
                                Audio220292.this.showTrackInfo(pendingTrackItem, metadata);
                            }
                        };
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(onTrackInfoFetchedListener);
                        this.trackInfoTask = metadataFetchTask;
                        // The listener calls showTrackInfo, which posts back to the handler, so
                        // the task may deliver its result from any thread.
                        metadataFetchTask.execute(new String[] { pendingTrackItem.uri });
                    }
                    else {
                        // For a stream already known to return nothing, the empty result is shown
                        // at once without a network request.
                        this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    final TrackInfoTask.Listener onTrackInfoFetchedListener2 = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final TrackMetadata metadata) {
                            Audio220292.this.showTrackInfo(pendingTrackItem, metadata);
                        }
                    };
                    if (pendingTrackItem.isAsset()) {
                        final AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(onTrackInfoFetchedListener2);
                        this.trackInfoTask = assetTrackInfoTask;
                        try {
                            final String uri = pendingTrackItem.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, otherwise the bare uri; for example folder "audio" and uri
                            // "t1.mp3" open "audio/t1.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio220292.this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(onTrackInfoFetchedListener2);
                        this.trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(new String[] { pendingTrackItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio220292.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Inflates the list menu, pins share as an always-shown action (2) with its icon, and keeps
     * the refresh item only for expandable playlists, starting a deferred spinner now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Binds the audio service with auto-create (flag 1) unless a bind is already bound or
     * requested, binds the cache service, and registers the three receivers, which onStop
     * unregisters and nulls. updateSeekBar runs before onServiceConnected, so the bar may show as
     * disabled until the connection refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, (Context)this, AudioService.class);
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.cacheBound) {
            // bindService reports whether the bind was accepted; the connection callback arrives
            // later and sets the flag again.
            this.cacheBound = this.bindService(new Intent((Context)this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // The audio service broadcasts are matched by action plus the DEFAULT category that
            // the filter requires.
            final IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateSeekBar();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the superclass installs, and which onCreate searches for the
        // player and list views.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio220292_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio220292.parentChecker.isReachable((Context)this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return from the write-settings screen (code 50): with the grant now present, the flow
     * continues to the storage permission step with the stored request; without it, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.requestStorageThenSet(this.pendingRequestCode, this.pendingRequestType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands the playlist to the service and plays its current index,
     * or 0 without a playlist; pause and stop send those actions; shuffle toggles and repeat
     * cycles the stored modes. Previous and next go to the service when it holds this playlist;
     * otherwise they only move the local cursor and redraw the list, without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
                    // PLAYER_TYPE 0 is sent with play, the same value onStart uses when binding.
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, (Context)this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, (Context)this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle order is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with
                // its own toast.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * A negative position, such as the -1 a list reports for a row that is no longer bound, is
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventKey();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for row n. Each entry's item id is the playlist index n and its
     * group id selects the action in onContextItemSelected: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. An out-of-range index produces no entries. The
     * ringtone entry needs telephony as well as its flag.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle((CharSequence)item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, using the item id as the playlist index. An
     * item id of -1 or an unknown group goes to the superclass; every handled group returns true
     * even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // Sound settings need write-settings access first and storage second; when
                        // write access is already present the flow starts at the storage step.
                        if (this.canWriteSettings()) {
                            this.requestStorageThenSet(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageThenSet(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageThenSet(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Shares the row's formatted "listening to" text as plain text through the system
                // chooser; with no playlist or item a long toast is shown instead.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String formatTrackLabel = this.formatTrackLabel(item);
                                final String string = formatTrackLabel.length() == 0
                                        ? this.getString(R.string.listening_to, new Object[] { ThemeUtils.getAppName((Context)this, this.accentColor) })
                                        : formatTrackLabel;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", string);
                            }
                            else {
                                Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, 1).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; its onPrepareDialog then starts
                // the fetch for pendingTrackItem.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a cacheable, non-live item, with auto play for 11 and
                // without for 12; a bound cache service is called directly, otherwise the request
                // goes to the cache service as a DOWNLOAD intent.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            }
                            else {
                                final Intent intent2 = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                                intent2.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                this.startService(intent2);
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                            }
                            else {
                                final Intent intent3 = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                                intent3.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                this.startService(intent3);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it the choice has
                // no effect.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the row's track.
                case 14: {
                    this.playTrack(itemId);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service holds.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                    }
                    break;
                }
                // Resets the row's playback position to 0: the current track of the service's
                // playlist is also seeked to the start, and the stored cache position is reset
                // when the cache service is bound. The list is redrawn only when something was
                // reset.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemPosition(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly or through a DELETE intent to the cache
                // service.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.uri);
                            }
                            else {
                                final Intent intent4 = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                                this.startService(intent4);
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
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Handles the toolbar menu; the share, stop, refresh, repeat and go-to entries are consumed,
     * while shuffle entries and unknown ids also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String trackLabel = "";
                // With a prepared service, the share text uses its now-playing text, skipping the
                // no_track placeholder, plus the current item's uri when shareable, even if the
                // service holds another playlist. Otherwise the local playlist's current item is
                // formatted, and an empty result falls back to the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackLabel = this.formatTrackLabel(this.playlist.getCurrentItem());
                }
                final String shareText = trackLabel.length() == 0
                        ? this.getString(R.string.listening_to, new Object[] { ThemeUtils.getAppName((Context)this, this.accentColor) })
                        : trackLabel;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The scroll position is saved before expanding so setupList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // handled stays false for shuffle entries, so the superclass also sees them after the
            // mode is set.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat entries are only applied while a playlist exists; otherwise they fall through
            // to the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Scrolls the list to the current index, or tells the user there is none.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText((Context)this, R.string.no_current_track, 1).show();
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus so they match the stored modes
     * each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step of the storage permission request: a grant (result 0) for code 1, 2 or 3 sets the
     * stored track as ringtone (1), notification sound (2) or alarm sound (4). A denial or an
     * empty result array, as when the request is interrupted, does nothing. The pending request is
     * cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setItemAsSound(this.pendingRequestType, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setItemAsSound(this.pendingRequestType, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setItemAsSound(this.pendingRequestType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list position and current track survive leaving the screen.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When an expandable playlist's manager last finished by expanding, the expansion runs again;
     * when it last finished by saving, the saved file is loaded with a 24-hour maximum age. Other
     * statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio220292_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the dialog and menu state that onCreate reads back. The dialog's scroll offset is read
     * from the live view only while the info dialog is showing; otherwise the key is not written
     * and restores as 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * n is the toolbar color, -1 when none was found, and colors the controls strip; n2 goes to
     * applyThemeColors, where -1 again means derive the accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n2);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is passing through a configuration change; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart in reverse concerns. An expandable playlist is saved unless the manager is
     * already saving or expanding it, the sync task is cancelled, and both services are unbound.
     * Receivers are unregistered and nulled so onStart registers them again. Cached views are
     * dropped so the next start looks them up again, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio220292_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        // bindRequested covers a bind whose connection never arrived, which still has to be
        // released.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setVisibility(0);
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleText = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch task is cancelled with interruption, so its result never reaches a destroyed
        // activity's dialogs.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive tint; SHUFFLE keeps the current
     * drawable and switches it to the accent tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS keeps the plain icon, and both use the
     * accent tint; OFF and anything else show the plain icon in the inactive tint. In the
     * ALL_TRACKS case the second SRC_IN filter replaces the first, so the icon ends up in
     * accentTint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor((Context)this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist is taken from the
     * manager's static slot, given the stored modes, synced with the service, shown, and handed to
     * the service when it was using the old local playlist. A playlist that could not be loaded
     * triggers an expansion from resources instead, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old local playlist before it is replaced: true when the
                // service holds no playlist or one that isSameAs the local list.
                final boolean serviceUsesPlaylist = !(Audio220292.this.audioService == null || (Audio220292.this.audioService.getPlaylist() != null && !Audio220292.this.audioService.getPlaylist().isSameAs(Audio220292.this.playlist)));
                final Playlist.RepeatMode repeatMode = Audio220292.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio220292.this.getShuffleMode();
                final Playlist currentPlaylist = Audio220292_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio220292.this.playlist = currentPlaylist;
                    // The stored preference modes override whatever modes the loaded file carried.
                    Audio220292.this.playlist.repeatMode = repeatMode;
                    Audio220292.this.playlist.shuffleMode = shuffleMode;
                    Audio220292.this.syncWithServicePlaylist(Audio220292.this.playlist);
                    Audio220292.this.setupList();
                    Audio220292.this.updateShuffleIndicator(Audio220292.this.getShuffleMode());
                    Audio220292.this.updateRepeatIndicator(Audio220292.this.getRepeatMode());
                    // Writes the adopted playlist back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    Audio220292.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Audio220292.this.audioService.setPlaylist(Audio220292.this.playlist);
                        Audio220292.this.audioService.startIndex = 0;
                    }
                    Audio220292.this.updateSeekBar();
                    // A service paused on this playlist gets the blinking time label right away.
                    if (Audio220292.this.audioService != null && Audio220292.this.isPlaylistPlaying() && Audio220292.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio220292.this.blinkController != null) {
                        Audio220292.this.blinkController.start();
                    }
                }
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio220292.this.expandPlaylist();
            }
            else {
                // Same adoption as for a loaded playlist but without saving, since the expansion
                // intent already asked the manager to save; the spinner stops whether or not a
                // playlist arrived.
                if ("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    final boolean serviceUsesPlaylist = !(Audio220292.this.audioService == null || (Audio220292.this.audioService.getPlaylist() != null && !Audio220292.this.audioService.getPlaylist().isSameAs(Audio220292.this.playlist)));
                    final Playlist.RepeatMode repeatMode2 = Audio220292.this.getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode2 = Audio220292.this.getShuffleMode();
                    final Playlist currentPlaylist2 = Audio220292_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylist2 != null) {
                        Audio220292.this.playlist = currentPlaylist2;
                        Audio220292.this.playlist.repeatMode = repeatMode2;
                        Audio220292.this.playlist.shuffleMode = shuffleMode2;
                        Audio220292.this.syncWithServicePlaylist(Audio220292.this.playlist);
                        Audio220292.this.setupList();
                        Audio220292.this.updateShuffleIndicator(Audio220292.this.getShuffleMode());
                        Audio220292.this.updateRepeatIndicator(Audio220292.this.getRepeatMode());
                        if (serviceUsesPlaylist) {
                            Audio220292.this.audioService.setPlaylist(Audio220292.this.playlist);
                            Audio220292.this.audioService.startIndex = 0;
                        }
                    }
                    Audio220292.this.stopRefreshSpinner();
                    return;
                }
                if ("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                // The STATUS extra is parsed with valueOf, so it must be a PlaylistStatus name;
                // only ERROR_EXPANDING changes anything, by stopping the spinner.
                if ("com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        final PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra);
                        switch (valueOf) {
                            case ERROR_EXPANDING: {
                                Audio220292.this.stopRefreshSpinner();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the player bar. Every broadcast is ignored
     * unless the bound service holds this playlist, so playback of another list leaves the bar
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio220292.this.isPlaylistPlaying()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState; Preparing, Playing
                    // and Stopped end any blink and leave the time visible, Paused starts it.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (Audio220292.this.audioService != null) {
                                Audio220292.this.setTrackTitle(Audio220292.this.audioService.getNowPlayingText());
                            }
                            Audio220292.this.updatePlayPauseButtons(true);
                            if (Audio220292.this.blinkController != null && Audio220292.this.currentTimeText != null) {
                                Audio220292.this.blinkController.stop();
                                Audio220292.this.currentTimeText.setVisibility(0);
                            }
                            if (Audio220292.this.seekBar != null) {
                                Audio220292.this.seekBar.setProgress(0);
                            }
                            // A new track starts from 0:00 before its first position update
                            // arrives.
                            Audio220292.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            if (Audio220292.this.seekBar == null) {
                                Audio220292.this.seekBar = (SeekBar)Audio220292.this.findViewById(R.id.seekbar);
                            }
                            if (Audio220292.this.seekBar != null) {
                                Audio220292.this.seekBar.setProgress(0);
                            }
                            Audio220292.this.setCurrentTimeText("0:00");
                            Audio220292.this.updatePlayPauseButtons(false);
                            if (Audio220292.this.blinkController != null && Audio220292.this.currentTimeText != null) {
                                Audio220292.this.blinkController.stop();
                                Audio220292.this.currentTimeText.setVisibility(0);
                            }
                            // The title is blanked after a stop unless it currently shows the
                            // no_track placeholder.
                            if (Audio220292.this.statusText != null && !Audio220292.this.statusText.equals(Audio220292.this.getString(R.string.no_track))) {
                                Audio220292.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // updateSeekBar restarts the once-per-second progress updater, which
                            // stopped rescheduling itself when playback paused.
                            Audio220292.this.updateSeekBar();
                            Audio220292.this.updatePlayPauseButtons(true);
                            if (Audio220292.this.blinkController != null && Audio220292.this.currentTimeText != null) {
                                Audio220292.this.blinkController.stop();
                                Audio220292.this.currentTimeText.setVisibility(0);
                            }
                            break;
                        }
                        case Paused: {
                            Audio220292.this.updatePlayPauseButtons(false);
                            if (Audio220292.this.blinkController != null) {
                                Audio220292.this.blinkController.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the list so the rows can reflect the new playback
                    // state.
                    final RecyclerView.Adapter adapter = Audio220292.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio220292.this.seekBar != null) {
                        // The seek position defaults to 0 when the extra is missing.
                        final int intExtra2 = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        Audio220292.this.seekBar.setProgress(intExtra2);
                        Audio220292.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                    }
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    String string;
                    // An empty text shows no_track. While the service is stopped and the title is
                    // not the placeholder, the title is blanked instead of updated; for example,
                    // with "Track 1" shown after a stop, a new text "Track 2" leaves an empty
                    // title.
                    if (stringExtra == null || stringExtra.length() == 0) {
                        string = Audio220292.this.getString(R.string.no_track);
                    }
                    else {
                        string = stringExtra;
                        if (Audio220292.this.audioService != null) {
                            string = stringExtra;
                            if (Audio220292.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                                string = stringExtra;
                                if (Audio220292.this.statusText != null) {
                                    final String statusText = Audio220292.this.statusText;
                                    final String string2 = Audio220292.this.getString(R.string.no_track);
                                    string = stringExtra;
                                    if (!statusText.equals(string2)) {
                                        string = "";
                                    }
                                }
                            }
                        }
                    }
                    Audio220292.this.setTrackTitle(string);
                }
                else {
                    // Track changes need no handling here; the STATE_CHANGED broadcast for the new
                    // track updates the bar.
                    if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                        final String stringExtra2 = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                        // Service errors replace the track title with the error message.
                        if (stringExtra2 != null) {
                            Audio220292.this.setTrackTitle(stringExtra2);
                        }
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and list the task reads and updates; set before
         * execute.
         */
        Audio220292 activity;

        /**
         * Returns true when any cache entry changed, so onPostExecute redraws the list. With the
         * audio service bound, each item's cached flag is cleared when storage is unavailable or
         * its file is missing, queued items are downloaded when auto download is on, and stale
         * PLAYING or STREAMING states become STOPPED. The service's current item then gets
         * STREAMING, PLAYING or PAUSED. Without the service only the cached flags are checked. The
         * loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean b;
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePolicy.isStorageAvailable();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        // With another playlist in the service, the empty item stands in for the
                        // current one, and samePlaylist is false anyway, so no row here counts as
                        // current.
                        currentItem = AudioItem.empty();
                    }
                    final int size = playlist.size();
                    b = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached && (!cacheEnabled || !this.activity.isCacheFilePresent(uri))) {
                                    this.activity.audioCacheService.setItemCached(uri, false);
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Starting a queued download does not set the change flag, since
                                // the entry's state is left to the cache service.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        b = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        b = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int size = playlist.size();
                    b = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).cached && (!cacheEnabled || !this.activity.isCacheFilePresent(uri))) {
                                this.activity.audioCacheService.setItemCached(uri, false);
                                b = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    final AudioCacheService service = this.activity.audioCacheService;
                }
                b = false;
            }
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for an uncancelled run that changed something and while the
         * activity still has its list view.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
