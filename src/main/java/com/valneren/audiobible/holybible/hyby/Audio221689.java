/*
 * Shows one audio playlist with play, pause, previous, next, shuffle, repeat and seek controls,
 * and keeps that screen in step with a bound playback service and a bound cache service. onCreate
 * either builds the playlist at once from resource arrays or asks Audio221689_PlaylistManager to
 * load or expand it. The result comes back through PlaylistManagerReceiver, which swaps it into
 * the shared playlist field and passes it to the service. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them in reverse. Playback
 * broadcasts drive the buttons, title and seek bar. Context menu actions go through a settings and
 * storage permission chain, or through the cache service and the track info dialogs.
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

import com.valneren.audiobible.holybible.hyby.Playlist.AdvanceReason;
import com.valneren.audiobible.holybible.hyby.Playlist.PlaylistSource;
import com.valneren.audiobible.holybible.hyby.Playlist.RepeatMode;
import com.valneren.audiobible.holybible.hyby.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Music player
 */
public class Audio221689 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Both the resource-built path in onCreate and expandPlaylist use this as the playlist name,
     * so playlists from either path carry the same name.
     */
    private static final String PLAYLIST_FOLDER_AND_NAME = "Audio221689" + "/" + "playlist_698220_495624_221689";
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * use here.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Compares the cache service's records for each playlist item with the disk and with the
     * playback service, and returns a Boolean telling onPostExecute whether rows need redrawing.
     * The activity field must be assigned before execute(); cacheConnection does this right after
     * creating the task.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Audio221689 activity;

        @Override
        protected final Object doInBackground( Object[] args ) {
            // Playlist and service are copied into locals once, so every pass of the loop works on
            // the same objects even if the activity's fields are replaced meanwhile.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            // If either the playlist or the cache service is missing, no work is done and the
            // result is false, so no redraw follows.
            if( playlist != null && activity.audioCacheService != null ) {
                // When storage is available, cached entries are checked against the file on disk;
                // when it is not, every cached entry is marked uncached.
                boolean unlink = CachePolicy.isStorageAvailable();
                boolean download = CachePolicy.isAutoDownloadEnabled();

                if( audioService != null ) {
                    // Here isPlaying means only that the service holds this same playlist; whether
                    // audio is sounding is asked separately below. When the playlists differ,
                    // AudioItem.empty() is used instead of the service's item, so matches never
                    // receives a null.
                    boolean isPlaying = playlist.isSameAs( audioService.getPlaylist() );
                    AudioItem current = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    // The count is read once, and the loop checks isCancelled on each pass so that
                    // onStop's cancel(true) ends the scan early.
                    for( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = playlist.getItem( i );

                        if( item != null ) {
                            String url = item.uri;
                            boolean isCurrent = item.matches( current );

                            if( activity.audioCacheService.hasItem( url )) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );

                                // A cached entry stays cached only when storage is available and
                                // its file exists. Storage unavailable gives unlink false, so
                                // !unlink is true and the entry is cleared. Storage available with
                                // the file missing leaves badFile false and the entry is cleared.
                                // Storage available with the file present sets badFile true and
                                // the entry stays.
                                if( cacheItem.cached ) {
                                    Boolean badFile = false;

                                    if( unlink && activity.audioCacheService != null && url != null && url.length() > 0 ) {
                                        File file = new File( activity.audioCacheService.getFilePath( url ));

                                        if( file.exists() ) {
                                            badFile = true;
                                        }
                                    }

                                    if( !unlink || !badFile ) {
                                        activity.audioCacheService.setItemCached( url, false );
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are sent to download only when auto download is
                                // on, and only for downloadable, non-live items. The flags (false,
                                // false) are the same ones the "download only" context action
                                // uses.
                                if( download && state == CacheItem.CacheState.QUEUED ) {
                                    if( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.audioCacheService.download( item.uri, false, false );
                                    }
                                } else if(( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) &&
                                        ( !isPlaying || !isCurrent )) {
                                    activity.audioCacheService.setItemState( url, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }

                            // The current item's cache state mirrors the service: STREAMING or
                            // PLAYING while it sounds, PAUSED while paused. A stopped service
                            // changes nothing here. This runs even when the cache has no entry for
                            // the url.
                            if( isPlaying && isCurrent ) {
                                if( audioService.isPlaying() ) {
                                    if( audioService.isStreaming() ) {
                                        activity.audioCacheService.setItemState( url, CacheItem.CacheState.STREAMING );
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemState( url, CacheItem.CacheState.PLAYING );
                                        changed = true;
                                    }
                                } else if( audioService.isPaused() ) {
                                    activity.audioCacheService.setItemState( url, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service there is no current item, so only the cached-file
                    // check runs and play states are left as they are.
                    int count = playlist.size();

                    for( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = playlist.getItem( i );

                        if( item != null ) {
                            String url = item.uri;

                            if( activity.audioCacheService.hasItem( url )) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );

                                if( cacheItem.cached ) {
                                    Boolean badFile = false;

                                    if( unlink && activity.audioCacheService != null && url != null && url.length() > 0 ) {
                                        File file = new File( activity.audioCacheService.getFilePath( url ));

                                        if( file.exists() ) {
                                            badFile = true;
                                        }
                                    }

                                    if( !unlink || !badFile ) {
                                        activity.audioCacheService.setItemCached( url, false );
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object.
            return new Boolean( changed );
        }

        @Override
        protected final void onPostExecute( Object changedResult ) {
            // Runs on the UI thread. A cancelled task, or a scan that changed nothing, skips the
            // full adapter redraw.
            Boolean changed = (Boolean) changedResult;

            if( !isCancelled() && changed && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; it is kept after
     * onServiceDisconnected, so most uses null-check it but do not look at serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once connected. bindingRequested is true from the bindService call
     * onward. onStart binds only when both are false, and onStop unbinds when either is true, so
     * one binding is never doubled or leaked across a start and stop cycle.
     */
    private boolean serviceBound;
    private boolean bindingRequested;
    /**
     * Each of the three receivers is registered in onStart only while null and set back to null in
     * onStop, so a restart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives, and
     * cleared in onStop after unbinding.
     */
    private boolean cacheServiceBound;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the first track is started once a service and a playlist both exist, either in
     * onServiceConnected or in refreshList; onCreate always resets it to false.
     */
    private boolean pendingRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. refreshAnimationPending remembers a
     * start request made before then. needRefreshAction decides whether the menu keeps the refresh
     * item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimationPending;
    private boolean needRefreshAction;
    private boolean retainingInstance;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text shown as the track title. It is saved across restarts and compared with the
     * no_track string so that this placeholder is not blanked.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it in from ThemeUtils.resolve.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Both colors are recomputed by applyToolbarTint. The shuffle and repeat icons use activeColor
     * when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * These carry a pending set-as-sound request across the settings screen and the permission
     * dialogs: code 1 ringtone, 2 notification, 3 alarm, together with the track position. -1 in
     * either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean playlistExpandable;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Stores the request and explains why write-settings access is needed. Only the positive
     * button opens the system screen; onActivityResult with code 50 then resumes through
     * checkStoragePermission. Any other button, or a cancel, drops the pending request.
     */
    private void requestWriteSettings( int requestCode, int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick( DialogInterface dialogInterface, int which ) {
                    switch( which ) {
                        // The negative button and any other button id fall into the same branch.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            // The package: Uri opens the write-settings entry for this app itself,
                            // not a general list.
                            intent.setData( Uri.parse( "package:com.valneren.audiobible.holybible.hyby" ));

                            // 50 is the request code that onActivityResult checks before resuming
                            // the pending request.
                            startActivityForResult( intent, 50 );
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Builds and shows the explanation dialog from a message, one click listener and one cancel
     * listener; each caller's click listener tells the buttons apart by switching on which.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.c.a( this ).b( message ).a( listener ).b( listener ).a( cancelListener ).b().show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( !"com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals( action )) {
                "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Acts only while the service is playing this activity's playlist, so broadcasts about another
     * playlist never change this screen. Broadcast actions without a branch below are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( isPlayingPlaylist() ) {
                if( "com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals( action )) {
                    String state = intent.getStringExtra( "com.valneren.audiobible.holybible.hyby.extra.STATE" );
                    intent.getIntExtra( "com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0 );

                    // The state extra must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws for any other string.
                    switch( AudioService.PlaybackState.valueOf( state )) {
                        // A new track is loading: show its title, show pause instead of play, stop
                        // the blinking, and reset the time display to zero.
                        case Preparing: {
                            if( audioService != null ) {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }

                            updatePlayButtons( true );
                            stopBlinking();

                            if( seekBar != null ) {
                                seekBar.setProgress( 0 );
                            }

                            setCurrentTime( "0:00" );
                            break;
                        }

                        // Clears the title unless it already shows the no_track placeholder, so
                        // that message stays visible after stopping.
                        case Stopped: {
                            resetProgress();
                            updatePlayButtons( false );
                            stopBlinking();

                            if( statusText != null && !statusText.equals( getString( R.string.no_track ))) {
                                setTrackTitle( "" );
                            }

                            break;
                        }

                        // updateSeekBar reads the duration and position again and reschedules
                        // progressUpdater, which stops rescheduling itself while nothing plays.
                        case Playing: {
                            updateSeekBar();
                            updatePlayButtons( true );
                            stopBlinking();
                            break;
                        }

                        // While paused, the current-time view blinks until the next Preparing,
                        // Stopped or Playing broadcast, or onStop, ends it.
                        case Paused: {
                            updatePlayButtons( false );

                            if( blinkTicker != null ) {
                                blinkTicker.start();
                            }

                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // Rows show per-track play state, so every state change redraws the list.
                    // recyclerView is dereferenced without a null check and must already be set by
                    // onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if( "com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals( action )) {
                    if( seekBar != null ) {
                        // The position uses the same units as the seek bar's max, which
                        // updateSeekBar takes from the service's duration. A missing extra counts
                        // as 0.
                        int position = intent.getIntExtra( "com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0 );

                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ));
                    }
                } else if( "com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
                    String text = intent.getStringExtra( "com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT" );

                    // A null or empty text shows the no_track placeholder. A real text is blanked
                    // when the service is stopped and the title is not that placeholder. For
                    // example, a stopped service with statusText "Track 3" shows an empty title
                    // instead of the new text.
                    if( text != null && text.length() != 0 ) {
                        if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals( getString( R.string.no_track ))) {
                            text = "";
                        }
                    } else {
                        text = getString( R.string.no_track );
                    }

                    setTrackTitle( text );
                } else if( "com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals( action )) {
                    String errorMessage = intent.getStringExtra( "com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE" );

                    // The error text takes the title slot; a broadcast without a message leaves
                    // the title unchanged.
                    if( errorMessage != null ) {
                        setTrackTitle( errorMessage );
                    }
                }
            }
        }
    }

    /**
     * Stores the request first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. If permission is already held,
     * codes 1, 2 and 3 run setAsSound at once with RingtoneManager's ringtone, notification and
     * alarm types, and any other code does nothing. Either way the pending fields are cleared
     * afterward.
     */
    private void checkStoragePermission( int requestCode, int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                // Show an explanation to the user; if they accept, the permission is requested.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialogInterface, int which ) {
                                switch( which ) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the field when the button
                                        // is clicked, so it is whatever code is pending at that
                                        // moment.
                                        ActivityCompat.requestPermissions( Audio221689.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode );
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialogInterface ) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode );
            }
        } else {
            switch( requestCode ) {
                case 1: {
                    setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                }

                case 2: {
                    setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                }

                case 3: {
                    setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
                }
            }

            // Cleared after an immediate run so that a later settings or permission result cannot
            // repeat this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * -1 means take the text color of the toolbar theme; any other value is used as the active
     * color. The inactive color is derived from the theme and the active color, so it must be
     * computed second. Without a toolbar theme attribute, activeColor keeps its last value and
     * inactive equals active.
     */
    private void applyToolbarTint( int secondaryColor ) {
        if( secondaryColor == -1 ) {
            // Apply the default color to the controls
            int themeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

            if( themeResId != 0 ) {
                activeColor = ThemeUtils.getTextColor( ThemeUtils.obtainTheme( this, themeResId ));
            }
        } else {
            activeColor = secondaryColor;
        }

        // Inactive defaults to the active color and changes only when the toolbar theme can supply
        // a dimmer variant.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

        if( themeResId != 0 ) {
            inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.obtainTheme( this, themeResId ), activeColor );
        }

        // Play/pause
        ImageView button = (ImageView) findViewById( R.id.play );

        if( button != null ) {
            button.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        button = (ImageView) findViewById( R.id.pause );

        if( button != null ) {
            button.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        // Track title
        TextView textView = (TextView) findViewById( R.id.track_title );

        if( textView != null ) {
            textView.setTextColor( activeColor );
        }

        // Current time
        textView = (TextView) findViewById( R.id.time_current );

        if( textView != null ) {
            textView.setTextColor( activeColor );
        }

        // Previous
        button = (ImageView) findViewById( R.id.prev );

        if( button != null ) {
            button.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        // Next
        button = (ImageView) findViewById( R.id.next );

        if( button != null ) {
            button.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        // Shuffle indicator
        button = (ImageView) findViewById( R.id.indicator_shuffle );

        // Shuffle and repeat start out tinted inactive; updateShuffleIcon and updateRepeatIcon
        // later re-tint them to match the stored modes.
        if( button != null ) {
            button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        // Repeat indicator
        button = (ImageView) findViewById( R.id.indicator_repeat );

        if( button != null ) {
            button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        // Total time
        textView = (TextView) findViewById( R.id.time_total );

        if( textView != null ) {
            textView.setTextColor( activeColor );
        }
    }

    /**
     * Filled in by onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * If the menu item does not exist yet, only the flag is set; onCreateOptionsMenu checks it and
     * starts the animation once the item is found.
     */
    void startRefreshAnimation() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.g.b( refreshMenuItem );
            refreshAnimationPending = false;
        } else {
            refreshAnimationPending = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a stop that arrives before
     * the menu exists cancels a deferred start.
     */
    void stopRefreshAnimation() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.g.a( refreshMenuItem );
        }

        refreshAnimationPending = false;
    }

    /**
     * Runs when binding succeeds. It adopts the service, refreshes the controls, and works out
     * which playlist object the service and this screen should share.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName componentName, IBinder iBinder ) {
            // The binder is assumed to be a ServiceBinder; the service instance is read from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Done before the playlist handover so that the seek bar and buttons reflect whatever
            // the service is already doing.
            updateSeekBar();

            // A service that is already paused on this playlist when the screen attaches starts
            // the blinking time display immediately.
            if( isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if( blinkTicker != null ) {
                    blinkTicker.start();
                }
            }

            // Determine playlist to use
            if( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases. The service holds a matching non-empty playlist, so its instance is
                // adopted and both sides share one current index. The service holds none or an
                // empty one, so it receives ours. It holds a different non-empty playlist, so both
                // are left alone.
                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if( playlist.isSameAs( servicePlaylist )) {
                        // The playlists match so it's OK to use the service playlist
                        playlist = servicePlaylist;
                        // Resets startIndex to 0 and turns auto play off, as playTrack and the
                        // pause, stop and restart menu actions also do when they touch the
                        // service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else {
                    // Service doesn't have a playlist but the activity does
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }

                // A first-track start that was requested before the service existed is carried out
                // now, then cleared so it runs only once.
                if( pendingRefresh ) {
                    playTrack( 0 );
                    pendingRefresh = false;
                }
            }

            // The icons follow the modes stored in preferences, not the service's own modes.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName componentName ) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName componentName, IBinder iBinder ) {
            // Like the playback binder, this one is assumed to be a ServiceBinder that holds the
            // service in serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            // The cache file name is specific to this screen, so its cache records are kept apart
            // from other players'.
            audioCacheService.requestCacheLoad( "Audio221689_cache.dat" );
            // A new sync task starts on every connection, with its activity set before execute;
            // onStop cancels it and drops the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio221689.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName componentName ) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and onPrepareDialog rely on this.
     */
    private final Handler handler = new Handler();
    private boolean blinkOn = false;
    /**
     * Each tick flips blinkOn after applying it, so the current-time view alternates between
     * visible and invisible; the tick rate is up to BlinkController.
     */
    private BlinkController blinkTicker = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if( currentTimeView != null ) {
                        if( blinkOn ) {
                            currentTimeView.setVisibility( View.VISIBLE );
                        } else {
                            currentTimeView.setVisibility( View.INVISIBLE );
                        }

                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Also forces the time visible so blinking never stops on an invisible frame. Until
     * currentTimeView has been looked up, this does nothing at all.
     */
    private void stopBlinking() {
        if( blinkTicker != null && currentTimeView != null ) {
            blinkTicker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Finds the seek bar lazily, since onStop clears the cached reference.
     */
    private void resetProgress() {
        if( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }

        if( seekBar != null ) {
            seekBar.setProgress( 0 );
        }

        setCurrentTime( "0:00" );
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException. setAsSound is only called with these three.
     */
    private String getTypeLabel( int type ) {
        String label;

        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString( R.string.ringtone );
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString( R.string.notification_sound );
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                label = getString( R.string.alarm_sound );
                break;
            }

            default: {
                throw new IllegalArgumentException( "Invalid type: " + type );
            }
        }

        return label;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones a phone radio. Each failure shows its own toast. Only when all pass does
     * SetRingtoneService start with the item, the playlist folder and the sound type.
     */
    private void setAsSound( int trackIndex, int type ) {
        // Type is one of:
        //
        //    RingtoneManager.TYPE_RINGTONE
        //    RingtoneManager.TYPE_NOTIFICATION
        //    RingtoneManager.TYPE_ALARM
        //
        // If the track is not in the playlist or is a live stream,
        // then an error toast will be displayed
        if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )) {
            if( playlist != null ) {
                AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;

                if( item != null ) {
                    if( item.type.isLiveStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeLabel( type )),
                                Toast.LENGTH_LONG ).show();

                    } else if( !isPhoneActive() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();

                    } else {
                        Intent intent = new Intent( this, SetRingtoneService.class );

                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type );

                        startService( intent );
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeLabel( type )), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * The track info fields are filled by setTrackInfo or TrackInfoListener, read by
     * onPrepareDialog for dialog 2, and saved and restored across restarts.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private View trackInfoView;
    TrackInfoTask infoTask;
    /**
     * Restored from saved state. isNewHtml returns false for a url equal to this one, and then
     * dialog 3 shows the live stream's info with empty metadata instead of fetching.
     */
    volatile String lastBadHtml;
    /**
     * Set while a track info fetch is pending, cleared when it finishes or is cancelled, and saved
     * as a Parcelable so a restart can tell a fetch was under way.
     */
    AudioItem pendingInfoItem;

    private static String analyticsEventName() {
        // Builds "audio_event" by lowercasing the activity type name.
        return ( "Audio" ).toLowerCase() + "_event";
    }

    private boolean isNewHtml( String url ) {
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * Null or empty messages are ignored. One Toast is created lazily and reused, so repeated
     * toggles update its text rather than making a new toast each time.
     */
    private void showToast( String message ) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * The common gate for the receiver and the controls: a service exists, this screen has a
     * playlist, and the service holds the same playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist. Views are looked up lazily.
     */
    private void updatePlayButtons( boolean playing ) {
        boolean showPause = playing && isPlayingPlaylist();

        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if( playButton != null ) {
            if( showPause ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if( pauseButton != null ) {
            if( showPause ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
     * other value reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon( ShuffleMode shuffleMode ) {
        ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );

        if( button != null ) {
            switch( shuffleMode ) {
                case SEQUENTIAL: {
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case SHUFFLE: {
                    button.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                default: {
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK end up with the
     * active tint. OFF and any other value use the plain repeat drawable with the inactive tint.
     */
    private void updateRepeatIcon( RepeatMode repeatMode ) {
        ImageView view = (ImageView) findViewById( R.id.indicator_repeat );

        if( view != null ) {
            switch( repeatMode ) {
                case OFF: {
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case ONE_TRACK: {
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case ALL_TRACKS: {
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    view.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ));
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                default: {
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
            }
        }
    }

    /**
     * Metadata identical to TrackMetadata.empty(), or null, counts as none. With metadata, a
     * non-empty song title is added after a blank line: item "Station" and song "Hymn" give
     * "Station", a blank line, then "Hymn". The status block reads online when status is non-zero,
     * followed by the listener counts, peak, maximum and bitrate, one per line. Artist, album and
     * year are always blanked here.
     */
    private void setTrackInfo( AudioItem item, TrackMetadata metadata ) {
        if( metadata != null && metadata != TrackMetadata.empty() ) {
            String lineSeparator = System.getProperty( "line.separator" );

            if( metadata.getSongTitle().length() > 0 ) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append( metadata.status != 0
                            ? getString( R.string.metadata_status_online )
                            : getString( R.string.metadata_status_offline ))
                    .append( lineSeparator )
                    .append( getString( R.string.metadata_current_listeners,
                            Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners )))
                    .append( lineSeparator )
                    .append( getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners )))
                    .append( lineSeparator )
                    .append( getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners )))
                    .append( lineSeparator )
                    .append( getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate )))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a background fetch callback, so the dialog work is posted to the
     * main-thread handler. It closes the progress dialog 3, fills the fields, resets the scroll
     * position and opens dialog 2.
     */
    void showTrackInfo( final AudioItem info, final TrackMetadata metadata ) {
        infoTask = null;
        pendingInfoItem = null;

        if( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public final void run() {
                    removeDialog( 3 );
                    setTrackInfo( info, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewHtml( info.uri );
                }
            } );
        }
    }

    /**
     * The three setters below find their views lazily, because onStop and playTrack clear some
     * cached references.
     */
    private void setCurrentTime( String text ) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    private void setTotalTime( String text ) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }

        if( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    private void setTrackTitle( String title ) {
        // statusText is recorded even if the view cannot be found, so it is still saved with the
        // instance state.
        statusText = title;

        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }

    /**
     * Finds the seek bar again on every call. It is enabled only while the service plays this
     * playlist. Its max is the service duration, and a position or duration of -1 shows as 0 and
     * "0:00". It also installs the listener for user seeks and syncs the play and pause buttons.
     * For another playlist it is simply disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if( seekBar != null ) {
            if( audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled( true );

                if( audioService.isPrepared() ) {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is only filled in while trackTitleView is still null; playTrack
                    // and onStop clear it so the next call here reloads the title.
                    if( trackTitleView == null ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int position = audioService.getPosition();

                    if( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ));
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    int duration = audioService.getDuration();

                    if( duration != -1 ) {
                        setTotalTime( TimeFormatter.format( duration ));
                    } else {
                        setTotalTime( "0:00" );
                    }

                    if( audioService.isPlaying() ) {
                        // Starts the one-second position polling; progressUpdater keeps it going
                        // only while the service plays.
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                                // Only drags by the user seek the service. Programmatic
                                // setProgress calls from the updater and the broadcasts pass
                                // fromUser false and do not seek.
                                if( fromUser ) {
                                    if( audioService != null ) {
                                        // The time label follows the drag even when another
                                        // playlist is playing, but only this playlist's playback
                                        // is actually moved.
                                        if( isPlayingPlaylist() ) {
                                            audioService.seekTo( progress );
                                        }

                                        setCurrentTime( TimeFormatter.format( progress ));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch( SeekBar seekBar ) {
                            }

                            @Override
                            public final void onStopTrackingTouch( SeekBar seekBar ) {
                            }
                        }
                );

                updatePlayButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service plays, and stops once playback stops or
     * onStop clears seekBar. A position of -1 still shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int position = audioService.getPosition();

                    if( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ));
                    } else {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Treats a missing TelephonyManager as a phone being present, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean isPhoneActive() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The empty playlist, with its name and current modes, must be handed over through the static
     * setCurrentPlaylist before the service starts, because the manager reads it from there. The
     * resource arrays supply files, titles, descriptions and types. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio221689_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = PLAYLIST_FOLDER_AND_NAME;
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio221689_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221689_track_files );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221689_track_titles );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221689_track_descriptions );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221689_track_types );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221689_playlist.json" );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON unless it is older than maxAgeMilliseconds. Success
     * answers PLAYLIST_LOADED; otherwise PLAYLIST_NOT_LOADED makes the receiver expand from
     * resources. onCreate normally passes 86400000, which is 24 hours.
     */
    private void loadPlaylist( long maxAgeMilliseconds ) {
        Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.action.LOAD", null,
                this, Audio221689_PlaylistManager.class );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221689_playlist.json" );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds );
        startService( intent );
    }

    /**
     * The playlist to save is published through the static holder before the service is started,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.action.SAVE", null,
                this, Audio221689_PlaylistManager.class );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221689_playlist.json" );
        Audio221689_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * The adapter is created once with this screen as its click and context menu listener; later
     * calls only swap in the playlist. The scroll position saved by saveListState under
     * "listIndex" is restored. A pending first-track start runs only when the service is stopped,
     * or is paused on a different playlist.
     */
    void refreshList() {
        if( recyclerView != null ) {
            if( recyclerView.getAdapter() == null ) {
                recyclerView.setAdapter( new PlaylistAdapter( this, this,
                        this, playlist, R.layout.audio_list_row_audio221689 ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if( adapter != null ) {
                    adapter.setPlaylist( playlist );
                }
            }

            SharedPreferences sharedPreferences = getPreferences( 0 );

            if( sharedPreferences != null ) {
                int listIndex = sharedPreferences.getInt( "listIndex", 0 );

                if( layoutManager != null ) {
                    layoutManager.scrollToPosition( listIndex );
                }
            }

            // Start playback at beginning of playlist if requested and possible
            if( pendingRefresh && playlist != null && audioService != null ) {
                boolean audioServicePlaylistMatch = playlist.isSameAs( audioService.getPlaylist() );

                if( audioService.isStopped() || ( audioService.isPaused() && !audioServicePlaylistMatch )) {
                    playTrack( 0 );
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Marks the track current, reads the row through the adapter, hands the playlist to the
     * service and sends the play action with TRACK_INDEX. Without a service or an adapter row only
     * the index changes. recyclerView must already exist. If the service is not bound yet, the
     * same play intent is used to bind.
     */
    private void playTrack( int trackIndex ) {
        if( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null;

        if( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

            intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex );
            startService( intent );

            // Clearing the cached title view makes the next updateSeekBar reload the title for the
            // new track.
            trackTitleView = null;

            if( !serviceBound ) {
                bindingRequested = true;
                bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick( int trackIndex ) {
        // Negative positions are ignored, since they index no row.
        if( trackIndex >= 0 ) {
            playTrack( trackIndex );

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then adds the uri
     * when it can be shared, and wraps the result in listening_to. For example, title "Psalm 1",
     * artist "Reader" and year "2001" with no album give "Psalm 1 (Reader, 2001)". An empty title
     * falls back to the uri alone or to "", and a null item gives "".
     */
    private String describeTrack( AudioItem info ) {
        String message;

        // Attempt to build a nicer message with associated artist/album/year
        if( info != null ) {
            message = info.title;

            if( message != null && message.length() > 0 ) {
                String artist = info.artist;
                String album = info.album;
                String year = info.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if( hasArtist || hasAlbum || hasYear ) {
                    message += " (";

                    if( hasArtist ) {
                        message += artist;

                        if( hasAlbum ) {
                            message += ", " + album;
                        }

                        if( hasYear ) {
                            message += ", " + year;
                        }
                    } else if( hasAlbum ) {
                        message += album;

                        if( hasYear ) {
                            message += ", " + year;
                        }
                    } else if( hasYear ) {
                        message += year;
                    }

                    message += ")";
                }

                if( info.hasShareableUri() ) {
                    if( message.length() > 0 ) {
                        message += " ";
                    }

                    message += info.uri;
                }
            } else {
                String url = info.uri;

                if( url != null && url.length() > 0 ) {
                    message = info.uri;
                } else {
                    message = "";
                }
            }
        } else {
            message = "";
        }

        message = getString( R.string.listening_to, message );

        return message;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker whether a parent screen can be reached, passing this
        // activity and "material".
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio221689_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives the service newPlaylist, first carrying over its current track and player state. The
     * receivers assign newPlaylist to the playlist field before calling, so the isEqualTo check
     * compares the service's playlist with the new one. A service playlist that differs from it
     * and is not the same playlist at all is left alone, and the method returns early.
     */
    private void syncServicePlaylist( Playlist newPlaylist ) {
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if( servicePlaylist != null ) {
                Playlist.checkConsistency();

                if( !servicePlaylist.isEqualTo( (Object) playlist )) {
                    if( !servicePlaylist.isSameAs( newPlaylist )) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only when the item at that index is still the
                    // service's current item. Otherwise the current item is looked for in
                    // newPlaylist, first with indexOf and then by uri. For example, if the stored
                    // index points at another item and the current item's uri sits at 7, the index
                    // becomes 7.
                    if( trackIndex == -1 ||
                            !AudioItem.areSame( servicePlaylist.getItem( trackIndex ),
                                    audioService.getCurrentItem() )) {
                        // Sync current track index
                        AudioItem audioItem = audioService.getCurrentItem();

                        if( audioItem != null ) {
                            trackIndex = newPlaylist.indexOf( audioItem );

                            if( trackIndex == -1 ) {
                                trackIndex = newPlaylist.indexOfUri( audioItem.uri );
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found, or is out of range, leaves newPlaylist's
                    // current index as it was.
                    if( newPlaylist.isValidIndex( trackIndex )) {
                        newPlaylist.setCurrentIndex( trackIndex );
                    }
                }

                // Copy service state
                newPlaylist.playerState = audioService.getState();
            }

            // Runs even when the service had no playlist, so the service always ends up holding
            // newPlaylist.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles results from Audio221689_PlaylistManager. The loaded or expanded playlist is read
     * from its static getCurrentPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
                // Computed before the playlist field is replaced, so it checks the old playlist; a
                // service with no playlist also counts as a match.
                boolean playlistMatch = audioService != null &&
                        ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistSaved = Audio221689_PlaylistManager.getCurrentPlaylist();

                if( playlistSaved != null ) {
                    // Use saved playlist but make sure modes are current
                    playlist = playlistSaved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );
                    refreshList();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // Saved again so that the file on disk carries the current modes.
                    savePlaylist();

                    if( playlistMatch ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on the newly adopted playlist starts the blinking here, in
                    // the same way onServiceConnected does.
                    if( audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if( blinkTicker != null ) {
                            blinkTicker.start();
                        }
                    }
                }
            } else if( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
                // With no usable saved playlist, the list is rebuilt from resources; the answer
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
                boolean playlistMatch = audioService != null &&
                        ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistSaved = Audio221689_PlaylistManager.getCurrentPlaylist();

                if( playlistSaved != null ) {
                    // Use expanded playlist but make sure modes are current
                    playlist = playlistSaved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );
                    refreshList();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if( playlistMatch ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even if no playlist came back, so the spinner cannot be left
                // running.
                stopRefreshAnimation();
            } else if( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.ERROR".equals( action )) {
                String status = intent.getStringExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS" );

                if( status != null ) {
                    // The status must be the exact name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect, which is to stop the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );

                    switch( playlistStatus ) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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

    /**
     * With SHUFFLE the activity's playlist is reshuffled. The service's playlist is shuffled only
     * when no local playlist exists or the orders differ, so when both refer to one shared object
     * it is not shuffled twice. The mode is stored under "PLAYLIST_MODE", and a non-empty message
     * is shown as a toast.
     */
    private void setShuffleMode( ShuffleMode shuffleMode, String message ) {
        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;

            if( shuffleMode == ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;

            if( shuffleMode == ShuffleMode.SHUFFLE ) {
                if( playlist == null || !servicePlaylist.hasSameOrder( playlist )) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon( shuffleMode );

        SharedPreferences sharedPreferences = getSharedPreferences( "com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE );

        if( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if( editor != null ) {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores it under
     * "REPEAT_MODE", which getRepeatMode reads.
     */
    private void setRepeatMode( RepeatMode repeatMode, String message ) {
        if( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon( repeatMode );

        SharedPreferences sharedPreferences = getSharedPreferences( "com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE );

        if( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * When preferences are available, the stored name decides, with SEQUENTIAL as the default. The
     * playlist, service and SEQUENTIAL fallbacks apply only when no preferences object comes back.
     * A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences( "com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE );

        if( sharedPreferences != null ) {
            shuffleMode = ShuffleMode.valueOf( sharedPreferences.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() ));
        }

        if( shuffleMode == null ) {
            if( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, using the "REPEAT_MODE" key and OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences( "com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE );

        if( sharedPreferences != null ) {
            repeatMode = RepeatMode.valueOf( sharedPreferences.getString( "REPEAT_MODE", RepeatMode.OFF.name() ));
        }

        if( repeatMode == null ) {
            if( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Each entry's item id is the row position and its group id is the action: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. The ringtone entry needs a phone radio, and each entry
     * needs its enabled flag. A position outside the playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        if( playlist != null ) {
            if( playlist.isValidIndex( position )) {
                AudioItem info = playlist.getItem( position );

                if( info != null ) {
                    menu.setHeaderTitle( info.title );
                    menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
                } else {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }

                if( ringtoneEnabled && isPhoneActive() ) {
                    menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
                }

                if( notificationEnabled ) {
                    menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
                }

                if( alarmEnabled ) {
                    menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
                }

                if( shareEnabled ) {
                    menu.add( 4, position, 0, R.string.audio_context_menu_share );
                }
            }
        }
    }

    /**
     * The item id carries the playlist position and the group id carries the action. An id of -1
     * means the item was not built by onCreateItemContextMenu's scheme, so it goes to super.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int position = item.getItemId();
        boolean handled;

        if( position != -1 ) {
            switch( item.getGroupId() ) {
                // Groups 1 to 3 go straight to the storage permission check when settings can be
                // written; otherwise they go through the settings screen first. The chain
                // continues through onActivityResult and onRequestPermissionsResult to setAsSound.
                case 1: {
                    // Set as phone ringtone; the position becomes the index for the file
                    if( ringtoneEnabled ) {
                        if( canWriteSettings() ) {
                            checkStoragePermission( 1, position );
                        } else {
                            requestWriteSettings( 1, position );
                        }
                    }

                    break;
                }

                case 2: {
                    // Set as notification sound
                    if( notificationEnabled ) {
                        if( canWriteSettings() ) {
                            checkStoragePermission( 2, position );
                        } else {
                            requestWriteSettings( 2, position );
                        }
                    }

                    break;
                }

                case 3: {
                    // Set as alarm sound
                    if( alarmEnabled ) {
                        if( canWriteSettings() ) {
                            checkStoragePermission( 3, position );
                        } else {
                            requestWriteSettings( 3, position );
                        }
                    }

                    break;
                }

                case 4: {
                    // Share the track
                    if( shareEnabled ) {
                        Intent intent = null;

                        if( playlist != null ) {
                            AudioItem info = playlist.getItem( position );

                            if( info != null ) {
                                // describeTrack wraps its text in listening_to. The empty check
                                // falls back to the app name, the same fallback the toolbar share
                                // action uses.
                                String message = describeTrack( info );

                                if( message.length() == 0 ) {
                                    message = getString( R.string.listening_to, ThemeUtils.getAppName( this, accentColor ));
                                }

                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, message );
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if( intent != null ) {
                            startActivity( intent );
                        }
                    }

                    break;
                }

                case 6: {
                    // Track info
                    if( playlist != null ) {
                        AudioItem item1 = playlist.getItem( position );

                        if( item1 != null ) {
                            item1.type.isLiveStream();

                            // Showing dialog 3 makes onPrepareDialog start the fetch for
                            // pendingInfoItem, so it must be set before showDialog.
                            pendingInfoItem = item1;
                            showDialog( 3 );
                        }
                    }

                    break;
                }

                case 11: {
                    // Download and play
                    if( playlist != null ) {
                        AudioItem info = playlist.getItem( position );

                        if( info != null && info.isDownloadable() && !info.type.isLiveStream() ) {
                            // A bound cache service takes the request directly. Otherwise the same
                            // download, with autoplay on, is sent as a start intent to
                            // AudioCacheService.
                            if( audioCacheService != null ) {
                                audioCacheService.download( info.uri, false, true );
                            } else {
                                Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );

                                intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.FROM_URI", info.uri );
                                intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true );
                                startService( intent );
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                case 12: {
                    // Download only
                    if( playlist != null ) {
                        AudioItem info = playlist.getItem( position );

                        if( info != null && info.isDownloadable() && !info.type.isLiveStream() ) {
                            if( audioCacheService != null ) {
                                // Same as the case above but with autoplay off; the flags match
                                // the auto-download call in CacheSyncTask.
                                audioCacheService.download( info.uri, false, false );
                            } else {
                                Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );

                                intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.FROM_URI", info.uri );
                                intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Cancel download
                    if( playlist != null && audioCacheService != null ) {
                        AudioItem info = playlist.getItem( position );

                        if( info != null ) {
                            audioCacheService.cancelDownload( info.uri );
                        }
                    }

                    break;
                }

                case 14:
                case 15: {
                    // Play the track
                    playTrack( position );

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pause
                    if( audioService != null && playlist != null ) {
                        // Pause, and stop below, act only on the row that is the current track of
                        // the playlist the service is playing; any other row is ignored.
                        if( playlist.isSameAs( audioService.getPlaylist()) && playlist.isCurrentIndex( position )) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );

                            startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ));
                        }
                    }

                    break;
                }

                case 17: {
                    // Stop
                    if( audioService != null && playlist != null ) {
                        if( playlist.isSameAs( audioService.getPlaylist()) && playlist.isCurrentIndex( position )) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );

                            startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
                        }
                    }

                    break;
                }

                case 18: {
                    // Restart from the beginning
                    if( audioService != null && playlist != null ) {
                        boolean needUpdate;

                        // The current track is sought to 0 in the service. Any track with a bound
                        // cache service also has its stored position reset to 0. The list redraws
                        // only if something was reset.
                        if( playlist.isSameAs( audioService.getPlaylist()) && playlist.isCurrentIndex( position )) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );

                            if( audioCacheService != null ) {
                                audioCacheService.setItemPosition( playlist.getItemUri( position ), 0 );
                            }

                            needUpdate = true;
                        } else if( audioCacheService != null ) {
                            audioCacheService.setItemPosition( playlist.getItemUri( position ), 0 );
                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }

                        if( needUpdate ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19: {
                    // Delete the cached file
                    if( playlist != null ) {
                        AudioItem info = playlist.getItem( position );

                        if( info != null ) {
                            if( audioCacheService != null ) {
                                audioCacheService.deleteItem( info.uri );
                            } else {
                                Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class );

                                intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.FROM_URI", info.uri );
                                startService( intent );
                            }
                        }
                    }

                    break;
                }

                default: {
                    // Unknown groups go to super and return its answer directly, so handled is not
                    // forced to true.
                    return super.onContextItemSelected( item );
                }
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected( item );
        }

        return handled;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // The toolbar title, the controls stub and the click wiring come first, because the later
        // playlist setup calls refreshList, which needs recyclerView.
        super.onCreate( savedInstanceState );
        setToolbarTitle( R.string.Audio221689_activity_title );

        ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );

        if( viewStub != null ) {
            viewStub.setLayoutResource( R.layout.music_controls );
            // NO_ID keeps the inflated controls under the stub's own id, music_controls, which
            // onToolbarSwatchReady looks up to paint the background.
            viewStub.setInflatedId( View.NO_ID );

            if( viewStub.inflate() == null ) {
                viewStub.setVisibility( View.GONE );
            }
        }

        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton imageButton = (ImageButton) findViewById( R.id.prev );

        if( imageButton != null ) {
            imageButton.setOnClickListener( this );
        }

        imageButton = (ImageButton) findViewById( R.id.next );

        if( imageButton != null ) {
            imageButton.setOnClickListener( this );
        }

        imageButton = (ImageButton) findViewById( R.id.indicator_shuffle );

        if( imageButton != null ) {
            imageButton.setOnClickListener( this );
        }

        imageButton = (ImageButton) findViewById( R.id.indicator_repeat );

        if( imageButton != null ) {
            imageButton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // -1 means not yet set. The value is passed as accentColor to ThemeUtils.getAppName in the
        // share paths.
        if( accentColor == -1 ) {
            accentColor = ThemeUtils.resolve( this );
        }

        // True when track info was being shown or fetched before the restart
        boolean trackInfoRequested;

        // The track info fields, title and refresh flags come back from the bundle.
        // trackInfoRequested records whether a dialog was showing or a fetch was pending before
        // the restart.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            trackInfoRequested = pendingInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null ) {
                setTrackTitle( statusText );
            }
            refreshAnimationPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            trackInfoRequested = false;
        }

        pendingRefresh = false;

        // While the manager is not already loading or expanding, an expandable playlist is loaded,
        // with a 24-hour maximum age, or 0 when track info was involved. A fixed playlist is built
        // here directly from the four resource arrays.
        if( !Audio221689_PlaylistManager.isLoadingOrExpanding( this )) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio221689_track_types, R.array.Audio221689_track_files );

            if( playlistExpandable ) {
                needRefreshAction = true;
                loadPlaylist( !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L );
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.name = PLAYLIST_FOLDER_AND_NAME;

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks( this, R.array.Audio221689_track_files,
                        R.array.Audio221689_track_titles, R.array.Audio221689_track_descriptions,
                        R.array.Audio221689_track_types );
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // A load or expand is already running, so its broadcast will deliver the playlist. On
            // a fresh start the flags are worked out again; after a restart the bundle already
            // supplied them.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio221689_track_types, R.array.Audio221689_track_files );
                needRefreshAction = playlistExpandable;
            }

            if( Audio221689_PlaylistManager.isExpanding( this )) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ));

        // The display rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();

        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTint for the theme's default color until onToolbarSwatchReady
        // supplies a real one.
        applyToolbarTint( -1 );
    }

    /**
     * Dialog 2 shows the track info view, and both its button and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running info task.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;

        switch( id ) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from( this );

                trackInfoView = factory.inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.c.a( this )
                        .a()
                        .a( trackInfoView )
                        .a( new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialog, int whichButton ) {
                                showingTrackInfo = false;
                            }
                        })
                        .a( new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel( DialogInterface dialog ) {
                                    showingTrackInfo = false;
                                }
                        })
                        .b();

                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog( this );

                dialog = progressDialog;

                progressDialog.setMessage( getString( R.string.getting_track_info ));
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        // Only a running task is cancelled and its dialog removed; if no task
                        // exists the cancel does nothing further.
                        if( infoTask != null ) {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog( 3 );
                        }
                    }
                } );

                break;
            }

            default: {
                dialog = super.onCreateDialog( id );
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog call, so each showDialog(3) starts a fresh fetch and each
     * showDialog(2) refills the sections from the current fields.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        switch( id ) {
            case 2: {
                // Each of the five sections hides its heading, rule line and text together when
                // its field is empty, so no empty heading is left behind.
                if( showingTrackInfo && trackInfoView != null ) {
                    TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );

                    if( titleText != null ) {
                        if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                            titleText.setText( trackInfoTitle );
                        } else {
                            titleText.setText( getString( R.string.track_has_no_title ));
                        }
                    }

                    View headingView = trackInfoView.findViewById( R.id.artist_heading );
                    View lineView = trackInfoView.findViewById( R.id.artist_line );

                    TextView infoTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );

                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if( headingView != null ) {
                            headingView.setVisibility( View.VISIBLE );
                        }
                        if( lineView != null ) {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if( infoTextView != null ) {
                            infoTextView.setText( trackInfoArtist );
                            infoTextView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( headingView != null ) {
                            headingView.setVisibility( View.GONE );
                        }
                        if( lineView != null ) {
                            lineView.setVisibility( View.GONE );
                        }

                        if( infoTextView != null ) {
                            infoTextView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.album_heading );
                    lineView = trackInfoView.findViewById( R.id.album_line );

                    infoTextView = (TextView) trackInfoView.findViewById( R.id.album_text );

                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if( headingView != null ) {
                            headingView.setVisibility( View.VISIBLE );
                        }
                        if( lineView != null ) {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if( infoTextView != null ) {
                            infoTextView.setText( trackInfoAlbum );
                            infoTextView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( headingView != null ) {
                            headingView.setVisibility( View.GONE );
                        }
                        if( lineView != null ) {
                            lineView.setVisibility( View.GONE );
                        }

                        if( infoTextView != null ) {
                            infoTextView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.year_heading );
                    lineView = trackInfoView.findViewById( R.id.year_line );

                    infoTextView = (TextView) trackInfoView.findViewById( R.id.year_text );

                    if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if( headingView != null ) {
                            headingView.setVisibility( View.VISIBLE );
                        }
                        if( lineView != null ) {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if( infoTextView != null ) {
                            infoTextView.setText( trackInfoYear );
                            infoTextView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( headingView != null ) {
                            headingView.setVisibility( View.GONE );
                        }
                        if( lineView != null ) {
                            lineView.setVisibility( View.GONE );
                        }

                        if( infoTextView != null ) {
                            infoTextView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    lineView = trackInfoView.findViewById( R.id.shoutcast_line );

                    infoTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if( headingView != null ) {
                            headingView.setVisibility( View.VISIBLE );
                        }
                        if( lineView != null ) {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if( infoTextView != null ) {
                            infoTextView.setText( trackInfoShoutcast );
                            infoTextView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( headingView != null ) {
                            headingView.setVisibility( View.GONE );
                        }
                        if( lineView != null ) {
                            lineView.setVisibility( View.GONE );
                        }

                        if( infoTextView != null ) {
                            infoTextView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.description_heading );
                    lineView = trackInfoView.findViewById( R.id.description_line );

                    infoTextView = (TextView) trackInfoView.findViewById( R.id.description_text );

                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if( headingView != null ) {
                            headingView.setVisibility( View.VISIBLE );
                        }
                        if( lineView != null ) {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if( infoTextView != null ) {
                            infoTextView.setText( trackInfoDescription );
                            infoTextView.setVisibility( View.VISIBLE );

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );

                            if( scrollView != null ) {
                                // The scroll is posted so that it runs after layout, when the
                                // restored offset trackInfoScrollY can take effect.
                                scrollView.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    } else {
                        if( headingView != null ) {
                            headingView.setVisibility( View.GONE );
                        }
                        if( lineView != null ) {
                            lineView.setVisibility( View.GONE );
                        }

                        if( infoTextView != null ) {
                            infoTextView.setVisibility( View.GONE );
                        }
                    }
                }

                break;
            }

            case 3: {
                final AudioItem info = pendingInfoItem;

                if( info != null ) {
                    // A live stream whose url differs from lastBadHtml gets a MetadataFetchTask;
                    // the same url skips the fetch and shows the info with empty metadata straight
                    // away.
                    if( info.type.isLiveStream() ) {
                        if( isNewHtml( info.uri )) {
                            pendingInfoItem = info;

                            PlaybackLoadCallback callback =
                                    new PlaybackLoadCallback( this, info );

                            MetadataFetchTask task =
                                    new MetadataFetchTask( callback );

                            infoTask = task;

                            task.execute( info.uri );
                        } else {
                            showTrackInfo( info, TrackMetadata.empty() );
                        }
                    } else {
                        pendingInfoItem = info;

                        TrackInfoListener listener = new TrackInfoListener( this, info );

                        if( info.isAsset()) {
                            AssetTrackInfoTask task
                                    = new AssetTrackInfoTask( listener );

                            infoTask = task;

                            try {
                                String fileName = info.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Asset names are resolved under the playlist folder when there is
                                // one; folder "music" and uri "a.mp3" open "music/a.mp3".
                                if( folder != null && !"".equals( folder )) {
                                    fileName = folder + "/" + fileName;
                                }

                                AssetFileDescriptor fd = getAssets().openFd( fileName );

                                task.execute( fd );
                            } catch( IOException e ) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;

                                if( handler != null ) {
                                    handler.post( new PlaybackStartRunnable( this, info ));
                                }
                            }
                        } else {
                            FileTrackInfoTask task
                                    = new FileTrackInfoTask( listener );

                            infoTask = task;

                            task.execute( info.uri );
                        }
                    }
                } else {
                    // With no item to fetch, TrackInfoErrorRunnable closes the progress dialog and
                    // shows an error toast.
                    if( handler != null ) {
                        handler.post( new TrackInfoErrorRunnable( this ));
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );

        if( shuffleItem != null ) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if( subMenu != null ) {
                MenuItem checkedItem = subMenu.findItem( getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );

                if( checkedItem != null ) {
                    checkedItem.setChecked( true );
                }
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );

        if( repeatItem != null ) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if( subMenu != null ) {
                int checkedId;

                switch( getRepeatMode() ) {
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

                MenuItem checkedItem = subMenu.findItem( checkedId );

                if( checkedItem != null ) {
                    checkedItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean consumed = false;

        switch( item.getItemId() ) {
            // The message comes from the service when it is prepared: the now-playing title,
            // unless it is no_track, plus a shareable uri. Otherwise it comes from the playlist's
            // current item, and as a last resort it names the app.
            case R.id.share: {
                String message = "";

                if( audioService != null && audioService.isPrepared() ) {
                    String title = audioService.getNowPlayingText();

                    if( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ))) {
                        message = getString( R.string.listening_to, title );
                    }

                    AudioItem info = audioService.getCurrentItem();

                    if( info != null && info.hasShareableUri() ) {
                        if( message.length() > 0 ) {
                            message += " ";
                        }

                        message += info.uri;
                    }
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    message = describeTrack( playlist.getCurrentItem());
                }

                if( message.length() == 0 ) {
                    message = getString( R.string.listening_to, ThemeUtils.getAppName( this, accentColor ));
                }

                Intent intent = new Intent( Intent.ACTION_SEND );

                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, message );
                startActivity( intent );

                consumed = true;

                break;
            }

            case R.id.stop: {
                if( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
                }

                consumed = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so that refreshList can restore it after the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }

            // The shuffle entries leave consumed false, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_on: {
                setShuffleMode( ShuffleMode.SHUFFLE, null );
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode( ShuffleMode.SEQUENTIAL, null );
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat entries count as handled only when a playlist exists; without one
                // they pass to super unchanged.
                if( playlist != null ) {
                    setRepeatMode( RepeatMode.OFF, null );
                    consumed = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if( playlist != null ) {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                    consumed = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if( playlist != null ) {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                    consumed = true;
                }

                break;
            }

            case R.id.goto_current_track: {
                if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    layoutManager.scrollToPosition( playlist.getCurrentIndex() );
                } else {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }

                consumed = true;
                break;
            }

            default: {
                break;
            }
        }

        return consumed || super.onOptionsItemSelected( item );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        // After the settings screen, the pending request resumes only if settings are now writable
        // and a request is still pending; otherwise it is dropped. super always runs afterward.
        switch( requestCode ) {
            case 50: {
                if( canWriteSettings() ) {
                    if( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                        checkStoragePermission( pendingRequestCode, pendingTrackIndex );
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult( requestCode, resultCode, intent );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Codes 1 to 3 run setAsSound with the stored track index only when the first result is
        // granted. The pending fields are cleared afterward for every code, granted or not.
        switch( requestCode ) {
            case 1: {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }

                break;
            }

            case 2: {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }

                break;
            }

            case 3: {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick( View view ) {
        if( view != null ) {
            switch( view.getId() ) {
                // The playlist is handed to the service before the play action. TRACK_INDEX
                // carries the current index, which may be -1 when none is set, or 0 with no
                // playlist.
                case R.id.play: {
                    if( audioService != null ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;

                        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0 );
                        startService( intent );

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause: {
                    if( audioService != null ) {
                        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ));
                    }

                    break;
                }

                case R.id.stop: {
                    if( audioService != null ) {
                        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
                    }

                    break;
                }

                case R.id.prev: {
                    // While the service plays this playlist, previous and next go to the service.
                    // Otherwise only the playlist's own current index moves and the list redraws,
                    // with no playback started.
                    if( isPlayingPlaylist() ) {
                        startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ));
                    } else if( playlist != null ) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    break;
                }

                case R.id.next: {
                    if( isPlayingPlaylist() ) {
                        startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ));
                    } else if( playlist != null ) {
                        playlist.next( AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    break;
                }

                case R.id.indicator_shuffle: {
                    // The shuffle toggle flips between SEQUENTIAL and SHUFFLE and shows a toast
                    // for the new state.
                    ShuffleMode shuffleMode = getShuffleMode();

                    if( shuffleMode == ShuffleMode.SEQUENTIAL ) {
                        shuffleMode = ShuffleMode.SHUFFLE;
                        setShuffleMode( shuffleMode, getString( R.string.audio_shuffle_is_on ));
                    } else {
                        shuffleMode = ShuffleMode.SEQUENTIAL;
                        setShuffleMode( shuffleMode, getString( R.string.audio_shuffle_is_off ));
                    }

                    break;
                }

                case R.id.indicator_repeat: {
                    // The repeat button cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // with a toast for each step.
                    RepeatMode repeatMode = getRepeatMode();

                    switch( repeatMode ) {
                        case OFF: {
                            setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ));
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Write-settings access needs checking only from API 23 (M) on; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        boolean enabled = true;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            enabled = Settings.System.canWrite( this );
        }

        return enabled;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        boolean created;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share item is pinned to the toolbar with its own icon, or removed when sharing is
        // off.
        if( showShareAction ) {
            MenuItem menuItem1 = menu.findItem( R.id.share );

            if( menuItem1 != null ) {
                menuItem1.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                menuItem1.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                menuItem1.setIcon( R.drawable.ic_share_black_24dp );
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for playlists that can be refreshed. A start request made
        // before the menu existed is honoured now that the item is found.
        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if( refreshAnimationPending ) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem( R.id.refresh );
        }

        // Passes the inflater to the base class's three-argument overload.
        created = super.onCreateOptionsMenu( inflater, menu, false );

        return created;
    }

    /**
     * These keys must match the ones onCreate reads, including "LastBad7Html" and
     * "GettingTrackInfo".
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        if( pendingInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingInfoItem );
        }

        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // Save scrolled position of track info if it was shown and we have
        // the dialog View hierarchy to query
        if( showingTrackInfo && trackInfoView != null ) {
            // The scroll offset is read from the live dialog view only while it is showing;
            // otherwise the previous trackInfoScrollY is not written.
            View view = trackInfoView.findViewById( R.id.scrollview );

            if( view != null ) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", refreshAnimationPending );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onRestart() {
        // On returning to the screen, an expandable playlist is re-expanded if the manager last
        // expanded it, or reloaded with a 24-hour maximum age if it was saved; any other status
        // does nothing.
        super.onRestart();

        if( playlistExpandable ) {
            AdManager.refresh();

            final PlaylistStatus status = Audio221689_PlaylistManager.readStatus( this );

            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType( this );

        // bindingRequested stops a second bind while the first is still connecting.
        if( !serviceBound && !bindingRequested ) {
            bindingRequested = true;

            Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class );

            intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0 );
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
        }

        if( !cacheServiceBound ) {
            // Takes bindService's result, so a failed bind leaves the flag false and the next
            // onStart tries again.
            cacheServiceBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        if( audioServiceReceiver == null ) {
            // TRACK_CHANGED is registered too, but AudioServiceReceiver has no branch for it, so
            // it is ignored.
            IntentFilter filter = new IntentFilter( "com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED" );

            filter.addAction( "com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.valneren.audiobible.holybible.hyby.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver( audioServiceReceiver, filter );
        }

        if( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET" );

            filter.addAction( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver( ringtoneReceiver, filter );
        }

        if( playlistReceiver == null ) {
            // PLAYLIST_SAVED is also registered; PlaylistManagerReceiver ignores it.
            IntentFilter filter = new IntentFilter( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            filter.addAction( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver( playlistReceiver, filter );
        }

        // The controls are brought up to date from whatever service is already bound at this
        // point.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved unless the manager is already saving or expanding, so as not to start a save
        // during that work.
        if( playlistExpandable && !Audio221689_PlaylistManager.isSavingOrExpanding( this )) {
            savePlaylist();
        }

        if( cacheSyncTask != null ) {
            // Cancelling with interrupt lets the sync loop's isCancelled check end it, and
            // onPostExecute then skips the redraw.
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if( serviceBound || bindingRequested ) {
            // Both flags are cleared so that onStart binds afresh.
            unbindService( playbackConnection );
            serviceBound = false;
            bindingRequested = false;
        }

        if( cacheServiceBound ) {
            unbindService( cacheConnection );
            cacheServiceBound = false;
        }

        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if( blinkTicker != null ) {
            blinkTicker.stop();
        }
        if( currentTimeView != null ) {
            currentTimeView.setVisibility( View.VISIBLE );
        }

        if( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null ) {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null ) {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Clearing these makes progressUpdater stop rescheduling, since it needs seekBar, and
        // makes the next updateSeekBar reload the title.
        trackTitleView = null;
        seekBar = null;

        // Also drops any pending animation request, since the menu item goes away with the screen.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled so that its callbacks do not reach a destroyed screen.
        if( infoTask != null ) {
            infoTask.cancel( true );
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under "listIndex" for refreshList,
     * plus the player state and current track when a playlist exists. getPreferences(0) is private
     * to this activity.
     */
    void saveListState() {
        if( layoutManager != null ) {
            // Remember the first entirely visible track so the list can be restored
            // to it; if there is none, start at the top
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if( trackIndex == RecyclerView.NO_POSITION ) {
                trackIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences( 0 );

            if( sharedPreferences != null ) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if( editor != null ) {
                    editor.putInt( "listIndex", trackIndex );

                    if( playlist != null ) {
                        editor.putString( "playerState", playlist.playerState.name());
                        editor.putInt( "currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // List state is saved on every pause, so the position survives any way the screen is left.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady( int primaryColor, int secondaryColor ) {
        // A primary color of -1 leaves the controls' background unchanged; the secondary color
        // goes to applyToolbarTint, where -1 means the theme default.
        if( primaryColor != -1 ) {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );

            if( controlsLayout != null ) {
                controlsLayout.setBackgroundColor( toolbarColor );
            }
        }

        applyToolbarTint( secondaryColor );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

/**
 * Receives the result of an asset or file track info task. It closes the progress dialog, fills
 * the info fields from the TrackInfo or with blanks for null, saves and refreshes the list, and
 * then opens dialog 2. The refresh animation is stopped only while the manager is not expanding.
 */
final class TrackInfoListener implements com.valneren.audiobible.holybible.hyby.TrackInfoListener {

    private final AudioItem item;
    private final Audio221689 owner;

    TrackInfoListener(Audio221689 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo editor) {
        owner.removeDialog(3);
        if (!Audio221689_PlaylistManager.isExpanding(owner))
            owner.stopRefreshAnimation();
        // The title always comes from the playlist item, and the description is the item's
        // description; only artist, album and year come from the task.
        owner.trackInfoTitle = item.title;

        if (editor != null) {
            owner.trackInfoArtist = editor.artist;
            owner.trackInfoAlbum = editor.album;
            owner.trackInfoYear = editor.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.saveListState();
        owner.refreshList();
        // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the sections
        // only while it is true.
        owner.showingTrackInfo = true;
        if (!Audio221689_PlaylistManager.isExpanding(owner))
            owner.stopRefreshAnimation();
        owner.showDialog(2);
    }
}

/**
 * Posted when no track info can be fetched; it closes the progress dialog and shows a long error
 * toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audio221689 owner;

    TrackInfoErrorRunnable(Audio221689 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
