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

public class Audio221646
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Theme colour, where -1 means not yet resolved; onCreate fills it from ThemeUtils.resolve
     * only while it is still -1, and the share paths pass it to ThemeUtils.getAppName when no
     * track text is available.
     */
    int themeColor = -1;


    //
    // Class members

    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * With the ringtone code above, these values are used both as the permission request codes
     * given to ActivityCompat.requestPermissions and as the selector that saveWithPermission and
     * onRequestPermissionsResult map to a RingtoneManager type, so each code must stay distinct
     * from the others.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    private static boolean isFirstRun = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();


    //
    // Instance members

    // Permission request
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, holds a ringtone-type save while a confirm dialog, the permission
     * prompt or the system settings screen is open; -1 in both means nothing is pending, and every
     * decline, cancel and completion path resets both to -1.
     */
    private int pendingTrackIndex = -1;

    // Settings
    private PlayerType streamMode = PlayerType.STREAM;

    // UI
    private Toast toast = null;
    /**
     * Background colour of the music-control header, taken from the dark swatch colour in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for active controls and the track title; normalColor is the tint for inactive shuffle
     * and repeat indicators. applyToolbarTheme replaces both in onCreate and again when a swatch
     * arrives.
     */
    private int selectedColor = 0xdfffffff;
    private int normalColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared against the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * These view references are looked up lazily on first use; onStop sets trackTitleView and
     * seekBar back to null so the next use finds them again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it, and the flag is also carried through saved instance
     * state.
     */
    private boolean refreshSpinning;
    /**
     * Shared with updateAdapter, playTrack and the receivers, which all reach the adapter through
     * recyclerView.getAdapter().
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist
    private Playlist playlist;
    /**
     * When true, whichever of updateAdapter or onServiceConnected first runs with both a playlist
     * and a service plays track 0 and clears the flag; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    private CacheLoader cacheSession;
    /**
     * Created each time the cache service connects and cancelled in onStop, so at most one
     * reconcile pass is referenced here at a time.
     */
    private CacheRefreshTask cacheTask;
    /**
     * The running metadata fetch for the info dialog; cancelling the progress dialog or destroying
     * the activity cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose information is being fetched; non-null means a fetch is pending, and it is saved
     * as "GettingTrackInfo" so a recreated activity can restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * True while the track information dialog is up; the dialog's button and cancel listeners
     * clear it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist comes from the manager service instead of being built at once from
     * the resource arrays; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean needsRefresh;
    /**
     * The live refresh menu item, or null when no menu exists yet or the item was removed;
     * showRefreshSpinner and hideRefreshSpinner act on it only when it is set.
     */
    private MenuItem refreshMenuItem;

    // Track Information
    String trackInfoTitle;
    /**
     * With trackInfoTitle, these hold the text of the info dialog; fillTrackInfo writes them,
     * onPrepareDialog reads them, and they are saved and restored so the dialog survives
     * recreation. fillTrackInfo always sets artist, album and year to empty, so those rows stay
     * hidden after a fresh fetch.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, read from the view in onSaveInstanceState and
     * reapplied in onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog and kept here so
     * onPrepareDialog and onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Compared with a live stream's uri by hasNewErrorHtml; when the two are equal, the info
     * dialog opens with empty metadata instead of starting a fetch. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastErrorHtml;

    // Background service
    private boolean serviceBound = false;
    /**
     * serviceStarted marks that a bind to AudioService has been requested, so onStart does not
     * bind twice; serviceBound follows the bindService result and the connection callbacks. onStop
     * unbinds when either one is set.
     */
    private boolean serviceStarted = false;
    private AudioService audioService;
    /**
     * The receivers are registered in onStart only while null and unregistered and set back to
     * null in onStop, so broadcasts reach this screen only while it is started.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the bindService result and again on connection; onStop unbinds cacheConnection only
     * when this is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate both the context-menu entries and the matching branches in
     * onContextItemSelected, so an entry hidden here is also ignored if its group id arrives.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned or removed.
     */
    private boolean shareMenuEnabled = true;

    // Transient state
    private boolean retainingConfig;
    /**
     * Current phase of the blink; the blinker's runnable shows the time when it is true, hides it
     * when false, and flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; showTrackInfo and the info-fetch error paths post their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate from the default display; it stays -1 if no display
     * is returned.
     */
    private int rotation = -1;


    //
    // Adapter click

    // ITEM CLICK
    @Override
    public void onItemClick(int trackIndex)
    {
        // A negative index leaves playback untouched; any other index goes through playTrack,
        // which selects the row and sends the play intent.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    // ITEM CONTEXT MENU
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Set menu contents based on track type
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // Each entry uses its group id as the action and the track index as its item id, which
            // onContextItemSelected reads back with getItemId().
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                    GROUP_ID_INFO,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_track_info
                );

            } else {
                // With no item at that index only a generic title is shown and the info entry is
                // left out, but the ringtone, sound and share entries below are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set ringtone only if this device has the telephony service
            if (ringtoneAllowed && hasPhoneService()) {
                // The ringtone entry needs both the flag and a phone radio, so tablets without
                // telephony never see it; notification and alarm sounds have no such check.
                menu.add(
                    GROUP_ID_RINGTONE,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }
            if (notificationAllowed) {
                menu.add(
                    GROUP_ID_NOTIFICATION_SOUND,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmAllowed) {
                menu.add(
                    GROUP_ID_ALARM_SOUND,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareAllowed) {
                menu.add(
                    GROUP_ID_SHARE,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }


    // Music controls click
    @Override
    public void onClick(View view)
    {
        // Dispatches the header controls by view id; a null view does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The service is handed the displayed playlist before every play, and
                    // startIndex is reset to 0 so the track index travels only in the intent
                    // extra.
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the extra is 0, which still starts the service at its first
                    // track.
                    playIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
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
                // When the service is playing this list the service moves to the neighbouring
                // track; otherwise only the displayed selection changes and no playback starts.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only move the selection in the displayed playlist
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only move the selection in the displayed playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference rather than the playlist field, so the
                // button and the options menu always agree on the current mode.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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


    // Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the menu from audio_list_options_menu, then removes the share or refresh items
        // that this screen should not offer.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add a Share menu option if enabled
        if (shareMenuEnabled) {
            // The share item is pinned to the toolbar with a share icon; a menu file without that
            // item is left unchanged.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested earlier
        // through refreshSpinning starts now that the item exists.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
     * stored preferences, including changes made with the header buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set repeat and shuffle mode checkboxes according to playlist
        MenuItem playlistMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistMenuItem != null) {
            SubMenu playlistMenu = playlistMenuItem.getSubMenu();
            if (playlistMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                int id = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = playlistMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // The id starts at the off entry, so a mode outside the three listed cases still
                // checks OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Group ids for context-menu entries. Values 1 to 4 equal the REQUEST_ codes above but are
     * used in separate places; groups 11 to 19 are handled in onContextItemSelected for entries
     * that carry those ids.
     */
    private static final int GROUP_ID_INFO = 6;
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_DOWNLOAD = 11;
    private static final int GROUP_ID_ENQUEUE_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_CACHED_TRACK = 14;
    private static final int GROUP_ID_PLAY_STREAMED_TRACK = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_DELETE = 19;

    // Menu item selected
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index and the group id the action; an id of -1 goes straight to
        // the base class. A known group returns true even when its guards skip the work, while an
        // unknown group returns the base class result at once.
        boolean result = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case GROUP_ID_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            // Showing the progress dialog starts the fetch, because
                            // onPrepareDialog for that id reads trackInfoItem and launches the
                            // matching task.
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                case GROUP_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        // System-settings write access is checked first. Without it the user is
                        // sent to the settings screen, and onActivityResult re-enters
                        // saveWithPermission with the parked code and index, which then handles
                        // the storage permission.
                        if (canWriteSettings()) {
                            saveWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case GROUP_ID_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;

                case GROUP_ID_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildItemDescription(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = ThemeUtils.getAppName(Audio221646.this, themeColor);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                sendIntent = intent;
                            } else {
                                Toast.makeText(Audio221646.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio221646.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case GROUP_ID_PLAY_CACHED_TRACK:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_ID_PLAY_STREAMED_TRACK:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_ID_PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only when the service holds this list and the row is
                        // its current track; otherwise the menu choice is consumed with no effect.
                        boolean sameList = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean canPause = playlist != null && playlist.isCurrentIndex(trackIndex);
                        if (sameList && canPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio221646.this,
                                audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case GROUP_ID_STOP:
                    if (audioService != null) {
                        boolean sameList = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean canStop = playlist != null && playlist.isCurrentIndex(trackIndex);
                        if (sameList && canStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio221646.this,
                                audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case GROUP_ID_REWIND:
                    if (audioService != null && playlist != null) {
                        // Rewind resets the start position to zero.
                        // If AudioCache is available then it is updated with the new start position.
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        boolean canRewind = playlist.isCurrentIndex(trackIndex);
                        boolean needsNotify = false;

                        if (sameList && canRewind) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(trackIndex), 0);
                            }
                            needsNotify = true;

                        } else {
                            // For a row that is not the service's current track only the stored
                            // cache position is reset, and only when the cache service is bound;
                            // nothing is refreshed otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(trackIndex), 0);
                                needsNotify = true;
                            }
                        }

                        // Rows show cache position and state, so the whole list is redrawn after a
                        // rewind.
                        if (needsNotify) {
                            // Tell Adapter to refresh the item views
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        // Live streams and items that are not downloadable are skipped. A bound
                        // cache service is called directly; otherwise the DOWNLOAD intent starts
                        // it. Here true goes both as the third download argument and as the
                        // AUTOPLAY extra, while the enqueue case below passes false in both
                        // places.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);

                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case GROUP_ID_ENQUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);

                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case GROUP_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent path when it is unbound.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item3 = playlist.getItem(trackIndex);
                        if (item3 != null) {
                            audioCacheService.cancelDownload(item3.uri);
                        }
                    }
                    break;

                case GROUP_ID_DELETE:
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(trackIndex);
                        if (item4 != null) {
                            // Delete calls the bound cache service directly, or starts it with a
                            // DELETE intent carrying the item uri when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item4.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                    "com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item4.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Returning here skips result = true, so unknown groups report whatever the
                    // base class decides.
                    return super.onContextItemSelected(item);
            }

            result = true;

        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }


    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS = 50;

    /**
     * Settings.System.canWrite exists only from API 23; on older versions this reports true, so
     * the settings screen is never shown there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Parks the request, then asks for confirmation; a positive answer opens the system screen for
     * this app, and a result with WRITE_SETTINGS continues in onActivityResult. The package in the
     * data URI is fixed text and must match the application id for that screen to open on this
     * app.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Save Ringtone or Notification Sound request code and index
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Present confirmation message indicating that the ringtone cannot be changed without the permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // After presenting the request confirmation, the task continues with onActivityResult()
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(intent, WRITE_SETTINGS);
                        break;

                    // Any button other than the positive one drops the parked request, so a later
                    // settings result does nothing.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog without a button drops the parked request the same way.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, positiveListener, cancelListener);
    }


    /**
     * Parks the request, then either asks for WRITE_EXTERNAL_STORAGE, with an explanation first
     * when the platform says one is due, or, when already granted, sets the sound at once and
     * clears the parked pair.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        // Save Ringtone or Notification Sound request code and index
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The storage permission is needed because setRingtone writes the sound file to external
        // storage.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // App has not been granted the WRITE_EXTERNAL_STORAGE permission so it must be requested
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                // Present confirmation message indicating that the ringtone cannot be changed without the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The parked code is used as the permission request code, so
                            // onRequestPermissionsResult can map it back to a ringtone type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // After presenting the request confirmation, the task continues with onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(
                                    Audio221646.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, positiveListener, cancelListener);

            } else {
                // No rationale is needed so just ask
                ActivityCompat.requestPermissions(
                    Audio221646.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

        } else {
            // The app already has permission so ringtone saving continues immediately
            switch (requestCode) {
                // Maps the request code to the RingtoneManager type; a code outside the three does
                // nothing but is still cleared below.
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Reports false only when a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
     * manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The track comes from pendingTrackIndex, not from the result, so the index parked by
        // saveWithPermission must still be set when the answer arrives. An empty grant array, as
        // for a cancelled prompt, sets nothing.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The parked pair is cleared for every request code, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // After requesting permission to edit system settings, this is called
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; write access is checked again directly, because the system
        // screen returns the same way whether or not it was granted.
        if (requestCode == WRITE_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();

            // Permission has been granted, now do the pending save action
            if (canWriteSettings) {
                int requestCode2 = pendingRequestCode;
                int trackIndex = pendingTrackIndex;
                // Both parked values must still be set; a dialog cancel that arrived before this
                // leaves nothing to resume.
                if (requestCode2 != -1 && trackIndex != -1) {
                    saveWithPermission(requestCode2, trackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Takes the message, one click listener and one cancel listener; the same click listener is
     * handed over twice, so it must tell buttons apart by its which argument, as both callers do.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
            .b(message)
            .a(positiveListener)
            .b(positiveListener)
            .a(cancelListener)
            .b()
            .show();
    }


    /**
     * Builds share text from an item. With a title, non-empty artist, album and year follow in
     * parentheses, then the uri if it is shareable: title "T", album "A" and year "Y" give "T (A,
     * Y)", while artist "R" and year "Y" give "T (R, Y)". Without a title the uri alone is used.
     * The result always passes through the listening_to string, and a null item gives listening_to
     * with an empty value.
     */
    private String buildItemDescription(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.title;
            if ((result != null) && (result.length() > 0)) {
                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;

                boolean hasArtist = ((artistString != null) && (artistString.length() > 0));
                boolean hasAlbum = ((albumString != null) && (albumString.length() > 0));
                boolean hasYear = ((yearString != null) && (yearString.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artistString;
                        if (hasAlbum) {
                            result += ", " + albumString;
                        }
                        if (hasYear) {
                            result += ", " + yearString;
                        }
                    } else if (hasAlbum) {
                        result += albumString;
                        if (hasYear) {
                            result += ", " + yearString;
                        }
                    } else if (hasYear) {
                        result += yearString;
                    }
                    result += ")";
                }
                // Only shareable uris are appended after the title block; the untitled branch
                // below uses the uri without that check.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }

            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        }

        return getString(R.string.listening_to, result);
    }


    //
    // AndromoActivity overrides

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared static helper under the "material" key.
        return Audio221646.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio221646_activity_title);
    }

    // Action Bar
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain R.id.recycler, because onCreate uses the recycler
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The empty body means the base class's onUserLeaveHint does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    //
    // Activity methods

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the header and list, restores dialog and refresh state, then either builds the
        // playlist at once or starts or waits for the manager's load; playback state arrives later
        // through the service connection and receivers.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio221646_activity_title);

        // Load the music controls header
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music-control stub is optional; with View.NO_ID as the inflated id the inflated root
        // keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
        // their visibility; the other controls only need their click listener.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Setup the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // There is no null check here, so the layout must provide the recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value set earlier is kept.
        if (themeColor == -1) {
            themeColor = ThemeUtils.resolve(this);
        }

        // Initialize from saved UI state
        boolean trackInfoPending;
        // A fetch in progress or an open info dialog counts as pending, which makes the playlist
        // load below ignore cached data age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is pushed back to the title view at once so the header does not
            // stay blank until the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        autoPlayPending = false;

        // Start the process of getting the playlist
        if (!Audio221646_PlaylistManager.isLoading(this)) {
            // Only when the manager is not already loading does this decide, from the track types
            // and files, whether the list must be expanded by the service or can be built now.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio221646_track_types,
                R.array.Audio221646_track_files);
            if (playlistExpandable) {
                // Load the cached list of files; it may be at most one day old unless track info is being shown
                needsRefresh = true;
                // The age limit is 86,400,000 ms, that is 24 × 60 × 60 × 1000; 0 is passed while
                // track info is pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);

            } else {
                // A non-expandable list is built synchronously from four parallel resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same name text is used by expandPlaylist, so both paths name the list the
                // same way.
                builder.name = "Audio221646/playlist_698220_495624_221646";
                builder = builder.addTracks(
                    this,
                    R.array.Audio221646_track_files,
                    R.array.Audio221646_track_titles,
                    R.array.Audio221646_track_descriptions,
                    R.array.Audio221646_track_types
                );

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, not defaults, so a rebuilt
                // list keeps the user's modes.
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                // The adapter is created now; service playback only begins when a track is chosen
                // or autoPlayPending is set.
                updateAdapter();
            }

        } else {
            // While a load is already running, a fresh start recomputes the flags; a recreated
            // activity keeps the values restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio221646_track_types,
                    R.array.Audio221646_track_files);
                needsRefresh = playlistExpandable;
            }

            // Playlist is loading or expanding
            if (Audio221646_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the spinner, which is deferred through
                // refreshSpinning until the menu exists.
                showRefreshSpinner();
            }
        }


        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the optional banner ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The optional banner is placed in contentAdLayout by AdManager.
        AdManager.loadAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the tint from the toolbar theme, since no swatch
        // colour exists yet.
        applyToolbarTheme(-1);
    }

    /**
     * A dark colour of -1 leaves the header background unchanged; the light colour, which may also
     * be -1, is passed on as the new tint.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int lightVibrantColor)
    {
        // Music Controls
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;
            LinearLayout hideable = (LinearLayout) findViewById(R.id.music_controls);
            if (hideable != null) {
                hideable.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(lightVibrantColor);
    }

    /**
     * Picks selectedColor from the argument or, for -1, from the toolbar theme's text colour,
     * derives normalColor as the theme's inactive form of it, and tints every header control.
     * Without a toolbar theme, normalColor equals selectedColor, and a -1 argument keeps the
     * previous selectedColor.
     */
    private void applyToolbarTheme(int titlebarColor) {
        if (titlebarColor == -1) {
            // Get the color from the Toolbar theme
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                android.content.res.Resources.Theme context = ThemeUtils.obtainTheme(this, themeId);
                selectedColor = ThemeUtils.getTextColor(context);
            }

        } else {
            selectedColor = titlebarColor;
        }

        // normalColor starts equal to selectedColor so it has a value even when no toolbar theme
        // is found below.
        normalColor = selectedColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            android.content.res.Resources.Theme context = ThemeUtils.obtainTheme(this, themeId);
            normalColor = ThemeUtils.getInactiveColor(context, selectedColor);
        }

        // Apply the colors to the music controls
        ImageView iv = (ImageView) findViewById(R.id.play);
        // Play, pause, prev and next and both time labels get the active tint; shuffle and repeat
        // get the inactive tint until their indicator methods pick one for the current mode.
        if (iv != null) {
            iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }
    }


    /**
     * Stores the scroll row, player state and current track in this activity's own preferences
     * file, separate from the shared file holding the shuffle and repeat modes; updateAdapter
     * reads listIndex back to restore the scroll.
     */
    void savePosition() {
        if (layoutManager != null) {
            // When no row is fully visible, row 0 is stored.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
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
                    // commit() writes synchronously, so the values are on disk before a following
                    // expandPlaylist or onStop runs.
                    editor.commit();
                }
            }
        }
    }


    // Options Menu selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles the toolbar menu; items that leave result false are also passed to the base
        // class.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
            {
                // Get info about the current status
                String text = "";
                // A prepared service supplies the now-playing text and its current item's uri,
                // giving text such as listening_to("X") followed by a space and the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the displayed list's current item is described
                    // instead.
                    text = buildItemDescription(playlist.getCurrentItem());
                }

                // Falls back to a listening_to message with the app name when nothing else
                // produced text.
                if (text.length() == 0) {
                    String appName = ThemeUtils.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio221646.this,
                        audioService.getClass()
                    );
                    startService(stopIntent);
                }
                // Stop reports the item as handled even when no service is bound.
                result = true;
                break;


            case R.id.refresh:
            {
                // Remember list position and selected track
                savePosition();

                // The position is saved first so updateAdapter can scroll back once the expanded
                // list arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }


            // Shuffle choices leave result false, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;


            // Repeat choices need a playlist; without one nothing changes and the base class gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;


            // Scrolls the list to the current track, or shows a toast when there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }


    /**
     * Applies the mode to the service, then the displayed playlist, then the indicator, then saves
     * it under REPEAT_MODE, where loadRepeatMode reads it back. A null or empty message shows no
     * toast, as for the menu paths.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update Repeat mode toggle indicator in the music controls
        updateRepeatIndicator(repeatMode);

        // Put the setting in preferences for recall next time.
        SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so only header-button changes show a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    /**
     * Sets the mode on the displayed and service playlists and reshuffles each for SHUFFLE;
     * choosing SEQUENTIAL only changes the mode field and leaves both orders as they are. The mode
     * is then saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is fetched separately because it may be another object than the
        // displayed one, or absent.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it is the same list as the activity playlist
                boolean difference = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (difference) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update Shuffle mode toggle indicator in the music controls
        updateShuffleIndicator(shuffleMode);

        // Put the setting in preferences for recall next time.
        SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    /**
     * Reads REPEAT_MODE with OFF as default. Enum.valueOf never returns null and throws for
     * unknown names, so the stored text must be a RepeatMode name, and the fallbacks below run
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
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
     * Same scheme as loadRepeatMode for PLAYLIST_MODE with SEQUENTIAL as default; a stored text
     * that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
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
     * One Toast is reused for every message, created on first use with empty text; null or empty
     * messages are ignored.
     */
    private void showToast(String message)
    {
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


    /**
     * PROGRESS_DIALOG_ID is the value 3 that TrackInfoErrorTask removes by number, so the two must
     * stay equal.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;


    /**
     * Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog runs
     * before every show and fills or starts work for them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
        case AUDIO_TRACK_INFO_DIALOG_ID:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is inflated once per dialog creation and kept in trackInfoView for later
            // lookups of its child views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // Both the button and the cancel path only clear showingTrackInfo.
            dialog = new android.support.v7.app.c.a(this)
                .a()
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

        case PROGRESS_DIALOG_ID:
            // The progress dialog spins while a metadata task runs; the work itself starts in
            // onPrepareDialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the task and removes the dialog so the next request builds
                    // a fresh one; with no task the dialog just closes.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(PROGRESS_DIALOG_ID);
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
     * True only for a non-null url that differs from lastErrorHtml; a null url gives false.
     */
    private boolean hasNewErrorHtml(String errorUrl) {
        boolean result = false;
        if (errorUrl != null) {
            result = !errorUrl.equals(lastErrorHtml);
        }
        return result;
    }


    // Fill the track information fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        // TrackMetadata.empty() is compared by reference, so only that exact instance counts as no
        // metadata. A non-empty stream title goes below the item title after a blank line, as in
        // "Title\n\nSong".
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream text has five lines: online or offline from status (any non-zero value is
            // online), then current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each filled into a string resource.
            trackInfoShoutcast = new StringBuilder()
                .append(info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        } else {
            // Without metadata the title is the item title alone and the stream section is hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so those dialog rows are hidden after any
        // fetch.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    // Replace the progress dialog with the track information dialog
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // The task fields are cleared at once so a cancel of the progress dialog no longer finds a
        // task, while the dialog swap is posted onto the handler's thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // is up and the next info request creates a new progress dialog.
                    removeDialog(PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, info);
                    // New content starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG_ID);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }


    @Override
    protected void onPrepareDialog(int id, Dialog iDialog)
    {
        // The info dialog is refilled from the fields on every show; the progress dialog uses this
        // point to start the fetch.
        super.onPrepareDialog(id, iDialog);

        if (id == AUDIO_TRACK_INFO_DIALOG_ID) {
            // Nothing is filled when the dialog is not marked as showing or its view is missing.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set the dialog title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set Artist line
                View ttv = trackInfoView.findViewById(R.id.artist_heading);
                // Each section has a heading, a line and a text view that are shown or hidden
                // together, depending on whether its field is empty.
                View tv1 = trackInfoView.findViewById(R.id.artist_line);
                TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (ttv != null) ttv.setVisibility(View.VISIBLE);
                    if (tv1 != null) tv1.setVisibility(View.VISIBLE);
                    if (tv2 != null) {
                        tv2.setText(trackInfoArtist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ttv != null) ttv.setVisibility(View.GONE);
                    if (tv1 != null) tv1.setVisibility(View.GONE);
                    if (tv2 != null) tv2.setVisibility(View.GONE);
                }

                // Set Album line
                ttv = trackInfoView.findViewById(R.id.album_heading);
                tv1 = trackInfoView.findViewById(R.id.album_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (ttv != null) ttv.setVisibility(View.VISIBLE);
                    if (tv1 != null) tv1.setVisibility(View.VISIBLE);
                    if (tv2 != null) {
                        tv2.setText(trackInfoAlbum);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ttv != null) ttv.setVisibility(View.GONE);
                    if (tv1 != null) tv1.setVisibility(View.GONE);
                    if (tv2 != null) tv2.setVisibility(View.GONE);
                }

                // Set Year line
                ttv = trackInfoView.findViewById(R.id.year_heading);
                tv1 = trackInfoView.findViewById(R.id.year_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (ttv != null) ttv.setVisibility(View.VISIBLE);
                    if (tv1 != null) tv1.setVisibility(View.VISIBLE);
                    if (tv2 != null) {
                        tv2.setText(trackInfoYear);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ttv != null) ttv.setVisibility(View.GONE);
                    if (tv1 != null) tv1.setVisibility(View.GONE);
                    if (tv2 != null) tv2.setVisibility(View.GONE);
                }

                // Set Shoutcast info
                ttv = trackInfoView.findViewById(R.id.shoutcast_heading);
                tv1 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (ttv != null) ttv.setVisibility(View.VISIBLE);
                    if (tv1 != null) tv1.setVisibility(View.VISIBLE);
                    if (tv2 != null) {
                        tv2.setText(trackInfoShoutcast);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ttv != null) ttv.setVisibility(View.GONE);
                    if (tv1 != null) tv1.setVisibility(View.GONE);
                    if (tv2 != null) tv2.setVisibility(View.GONE);
                }

                // Set Description lines
                ttv = trackInfoView.findViewById(R.id.description_heading);
                tv1 = trackInfoView.findViewById(R.id.description_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (ttv != null) ttv.setVisibility(View.VISIBLE);
                    if (tv1 != null) tv1.setVisibility(View.VISIBLE);
                    if (tv2 != null) {
                        tv2.setText(trackInfoDescription);
                        tv2.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // the restored offset is applied then.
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
                    if (ttv != null) ttv.setVisibility(View.GONE);
                    if (tv1 != null) tv1.setVisibility(View.GONE);
                    if (tv2 != null) tv2.setVisibility(View.GONE);
                }
            }

        } else if (id == PROGRESS_DIALOG_ID) {
            // Each show of the progress dialog starts a new fetch for trackInfoItem, so a
            // recreated activity that restored that item fetches again.
            AudioItem track = trackInfoItem;
            if (track != null) {
                // Live streams get their metadata from the stream, other tracks from the audio file
                boolean isLive = track.type.isLiveStream();
                // Live streams fetch remote metadata by uri; other tracks read metadata from the
                // audio file or asset.
                if (isLive) {
                    // A uri equal to lastErrorHtml skips the fetch and opens the dialog with empty
                    // metadata.
                    if (hasNewErrorHtml(track.uri)) {
                        trackInfoItem = track;
                        AudioItemResultListener listener = new AudioItemResultListener(this, track);
                        MetadataFetchTask remoteTask = new MetadataFetchTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});

                    } else {
                        TrackMetadata info = TrackMetadata.empty();
                        showTrackInfo(track, info);
                    }

                } else {
                    trackInfoItem = track;
                    AudioItemInfoListener listener = new AudioItemInfoListener(this, track);
                    // Assets are opened by path inside the app's assets, prefixed with the
                    // playlist folder when there is one: folder "audio" and uri "t1.mp3" give
                    // "audio/t1.mp3".
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String audioFileName = track.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioFileName = audioFolder + "/" + audioFileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(audioFileName);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException exception) {
                            // When the asset cannot be opened, the task fields are cleared and an
                            // AudioItemSetupTask for the track is posted to the handler.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AudioItemSetupTask(this, track));
                            }
                        }

                    } else {
                        FileTrackInfoTask localTask = new FileTrackInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{track.uri});
                    }
                }

            } else {
                // With no item, the error task removes the progress dialog and shows a toast.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }


    @Override
    protected void onDestroy()
    {
        // Unbinding already happened in onStop; here the fetch is cancelled and references are
        // dropped.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }


    //
    // Activity lifecycle

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        // Only expandable lists are refreshed here: an EXPANDED status expands again, and a SAVED
        // status reloads the saved file with the 24-hour age limit.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio221646_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The list position is saved on every pause, so it is current before stop or recreation.
        super.onPause();

        savePosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept through a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Keys written here must match those read in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // A pending fetch item is stored so the recreated activity restarts the fetch in
        // onPrepareDialog.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is up; otherwise
        // the last stored value is written as is.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view1 = trackInfoView.findViewById(R.id.scrollview);
                if (view1 != null) {
                    trackInfoScrollY = view1.getScrollY();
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is reread on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceStarted) {
            // The START action and player extra ride on the bind intent; BIND_AUTO_CREATE creates
            // the service when needed, and the connection arrives later in serviceConnection.
            serviceStarted = true;
            Intent startServiceIntent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            serviceBound = bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection loads the cache file and starts
        // the reconcile task.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts for state, now-playing text, position, track change and error are
        // received only between onStart and onStop.
        if (audioReceiver == null) {
            // Register broadcast receivers for audio state
            IntentFilter filter;

            filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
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
            // Register broadcast receivers for ringtone events
            IntentFilter filter;

            // Ringtone results from SetRingtoneService arrive under these two actions.
            filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register broadcast receivers for Playlist Manager events
            IntentFilter filter;

            // Playlist manager results arrive under these actions; their handlers replace the
            // displayed list. The seek bar update that follows runs before the service has
            // connected on a fresh bind, and onServiceConnected repeats it.
            filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the playback state and seek bar now that the user can see them
        updateSeekBar();
    }



    // Set play and pause buttons to respect the current state if the current playlist is playing.
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playback is running and the service holds this list;
        // any other list playing leaves play visible here.
        boolean togglePlayPause = isPlaying && isPlayingPlaylist();

        // Set Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePlayPause) {
                // Hide the play button and show Pause because this track is playing
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePlayPause) {
                // Show the pause button and hide Play because this track is playing
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onStop()
    {
        // Expandable lists are handed to the manager for saving unless a save is already running.
        super.onStop();

        if (playlistExpandable && !Audio221646_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A reconcile pass still running is cancelled so it stops touching the activity after
        // stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Both flags are cleared after unbinding so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinker != null) {
            // The blink is stopped and the time left visible.
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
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

        // Dropping the cached views makes the next lookup find them again after a restart, and
        // makes updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Remove the spinner
        hideRefreshSpinner();
    }


    //
    // BROADCAST RECEIVERS

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the header and list from service broadcasts, but only while isPlayingPlaylist()
         * is true; broadcasts about another list are ignored.
         */
        public AudioServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignore events unless the displayed playlist is also playing
            if (isPlayingPlaylist()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String audioStateExtra = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of an AudioService.PlaybackState value,
                    // since valueOf throws for null or unknown names.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(audioStateExtra);
                    switch (audioState) {
                        // Preparing shows the now-playing text, switches to pause, stops blinking
                        // and resets the time to 0:00.
                        case Preparing: {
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
                        }
                        // Stopped resets the seek bar and blanks the title unless it already shows
                        // the no_track text.
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing reloads the seek bar, which also schedules the once-a-second
                        // progress updates.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Paused starts the time label blinking.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }

                    // Every state change redraws the list so rows show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    // Set the seek bar position
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty text is blanked while
                    // the service is stopped and the title is not already no_track.
                    if (nowPlayingMessage == null || nowPlayingMessage.length() == 0) {
                        nowPlayingMessage = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingMessage = "";
                    }
                    setTrackTitle(nowPlayingMessage);

                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * Applies playlist manager results: a loaded or expanded list replaces the displayed one, a
     * missing saved list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Whether the service should take the list is decided before the field is replaced, so
            // it compares the service's list with the old displayed list.
            if ("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the new playlist only if it has none or is already using this playlist
                boolean updateService = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio221646_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service first gets the new list with its current track kept selected,
                    // then the adapter and indicators follow.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIndicators();

                    // Update the local file with the merged file
                    savePlaylist();

                    // Each handing-over of the list resets startIndex to 0.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is refreshed because isPlayingPlaylist may have changed with
                    // the new list.
                    updateSeekBar();

                    // A paused service on this list restarts the blink that the swap may have
                    // interrupted.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list available, the list is expanded from resources, which also
                // shows the spinner.
                expandPlaylist();

            } else if ("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service takes the new playlist only if it has none or is already using this playlist
                boolean updateService = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Same hand-over as the loaded case, but without a save here, since the expand
                // request already asked the manager to save.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio221646_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Remove the spinner
                hideRefreshSpinner();

            } else if ("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here

            } else if ("com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner; a missing status extra
                // is ignored.
                String playlistStatus = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The status extra must be a PlaylistStatus name, as valueOf throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Registered in onStart for the ringtone-set and error actions; onReceive reads the action but
     * changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    //
    // Private Setters and Updaters

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only while the service holds this list; otherwise the bar is
            // disabled and its listener is not replaced.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Before the service is prepared, only the progress is reset; duration and time
                // labels keep their old values.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows as 0 and 0:00; a duration of -1 shows 0:00 as total
                    // time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int audioDuration = audioService.getDuration();
                    if (audioDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(audioDuration));

                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Periodic updates are scheduled only while playing; each call here posts
                    // another progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is the service's list; the
                        // label follows the drag whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Show the seek position in the label
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                // Toggle play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Clears the progress and time label without changing enabled state or maximum.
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


    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }


    /**
     * Stopping needs the time view, so the label is never left hidden when the blink ends.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Both indicators are set from stored preferences, not from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }


    // Give the service the new playlist, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the service a new list. If the service has a list that differs from the displayed
        // one and is not the same list as the new one, it returns and the service keeps its list;
        // otherwise the new list is given its current track and state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called as a static check before the comparison; its result is not used here.
                Playlist.checkConsistency();
                // Callers assign the new list to the field before calling, so this usually
                // compares the service list with newPlaylist itself.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when it points at the item the service is
                    // actually playing; otherwise the current item is searched in the new list.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is looked up by value first and by uri second: with a
                            // service playing B and a new list B, C, A, either lookup gives index
                            // 0.
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that was not found leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state so rows show it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the cache path
     * for it.
     */
    private boolean hasCachedFile(String audioUri) {
        return (audioCacheService != null) && (audioUri != null) && (audioUri.length() > 0)
            && new File(audioCacheService.getFilePath(audioUri)).exists();
    }


    /**
     * The screen treats playback as its own only when the service's list is the same list as the
     * displayed one; every playback update and button route depends on this test.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
        return isPlayingPlaylist;
    }


    private void setTrackTitle(String title) {
        // statusText is recorded even when the title view is missing, so saved state keeps the
        // text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live track,
     * and a phone when setting a ringtone; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Setting a ringtone writes to external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // getRingtoneTypeName throws for types other than the three RingtoneManager
                    // values, so only those may reach this method.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                        ).show();

                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }

            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }

        } else {
            // Present error toast indicating that storage is not available to write a ringtone
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }


    /**
     * Looked up lazily; the reference is kept across stop, unlike the title view.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    /**
     * Same lazy lookup for the total time label.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    /**
     * Creates the adapter on first call and afterwards only gives it the current list, then
     * scrolls to the saved row and handles a pending autoplay.
     */
    void updateAdapter() {
        if (recyclerView != null) {
            // The activity is passed as context and both listeners, so taps and long presses
            // return to onItemClick and onCreateItemContextMenu.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio221646
                );
                recyclerView.setAdapter(adapter);

            } else {
                // Notify an existing adapter of the new playlist
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll the list based on shared preferences
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is the row savePosition stored; without one the list scrolls to row 0.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start the first track
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                // Autoplay starts track 0 when the service is stopped, or paused on another list;
                // a service paused on this list keeps its place.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                // The flag is cleared whether or not playback started, so autoplay happens at most
                // once per request.
                autoPlayPending = false;
            }
        }
    }


    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ
     * only in tint, normal for OFF and selected for ALL_TRACKS.
     */
    void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This call replaces the colorPrimary filter set on the line before, so
                    // ALL_TRACKS ends up with the selected tint.
                    iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE only changes the tint and
     * keeps the current icon.
     */
    void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ib.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Hands the current list to the manager through its static setter before starting the SAVE
     * action, which writes it to the named file.
     */
    void savePlaylist() {
        Intent intent = new Intent(
            "com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.action.SAVE",
            null,
            this,
            Audio221646_PlaylistManager.class
        );
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221646_playlist.json");

        Audio221646_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }


    /**
     * Starts the manager's EXPAND action on an empty list that carries the name, source and stored
     * modes, along with the four resource array ids; the result comes back as a PLAYLIST_EXPANDED
     * broadcast.
     */
    void expandPlaylist() {
        Intent intent = new Intent(
            "com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio221646_PlaylistManager.class
        );

        // Hand the manager an empty playlist with the current settings to expand
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio221646/playlist_698220_495624_221646";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The empty list is handed over before the service starts so the manager has it when the
        // intent runs.
        Audio221646_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221646_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221646_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221646_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221646_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221646_playlist.json");
        // The manager saves after expanding, so the expanded handler does not save again.
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service and display a progress indicator
        startService(intent);
        // The spinner runs until the expanded or error broadcast hides it.
        showRefreshSpinner();
    }


    /**
     * Asks the manager to load the saved file; the limit is in milliseconds, and 0 is passed while
     * track info is pending.
     */
    void loadPlaylist(long trackInfoTTL) {
        Intent intent = new Intent(
            "com.valneren.audiobible.holybible.hyby.Audio221646.PlaylistManager.action.LOAD",
            null,
            this,
            Audio221646_PlaylistManager.class
        );
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221646_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", trackInfoTTL);

        startService(intent);
    }


    void showRefreshSpinner() {
        // With a menu item present the call on it runs at once and the pending flag is cleared;
        // without one, refreshSpinning records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            refreshSpinning = false;

        } else {
            // Remember that the spinner should start when the menu item can be used
            refreshSpinning = true;
        }
    }


    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }

        // Clearing the flag also drops a request made before the menu existed.
        refreshSpinning = false;
    }


    /**
     * Selects the row, then plays it through the service when the adapter has an item at that
     * index and a service is connected; without an adapter or service only the selection changes.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Play the track if possible
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            // The service always gets the displayed list before playing, so a tap makes this list
            // the one isPlayingPlaylist() reports.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Bind to the service if necessary
            trackTitleView = null;
            // If not bound yet, the play intent is reused to bind; otherwise the seek bar is
            // refreshed, and because trackTitleView was just set to null it also redraws the
            // title.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    //
    // Private functions

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeString = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeString = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeString = getString(R.string.notification_sound);
                break;
            }
            case  RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeString = getString(R.string.ringtone);
                break;
            }
            // Any type other than the three RingtoneManager values throws, so callers must pass
            // one of them.
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeString;
    }


    //
    // Inner Classes

    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; the background pass reads the activity's playlist and
         * services directly.
         */
        Audio221646 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Returns true when any item's cache flag or state was changed, so the list needs
            // redrawing.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Bring the cache states of the playlist items in line with the files and the playback state.
            // Returns true if any item changed.
            boolean missing = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Storage availability decides whether a cached flag can be kept: with storage
                // available a cached item stays cached only while its file exists, and without
                // storage every cached item is marked not cached.
                boolean deleteCached = CachePolicy.isStorageAvailable();
                boolean enqueueMissing = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null) {
                    Playlist listService = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(listService);
                    // Against another list, an empty item is used as the current one, so no row is
                    // treated as playing.
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for (int ii = 0; ii < size && !isCancelled(); ii++) {
                        AudioItem item = playlist.getItem(ii);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean sameUri = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.cached && !(deleteCached && activity.hasCachedFile(audioUri))) {
                                    activity.audioCacheService.setItemCached(audioUri, false);
                                    missing = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued items start downloading; a queued
                                // item changes no flag here.
                                if (enqueueMissing && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !sameUri)) {
                                    // A row marked playing or streaming that is not the service's
                                    // current track is reset to STOPPED.
                                    activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STOPPED);
                                    missing = true;
                                }
                            }
                            // The service's current row takes its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (sameList && sameUri) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STREAMING);
                                        missing = true;
                                    } else {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.PLAYING);
                                        missing = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.PAUSED);
                                    missing = true;
                                }
                            }
                        }
                    }

                } else {
                    // With no service only cached flags are checked; playback states are left as
                    // they are.
                    int size = playlist.size();
                    for (int ii = 0; ii < size && !isCancelled(); ii++) {
                        AudioItem item = playlist.getItem(ii);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.hasItem(audioUri)
                                && activity.audioCacheService.getItem(audioUri).cached
                                && !(deleteCached && activity.hasCachedFile(audioUri))) {
                                activity.audioCacheService.setItemCached(audioUri, false);
                                missing = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(missing);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, where the adapter can be redrawn; a cancelled
            // pass redraws nothing.
            boolean missing = ((Boolean) result).booleanValue();
            if (!isCancelled() && missing && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    //
    // Class Services

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the cache file is loaded and a new
            // reconcile pass started on each connection.
            ServiceBinder mBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) mBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCacheLoad("Audio221646_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio221646.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnection clears only the flags; the service reference stays set.
            cacheBound = false;
            cacheSession = null;
        }
    };


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After connecting, the seek bar and blink catch up with state missed before the bind,
            // then the two playlists are reconciled and any pending autoplay runs.
            ServiceBinder mBinder = (ServiceBinder) service;
            audioService = (AudioService) mBinder.serviceRef.get();
            serviceBound = true;

            // Update the seek bar, current time and title with the state missed before connecting
            updateSeekBar();
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist listService = audioService.getPlaylist();

                // A service holding the same list has its object adopted, so the screen and the
                // service share one list; a service holding another non-empty list keeps it and
                // the screen keeps its own.
                if (listService != null && listService.size() != 0) {
                    // Use the service's copy when it holds the same playlist
                    if (playlist.isSameAs(listService)) {
                        playlist = listService;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listService);
                        }
                    }

                } else {
                    // The service has no list yet, so give it this one
                    audioService.setPlaylist(playlist);
                    // A service with no list, or an empty one, is given the displayed list without
                    // starting playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay waits here when the list loaded before the service connected.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed once the service is available, though they read stored
            // preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Each run flips the time label between visible and invisible; BlinkController decides when
     * runs happen.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * Redraws position and time, then posts itself again after 1000 ms while playing; it stops
     * once playback stops or onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows 0:00 in the label.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


/**
 * Removes the progress dialog by its literal id 3, equal to PROGRESS_DIALOG_ID, and shows a long
 * toast saying track information could not be fetched; it is posted to the handler by
 * onPrepareDialog.
 */
final class TrackInfoErrorTask implements Runnable
{
   // Need this object to remove the dialog and to show the toast.
   final Audio221646 owner;

   TrackInfoErrorTask(Audio221646 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);

      Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }
}
}
