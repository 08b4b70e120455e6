/*
 * Shows one audio playlist in a RecyclerView, with a control bar for play, pause, previous, next,
 * shuffle, repeat and seeking, and drives a bound AudioService through start intents while
 * following it through broadcasts. The playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by Audio221677_PlaylistManager, whose results arrive in
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * receivers; onStop undoes each of these, so every start pairs with one stop. Shuffle and repeat
 * modes live in a named preferences file, while the scroll row lives in the activity's own
 * preferences. Row context menus set a track as a system sound after one or two permission steps,
 * share it, or show a track info dialog filled by background fetch tasks.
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
 * Serves as click listener for the control-bar buttons and as the playlist adapter's row-click and
 * row-context-menu callback, so every user action on the list or the bar ends up in a method of
 * this class.
 */
public class Audio221677 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The three REQUEST_*_SET codes are stored as pendingPermissionType and reused as the
     * runtime-permission request code, so onRequestPermissionsResult can tell by the code which
     * sound type to set; REQUEST_WRITE_SETTINGS instead marks the system write-settings screen's
     * result in onActivityResult.
     */
    private static final int REQUEST_RINGTONE_SET = 1;
    private static final int REQUEST_NOTIFICATION_SET = 2;
    private static final int REQUEST_ALARM_SET = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound types go to SetRingtoneService as its RINGTONE_TYPE extra and to getSoundTypeName for
     * error toasts; getSoundTypeName throws IllegalArgumentException for any value other than
     * these three.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Ids for the managed-dialog calls: showDialog creates a dialog through onCreateDialog once
     * and runs onPrepareDialog on every show, and removeDialog discards it so the next show builds
     * it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids: onContextItemSelected picks the action from the group id and reads
     * the playlist row from the item id, because onCreateItemContextMenu passes the row index as
     * each entry's item id.
     */
    private static final int GROUP_RINGTONES = 1;
    private static final int GROUP_NOTIFICATIONS = 2;
    private static final int GROUP_ALARMS = 3;
    private static final int GROUP_SHARES = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOADS = 11;
    private static final int GROUP_PREFETCH = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_RESUME_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESTART_TRACK = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which stores the list scroll row and player state.
     */
    private static final String Audio221677_PREFERENCE_FILENAME = "com.valneren.audiobible.holybible.hyby.AudioActivity";
    /**
     * File name sent to the playlist manager for load, save and expand requests, so all three act
     * on the same stored playlist.
     */
    private static final String Audio221677_PLAYLIST_FILENAME = "Audio221677_playlist.json";
    /**
     * Passed to requestCacheLoad once the cache service connects.
     */
    private static final String Audio221677_CACHE_FILENAME = "Audio221677_cache.dat";
    /**
     * Name given to every playlist this activity builds, both in onCreate and in expandPlaylist.
     */
    private static final String Audio221677_PLAYLIST_PATH = "Audio221677/playlist_698220_495624_221677";

    /**
     * PLAYER_STATE, LIST_INDEX and CURRENT_TRACK are written to the activity preferences by
     * savePlaylistPosition; the keys from SHOWING_TRACK_INFO to PLAYLIST_IS_EXPANDABLE are Bundle
     * keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /*
     * Track Info support:
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description; onSaveInstanceState captures it from the live
     * view and onPrepareDialog reapplies it after layout, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by showTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before DIALOG_GETTING_TRACK_INFO is shown, read by
     * onPrepareDialog to start the fetch, and cleared by showTrackInfo, by a failed asset open or
     * by cancelling the progress dialog.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from a metadata fetch's onError and compared against a track uri in
     * isDifferentFromLastHtml; when they match, onPrepareDialog skips the network fetch and shows
     * empty metadata at once.
     */
    volatile String lastBadHtml;

    /**
     * The activity's own playlist; it is replaced by the service's instance when the two are the
     * same list, and by the manager's current playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * Chooses how the playlist is obtained: true sends it through the playlist manager (load,
     * expand, save in onStop, reload in onRestart), false builds it directly from resource arrays.
     */
    private boolean playlistExpandable;
    private CacheLoader cacheLoader;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean scrollPending;
    private boolean retainingInstance;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, saved in the
     * instance state and compared with the no_track string to decide when to blank the title.
     */
    private String statusText;
    /**
     * Theme resolved once in onCreate; -1 means not yet resolved. It is used only to look up the
     * app name for share text.
     */
    int themeId = -1;
    /**
     * Remembers which sound type and which row to set while permission screens are showing; -1 in
     * either means nothing pending, and each outcome path (grant, denial, cancel, negative button)
     * resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Null when the menu has no refresh item or is not yet created; startRefreshAnimation then
     * sets startProgressWhenReady so onCreateOptionsMenu can start the animation later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true whenever the
     * playlist is expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; its buttons and cancel reset it, and
     * onCreate uses it to request a fresh playlist (max age 0).
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar; applyToolbarTheme overwrites both, and the shuffle and repeat
     * indicators switch between them by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * Background reconciliation of cache records, started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set only by onServiceConnected and cleared in onDestroy; onServiceDisconnected lowers
     * serviceBound but keeps this reference.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound and cacheServiceBound are true between connection and disconnect or onStop; the
     * two BindRequested flags stop onStart from calling bindService again while a bind is still
     * pending, and onStop unbinds when either flag of a pair is set.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested = false;
    private boolean serviceBindRequested = false;

    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Gate the context-menu entries and their handlers, and the share option in the options menu;
     * all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Toggled on each blink tick; the next tick shows the time when true and hides it when false.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * showTrackInfo and the track-info error paths rely on it to touch dialogs and views after a
     * background callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Reconciles this activity with the audio service on every connection: it refreshes the seek
     * bar, then hands over the local playlist if the service has none or an empty one, or adopts
     * the service's instance when it holds the same playlist, so the current index and state shown
     * come from the service. A service playing some other playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Connecting while the service is paused on this playlist resumes the blinking clock.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (Audio221677.this.playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no tracks gets our playlist without autoplay, so binding never
                // starts playback by itself.
                if (currentPlaylist == null || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(Audio221677.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist: the service's object replaces ours and the adapter is pointed
                    // at it, so both show one current index and one player state.
                    if (Audio221677.this.playlist.isSameAs(currentPlaylist)) {
                        Audio221677.this.playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A pending autoplay request from refreshList that could not run before the
                // service was bound is carried out here.
                if (scrollPending) {
                    playTrackAt(0);
                    scrollPending = false;
                }
            }
            // The indicators follow the saved preferences, not the service, so the bar shows the
            // user's last choice after reconnecting.
            updateShuffleIndicator(getSavedPlaylistMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is lowered; onStop still unbinds because serviceBindRequested stays
            // set.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is told to load its cache file, then a CacheSyncTask checks
     * its records against the playlist; the task receives the activity through a field rather than
     * a constructor.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestCacheLoad(Audio221677_CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio221677.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache service reference is kept, but the flag stops onStop from unbinding a
            // connection the system already dropped.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The controller runs this on each blink tick; starting with blinkOn false, the first
            // tick hides the time, the second shows it, and so on, so the label flashes while
            // playback is paused.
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
     * Moves the seek bar and time label once a second while the service reports playing; it
     * re-posts itself only while playing and only while seekBar is non-null, so a pause or onStop
     * (which nulls seekBar) ends the loop after at most one more run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (Audio221677.this.audioService != null) {
                boolean seekBarMovable = Audio221677.this.seekBar != null;

                if (seekBarMovable) {
                    int position = audioService.getPosition();
                    // The service reports -1 for an unknown position; the label then shows 0:00.
                    if (position != -1) {
                        Audio221677.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio221677.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (Audio221677.this.audioService.isPlaying()) {
                        Audio221677.this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(final int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONES, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(GROUP_NOTIFICATIONS, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GROUP_ALARMS, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(GROUP_SHARES, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {

                case GROUP_RINGTONES:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound is a two-stage check: the system write-settings grant
                        // first, then external-storage permission inside setAsWithPermission; when
                        // write-settings is missing, that screen comes first and onActivityResult
                        // resumes with the stored type and row.
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_RINGTONE_SET, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_SET, position);
                        }
                    }
                    break;

                case GROUP_NOTIFICATIONS:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_NOTIFICATION_SET, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SET, position);
                        }
                    }
                    break;

                case GROUP_ALARMS:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_ALARM_SET, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SET, position);
                        }
                    }
                    break;

                case GROUP_SHARES:
                    if (shareMenuEnabled) {
                        // Share text comes from the row's item; if it is empty, the app name from
                        // the theme is shared instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String text = getListeningToText(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only the item is stored here; onPrepareDialog for DIALOG_GETTING_TRACK_INFO
                // picks it up and starts the fetch, so pendingTrack must be set before showDialog.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingTrack = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads only downloadable, non-live items; the bound cache service is called
                // directly when connected, otherwise a DOWNLOAD intent starts it, and the last
                // argument true matches the AUTOPLAY extra true.
                case GROUP_DOWNLOADS:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same route as a download but with autoplay false, both in the direct call's last
                // argument and in the AUTOPLAY extra.
                case GROUP_PREFETCH:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing is sent.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case GROUP_PLAY_TRACK:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_RESUME_TRACK:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pausing applies only when the service is playing this playlist and the chosen
                // row is its current track; otherwise the entry does nothing.
                case GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio221677.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio221677.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Restarts a track's stored position at 0: a seek when it is the service's current
                // track, and a position reset in the cache when the cache service is bound; either
                // one triggers a list redraw so the row shows the new state.
                case GROUP_RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean playing = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getItemUri(position), 0);
                            playing = true;
                        }
                        if (playing) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its localized name for the error toasts in setAsSound; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio221677_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch profile of -1 means no swatch color, so the control bar keeps its background; the
     * tinting below runs in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchProfile, int actionBarColor) {
        if (swatchProfile != -1) {
            toolbarColor = swatchProfile;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(actionBarColor);
    }

    /**
     * Builds share text: the title, then artist, album and year in brackets when present, then the
     * uri when shareable, all placed into the listening_to string. For example a title "Psalm 1"
     * with artist "A" and year "1999" but no album gives "Psalm 1 (A, 1999)". Without a title the
     * raw uri alone is used, with no brackets and no second uri; a null item passes an empty
     * string.
     */
    private String getListeningToText(AudioItem item) {
        String listeningToText = "";
        if (item != null) {
            listeningToText = item.title;
            if (listeningToText == null || listeningToText.length() <= 0) {
                listeningToText = "";
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    listeningToText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    listeningToText = listeningToText + " (";
                    if (haveArtist) {
                        listeningToText = listeningToText + artist;
                        if (haveAlbum) {
                            listeningToText = listeningToText + ", " + album;
                        }
                        if (haveYear) {
                            listeningToText = listeningToText + ", " + year;
                        }
                    } else if (haveAlbum) {
                        listeningToText = listeningToText + album;
                        if (haveYear) {
                            listeningToText = listeningToText + ", " + year;
                        }
                    } else if (haveYear) {
                        listeningToText = listeningToText + year;
                    }
                    listeningToText = listeningToText + ")";
                }
                if (item.hasShareableUri()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += item.uri;
                }
            }
        }
        String msg = getString(R.string.listening_to, listeningToText);
        return msg;
    }

    /**
     * Stores the request, then asks for external-storage permission when missing (explaining first
     * when the system advises it) and lets onRequestPermissionsResult finish the job; when already
     * granted it sets the sound at once and clears the pending request.
     */
    private void setAsWithPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = position;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type, not the requestCode argument, becomes the
                                // request code, so the result still maps to the right sound type
                                // when the dialog answer comes later.
                                ActivityCompat.requestPermissions(Audio221677.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(message, l, cl);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // storage permission is granted
            switch (requestCode) {
                case REQUEST_RINGTONE_SET:
                    setAsSound(position, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SET:
                    setAsSound(position, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SET:
                    setAsSound(position, SOUND_TYPE_ALARM);
                    break;
            }

            // Cleared because the action already ran; onActivityResult relies on -1 here to avoid
            // repeating it.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Checks in this order: storage mounted, playlist present, valid row, not a live stream, and
     * telephony for a ringtone; each failure shows a toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int type) {
        String externalState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With -1 the active tint is the toolbar theme's text color, otherwise the given color; the
     * inactive tint starts equal to the active one and is replaced by the theme's inactive variant
     * when a toolbar theme exists. Transport buttons, title and times get the active tint, while
     * shuffle and repeat start inactive until their update methods recolor them by mode.
     */
    private void applyToolbarTheme(int actionBarColor) {

        if (actionBarColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                android.content.res.Resources.Theme context = ThemeUtils.obtainTheme(this, resId);
                activeColor = ThemeUtils.getTextColor(context);
            }
        } else {
            activeColor = actionBarColor;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            android.content.res.Resources.Theme context = ThemeUtils.obtainTheme(this, resId);
            inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio221677_activity_title);
        // The stub is replaced by the music_controls layout; NO_ID leaves the inflated view's own
        // id in place, and a null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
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
        // The list's size does not depend on its contents, so adapter changes need no full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeUtils.resolve(this);
        }

        boolean hasTrackInfoProgress = false;
        // A track info fetch that was pending or a dialog that was showing before recreation marks
        // hasTrackInfoProgress, which changes the max age used for loading below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            hasTrackInfoProgress = pendingTrack != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        scrollPending = false;
        // When the manager is already loading, no second load is started; the result arrives
        // through PlaylistManagerReceiver once onStart registers it.
        boolean loading = Audio221677_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio221677_track_types,
                    R.array.Audio221677_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while track info was in progress and 86,400,000 ms (one day)
                // otherwise, passed unchanged to the manager's load request.
                long maxAge = ((showingTrackInfo || hasTrackInfoProgress) ? 0L
                        : 86400000L);
                loadPlaylist(maxAge);

            } else {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with the saved shuffle and repeat modes, and shown immediately with refreshList.
                Playlist.PlaylistBuilder pathBuilder = new Playlist.PlaylistBuilder(this);
                pathBuilder.name = Audio221677_PLAYLIST_PATH;
                Playlist.PlaylistBuilder builder = pathBuilder
                        .addTracks(this, R.array.Audio221677_track_files,
                                R.array.Audio221677_track_titles,
                                R.array.Audio221677_track_descriptions,
                                R.array.Audio221677_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedPlaylistMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a load the expandable flag is computed again; on recreation
            // the restored value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio221677_track_types,
                        R.array.Audio221677_track_files);
            }
            boolean expanding = Audio221677_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setAsWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Stores the request and asks the user; the positive answer opens the system write-settings
     * screen for this package, whose result comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS, and any other answer or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(message, l, cl);
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so it is treated as
     * held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task, cancelling only closes the dialog, leaving pendingTrack as
                        // it was.
                        if (Audio221677.this.trackInfoTask != null) {
                            Audio221677.this.trackInfoTask.cancel(true);
                            Audio221677.this.trackInfoTask = null;
                            Audio221677.this.pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a dialogBuilder = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Audio221677.this.showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio221677.this.showingTrackInfo = false;
                            }
                        })
                ;
                dialog = dialogBuilder.b();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, shoutcast and description each follow the same rule: a
                // non-empty value shows heading, line and text, and an empty or null one hides all
                // three.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out; scrolling
                        // before layout would have no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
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
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three fetch routes: a live stream uses MetadataFetchTask unless its uri equals
            // lastBadHtml, in which case empty metadata is shown at once; an asset opens a file
            // descriptor for AssetTrackInfoTask; anything else passes the uri to
            // FileTrackInfoTask. Every route ends in showTrackInfo.
            if (pendingTrack != null) {
                final AudioItem thisTrack = pendingTrack;
                if (pendingTrack.type.isLiveStream()) {
                    if (!isDifferentFromLastHtml(thisTrack.uri)) {
                        showTrackInfo(thisTrack, TrackMetadata.empty());
                    } else {
                        pendingTrack = thisTrack;
                        MetadataFetchTask.AudioListener listener =
                                new MetadataFetchTask.AudioListener() {
                                    @Override
                                    public void onMetadata(TrackMetadata result) {
                                        // A failed fetch stores the html it received.
                                        showTrackInfo(thisTrack, result);
                                    }

                                    public void metadataUnavailable() {
                                        showTrackInfo(thisTrack, TrackMetadata.empty());
                                    }

                                    // The error html is remembered so a later request for the same
                                    // stream can skip the fetch.
                                    @Override
                                    public void onError(String html, int code) {
                                        lastBadHtml = html;
                                        showTrackInfo(thisTrack, TrackMetadata.empty());
                                    }
                                };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{thisTrack.uri});
                    }
                } else {
                    pendingTrack = thisTrack;
                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata result) {
                                    showTrackInfo(thisTrack, result);
                                }

                                public void trackInfoUnavailable() {
                                    showTrackInfo(thisTrack, TrackMetadata.empty());
                                }
                            };

                    // The playlist folder, when set, prefixes the asset name; folder "audio" and
                    // uri "a.mp3" open "audio/a.mp3".
                    if (thisTrack.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = thisTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_could_not_get_file_for_track_info,
                                                thisTrack.title));
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{thisTrack.uri});
                    }
                }
            } else {
                // Without a pending track there is nothing to fetch, so the dialog is removed and
                // an error toast shown, again through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the UI thread because the
     * listeners may call from a background task. Real metadata (any result other than the
     * TrackMetadata.empty() instance) adds the song title after two line separators, as in
     * "Track\n\nSong", and builds the server status lines; artist, album and year are always
     * emptied, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem thisTrack, final TrackMetadata result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String line = System.getProperty("line.separator");
                    if (result != null && result != TrackMetadata.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = thisTrack.title + line + line + result.getSongTitle();
                        } else {
                            trackInfoTitle = thisTrack.title;
                        }
                        // A non-zero status reads as online, zero as offline; the listener counts
                        // and bitrate follow on their own lines.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + line +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + line +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + line +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = thisTrack.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = thisTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio221677.this.showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(thisTrack.uri);
                }
            });
        }
    }

    /**
     * A null path gives false; otherwise the result is true unless the path equals lastBadHtml, so
     * a null lastBadHtml always gives true.
     */
    private boolean isDifferentFromLastHtml(String path) {
        if (path != null) {
            return !path.equals(lastBadHtml);
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent getIntent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null,
                    Audio221677.this, AudioService.class);
            // Player type 0 is sent with the start intent; the same value is sent by the play
            // button.
            getIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(getIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, now-playing text, position, track change and error broadcasts from the
        // audio service all go to AudioServiceReceiver.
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
            // Success and error broadcasts from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects as well, so the seek bar starts disabled until
        // onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        boolean saving = Audio221677_PlaylistManager.isSaving(this);
        if (playlistExpandable && !saving) {
            savePlaylist();
        }

        // Cancelling stops the sync loop at its next isCancelled check and makes onPostExecute
        // skip the list redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        // Unbinding happens when connected or when a bind was requested. Both flags reset so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar ends the progress loop, and nulling trackTitleView makes the next
        // updateSeekBar fill in the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so no listener tries to show a dialog on a destroyed activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedPlaylistMode();
                int itemResId;
                itemResId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemResId;
                switch (mode) {
                    case OFF:
                        itemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemResId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id;
        boolean handled = false;
        Intent intent;

        id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // A prepared service supplies the now-playing text (skipped when it is the
                // no_track string) plus the current uri when shareable; otherwise the local
                // playlist's current item is used, and an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }

                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        text = getListeningToText(item1);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolls to the current track; a playlist with no current index (-1) only
                    // shows a toast.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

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

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            Audio221677.this, audioService.getClass());
                    // With no playlist the play intent asks for index 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio221677.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio221677.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            Audio221677.this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            Audio221677.this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getSavedPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; exactly one of
     * the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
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
     * SHUFFLE only recolors, keeping whatever drawable the button has; SEQUENTIAL and any other
     * value reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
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
     * Looks up the seek bar on each call and enables it only when the service holds this playlist.
     * For a prepared track it sets the maximum to the duration, fills title, position and total
     * time (showing 0:00 when either is -1), and starts the once-a-second updater while playing;
     * user drags seek the service and update the label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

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

                // The play/pause buttons are synced only on this enabled path.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text is saved and can be restored
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Moves the playlist to the row, takes the item from the adapter, and sends the service a play
     * action with that index; the title view is released so updateSeekBar fills in the new title.
     * If the service is not bound yet, the same play intent is used to bind, and
     * onServiceConnected refreshes the bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio221677.this, audioService.getClass());

            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaylistPosition (0 if none). A pending autoplay starts track 0 only when the
     * service is stopped, or paused on a different playlist, so a paused track of this playlist is
     * never replaced.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio221677));

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (scrollPending && playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
                scrollPending = false;
            }
        }
    }

    /**
     * The manager is asked for the saved playlist no older than maxAge; its answer arrives as a
     * LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.action.LOAD",
                null, this, Audio221677_PlaylistManager.class);
        loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", Audio221677_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Hands the manager a fresh playlist carrying the name and saved modes through
     * setCurrentPlaylist before sending the EXPAND intent with the four resource array ids, asking
     * it to save afterwards; the refresh animation runs until EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio221677_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = Audio221677_PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio221677_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221677_track_files);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221677_track_titles);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221677_track_descriptions);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221677_track_types);

        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", Audio221677_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Without a menu item the request is only remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts it later.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the player state and
     * current track; commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }
        }
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.action.SAVE",
                null, this, Audio221677_PlaylistManager.class);
        saveIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                Audio221677_PLAYLIST_FILENAME);
        Audio221677_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * every control path uses it to decide if the service or the local playlist should act.
     */
    private boolean isPlayingPlaylist() {
        boolean playlistsMatch = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return playlistsMatch;
    }

    /**
     * Shows a message with the given listener and cancel listener; the permission listeners tell
     * the buttons apart by their which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.c.a dialogBuilder = new android.support.v7.app.c.a(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener);
        Dialog dialog = dialogBuilder.b();
        dialog.show();
    }

    /**
     * Sets the mode on the local playlist and reshuffles it for SHUFFLE; the service's playlist
     * gets the same mode but is reshuffled only if its order differs from the local one, so one
     * shared playlist object is not shuffled twice. The mode is then shown, saved and announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameAsLocal = playlist != null && serviceList.hasSameOrder(playlist);
                if (!sameAsLocal) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(Audio221677_PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads the saved name, defaulting to SEQUENTIAL; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(Audio221677_PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Applies the mode to the service and the local playlist, updates the indicator, saves the
     * name, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(Audio221677_PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads the saved name, defaulting to OFF; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(Audio221677_PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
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
     * Every broadcast is ignored unless the service holds this playlist, so another playlist's
     * playback never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // Preparing shows the new title and the pause button and resets the time;
                    // Stopped resets the bar and clears a real title; Playing restarts the
                    // seek-bar loop through updateSeekBar; Paused starts the blink.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Redrawn after every state change so the rows' play indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position broadcast moves the bar and label directly, defaulting to 0
                    // when the extra is missing.
                    SeekBar seekbar = seekBar;
                    if (seekbar != null) {
                        int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekbar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string; while the service is stopped a
                    // real title is replaced by an empty one, matching the Stopped branch above.
                    String nowPlayingText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the track title.
                    String error = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background to bring the cache service's records in line with
     * reality: cached items whose file is gone, or every cached item when storage is unavailable,
     * lose their cached flag; queued items are downloaded when auto-download is on; PLAYING or
     * STREAMING marks on anything but the service's current track become STOPPED; the current
     * track gets the service's live state. It returns true if any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio221677 activity;

        @Override
        protected Object doInBackground(Object... arg) {
            boolean result = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                boolean clearCachedItems = CachePolicy.isStorageAvailable();
                boolean downloadQueuedItems = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) break;
                        AudioItem thisItem = playlist.getItem(index);
                        if (thisItem != null) {
                            String path = thisItem.uri;
                            boolean isCurrentItem = thisItem.matches(currentItem);
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem item = activity.cacheService.getItem(path);
                                if (item.cached) {
                                    // With clearCachedItems false, exists is false for every item,
                                    // so each cached item is marked uncached.
                                    boolean exists = clearCachedItems && activity.cacheService != null
                                            && path != null && path.length() > 0
                                            && new File(activity.cacheService.getFilePath(path)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemCached(path, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                if (downloadQueuedItems && state == CacheItem.CacheState.QUEUED) {
                                    if (thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                                        activity.cacheService.download(thisItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isCurrentItem) {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Only the current item of this list gets a live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (sameList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-file check runs; download and
                    // playback states are left as they are.
                    int count = playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) break;
                        AudioItem thisItem = playlist.getItem(index);
                        if (thisItem != null) {
                            String path = thisItem.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem item = activity.cacheService.getItem(path);
                                if (item.cached) {
                                    boolean exists = clearCachedItems && activity.cacheService != null
                                            && path != null && path.length() > 0
                                            && new File(activity.cacheService.getFilePath(path)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemCached(path, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * The list is redrawn only when records changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean updateList = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (updateList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
     * LOADED and EXPANDED adopt the manager's playlist with the saved modes, reconcile it with the
     * service and redraw; LOADED also saves it and resumes the blink when paused, EXPANDED stops
     * the refresh animation. NOT_LOADED falls back to expanding from resources, and an expand
     * error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: false without a service or when the
                // service holds a different playlist, true when the service holds this one or none
                // at all.
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist current = Audio221677_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Saving right after a load writes the reconciled playlist back through the
                    // manager.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as the LOADED branch, run against the playlist in place before the
                // expanded one replaces it.
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist current = Audio221677_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once saved

            } else if ("com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio221677_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Hands the new playlist to the service, first carrying over the service's position when the
     * service holds a different instance of the same playlist; a service holding some unrelated
     * playlist keeps it and the method returns early.
     */
    private void applyPlaylist(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(currentPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item still matches the playing
                    // item; otherwise the playing item is searched in the new list, first as an
                    // item and then by uri. For example, a track playing at row 3 that now sits at
                    // row 5 after expansion becomes row 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = currentPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(currentIndex)) {
                        currentPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, so the list rows
                // show the service's state.
                currentPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
        }
    }
}
