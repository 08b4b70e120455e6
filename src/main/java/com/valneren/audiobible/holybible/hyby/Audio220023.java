/*
 * An audio player screen that lists a playlist in a RecyclerView above a row of transport
 * controls. Playback itself runs in AudioService, which the screen drives by sending intents, and
 * downloaded copies are tracked by AudioCacheService; both services are bound in onStart and
 * unbound in onStop. Between those two calls, three broadcast receivers feed the screen: service
 * state, ringtone results and playlist-manager results. A playlist that needs expanding is loaded,
 * saved and expanded by Audio220023_PlaylistManager through intents, and its results come back as
 * PLAYLIST_* broadcasts. Shuffle and repeat modes are kept in a named preferences file and copied
 * onto both this playlist and the service's playlist. Per-track context actions cover track info
 * (fetched by background tasks behind a progress dialog), ringtone assignment gated by
 * permissions, sharing, and cache download or delete.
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
 * The activity listens for its own transport-button clicks (wired in onCreate) and for row clicks
 * and row context menus from PlaylistAdapter (wired in updateAdapter).
 */
public class Audio220023 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    //
    // Dialog and context menu ids
    //

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. The
     * GETTING id is the progress dialog whose preparation starts the metadata fetch; the other id
     * shows the result. Dialog ids and context-menu group ids are separate namespaces, so reusing
     * the value 2 here does not collide.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Values double as menu group ids. onCreateItemContextMenu adds each action with its id as the
     * group and the track position as the item id, and onContextItemSelected switches on
     * getGroupId(). The ringtone, notification and alarm ids are also passed as permission request
     * codes, so onRequestPermissionsResult matches on the same three values. They must stay
     * distinct from any request code the base class handles.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * The download, playback-control and delete groups are dispatched by onContextItemSelected.
     * None of them is passed as a permission request code, so they never reach the three cases in
     * onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_PLAY_FROM_BEGINNING = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    //
    // State
    //

    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists. It is saved as
     * "StatusText" and compared against the no_track string when deciding whether to blank the
     * title on stop.
     */
    private String statusText;

    // Service and Service connections
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop,
     * so a start/stop pair never registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService and again in onServiceConnected. It is cleared
     * after unbinding in onStop and on disconnection, so the next onStart retries the bind.
     */
    private boolean cacheBound;
    /**
     * Like the other receivers, this lives only from onStart to onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the load, save, expand and error broadcasts from the playlist manager that
     * loadPlaylist, savePlaylist and expandPlaylist trigger.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Stays null until cacheConnection connects. Several context actions fall back to sending an
     * intent to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Built once per cache connection and cancelled in onStop, so a reconcile pass never outlives
     * the visible screen.
     */
    private CacheRefreshTask cacheRefreshTask;

    // Track Info
    private View trackInfoView;
    /**
     * Scroll offset of the track-info ScrollView. It is captured in onSaveInstanceState, reapplied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 by every new showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo and rendered by onPrepareDialog. A null or
     * empty field hides its heading, divider and text. All of them survive recreation through the
     * instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch for this item is pending. It is saved as a Parcelable, so
     * after recreation onCreate treats the fetch as still in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back empty. isNewHtml compares against it,
     * so asking again for the same stream shows empty info at once instead of refetching.
     */
    volatile String lastBadHtml;

    // Playlist
    private boolean playlistExpandable;
    /**
     * When true, updateAdapter or onServiceConnected starts track 0 and then clears it. onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist rows; its adapter is created lazily by updateAdapter, and many handlers redraw
     * every row with notifyDataSetChanged after a state change.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is non-null only when needRefreshAction was true at menu
     * creation, and showRefreshButton and hideRefreshButton act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * A showRefreshButton request made before the options menu existed; onCreateOptionsMenu
     * replays it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists in onCreate and kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is up; the dialog's button and cancel listeners clear it.
     * When true in onCreate, the saved playlist is loaded with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The list the adapter shows. It may be replaced by the service's equivalent instance in
     * onServiceConnected, or by the manager's playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    // Loaders
    private CacheLoader currentTask;

    // Controls
    private SeekBar seekBar;
    /**
     * Control views are looked up lazily and cached; onStop and playTrack null some of these
     * caches so the next use looks the view up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Statics
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one helper; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeUtils.resolve, and share texts use it
     * to pick the app name.
     */
    int themeColor = -1;

    /**
     * Context-menu group id (1, 2 or 3) of a ringtone request waiting on permission screens, or -1
     * when none. It is always set and cleared together with pendingTrackIndex.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position of the pending ringtone request; the permission and settings callbacks
     * hand it to setRingtone.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid mode toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints that applyToolbarColors overwrites in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int activeTintColor = -536870913;
    private int inactiveTintColor = -536870913;
    /**
     * serviceBound runs from onServiceConnected until disconnection or onStop. serviceBinding runs
     * from the bindService call until onStop. onStart binds only when both are false, so a pending
     * bind is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag both decides whether onCreateItemContextMenu adds the action and guards its
     * handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the toolbar share action is kept in onCreateOptionsMenu or removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility for the next blink tick; the blinker runnable flips it on each run.
     */
    private boolean blinkOn = false;

    /**
     * Built on the thread that constructs the activity, the main thread, so runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    //
    // Accessors
    //
    private boolean isPlaylistPlaying()
    {
        // This is false whenever the service is not bound or there is no playlist.
        boolean isPlaying;
        // Compares with isSameAs(), not identity, and ignores the playback state. A stopped service
        // still holding an equivalent list counts as playing this playlist.
        isPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * On API 23 and later, assigning a ringtone needs WRITE_SETTINGS, which the user grants on a
     * system settings screen. Earlier releases are treated as always granted.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony;
        // A device whose phone type is PHONE_TYPE_NONE has no voice radio; the result hides the
        // ringtone action and makes setRingtone refuse the ringtone type.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            hasTelephony = true; // Fail safe -- just allow 'Set as ringtone'.
        }
        return hasTelephony;
    }

    /**
     * When the options menu does not exist yet, the request is parked in progressPending and
     * onCreateOptionsMenu calls this again once refreshMenuItem is set.
     */
    void showRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.b(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            // Shown once the options menu has been created.
            progressPending = true;
        }
    }

    void hideRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not replay a busy
        // state that has already ended.
        progressPending = false;
    }

    private static String getEventName()
    {
        String user = "Audio";
        // "Audio" lowercased plus "_event" gives "audio_event" on every call.
        String eventName = user.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Maps the three RingtoneManager type constants to display labels used in the failure toasts;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String stringRingtoneType;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
        {
            stringRingtoneType = getString(R.string.ringtone);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION:
        {
            stringRingtoneType = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_ALARM:
        {
            stringRingtoneType = getString(R.string.alarm_sound);
            break;
        }
        default:
        {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        }
        return stringRingtoneType;
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup, so the text is still saved and restored when the controls
        // are absent.
        statusText = title;
        // The cache is nulled by onStop and playTrack, so after those this re-finds the view.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Writes the elapsed-time label, looking the view up only while the cached field is null.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Writes the total-duration label with the same lazy lookup.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }
    //
    // Misc. public and package methods
    //

    @Override // PlaylistAdapter.ItemClickListener
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            Audio220023.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Nothing is added for an invalid position, and the header falls back to a generic title when
     * the item is null. The ringtone action also needs telephony, while the notification and alarm
     * actions do not.
     */
    @Override // PlaylistAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // isValidIndex guards getItem, so a stale row position after a playlist swap adds nothing.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                int infoString = R.string.audio_context_menu_track_info;
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, infoString);
            }
            else
            {
                int titleString = R.string.audio_context_menu_title;
                contextMenu.setHeaderTitle(titleString);
            }
            // hasTelephony is checked again inside setRingtone for the ringtone type, so both the
            // menu and the action refuse it on a device without a phone radio.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                int titleString = R.string.audio_context_menu_ringtone;
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, titleString);
            }
            if (notificationMenuEnabled)
            {
                int titleString = R.string.audio_context_menu_notification_sound;
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, 0, titleString);
            }
            if (alarmMenuEnabled)
            {
                int titleString = R.string.audio_context_menu_alarm_sound;
                contextMenu.add(CONTEXT_MENU_ALARM, position, 0, titleString);
            }
            if (shareMenuEnabled)
            {
                int titleString = R.string.audio_context_menu_share;
                contextMenu.add(CONTEXT_MENU_SHARE, position, 0, titleString);
            }
        }
    }

    /**
     * Analytics title comes from the activity title resource; several handlers call this and
     * getEventName around user actions.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio220023_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Audio";
        return activityType;
    }

    @Override // AndromoActivity
    protected boolean getHandleCustomWindowColor()
    {
        boolean handleCustomWindowColor = false;
        return handleCustomWindowColor;
    }

    /**
     * Parent activity class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        String[] parentClassNamesArray = resources.getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override // AndromoActivity
    protected boolean isDetailActivity()
    {
        boolean isDetail = false;
        return isDetail;
    }

    /**
     * Reachability is decided by the shared static helper for the "material" key.
     */
    @Override // AndromoActivity
    protected boolean isParentReachable()
    {
        boolean parentIsReachable = navigationHelper.isReachable(this, "material");
        return parentIsReachable;
    }

    @Override // AndromoActivity
    protected boolean isToolbarEnabled()
    {
        boolean enabled = true;
        return enabled;
    }

    /**
     * Request code 50 matches startActivityForResult in requestWriteSettingsThenSetRingtone.
     * resultCode is not consulted; the permission is re-checked directly. If it was granted and a
     * request is pending, the flow continues to the storage check; otherwise the pending request
     * is dropped.
     */
    @Override // Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings permission screen.
        if (requestCode == 50)
        {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings)
            {
                // Both pending values must be set, so a stray result with nothing pending does
                // nothing.
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    checkStoragePermissionAndSetRingtone(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Runs for every request code, including 50, so the base class still sees each result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play and pause are sent as intents to the bound service. Previous and next either go to the
     * service, when it is playing this playlist, or only move this playlist's cursor. Shuffle
     * toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast. Nothing happens for play, pause or stop until the service is bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // Handle click on play button.
                if (audioService != null)
                {
                    // The playlist is handed over before the intent, so the TRACK_INDEX extra
                    // refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start at the playlist's current track.
                    int trackIndex = 0;
                    // Without a playlist the index stays 0.
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    // Intent to start the playback service.
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Audio220023.getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                // Handle click on pause button.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                // Handle click of stop button.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Handle click on 'Previous' button.
                if (isPlaylistPlaying())
                {
                    // Only here does the service move tracks. The branch below just moves the
                    // local cursor and redraws rows, so the highlighted current track changes
                    // without playing.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // recyclerView is assumed non-null here because onCreate always assigns it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                // Handle click on 'Next' button.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Handle click on shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one
                // of the two.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Handle click on repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // getRepeatMode never returns null, so one of the three cases always applies, and
                // each setRepeatMode call also persists the new mode.
                switch (repeatMode)
                {
                case OFF:
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                }
            }
        }
    }

    /**
     * Returns true for every handled group, even when a disabled flag makes the action do nothing.
     * Only unknown groups and header items reach the base class.
     */
    @Override // Activity
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean isDefaultBehavior = true; // Assume the item is handled here.

        // The item id is the track position put there by onCreateItemContextMenu; the group id
        // selects the action.
        int pos = item.getItemId();

        //
        // If pos is -1, that means we have a header item selected, or something
        // else that shouldn't trigger action.
        //
        if (pos != -1)
        {
            int type = item.getGroupId();
            switch (type)
            {
            case CONTEXT_MENU_RINGTONE:
            {
                // Each of the three ringtone-style groups follows the same path. If WRITE_SETTINGS
                // is already allowed, it goes straight to the storage-permission check. Otherwise
                // it shows the settings dialog, and onActivityResult resumes the flow with the
                // pending values.
                if (ringtoneMenuEnabled)
                {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings)
                    {
                        checkStoragePermissionAndSetRingtone(CONTEXT_MENU_RINGTONE, pos);
                    }
                    else
                    {
                        requestWriteSettingsThenSetRingtone(CONTEXT_MENU_RINGTONE, pos);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings)
                    {
                        checkStoragePermissionAndSetRingtone(CONTEXT_MENU_NOTIFICATION, pos);
                    }
                    else
                    {
                        requestWriteSettingsThenSetRingtone(CONTEXT_MENU_NOTIFICATION, pos);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM:
            {
                if (alarmMenuEnabled)
                {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings)
                    {
                        checkStoragePermissionAndSetRingtone(CONTEXT_MENU_ALARM, pos);
                    }
                    else
                    {
                        requestWriteSettingsThenSetRingtone(CONTEXT_MENU_ALARM, pos);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE:
            {
                if (shareMenuEnabled)
                {
                    // Fire off a share intent.
                    Intent shareIntent = null;
                    // A missing playlist or item produces an error toast and leaves shareIntent
                    // null, so no chooser starts.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            String shareText = buildListeningText(audioItem);
                            // Fallback: "listening to" plus the app name chosen by themeColor.
                            if (shareText.length() == 0)
                            {
                                String themeName = ThemeUtils.getAppName(this, themeColor);
                                shareText = getString(R.string.listening_to, themeName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Only the item is recorded here; onPrepareDialog for the progress dialog
                        // reads gettingTrackInfoItem and starts the right fetch task.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY:
            {
                playTrack(pos);
                Audio220023.getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_RESUME:
            {
                playTrack(pos);
                Audio220023.getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE:
            {
                // Pause and stop act only when the service holds an equivalent playlist and pos is
                // its current track. Choosing them on any other row does nothing.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    // Clearing startIndex and auto-play before pausing keeps the service from
                    // moving on by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Pause playback.
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_STOP:
            {
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Stop playback.
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_PLAY_FROM_BEGINNING:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCacheChanged;
                    // Worked case: pos 3 is the playing track, so the service seeks to 0 and the
                    // cache's saved position for that uri is zeroed. If pos 3 is not current and
                    // the cache is bound, only the saved position is zeroed. With neither, nothing
                    // changes and the rows are not redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Play or resume playback from beginning of track.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemPosition(playlist.getItemUri(pos), 0);
                        }
                        isCacheChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Reset the saved play position.
                        audioCacheService.setItemPosition(playlist.getItemUri(pos), 0);
                        isCacheChanged = true;
                    }
                    else
                    {
                        isCacheChanged = false;
                    }
                    // Rows are redrawn so the reset resume position shows at once.
                    if (isCacheChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD:
            {
                // Download and play.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        // Live streams and items that are not downloadable are skipped without
                        // feedback.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // With the cache service bound, download is called directly. From the
                            // reconcile task's naming, the two booleans mean overwrite (false) and
                            // play when finished (true).
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                // Without a bound cache service the request goes by intent; the
                                // AUTOPLAY extra carries the same play-when-finished choice.
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Audio220023.getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_ONLY:
            {
                // Download without playing.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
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
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                // Cancel download.
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling needs the bound cache service; there is no intent fallback as
                    // there is for download and delete.
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE:
            {
                // Delete cache copy.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        // Deletes the cached copy through the bound service, or by a DELETE intent
                        // when unbound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                // Groups not listed above are left to the base class.
                isDefaultBehavior = super.onContextItemSelected(item);
                break;
            }
            }
        }
        else
        {
            // Position -1 is passed straight to the base class.
            isDefaultBehavior = super.onContextItemSelected(item);
        }
        return isDefaultBehavior;
    }

    /**
     * Sets up the controls and list, restores track-info and busy state, then either loads or
     * builds the playlist. After that it routes volume keys, loads ads and applies toolbar tints.
     * The findViewById calls below need the layout in place once super.onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio220023_activity_title);

        // Setup shared UI elements.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; if inflation yields nothing, the stub
        // is hidden instead.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the id declared inside the inflated layout in place instead of
            // overwriting it.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need their listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        // The list and its layout manager are required: the handlers and savePlaybackState use
        // them without a null check on recyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size is fine because row changes only redraw rows and never resize the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once; the app name used in share texts depends on it.
        if (themeColor == -1)
        {
            themeColor = ThemeUtils.resolve(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Each key must match the one written in onSaveInstanceState, "LastBad7Html" included.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored non-null item means a fetch was in flight, which shortens the playlist
            // max age below.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The refresh busy state and refresh-item visibility come back before
            // onCreateOptionsMenu runs, so the menu reflects them.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always reset; only updateAdapter and onServiceConnected consume it.
        refreshPending = false;
        // If a manager request from an earlier instance is still running, no new load starts; its
        // broadcast will deliver the playlist to this instance's receiver.
        boolean isLoadingOrExpanding = Audio220023_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding)
        {
            // Expandability is decided from the track types and files arrays. An expandable list
            // is loaded from the saved JSON, and its refresh action is enabled.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio220023_track_types,
                R.array.Audio220023_track_files);
            if (playlistExpandable)
            {
                // Expandable lists get the refresh action; the fixed list built below does not,
                // unless a restored flag says otherwise.
                needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless track info
                // was being shown or fetched.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAgeMillis = 0;
                }
                // The result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; until then
                // playlist stays null.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The fixed playlist is built at once from four parallel resource arrays: files,
                // titles, descriptions and types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same name, and onServiceConnected uses isSameAs to match
                // the service's list to this one.
                builder.name = "Audio220023/playlist_698220_495624_220023";
                builder = builder.addTracks(this,
                    R.array.Audio220023_track_files,
                    R.array.Audio220023_track_titles,
                    R.array.Audio220023_track_descriptions,
                    R.array.Audio220023_track_types);
                // Modes come from the shared preferences so the new list starts with the user's
                // last choice.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The owner class name records which screen built the playlist.
                String playlistConsumerClassName = getClass().getName();
                builder.ownerClassName = playlistConsumerClassName;
                playlist = builder.build();
                updateAdapter();
            }
        }
        else
        {
            // A fresh start during a running manager request still works out expandability. A
            // recreated instance already restored it from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio220023_track_types,
                    R.array.Audio220023_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is running, the busy state is shown at once, or parked until the
            // menu exists.
            if (Audio220023_PlaylistManager.isExpanding(this))
            {
                showRefreshButton();
            }
        }

        // Volume control keys control media audio while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout.
        AdManager.loadAd(this, adLayout);

        // Get the display rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Rotation is recorded only when a default display is available.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The results dialog holds the inflated audio_track_info view
     * in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its children. Other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent; the dialog becomes its container.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
            builder = builder.a();
            builder = builder.a(trackInfoView);
            DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int id)
                {
                    // Both the button listener and the cancel listener clear the flag, so
                    // recreation will not reopen the dialog after the user left it.
                    showingTrackInfo = false;
                }
            };
            builder = builder.a(handler);
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            };
            builder = builder.a(onCancel);
            dialog = builder.b();
            break;
        }
        case DIALOG_GETTING_TRACK_INFO:
        {
            // Indeterminate progress dialog shown while a fetch runs; onPrepareDialog starts that
            // fetch.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            String message = getString(R.string.getting_track_info);
            progress.setMessage(message);
            progress.setIndeterminate(true);
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // If we are cancelling, then kill off the background task, too.
                    if (trackInfoTask != null)
                    {
                        // cancel(true) may interrupt the worker. The item reference is dropped and
                        // the dialog removed, so the next showDialog builds a fresh one and
                        // onPrepareDialog runs again.
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;

                        // Zero out references.
                        gettingTrackInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            };
            progress.setOnCancelListener(onCancel);
            break;
        }
        default:
        {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    /**
     * Inflates the action menu and keeps or removes the share and refresh items. It captures
     * refreshMenuItem and replays a parked busy request before passing on to the base class's
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is off, the share item is removed rather than hidden.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured only when the refresh action is wanted; otherwise it is
        // nulled so showRefreshButton and hideRefreshButton skip it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a showRefreshButton call made before the menu existed.
            if (progressPending)
            {
                showRefreshButton();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels an in-flight fetch and drops the item and service references once the activity is
     * gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles share, stop, refresh, mode selection and scrolling to the current track. Shuffle
     * items report false, so the base class also sees them; the other handled items return true
     * without calling the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean isDefaultBehavior = false; // Assume the item is not handled here.
        switch (item.getItemId())
        {
        case R.id.share:
        {
            String shareText = "";
            // The share text prefers what the service has prepared. For example, now-playing "Song
            // A" with a shareable uri gives the listening_to text for "Song A", then a space and
            // the uri. A now-playing text equal to no_track adds only the uri, if any.
            if (audioService != null && audioService.isPrepared())
            {
                // Share what the audio service has prepared.
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null)
                {
                    if (nowPlaying.length() > 0)
                    {
                        if (!nowPlaying.equals(getString(R.string.no_track)))
                        {
                            // We have a valid title.
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                }
                // Only the uri is appended here; the item's title is taken from the now-playing
                // text above.
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri())
                {
                    // Append the stream address.
                    if (shareText.length() > 0)
                    {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // We're not playing anything. Use the active item.
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildListeningText(audioItem);
            }

            // If nothing produced text, the fallback is the listening_to string with the app name.
            if (shareText.length() == 0)
            {
                String themeName = ThemeUtils.getAppName(this, themeColor);
                shareText = getString(R.string.listening_to, themeName);
            }

            // Fire the intent.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            isDefaultBehavior = true;
            break;
        }
        case R.id.stop:
        {
            // Stop playing.
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(stopIntent);
            }
            isDefaultBehavior = true;
            break;
        }
        // The scroll position is saved first so the refreshed list reopens at the same row;
        // expandPlaylist then shows the busy state.
        case R.id.refresh:
        {
            // Refresh list.
            savePlaybackState();
            expandPlaylist();
            Audio220023.getEventName();
            getActivityTitleForAnalytics();
            isDefaultBehavior = true;
            break;
        }
        case R.id.shuffle_mode_on:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            String message = null; // Don't report playlist shuffling.
            setShuffleMode(shuffleMode, message);
            // Reported as unhandled so the base class still receives the item after the mode
            // change.
            isDefaultBehavior = false;
            break;
        }
        case R.id.shuffle_mode_off:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String message = null; // Don't report shuffling.
            setShuffleMode(shuffleMode, message);
            isDefaultBehavior = false;
            break;
        }
        case R.id.repeat_mode_off:
        {
            // Repeat choices are ignored, and passed to the base class, while there is no
            // playlist.
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                String message = null; // Don't report repeat mode change.
                setRepeatMode(repeatMode, message);
                isDefaultBehavior = true;
            }
            break;
        }
        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                String message = null; // Don't report repeat mode change.
                setRepeatMode(repeatMode, message);
                isDefaultBehavior = true;
            }
            break;
        }
        case R.id.repeat_mode_all:
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                String message = null; // Don't report repeat mode change.
                setRepeatMode(repeatMode, message);
                isDefaultBehavior = true;
            }
            break;
        }
        case R.id.goto_current_track:
        {
            // Scrolls the list to the current index, or toasts when the playlist has no current
            // track.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            isDefaultBehavior = true;
            break;
        }
        default:
        {
            // Preserve default behavior.
            isDefaultBehavior = false;
            break;
        }
        }
        // Items not handled above, or handled but flagged false, go to the base class.
        if (!isDefaultBehavior)
        {
            isDefaultBehavior = super.onOptionsItemSelected(item);
        }
        return isDefaultBehavior;
    }

    @Override // Activity
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row, player state and current track each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the results dialog, it fills each section or hides it when empty. For the progress
     * dialog, it starts the fetch that fits the item: a stream metadata task for live streams, an
     * asset task for bundled files, and a file task otherwise.
     */
    @Override // Activity
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            // Without the flag or the inflated view nothing is filled in, so a dialog restored by
            // the system keeps its current contents.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                String unavailable;
                if (title != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title.setText(trackInfoTitle);
                    }
                    else
                    {
                        unavailable = getString(R.string.track_has_no_title);
                        title.setText(unavailable);
                    }
                }
                View label;
                View hbar;
                TextView info;
                label = trackInfoView.findViewById(R.id.artist_heading);
                hbar = trackInfoView.findViewById(R.id.artist_line);
                info = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    // Show heading, bar divider, and label
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (hbar != null)
                    {
                        hbar.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide heading, bar divider, and label
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (hbar != null)
                    {
                        hbar.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                hbar = trackInfoView.findViewById(R.id.album_line);
                info = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    // Show heading, bar divider, and label
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (hbar != null)
                    {
                        hbar.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide heading, bar divider, and label
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (hbar != null)
                    {
                        hbar.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                hbar = trackInfoView.findViewById(R.id.year_line);
                info = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    // Show heading, bar divider, and label
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (hbar != null)
                    {
                        hbar.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide heading, bar divider, and label
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (hbar != null)
                    {
                        hbar.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                hbar = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    // Show shoutcast heading, bar divider, and label
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (hbar != null)
                    {
                        hbar.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide heading
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }

                    // Hide bar divider
                    hbar = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (hbar != null)
                    {
                        hbar.setVisibility(View.GONE);
                    }

                    // Hide text.
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                hbar = trackInfoView.findViewById(R.id.description_line);
                info = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    // Show heading, bar divider, and label
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (hbar != null)
                    {
                        hbar.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);

                        // Scroll back to where we were, if we retained state.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Hide heading, bar divider, and label
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (hbar != null)
                    {
                        hbar.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        case DIALOG_GETTING_TRACK_INFO:
        {
            // A null item means nothing to fetch, for example after the fetch was cancelled; the
            // else branch then removes the progress dialog.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null)
            {
                // For a live stream, a uri equal to lastBadHtml skips the network fetch and shows
                // empty info straight away.
                if (audioItem.type.isLiveStream())
                {
                    // Live stream -- start shoutcast metadata task.
                    if (isNewHtml(audioItem.uri))
                    {
                        gettingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        // The task's listener calls showTrackInfo, which posts the dialog change
                        // to the UI handler.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        String url = audioItem.uri;
                        task.execute(url);
                    }
                    else
                    {
                        // Signal that metadata is empty.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    // Bundled assets are opened through AssetFileDescriptor. Other uris go to
                    // FileTrackInfoTask as a string.
                    if (audioItem.isAsset())
                    {
                        // Asset-based audio item -- start asset track info task.
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String filename = audioItem.uri;
                            // When the playlist has a folder, it is prefixed. For example, folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; with no folder or an
                            // empty folder, "a.mp3" is used as is.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                filename = audioFolder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // If opening fails, the fetch state is cleared at once. Dialog removal
                            // and the empty result are posted so they run after the current
                            // showDialog call has returned.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // Signal that metadata is empty.
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // External file -- start a different task.
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        // External or remote files are read by FileTrackInfoTask from the uri
                        // string.
                        trackInfoTask = task;
                        String url = audioItem.uri;
                        task.execute(url);
                    }
                }
            }
            else
            {
                // The removal is posted rather than done here, because this runs inside the
                // showDialog call for the same dialog.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override // Activity
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check/uncheck shuffle mode.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_off;
                // SEQUENTIAL maps to off and every other mode to on, matching the toggle in
                // onClick.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuItemId = R.id.shuffle_mode_off;
                }
                else
                {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleSubmenuItem = shuffleSubmenu.findItem(menuItemId);
                if (shuffleSubmenuItem != null)
                {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }

        // Check/uncheck repeat mode.
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // Unknown repeat values fall back to checking the off entry.
                switch (mode)
                {
                case OFF:
                {
                    menuItemId = R.id.repeat_mode_off;
                    break;
                }
                case ONE_TRACK:
                {
                    menuItemId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS:
                {
                    menuItemId = R.id.repeat_mode_all;
                    break;
                }
                default:
                {
                    menuItemId = R.id.repeat_mode_off;
                    break;
                }
                }
                MenuItem shuffleSubmenuItem = repeatSubmenu.findItem(menuItemId);
                if (shuffleSubmenuItem != null)
                {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }

        // The result is decided by the base class.
        boolean isDefaultBehavior = super.onPrepareOptionsMenu(menu);
        return isDefaultBehavior;
    }

    //
    // Lifecycle activity methods
    //
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        // The request codes are the context-menu group ids passed from
        // checkStoragePermissionAndSetRingtone, so each maps back to its RingtoneManager type. A
        // denial or an empty result array sets nothing.
        switch (requestCode)
        {
        case CONTEXT_MENU_RINGTONE:
        {
            // grantResults can be empty when the request is interrupted, hence the length check
            // before index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission granted.
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case CONTEXT_MENU_NOTIFICATION:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission granted.
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case CONTEXT_MENU_ALARM:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission granted.
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        // Any permission result, including ones forwarded to the base class, clears the pending
        // ringtone request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, it refreshes the ad and then acts on the manager's stored status.
     * EXPANDED triggers a new expansion; SAVED reloads the file with the one-day limit. Any other
     * status leaves the current list in place.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
        if (playlistExpandable)
        {
            PlaylistStatus status = Audio220023_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                // Only a SAVED status leads to a reload here.
                boolean playlistLoaded = status == PlaylistStatus.SAVED;
                if (playlistLoaded)
                {
                    // Reload the saved playlist if it's over one day old.
                    long maxAgeMillis = 86400000L;
                    loadPlaylist(maxAgeMillis);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override // Activity
    protected void onResume()
    {
        super.onResume();
    }

    @Override // Activity
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;
        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    /**
     * Writes the track-info, status and refresh keys that onCreate reads back.
     */
    @Override // Activity
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is pending, so its absence on restore means no
        // fetch.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing. Otherwise the key is
        // absent and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        // The refresh busy state and menu flags travel with the bundle so the recreated menu
        // matches.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the three receivers. It then configures
     * the seek bar, which stays disabled until onServiceConnected calls setupSeekBar again with a
     * live service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Bind to the audio service.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so a second onStart, or playTrack, does not
        // bind again while the connection is pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action with BIND_AUTO_CREATE creates the service if it is not already
            // running.
            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // If bindService returns false the flag stays false, and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver.
        if (audioServiceReceiver == null)
        {
            // Set up a filter to receive state change, now playing text change, and playback error broadcasts.
            String filterAction = "com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED";
            // Only these five service broadcasts reach AudioServiceReceiver, and only with
            // CATEGORY_DEFAULT.
            IntentFilter localIntentFilter = new IntentFilter(filterAction);
            filterAction = "com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED";
            localIntentFilter.addAction(filterAction);
            filterAction = "com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED";
            localIntentFilter.addAction(filterAction);
            filterAction = "com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED";
            localIntentFilter.addAction(filterAction);
            filterAction = "com.valneren.audiobible.holybible.hyby.broadcast.ERROR";
            localIntentFilter.addAction(filterAction);
            String category = Intent.CATEGORY_DEFAULT;
            localIntentFilter.addCategory(category);

            // The receiver is an inner class, so it can update this activity's views directly.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, localIntentFilter);
            }
        }

        // Registered for the two SetRingtoneService result actions.
        if (setRingtoneReceiver == null)
        {
            // Set up a filter to receive ringtone set/failure broadcasts.
            String filterAction = "com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET";
            IntentFilter localIntentFilter = new IntentFilter(filterAction);
            filterAction = "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR";
            localIntentFilter.addAction(filterAction);
            String category = Intent.CATEGORY_DEFAULT;
            localIntentFilter.addCategory(category);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, localIntentFilter);
            }
        }
        // The manager's five result broadcasts carry this playlist's name in their action strings.
        if (playlistManagerReceiver == null)
        {
            // Set up playlist manager filter and receiver.
            String filterAction = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter localIntentFilter = new IntentFilter(filterAction);
            filterAction = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            localIntentFilter.addAction(filterAction);
            filterAction = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_SAVED";
            localIntentFilter.addAction(filterAction);
            filterAction = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            localIntentFilter.addAction(filterAction);
            filterAction = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.ERROR";
            localIntentFilter.addAction(filterAction);
            String category = Intent.CATEGORY_DEFAULT;
            localIntentFilter.addCategory(category);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, localIntentFilter);
            }
        }

        // Runs even before the services connect, so the bar first shows as disabled.
        setupSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache reconcile, unbinds both services, stops blinking, unregisters the
     * receivers and drops cached views, in that order.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Skipping the save while the manager is busy avoids a second request overlapping a
            // save or expansion in progress.
            boolean isSaving = Audio220023_PlaylistManager.isSavingOrExpanding(this);
            if (!isSaving)
            {
                savePlaylist();
            }
        }

        // A cancelled reconcile stops at its next per-track check, and its result is not applied.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A completed or pending binding is unbound. serviceBinding is cleared as well so the
        // next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            ServiceConnection conn = playerConnection;
            unbindService(conn);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound only when the bind succeeded, so there is no unbind for a connection that was
        // never made.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinker != null)
        {
            blinker.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Receivers are nulled after unregistering so onStart's null checks register them again.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop control references so they are looked up again later.
        trackTitleView = null;
        // With seekBar null, POSITION_CHANGED broadcasts are ignored and the next progressUpdater
        // tick neither updates nor reschedules, which ends the polling loop.
        seekBar = null;

        // Also clears progressPending, so a busy state is not replayed after the screen stops.
        hideRefreshButton();
    }

    /**
     * The base class calls this with the toolbar swatch; a color of -1 keeps the controls' current
     * background, but the text tint is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            // The inflated controls are expected to carry the music_controls id as a LinearLayout;
            // if not found, only the tint changes.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A swatchTextColor of -1 makes applyToolbarColors derive the tint from the toolbar theme.
        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Works out the active tint and the inactive tint, then colours every control. Play, pause,
     * previous, next and the labels take the active tint; the shuffle and repeat indicators start
     * inactive until their update methods recolour them.
     */
    private void applyToolbarColors(int textColor)
    {
        // With -1 and no toolbar_theme attribute, activeTintColor keeps its previous value.
        if (textColor == -1)
        {
            // Derive the tint from the toolbar theme.
            int toolbarThemeResid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResid != 0)
            {
                Resources.Theme toolbarThemeId = ThemeUtils.obtainTheme(this, toolbarThemeResid);
                activeTintColor = ThemeUtils.getTextColor(toolbarThemeId);
            }
        }
        else
        {
            activeTintColor = textColor;
        }
        // The inactive tint defaults to the active tint and is replaced only when a toolbar theme
        // exists.
        inactiveTintColor = activeTintColor;
        int toolbarThemeResid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResid != 0)
        {
            Resources.Theme toolbarThemeId = ThemeUtils.obtainTheme(this, toolbarThemeResid);
            inactiveTintColor = ThemeUtils.getInactiveColor(toolbarThemeId, activeTintColor);
        }

        // SRC_IN keeps only the icon's shape and fills it with the tint colour.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            playButton.setColorFilter(activeTintColor, mode);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            pauseButton.setColorFilter(activeTintColor, mode);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeTintColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeTintColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            prevButton.setColorFilter(activeTintColor, mode);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            nextButton.setColorFilter(activeTintColor, mode);
        }

        // Both indicators start with the inactive tint until updateShuffleIndicator and
        // updatateRepeatIndicator recolour them for the current mode.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            shuffleIndicator.setColorFilter(inactiveTintColor, mode);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            repeatIndicator.setColorFilter(inactiveTintColor, mode);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeTintColor);
        }
    }

    /**
     * Supplies the audio_main layout for the base class's content-view step.
     */
    @Override // AndromoActivity
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state, off the UI thread. The result is a Boolean saying whether any record
     * changed; if so, onPostExecute redraws the rows. The activity field must be set before
     * execute, because doInBackground reads the activity's playlist and services through it.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by cacheConnection just before execute.
         */
        Audio220023 activity;

        /**
         * Cancelling needs no cleanup here; onPostExecute also checks isCancelled before touching
         * the UI.
         */
        @Override // AsyncTask
        protected void onCancelled()
        {
        }

        /**
         * If the playlist or the cache service is missing, nothing is checked and FALSE is
         * returned.
         */
        @Override // AsyncTask
        protected Object doInBackground(Object[] params)
        {
            // Snapshots of the activity's fields, taken once at the start of the pass.
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            if (list != null && activity.audioCacheService != null)
            {
                // A file counts as cached only while storage is available and the file exists;
                // either failing clears the cached flag.
                boolean cachingEnabled = CachePolicy.isStorageAvailable();
                // With auto-download on, records left in the QUEUED state are downloaded again.
                boolean restartCancelledDownloads = CachePolicy.isAutoDownloadEnabled();

                boolean anyCacheItemsChanged = false;
                if (audioService != null)
                {
                    // When the service is on another playlist, nowPlaying is AudioItem.empty(),
                    // and the isPlaylistPlaying test below already keeps every row from being
                    // treated as current.
                    boolean isPlaylistPlaying = list.isSameAs(audioService.getPlaylist());
                    AudioItem nowPlaying;
                    if (isPlaylistPlaying)
                    {
                        nowPlaying = audioService.getCurrentItem();
                    }
                    else
                    {
                        nowPlaying = AudioItem.empty();
                    }

                    // The state pass runs only with a bound service; the else branch checks files
                    // only.
                    int trackCount = list.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
                    {
                        // Cancellation is checked once per track, so onStop's cancel takes effect
                        // at the next track.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = list.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String itemFileName = audioItem.uri;
                            // Identifies the row the service is playing, used both to keep its
                            // PLAYING or STREAMING record and to refresh its state below.
                            boolean isCurrent = audioItem.matches(nowPlaying);

                            // Tracks with no cache record are skipped in this block; the
                            // current-track block below still runs for them.
                            boolean inList = activity.audioCacheService.hasItem(itemFileName);
                            if (inList)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFileName);

                                boolean cacheItemChanged = false;
                                // Worked case: a record marked cached whose file was deleted gives
                                // fileExists false, so it is marked uncached and the pass reports
                                // a change.
                                boolean metaDataCacheFlag = cacheItem.cached;
                                if (metaDataCacheFlag)
                                {
                                    String filePath = "";
                                    boolean fileExists = false;
                                    if (activity.audioCacheService != null)
                                    {
                                        if (itemFileName != null && itemFileName.length() > 0)
                                        {
                                            filePath = activity.audioCacheService.getFilePath(itemFileName);
                                            fileExists = new File(filePath).exists();
                                        }
                                    }
                                    if (!(cachingEnabled && fileExists))
                                    {
                                        // The cached file is gone or caching is off.
                                        cacheItemChanged = true;
                                        activity.audioCacheService.setItemCached(itemFileName, false);
                                    }
                                }

                                {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // QUEUED records are downloaded again without playing, but
                                    // only for downloadable items that are not live streams.
                                    if (restartCancelledDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                    {
                                        if (audioItem.isDownloadable())
                                        {
                                            if (!audioItem.type.isLiveStream())
                                            {
                                                // Restart download without playing.
                                                String playlistFileName = audioItem.uri;
                                                boolean overwriteOnDownload = false;
                                                boolean playOnDownload = false;
                                                activity.audioCacheService.download(playlistFileName, overwriteOnDownload, playOnDownload);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // A PLAYING or STREAMING record that is not the current
                                        // item of this playlist is downgraded to STOPPED. For
                                        // example, a row left STREAMING while the service moved to
                                        // another playlist becomes STOPPED.
                                        boolean stopPlayState = cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING;
                                        if (stopPlayState)
                                        {
                                            if (!isPlaylistPlaying || !isCurrent)
                                            {
                                                activity.audioCacheService.setItemState(itemFileName, CacheItem.CacheState.STOPPED);
                                                cacheItemChanged = true;
                                            }
                                        }
                                    }
                                }

                                if (cacheItemChanged)
                                {
                                    anyCacheItemsChanged = true;
                                }
                            }

                            {
                                // The current row's record is then overwritten from the service:
                                // STREAMING or PLAYING while it plays, PAUSED while paused. A
                                // stopped service leaves the record as it was.
                                if (isPlaylistPlaying && isCurrent)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        if (audioService.isStreaming())
                                        {
                                            // Streaming now playing item.
                                            activity.audioCacheService.setItemState(itemFileName, CacheItem.CacheState.STREAMING);
                                            anyCacheItemsChanged = true;
                                        }
                                        else
                                        {
                                            // Playing now playing item from cache.
                                            activity.audioCacheService.setItemState(itemFileName, CacheItem.CacheState.PLAYING);
                                            anyCacheItemsChanged = true;
                                        }
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        activity.audioCacheService.setItemState(itemFileName, CacheItem.CacheState.PAUSED);
                                        anyCacheItemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound playback service only the cached-file check runs, and no
                    // play states change.
                    int trackCount = list.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
                    {
                        if (isCancelled()) break;

                        AudioItem audioItem = list.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String itemFileName = audioItem.uri;
                            boolean inList = activity.audioCacheService.hasItem(itemFileName);
                            if (inList)
                            {
                                boolean cacheItemChanged = false;
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFileName);

                                boolean metaDataCacheFlag = cacheItem.cached;
                                if (metaDataCacheFlag)
                                {
                                    String filePath = "";
                                    boolean fileExists = false;
                                    if (activity.audioCacheService != null)
                                    {
                                        if (itemFileName != null && itemFileName.length() > 0)
                                        {
                                            filePath = activity.audioCacheService.getFilePath(itemFileName);
                                            fileExists = new File(filePath).exists();
                                        }
                                    }
                                    if (!(cachingEnabled && fileExists))
                                    {
                                        cacheItemChanged = true;
                                        activity.audioCacheService.setItemCached(itemFileName, false);
                                    }
                                }

                                if (cacheItemChanged)
                                {
                                    anyCacheItemsChanged = true;
                                }
                            }
                        }
                    }
                }
                // The boxed result is read back in onPostExecute.
                Boolean result = Boolean.valueOf(anyCacheItemsChanged);
                return result;
            }
            // Both return paths give a non-null Boolean, so the unboxing in onPostExecute cannot
            // fail.
            Boolean result = Boolean.FALSE;
            return result;
        }

        @Override // AsyncTask
        protected void onPostExecute(Object result)
        {
            boolean changed = (Boolean)result;
            // Checked after unboxing and before any UI work, so a cancelled pass never redraws the
            // list.
            if (isCancelled()) return;
            if (changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist-manager results. A loaded or expanded playlist replaces this one, takes the
     * persisted modes and is synced to the service; a failed load falls back to expandPlaylist. An
     * expansion error clears the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
            // Each action string is compared in full, including this playlist's name.
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service's playlist is replaced only if it has none or it matches ours.
                boolean replacedPinnedPlaylist = true;
                // Worked out before playlist is overwritten, because it compares the service's
                // list with the old playlist. It is true when the service has no list or an
                // equivalent one, and false when the service is unbound or holds an unrelated
                // list.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    replacedPinnedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the result in a static slot; a null there leaves the current
                // playlist untouched.
                Playlist loadedPlaylist = Audio220023_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Modes come from the preferences rather than from the saved file, so the
                    // user's latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Gives the service the new list positioned on the track it is playing, when
                    // the old and new lists are equivalent.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // Update UI for shuffle and repeat modes.
                    updateShuffleIndicator(getShuffleMode());
                    updatateRepeatIndicator(getRepeatMode());

                    // Saves the loaded list back through the manager, which refreshes the stored
                    // file.
                    savePlaylist();

                    // When the flag is true the service is non-null, because an unbound service
                    // makes the flag false.
                    if (replacedPinnedPlaylist)
                    {
                        // Update playlist in service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Reconfigures the bar for the new list, enabling it if the service is playing
                    // this playlist.
                    setupSeekBar();

                    // A paused service on this playlist restarts the time blink, because the new
                    // list arrived after onServiceConnected checked.
                    if (audioService != null && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too-old saved file leads to building the list afresh.
                expandPlaylist();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same replace check as for a loaded list, again evaluated before playlist
                // changes.
                boolean replacePinnedPlaylist = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    replacePinnedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio220023_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No savePlaylist call here: expandPlaylist already asked the manager to save
                    // after expanding.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updatateRepeatIndicator(getRepeatMode());
                    if (replacePinnedPlaylist)
                    {
                        // Update pinned playlist with new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the busy state always ends.
                hideRefreshButton();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is converted with valueOf, which throws for a name the enum does
                // not define.
                String statusString = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING has an effect; other error statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                    {
                        // Hide busy indicator.
                        hideRefreshButton();
                        break;
                    }
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone-set and ringtone-error broadcasts; both are accepted with no effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service is playing an
     * equivalent playlist. Broadcasts about any other playlist are ignored. STATE_CHANGED also
     * redraws every row so per-row play states follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Because isPlaylistPlaying is false while unbound, no broadcast changes the UI before
            // onServiceConnected.
            if (isPlaylistPlaying())
            {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action))
                {
                    String intentString = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // valueOf on the STATE extra needs an exact enum name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intentString);
                    switch (state)
                    {
                    case Stopped:
                    {
                        // Stopped resets the bar and the label to 0:00, shows the play button,
                        // ends blinking with the time visible, and blanks the title unless it
                        // already reads no_track.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A title of no_track is left as is; any other title is cleared when
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Playing reconfigures the bar, which also restarts the one-second
                        // progress polling, and ends any blink.
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and starts blinking the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Preparing shows the service's now-playing text and the pause button,
                            // and resets the time.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    }
                    // Redraws every row after any state change, so row icons follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Ignored while seekBar is null, for example between onStop and the next
                    // setupSeekBar.
                    if (seekBar != null)
                    {
                        // Position the SeekBar.
                        int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String formattedTime = TimeFormatter.format(seekPosition);
                        setCurrentTime(formattedTime);
                    }
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null)
                    {
                        // Empty or missing text becomes the no_track string.
                        int length = nowPlaying.length();
                        if (length != 0)
                        {
                            String activitySelectedNoTrack = getString(R.string.no_track);
                            if (audioService != null)
                            {
                                // Worked case: statusText is "Song A" and the service is Stopped,
                                // so an incoming "Song A" becomes "" and the title stays blank
                                // after stopping.
                                AudioService.PlaybackState state = audioService.getState();
                                if (state == AudioService.PlaybackState.Stopped)
                                {
                                    if (statusText != null && !statusText.equals(activitySelectedNoTrack))
                                    {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                        else
                        {
                            nowPlaying = getString(R.string.no_track);
                        }
                    }
                    else
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Not used.
                }
                else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action))
                {
                    // The error message replaces the title; a broadcast without a message changes
                    // nothing.
                    String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (text != null)
                    {
                        setTrackTitle(text);
                    }
                }
            }
            else
            {
                // Nothing to do; another playlist is playing.
            }
        }
    }

    /**
     * Its onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Polls the service position once a second while playing, posting itself on the seek bar. It
     * reschedules only while the service reports playing, so pause or stop ends the loop after one
     * more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // A position of -1 means none is available; the bar receives -1 and the label
                    // shows 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        String timestring = TimeFormatter.format(time);
                        setCurrentTime(timestring);
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    // Keep updating only while playing.
                    final boolean playing = audioService.isPlaying();
                    // Each call of setupSeekBar while playing posts a tick of its own.
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection to the audio playback service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection it records the service and configures the controls. It then either adopts
        // the service's playlist, when equivalent and non-empty, or hands this playlist to the
        // service, and finally refreshes the mode indicators.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder exposes the service through serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            // Mark service as bound.
            serviceBound = true;

            // Now that we're connected, configure UI controls.
            setupSeekBar();

            // Blink the time display if playback of this playlist is paused.
            if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Adopt the service's playlist if it matches ours; otherwise hand ours to the service.
            if ((playlist != null) && (audioService != null)) {
                Playlist podPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one; a non-empty
                // unrelated one is left alone.
                if ((podPlaylist != null) && (podPlaylist.size() != 0)) {
                    if (playlist.isSameAs(podPlaylist)) {
                        // Adopting the service's own instance makes the rows follow the service's
                        // current index without further syncing.
                        playlist = podPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Make sure list view playlist is in sync.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(podPlaylist);
                        }
                    }
                } else {
                    // The service gets this playlist with no auto-play, so binding alone starts
                    // nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Consumes a pending refresh by starting track 0.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Update indicators for shuffle and repeat modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updatateRepeatIndicator(repeatMode);
        }

        // Only the bound flag changes; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Mark service as unbound.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Records the cache service, asks it to load this screen's cache file, and starts one
        // reconcile pass.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder pattern as the playback connection.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            // Mark service as bound.
            cacheBound = true;

            // The load is requested before the reconcile starts, so the pass sees this playlist's
            // records.
            audioCacheService.requestCacheLoad("Audio220023_cache.dat");
            // A new task per connection; onStop cancels it.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio220023.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only flags change on disconnect; audioCacheService keeps its reference.
            cacheBound = false;
            currentTask = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // INVISIBLE keeps the label's space, so the controls do not shift while blinking. Nothing
        // happens until the time view has been looked up.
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

    //
    // Private methods
    //

    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE from the named preferences file, defaulting to OFF. The later
        // fallbacks run only if no preferences object is returned.
        Playlist.RepeatMode mode = null;
        // The file name is not tied to this class, so any code that uses the same name shares
        // these modes.
        SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeDefaultValue = Playlist.RepeatMode.OFF.name();
            String repeatMode = preferences.getString("REPEAT_MODE", repeatModeDefaultValue);
            // valueOf throws IllegalArgumentException if the stored name is not an enum constant.
            mode = Playlist.RepeatMode.valueOf(repeatMode);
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
     * Mirrors getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String playlistModeDefaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String playlistMode = preferences.getString("PLAYLIST_MODE", playlistModeDefaultValue);
            mode = Playlist.ShuffleMode.valueOf(playlistMode);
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
     * Writes to this activity's own preferences: the first fully visible row, which updateAdapter
     * scrolls back to, plus the playlist's player state and current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save position of first fully visible track.
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, the method reports -1, which is saved as 0.
            if (trackIndex == -1) {
                trackIndex = 0;
            }
            SharedPreferences.Editor editor;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    if (playlist != null) {
                        String name = playlist.playerState.name();
                        editor.putString("playerState", name);
                        trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible afterwards, provided each exists.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service on another playlist still shows play, so this screen's play button can
        // take over playback.
        isPlaying = isPlaying && isPlaylistPlaying();

        // Toggle play and pause buttons based on playing state.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillis; the answer is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.action.LOAD",
            null,
            this,
            Audio220023_PlaylistManager.class);
        // The same file name is used for save and expand, so all three requests work on one file.
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio220023_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean isNewHtml(String html)
    {
        // A null uri returns false, so a live item without a uri goes straight to empty info.
        boolean isNewString = html != null && !html.equals(lastBadHtml);
        return isNewString;
    }

    /**
     * The intent carries only the file name; the playlist travels through the manager's static
     * current-playlist slot, set just before the request starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.action.SAVE",
            null,
            this,
            Audio220023_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio220023_playlist.json");
        // Set before startService so the slot holds this playlist when the save request is
        // handled.
        Audio220023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the name, modes and owner, then passes
     * the four resource array ids to fill. It asks for a save after expanding and shows the busy
     * state until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        // The application context is used as the intent's package context.
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio220023_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio220023/playlist_698220_495624_220023";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        String className = getClass().getName();
        builder.ownerClassName = className;
        // The manager fills this seed from the resource arrays passed below.
        Audio220023_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220023_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220023_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220023_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220023_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio220023_playlist.json");
        // Because of this flag, the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist. It then scrolls to the
     * saved row and, if a refresh is pending, decides whether to start track 0.
     */
    void updateAdapter()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Rows use the audio_list_row_audio220023 layout, with this activity handling clicks
            // and context menus.
            if (adapter == null)
            {
                PlaylistAdapter.ItemClickListener itemListener = this;
                PlaylistAdapter.ContextMenuListener contextMenuListener = this;
                int layout = R.layout.audio_list_row_audio220023;
                adapter = new PlaylistAdapter(this, itemListener, contextMenuListener, playlist, layout);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                // Every adapter set on this list is a PlaylistAdapter, so the cast holds.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // listIndex is the row savePlaybackState stored; 0 when absent.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int trackIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(trackIndex);
                }
            }
            // Worked cases: service stopped means play track 0. Service paused on another playlist
            // means play track 0. Paused on this playlist, or playing anything, means no autoplay.
            // The pending flag is cleared in every case.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isPinnPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean needServicePlaylist = audioService.isStopped();
                if (!needServicePlaylist)
                {
                    needServicePlaylist = audioService.isPaused() && !isPinnPlaylist;
                }

                if (needServicePlaylist)
                {
                    // Play the first track.
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service, keeping the service on the track it is playing when the
     * old and new lists are equivalent. If the service holds an unrelated list, it returns without
     * handing anything over. Callers assign playlist to newPlaylist first, so the isEqualTo test
     * compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // With no old list there is nothing to carry over, and the new list is handed over as
            // it is.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.checkConsistency();
                // An old list equal to ours already has the right position, so only the player
                // state is copied.
                if (!oldPlaylist.isEqualTo((Object)playlist))
                {
                    // The early return leaves the service on its unrelated list.
                    if (!oldPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Move to the track that is currently playing.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // Worked case: the old list's index 5 still holds the service's current item,
                    // so index 5 is kept. If it does not, the item is searched for in the new
                    // list, first as an item and then by uri. Finding it at 7 moves the new list
                    // to 7.
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            // indexOf matches whole items; the uri search catches the same address
                            // whose other fields differ.
                            trackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (trackIndex == -1)
                            {
                                // Fall back to matching by address.
                                trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new list's current track
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show it straight
                // away.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset after every handover, as at the other setPlaylist calls.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
            // Any mode other than SHUFFLE shows the plain shuffle icon with the inactive tint.
            case SEQUENTIAL:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            // SHUFFLE only retints the icon with the active colour and keeps its drawable.
            case SHUFFLE:
            {
                indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Shows the repeat icon for the mode: OFF plain and inactive, ONE_TRACK the repeat-one icon
     * and active, ALL_TRACKS plain and active.
     */
    private void updatateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
            case OFF:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            // ONE_TRACK is the only mode that switches to the repeat-one drawable.
            case ONE_TRACK:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                // Each setColorFilter call replaces the previous filter, so the indicator ends
                // with the active tint applied SRC_IN.
                indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Builds and shows a dialog with the message. The one listener serves every button, and each
     * caller's listener tells the buttons apart by switching on which.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Show permission request dialog.
        new android.support.v7.app.c.a(this)
            .b(message)
            .a(listener)
            .b(listener)
            .a(cancelListener)
            .b().show();
    }

    /**
     * Here ringtoneType is the context-menu group id (1 to 3), not a RingtoneManager constant, and
     * it doubles as the permission request code. If storage access is already granted, the
     * ringtone is set at once. Otherwise the pending values carry the request to
     * onRequestPermissionsResult, either after a rationale dialog or directly.
     */
    private void checkStoragePermissionAndSetRingtone(int ringtoneType, int position)
    {
        // Set pending values for use in permissions result callback.
        pendingRequestType = ringtoneType;
        pendingTrackIndex = position;

        boolean readOK = false;
        // The WRITE_EXTERNAL_STORAGE grant is what decides readOK.
        int readPermissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermissionResult == PackageManager.PERMISSION_GRANTED)
        {
            readOK = true;
        }
        if (!readOK)
        {
            // The rationale dialog appears only when the platform says an explanation is due,
            // typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Describe why we need permission.
                int stringId = R.string.file_save_permission_request;
                String message = getString(stringId);

                // Positive requests the permission with pendingRequestType as the code. Any other
                // button drops the pending request, as does cancelling the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            ActivityCompat.requestPermissions(Audio220023.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestType);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Signal no set ringtone operation pending.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed; request the permission.
                int requestCode = ringtoneType;
                // The request code is the group id, so onRequestPermissionsResult can tell which
                // of the three sounds to set.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (ringtoneType)
            {
            // Maps the group id to the matching RingtoneManager type; other ids set nothing but
            // still clear the pending values.
            case CONTEXT_MENU_RINGTONE:
            {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case CONTEXT_MENU_NOTIFICATION:
            {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case CONTEXT_MENU_ALARM:
            {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            }

            // Signal no set ringtone operation pending.
            pendingRequestType = -1;
            // A request that was handled right away leaves nothing pending.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Keeps the request pending and asks the user, through a dialog, to open the system
     * write-settings screen for this package. Returning from that screen lands in onActivityResult
     * with code 50, which re-checks the grant and continues.
     */
    private void requestWriteSettingsThenSetRingtone(int ringtoneType, int position)
    {
        // Set pending values for use in the activity result callback.
        pendingRequestType = ringtoneType;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    // The MANAGE_WRITE_SETTINGS screen is opened for this app's package uri.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                    // 50 is the code onActivityResult tests for.
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                    // Declining or cancelling the dialog drops the pending request, so a later
                    // settings result does nothing.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Signal no set ringtone operation pending.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Builds the "listening to" text for one item: title, then details in parentheses, then the
     * shareable uri. For example, title "Track 1", artist "Reader", album "Book" and a shareable
     * uri "u" give "Track 1 (Reader, Book) u" inside the listening_to string. A null item gives
     * the wrapper around an empty string.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String text;
        if (audioItem != null)
        {
            text = audioItem.title;
            if (text != null && text.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present details are listed, separated by ", ". With only an album, the
                // result is "Track 1 (Book)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append the available details in parentheses.
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The uri is appended only for items that report a shareable uri.
                if (audioItem.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else
            {
                // With no title, the uri stands alone and no details are added.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = audioItem.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }
        // Every path passes through the listening_to format.
        return getString(R.string.listening_to, text);
    }

    /**
     * Enables and fills the bar only while the bound service is playing this playlist. When
     * prepared, it sets the maximum to the duration and shows position and total. It starts
     * polling only while playing and attaches a listener that seeks on user drags.
     */
    private void setupSeekBar()
    {
        // Position the SeekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            final boolean isPlaylistPlaying = isPlaylistPlaying();
            // While unbound, or while the service plays another playlist, the bar is disabled and
            // nothing else changes.
            if (audioService == null || !isPlaylistPlaying)
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                // An unprepared service gets progress 0 and no labels or timer.
                boolean readyToPlay = audioService.isPrepared();
                if (readyToPlay)
                {
                    // The duration sets the bar's range; positions from the service and from
                    // broadcasts are read on the same scale.
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The title is fetched from the service only when the title cache is empty, as
                    // after onStop or playTrack.
                    if (trackTitleView == null)
                    {
                        String firstTrackTitle = audioService.getNowPlayingText();
                        setTrackTitle(firstTrackTitle);
                    }

                    int time = audioService.getPosition();
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        String formattedTime = TimeFormatter.format(time);
                        setCurrentTime(formattedTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (totalTime != -1)
                    {
                        String formattedHours = TimeFormatter.format(totalTime);
                        setTotalTime(formattedHours);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // If the audio service is paused or stopped, don't start the timer task.
                    if (audioService.isPlaying())
                    {
                        // Paused or stopped playback starts no polling; the PLAYING broadcast
                        // calls this method again later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Programmatic progress changes, such as polling and broadcasts, never
                        // seek the service.
                        if (fromUser && audioService != null)
                        {
                            // The label still follows the drag when the service has moved to
                            // another playlist, but no seek happens.
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            String formattedTime = TimeFormatter.format(progress);
                            setCurrentTime(formattedTime);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Play and pause visibility follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    //
    // Setup methods
    //

    private void playTrack(int trackIndex)
    {
        // Moves the cursor even when no service is bound, so the row highlight changes in any
        // case.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, so a position outside the adapter yields no item and
        // nothing starts.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex);
        }
        // Starting needs both an item and a bound service; otherwise only the cursor has moved.
        if (audioItem != null && audioService != null)
        {
            // The service gets this playlist with auto-play off and then an explicit play intent
            // for trackIndex.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Fire the intent to get the service started.
            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setupSeekBar to read the new now-playing title from the service.
            trackTitleView = null;
            // When not bound, the bind reuses the play intent and onServiceConnected later
            // configures the bar. When bound, the bar is configured at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                ServiceConnection conn = playerConnection;
                bindService(intent, conn, Context.BIND_AUTO_CREATE);
            }
            else
            {
                setupSeekBar();
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, and stores it under
     * "PLAYLIST_MODE". The service's list is shuffled only when there is no playlist or
     * hasSameOrder(playlist) is false.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle off only changes the mode flag; the current order stays.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        // The service's list gets the same mode even when it is a different instance from
        // playlist.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        // The indicator, the preference and the optional toast follow the new mode whether or not
        // a playlist exists.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                String playlistMode = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", playlistMode);
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // afterwards.
                editor.commit();
            }
        }
        // Menu-driven changes pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, updates the indicator, stores the mode
     * under REPEAT_MODE, and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service's setter is used here, where shuffle writes to the service playlist's field.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updatateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                String repeatModeName = repeatMode.name();
                editor.putString("REPEAT_MODE", repeatModeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reuses the single toast, so repeated taps replace the text instead of stacking toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Refuses when external storage is not mounted, when there is no playlist or item, when the
     * item is a live stream, or when it is the ringtone type on a device without telephony.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; each refusal shows a toast.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        // Mounted storage is the first requirement; the refusal message names the sound type
        // through getRingtoneTypeName.
        String externalPlayStatus = Environment.getExternalStorageState();
        boolean externalStorageIsMounted = Environment.MEDIA_MOUNTED.equals(externalPlayStatus);
        if (externalStorageIsMounted)
        {
            if (playlist != null)
            {
                boolean validTrackIndex = playlist.isValidIndex(position);
                AudioItem audioItem = null;
                if (validTrackIndex)
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    // A live stream has no file to copy, so every sound type is refused for it.
                    if (audioItem.type.isLiveStream())
                    {
                        int stringId = R.string.unable_to_set_live_stream;

                        // Construct unable to set message.
                        String typeName = getRingtoneTypeName(ringtoneType);

                        String message = getString(stringId, typeName);

                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, message, duration);
                        toast.show();
                    }
                    else
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are still allowed.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            int message = R.string.unable_to_set_ringtone_on_wifi;
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, message, duration).show();
                        }
                        else
                        {
                            Intent setRingIntent = new Intent(this, SetRingtoneService.class);
                            setRingIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The folder goes with the item so the service can find assets stored
                            // under a playlist subfolder.
                            setRingIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingIntent);
                        }
                    }
                }
                else
                {
                    int messageId = R.string.error_could_not_get_selected_item;
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, messageId, duration).show();
                }
            }
            else
            {
                int messageId = R.string.error_no_playlist;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, messageId, duration).show();
            }
        }
        else
        {
            // No external storage
            int stringId = R.string.unable_to_set_no_external_storage;

            // Construct unable to set message.
            String typeName = getRingtoneTypeName(ringtoneType);

            String notFoundMessage = getString(stringId, typeName);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, notFoundMessage, duration).show();
        }
    }

    /**
     * Receives a fetch result, possibly from a task's listener. It clears the fetch state
     * immediately and posts the dialog work to the UI handler, which removes the progress dialog,
     * fills the trackInfo fields and shows the results dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        // The handler is created with the activity and always non-null, so the post always
        // happens.
        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata counts as empty only when null or the very instance returned by
                    // TrackMetadata.empty(), since it is compared by reference.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Include the stream's shoutcast details.
                        String eol = System.getProperty("line.separator");
                        // With a song title, the heading becomes the item title, a blank line,
                        // then the song. For example "Station" and "Song" give Station, an empty
                        // line, and Song.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status = null;
                        // Any non-zero status reads as online.
                        if (metadata.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        int currentListeners = metadata.currentListeners;
                        int uniqueListeners = metadata.uniqueListeners;
                        // The listener counts, peak, maximum and bitrate are formatted from string
                        // resources, one per line.
                        String listenerCount = getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
                        int peakListeners = metadata.peakListeners;
                        String peakCount = getString(R.string.metadata_peak_listeners, peakListeners);
                        int maxListeners = metadata.maxListeners;
                        String maxCount = getString(R.string.metadata_max_listeners, maxListeners);
                        int bitRate = metadata.bitrate;
                        String bitRateInfo = getString(R.string.metadata_bitrate, bitRate);
                        StringBuilder shoutCastText = new StringBuilder();
                        shoutCastText.append(status);
                        shoutCastText.append(eol);
                        shoutCastText.append(listenerCount);
                        shoutCastText.append(eol);
                        shoutCastText.append(peakCount);
                        shoutCastText.append(eol);
                        shoutCastText.append(maxCount);
                        shoutCastText.append(eol);
                        shoutCastText.append(bitRateInfo);
                        trackInfoShoutcast = shoutCastText.toString();
                    }

                    // Artist, album and year are always blanked, so those dialog sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the item itself, and the scroll starts at the top
                    // for each new result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Only live streams that returned empty metadata are remembered, which makes
                    // isNewHtml skip the fetch the next time for the same uri.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            };
            handler.post(runnable);
        }
    }
}
