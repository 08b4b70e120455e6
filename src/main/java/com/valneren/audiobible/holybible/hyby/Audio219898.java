/*
 * Drives an audio playlist screen: it builds the playlist from resource arrays or gets it from a
 * playlist manager service, shows it in a RecyclerView, and controls playback by sending action
 * intents to a bound AudioService. onStart binds AudioService and AudioCacheService and registers
 * receivers, and onStop undoes each step, so service-driven updates only arrive between those two
 * calls. Service broadcasts move the seek bar, buttons, title and pause blink, but only while the
 * service holds a playlist matching this one by isSameAs. Long-press menus chain settings and
 * storage permission steps into SetRingtoneService, share tracks, manage cached downloads or fetch
 * track info into dialogs.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so user actions on this screen land in onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio219898 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it with the key
     * "material".
     */
    static private AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved. onCreate resolves it through ThemeUtils only while it is still
     * -1, and the share paths pass it to ThemeUtils.getAppName for their fallback text.
     */
    int themeId = -1;
    /**
     * Request code of the ringtone, notification or alarm request that is waiting on a permission
     * step: 1, 2 or 3, or -1 when none is pending. It survives the trip to the system settings
     * screen so onActivityResult can resume the chain.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position chosen in the context menu: requestSavePermission and
     * onRequestPermissionsResult pass it as setRingtoneFromItem's first argument. -1 means nothing
     * is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Last swatch color from onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, which only changes its text, so a new shuffle or repeat message goes
     * through the same Toast object instead of a new one each time.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyToolbarTheme overwrites both at the end of
     * onCreate and again whenever a toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. audioService is
     * not cleared on disconnect, so most code checks audioService for null rather than this flag.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; it stops onStart from binding twice
     * while a connection is still on its way, and lets onStop unbind a binding that never
     * connected.
     */
    private boolean bindRequested = false;
    /**
     * Holds bindService's return value for the cache service, so a failed bind leaves it false and
     * onStop skips the unbind.
     */
    private boolean cacheBound;
    /**
     * These menu flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group; shareOptionEnabled decides whether the
     * toolbar share item is kept or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on each blinker tick; the tick shows the time when it is true and hides it when
     * false, so the current time alternates while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle, kept even if the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    private CacheLoader metadataLoader;
    /**
     * The playlist this screen shows. After onServiceConnected adopts the service's copy it is the
     * same object the service holds, so cursor and mode changes made through it reach the player
     * too.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the animation and the flag is cleared. Saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept in the options menu; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the playlist comes from the manager service through load, expand and save rather
     * than being built directly; onRestart and onStop act on the manager only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList with a known service starts track 0
     * and then clears it; onCreate clears it at startup.
     */
    private boolean pendingTrackStart;
    /**
     * Background cache-state sync started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean retainingInstance;
    /**
     * Track-info dialog state. These strings feed onPrepareDialog for dialog 2 and are written to
     * and read back from the instance state, so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, sampled in onSaveInstanceState while the dialog
     * shows and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The uri of the last live stream whose info was shown without metadata. isNewHtml compares
     * against it, so asking again for the same stream skips the network fetch; it is saved under
     * the key LastBad7Html.
     */
    volatile String lastTrackInfoHtml;
    /**
     * Track whose info is being fetched while progress dialog 3 is up, null when idle.
     * onPrepareDialog(3) reads it to choose the fetch, and it is put into the saved state when
     * set.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch, kept so cancelling dialog 3 or onDestroy can cancel it; the result
     * listeners clear it when a result arrives.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState to reach its text and scroll views.
     */
    private View trackInfoView;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Binding callbacks for the playback service; connecting reconciles this screen's playlist
     * with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through its serviceRef; from here on the controls
            // call the service directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // Start the pause indicator if paused on this playlist.
            if(isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // blinker is created in onCreate, which runs before onStart binds, so it is
                // normally already set here.
                if(blinker != null)
                    blinker.start();
            }

            // Three outcomes: the service holds a non-empty playlist with the same id, so this
            // screen adopts the service's object and both share one cursor; the service has none
            // or an empty one, so it is handed this playlist; or it plays another list, which is
            // left alone and keeps isPlayingCurrentPlaylist false.
            if(playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist != null && currentPlaylist.size() != 0) {
                    if(playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Resets startIndex to 0 and turns autoplay off, the same pair each
                        // handover in this class sets alongside setPlaylist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Repoints the adapter at the service's object so the rows show the shared
                        // current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track start requested before the service was available runs now, once.
                if(pendingTrackStart) {
                    playTrack(0);
                    pendingTrackStart = false;
                }
            }

            // Indicators are redrawn from the stored preferences once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once the cache service is up it is asked to load this screen's cache data file, then
            // a CacheSyncTask reconciles cache records with the playlist. The task reads fields
            // through its activity reference from a background thread, so that reference must be
            // set before execute.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCacheLoad("Audio219898_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio219898.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag so onStop skips unbinding a connection that is already gone.
            cacheBound = false;
            metadataLoader = null;
        }
    };
    /**
     * Toggles the current-time view while playback is paused; started on Paused and stopped on
     * Preparing, Playing, Stopped and in onStop.
     */
    private BlinkController blinker;
    /**
     * Refreshes the seek bar about once a second while the service plays; it reposts itself only
     * while isPlaying is true and seekBar is non-null, so pausing or onStop ends the loop.
     */
    private Runnable progressUpdater;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch-task listeners
     * run on the UI thread where dialogs are shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Builds "audio_event": "Audio" lowercased gives "audio", then "_event" is appended.
     */
    private String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone type codes sent to SetRingtoneService to display names: 1 ringtone, 2
     * notification sound, 4 alarm sound. Any other value throws IllegalArgumentException, so every
     * caller building an error message must pass one of these three.
     */
    private String getTypeName(int retype) {
        String typeName = null;
        switch(retype) {
        case 1:
            typeName = getString(R.string.ringtone);
            break;
        case 2:
            typeName = getString(R.string.notification_sound);
             break;
        case 4:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + retype);
        }
        return typeName;
    }

    /**
     * Builds the share text for a track. A title with metadata gets the non-empty parts in
     * parentheses, for example title "Psalm 1", album "Book", no artist and year "1999" give
     * "Psalm 1 (Book, 1999)", then a shareable uri is appended after a space. The result is always
     * wrapped by the listening_to format; a null track formats an empty description.
     */
    private String getTrackDescription(AudioItem track) {
        String trackDescription = "";
        if(track != null) {
            trackDescription = track.title;
            // No title: the uri stands in for it, or an empty string without one, and the metadata
            // and shareable-uri steps are skipped.
            if(trackDescription == null || trackDescription.length() <= 0) {
                if(track.uri != null && track.uri.length() > 0)
                    trackDescription = track.uri;
                else
                    trackDescription = "";
            } else {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Separators appear only between present parts: album, artist and year join with
                // ", " in that order, so an artist alone gives "(artist)".
                if(haveAlbum || haveArtist || haveYear) {
                    trackDescription += " (";
                    if(haveAlbum) {
                        trackDescription += album;
                        if(haveArtist)
                            trackDescription += ", " + artist;
                        if(haveYear)
                            trackDescription += ", " + year;
                    } else if(haveArtist) {
                        trackDescription += artist;
                        if(haveYear)
                            trackDescription += ", " + year;
                    } else if(haveYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }

                if(track.hasShareableUri()) {
                    if(trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Storage permission step for setting a sound. reqCode 1, 2 or 3 picks ringtone, notification
     * or alarm, and forType is the track position. Without WRITE_EXTERNAL_STORAGE the request goes
     * to the system, after a rationale dialog when the platform asks for one, and the answer
     * returns in onRequestPermissionsResult; with the permission, the sound is set at once.
     */
    private void requestSavePermission(int reqCode, final int forType) {
        // Stored before any dialog, because the rationale callbacks and onRequestPermissionsResult
        // get no arguments for them and must finish or reset the request from these fields.
        pendingRequestCode = reqCode;
        pendingPermissionType = forType;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, equal to reqCode here, so
                                // onRequestPermissionsResult routes the answer through its switch.
                                ActivityCompat.requestPermissions(Audio219898.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Any other button, like cancelling, drops the pending request so a
                            // later result cannot act on stale values.
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
            }
        }
        else {
            // Request codes map to type codes 1 to 1, 2 to 2 and 3 to 4, the same mapping
            // onRequestPermissionsResult uses; any other code sets nothing and just clears the
            // pending state.
            switch (reqCode) {
                case 1:
                    setRingtoneFromItem(forType, 1);
                    break;
                case 2:
                    setRingtoneFromItem(forType, 2);
                    break;
                case 3:
                    setRingtoneFromItem(forType, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its max-age extra. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver, which only listens between onStart and onStop.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.action.LOAD", null, this, Audio219898_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219898_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result handler for live-stream metadata, called from a fetch listener that may be off the UI
     * thread. It clears the task fields at once so a late cancel does nothing, then posts the
     * dialog work to the handler: remove progress dialog 3 and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTaskRef = null;
        gettingTrackInfo = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as no metadata. With metadata, a non-empty song title goes under the
                    // track title after a blank line, and the status block lists online state,
                    // listeners, peak, maximum and bitrate, one per line.
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so these are blanked to keep
                    // values from an earlier dialog out of the sections onPrepareDialog shows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Remembers a live stream that produced no metadata; isNewHtml then returns
                    // false for the same uri and onPrepareDialog(3) shows the empty info without
                    // fetching again.
                    if((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()) {
                        lastTrackInfoHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, persists it and
     * optionally toasts. A null or empty toastMessage stays silent, as the options menu items use
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if ( audioService != null ) {
            currentPlaylist = audioService.getPlaylist();
        }
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from this screen's; when
            // it already matches the order produced above it is left as is, so both show one
            // sequence.
            if ( mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist)))
                currentPlaylist.shuffle();
        }
        updateShuffleIndicator( mode );

        SharedPreferences prefs;
        // Stored under PLAYLIST_MODE in the shared preferences getShuffleMode reads, which take
        // precedence over the playlists' own fields; commit writes synchronously so the next read
        // sees the new mode.
        prefs = getSharedPreferences( "com.valneren.audiobible.holybible.hyby.AudioActivity", 0 );
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0 ) {
            this.showToast( toastMessage );
        }

    }

    /**
     * SHUFFLE only retints with activeColor and keeps the current drawable; SEQUENTIAL and any
     * other mode set the shuffle icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleModeButton != null ) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ by tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatModeIndicator != null ) {
            switch (mode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to this screen's playlist, redraws the indicator
     * and stores it under REPEAT_MODE for getRepeatMode; a null or empty toastMessage shows
     * nothing.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage ) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator( mode );

        SharedPreferences prefs;
        prefs = getSharedPreferences( "com.valneren.audiobible.holybible.hyby.AudioActivity", 0 );
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            this.showToast( toastMessage );
        }
    }

    /**
     * True when url is non-null and differs from lastTrackInfoHtml. A null url gives false, so
     * onPrepareDialog(3) shows empty info for it instead of fetching.
     */
    private boolean isNewHtml(String url) {
        boolean ret = false;
        if ( url != null && !url.equals(lastTrackInfoHtml) ) {
            ret = true;
        }
        return ret;
    }

    /**
     * These views are looked up lazily and cached; onStop and playTrack drop some of the caches,
     * so the next call looks the view up again.
     */
    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if(totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * statusText is set before the view lookup, so the text is kept for saved state even when the
     * layout has no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Re-finds the seek bar and syncs it with the service. It is enabled only while the service
     * holds this playlist; when the player is prepared, max becomes the duration in milliseconds
     * and progress the position, with -1 from the service shown as 0 and "0:00". While playing it
     * schedules progressUpdater after 1000 ms, then reinstalls the drag listener and updates the
     * play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means onStop or playTrack dropped the cache, so the title
                    // is refilled from the service's now-playing text.
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int trackDuration = audioService.getDuration();
                    if(trackDuration != -1)
                        setTotalTime(TimeFormatter.format(trackDuration));
                    else
                        setTotalTime("0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Not prepared yet: the bar stays at 0 until a later Playing state broadcast
                    // calls this again.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the updater's own setProgress calls never feed
                        // back into seekTo; when another playlist is playing a drag only moves the
                        // time label.
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Reached only with audioService non-null, since the enclosing branch checks it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist does not travel in the intent: it is handed to the manager through the static
     * setCurrentPlaylist before the SAVE action starts, so that call must come first.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.action.SAVE", null, this, Audio219898_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219898_playlist.json");
        Audio219898_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the track is not a live stream and, for type 1, that the device has telephony; the first
     * failure shows a long toast. Otherwise SetRingtoneService gets the track, the playlist folder
     * and the type. ringtoneType must be 1, 2 or 4, because getTypeName throws for anything else
     * in the error messages.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {

        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position))
                    track = playlist.getItem(position);
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the track at index through the service. The local playlist cursor moves first; the
     * item is read from the adapter, and without both an item and a service nothing else happens.
     * The service then receives this playlist and a play action carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        PlaylistAdapter adapter;
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if(item != null && audioService != null) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Context activityContext = this;
            // start and/or bind to the service
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, activityContext,
                    audioService.getClass());
            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping the cached title view makes updateSeekBar refill the title from the
            // service.
            trackTitleView = null;
            // Without a live binding the same intent is used to bind again and onServiceConnected
            // syncs the controls; with one, the seek bar is synced now.
            if(!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call, then
     * scrolls to the row savePlaylistState stored under listIndex, default 0. A pending track
     * start runs here too when the service is known.
     */
    void refreshList() {
        int savedIndex;
        SharedPreferences prefs;
        boolean sameList;
        if ( recyclerView != null ) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219898));
            } else {
                PlaylistAdapter adapter;
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }

            prefs = this.getPreferences(0);
            if ( prefs != null ) {
                savedIndex = prefs.getInt("listIndex", 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            if(pendingTrackStart && playlist != null && audioService != null) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                // Starts track 0 only when the service is stopped, or paused on another list; a
                // paused session of this same list stays paused.
                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
                pendingTrackStart = false;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which RecyclerView uses for no position, are ignored.
        if(position >= 0) {
            playTrack(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the row position and its group id
     * names the action, 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, which
     * onContextItemSelected decodes. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a telephony-capable device; the other
            // sound and share entries need only their flags.
            if(ringtoneMenuEnabled)
                if(hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219898_activity_title);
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

    /**
     * Resolved through the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the
     * chain continues into the storage permission step; otherwise the pending request is dropped.
     * Every code is still passed to super afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch ( requestCode ) {
            case 50:
                if ( canWriteSettings() ) {
                    if ( pendingRequestCode != -1 && pendingPermissionType != -1 ) {
                        requestSavePermission(pendingRequestCode, pendingPermissionType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as action
     * intents through startService; next and previous move the service when it plays this list and
     * otherwise just the local cursor; the two indicators cycle the modes.
     */
    @Override
    public void onClick(View v) {
        Intent serviceIntent;
        int id;
        Playlist.RepeatMode repeatMode;
        if(v != null) {
            id = v.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    // Play always hands this screen's playlist to the service first, so pressing
                    // play switches the player to this list even when it was playing another.
                    audioService.setPlaylist( playlist );
                    // start the service
                    audioService.startIndex = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, Audio219898.this,
                            audioService.getClass());
                    // Starts from the local current index, or 0 without a playlist.
                    serviceIntent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0 );
                    startService(serviceIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, Audio219898.this,
                                audioService.getClass());
                    startService(serviceIntent);
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, Audio219898.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if ( id == R.id.next ) {
                if ( isPlayingCurrentPlaylist() ) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, Audio219898.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Not playing this list: only the local cursor moves, with MANUAL as the
                    // reason, and the list is redrawn to show the new current row.
                    if ( playlist != null ) {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ( id == R.id.prev ) {
                if ( isPlayingCurrentPlaylist() ) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio219898.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with its own toast.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if ( id == R.id.indicator_repeat ) {
                repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch ( repeatMode ) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode( repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles long-press actions: the item id carries the track position and the group id the
     * action. Each handled group returns true; an unknown group returns what super returns, and an
     * item id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean ret = false;
        int trackNum = item.getItemId();
        if(trackNum != -1) {
            // The item id holds the track index; the group id selects the action.
            switch(item.getGroupId()) {
            case 1:
                // Sound groups 1 to 3 first make sure the app may write system settings; without
                // that they detour through the system settings screen and resume from
                // onActivityResult, otherwise they go to the storage permission step with the same
                // request code.
                if(ringtoneMenuEnabled) {
                    if( canWriteSettings() ) {
                        requestSavePermission(1, trackNum);
                    } else {
                        requestWriteSettingsPermission(1, trackNum);
                    }
                }
                break;
            case 2:
                if(notificationMenuEnabled) {
                    if ( canWriteSettings() ) {
                        requestSavePermission(2, trackNum);
                    } else {
                        requestWriteSettingsPermission(2, trackNum);
                    }
                }
                break;
            case 3:
                if(alarmMenuEnabled) {
                    if ( canWriteSettings() ) {
                        requestSavePermission(3, trackNum);
                    } else {
                        requestWriteSettingsPermission(3, trackNum);
                    }
                }
                break;
            case 4:
                if(shareMenuEnabled) {
                    Intent i = null;
                    if(playlist != null) {
                        final AudioItem track = playlist.getItem(trackNum);
                        if(track != null) {
                            // The share text is the track description wrapped by listening_to,
                            // sent as plain text through ACTION_SEND.
                            String trackDescription = getTrackDescription(track);
                            if(trackDescription.length() == 0)
                                trackDescription = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if(i != null)
                        startActivity(i);
                }
                break;
            case 6:
                // Both branches record the track and show progress dialog 3; onPrepareDialog(3)
                // then picks the fetch by track type.
                if( playlist != null ) {
                    final AudioItem track = playlist.getItem(trackNum);
                    if( track != null ) {
                        if(track.type.isLiveStream()) {
                            gettingTrackInfo = track;
                            showDialog(3);
                        } else {
                            gettingTrackInfo = track;
                            showDialog(3);
                        }
                    }
                }
                break;

            case 13:
                // Cancels a download only when the cache service is bound; this group has no
                // intent path.
                if(playlist != null && cacheService != null) {
                    final AudioItem track = playlist.getItem(trackNum);
                    if(track != null)
                        cacheService.cancelDownload(track.uri);
                }
                break;
            case 11:
                if(playlist != null) {
                    final AudioItem track = playlist.getItem(trackNum);
                    // Only downloadable, non-live tracks are fetched. With the cache service bound
                    // the call is direct, otherwise the service is started with a DOWNLOAD intent;
                    // groups 11 and 12 differ only in the last argument and the AUTOPLAY extra,
                    // true for 11 and false for 12.
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if(cacheService != null)
                            cacheService.download(track.uri, false, true);
                        else {
                            Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if(playlist != null) {
                    final AudioItem track = playlist.getItem(trackNum);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if(cacheService != null)
                            cacheService.download(track.uri, false, false);
                        else {
                            Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 19:
                if(playlist != null) {
                    final AudioItem track = playlist.getItem(trackNum);
                    if(track != null) {
                        // Deletes the cached copy directly, or through a DELETE intent when the
                        // cache service is not bound.
                        if(cacheService != null)
                            cacheService.deleteItem(track.uri);
                        else {
                            Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both just start the chosen track.
                playTrack( trackNum );
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack( trackNum );
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, group 16, and stop, group 17, act only when the chosen row is the current
                // track of the list the service is playing; other rows are ignored.
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    boolean isCurrent = playlist.isCurrentIndex(trackNum);
                    if(isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                Audio219898.this, audioService.getClass());
                        startService( serviceIntent );
                    }
                }
                break;

            case 17:
                if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) ) {
                    boolean isCurrent = playlist.isCurrentIndex(trackNum);
                    if(isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                Audio219898.this, audioService.getClass());
                        startService( serviceIntent );
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // Group 18 rewinds. The current track of the playing list is sought to 0 and
                    // its stored cache position reset; any other row only has its stored position
                    // reset, and only when the cache service is bound. The list is redrawn when
                    // something was reset.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum);
                    if (isCurrent) {
                        reset = true;
                        // Rewind the current track and reset the stored position
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            final String path = playlist.getItemUri(trackNum);
                            cacheService.setItemPosition(path, 0);
                        }
                    } else {
                        if (cacheService != null) {
                            // Reset the stored position.
                            final String path = playlist.getItemUri(trackNum);
                            cacheService.setItemPosition(path, 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                // Returns at once, so super's answer is passed on instead of the true set for
                // handled groups.
                return super.onContextItemSelected(item);
            }
            ret = true;
        } else {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons, prepares the list, restores
     * saved state, then either waits for a busy playlist manager, asks it to load, or builds the
     * playlist directly. Blinker, progress updater, ad and colors come last; binding waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio219898_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        // Inflate manually.
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View inflated = musicControlsStub.inflate();
            if(inflated == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons only need this activity as listener.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if(b != null)
            b.setOnClickListener(this);

        b = (ImageButton)findViewById(R.id.next);
        if(b != null)
            b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(b != null)
            b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if(b != null)
            b.setOnClickListener(this);
        Playlist loadPlaylist;
        boolean showTrackInfo = false;
        // The layout must contain the recycler, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value set earlier is kept.
        if(themeId == -1)
            themeId = ThemeUtils.resolve(this);

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Reads the same keys onSaveInstanceState writes, including LastBad7Html for
            // lastTrackInfoHtml.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info dialog that was loading or open makes the playlist load below use a max
            // age of 0 instead of one day.
            showTrackInfo = gettingTrackInfo != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back so the bar shows it until the service reports again.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingTrackStart = false;
        // While the manager is still loading or expanding no second request is sent; its result
        // arrives as a broadcast once onStart has registered the receiver. On a fresh start
        // expandability is still worked out so the refresh item can be offered.
        if ( Audio219898_PlaylistManager.isLoadingOrExpanding( this ) ) {
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio219898_track_types, R.array.Audio219898_track_files );
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation, deferred until the menu exists
            // if needed.
            if ( Audio219898_PlaylistManager.isExpanding( this ) )
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio219898_track_types, R.array.Audio219898_track_files );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // Max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while a track-info
                // dialog is involved.
                loadPlaylist( !showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000L : 0L );
            } else {
                // A playlist that cannot be expanded is built directly from the resource arrays.
                // The fixed id is what isSameAs compares against when matching this list
                // with the service's.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio219898/playlist_698220_495624_219898";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio219898_track_files, R.array.Audio219898_track_titles, R.array.Audio219898_track_descriptions, R.array.Audio219898_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                loadPlaylist = trackBuilder.build();
                playlist = loadPlaylist;
                // refreshList runs before onStart binds the service, so no track starts here; the
                // service receives this list later in onServiceConnected.
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Each tick applies blinkVisible, then flips it, so two ticks make one hide-and-show
        // cycle; it does nothing until the time view has been looked up.
        blinker = new BlinkController(new Runnable() {
            public void run() {
                if(currentTimeView != null) {
                    if(blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Unlike updateSeekBar this reads only the position; it ends itself by not reposting once
        // isPlaying is false or seekBar has been nulled in onStop.
        progressUpdater = new Runnable() {
            public void run() {
                if(audioService != null) {
                    if(seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        if(currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime("0:00");
                        }

                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 tells applyToolbarTheme to take the active color from the toolbar theme attribute
        // rather than from a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 is an indeterminate progress dialog
     * shown while info is fetched. Their content is filled in onPrepareDialog each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            // Kept in a field because onPrepareDialog and onSaveInstanceState need its child
            // views.
            trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.c.a(this).a().
                    a(trackInfoView).
                    a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i){
                            // Leaving the dialog by its button or by cancelling clears
                            // showingTrackInfo, so it is no longer refilled or restored after
                            // recreation.
                            showingTrackInfo = false;
                        }
                    }).
                    a(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).b();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running fetch and discards this dialog; with no task running
            // the cancel does nothing further.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if(trackInfoTaskRef != null) {
                        trackInfoTaskRef.cancel(true);
                        trackInfoTaskRef = null;
                        gettingTrackInfo = null;
                        // removeDialog drops the managed instance, so the next showDialog(3)
                        // creates a new one.
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

     /**
      * Inflates the options menu. The share item is pinned to the toolbar when enabled and removed
      * otherwise. The refresh item is kept only when needRefreshAction is set; the stored
      * reference lets startRefreshAnimation act on it, and an animation requested earlier starts
      * now.
      */
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.audio_list_options_menu, menu);
         if ( shareOptionEnabled ) {
             MenuItem miShare = menu.findItem(R.id.share);
             if ( miShare != null ) {
                 miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                 if (miShare != null) {
                     miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                     miShare.setIcon(R.drawable.ic_share_black_24dp);
                 }
             }
         } else {
             menu.removeItem(R.id.share);
         }


         boolean result;

         if(needRefreshAction) {
             refreshMenuItem = menu.findItem(R.id.refresh);
             if(startProgressWhenReady)
                 startRefreshAnimation();
         }  else {
             refreshMenuItem = null;
             menu.removeItem(R.id.refresh);
         }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Cancels any unfinished info fetch and drops the service reference; unbinding is left to
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Share prefers what a prepared service reports: its now-playing text unless it is the
     * no_track placeholder, plus the playing item's shareable uri. Without a prepared service it
     * describes the local current item. Empty text falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share:
                String trackDescription = "";
                AudioItem playingItem = null;
                if(audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        trackDescription = getString(R.string.listening_to, trackName);
                    playingItem = audioService.getCurrentItem();
                    if(playingItem != null && playingItem.hasShareableUri()) {
                        if(trackDescription.length() > 0)
                            trackDescription += " ";
                        trackDescription += playingItem.uri;
                    }
                } else {
                    if(playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if(currentIndex != -1) {
                            playingItem = playlist.getCurrentItem();
                            trackDescription = getTrackDescription(playingItem);
                        }
                    }
                }

                if(trackDescription.length() == 0)
                    trackDescription = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, trackDescription);

                startActivity(i);
                ret = true;
                break;
            case R.id.refresh:
                // The list scroll is saved before the manager rebuilds the playlist, so
                // refreshList can scroll back to it.
                savePlaylistState();
                expandPlaylist(); // regenerate playlist
                getEventPrefix();
                getActivityTitleForAnalytics();
                ret = true;
                break;

            case R.id.stop:
                if(audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio219898.this, audioService.getClass());
                    startService(serviceIntent);
                }
                ret = true;
                break;
            // Shuffle items return false even after acting, so the call still reaches super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist; without one they return false and fall
                // through to super.
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                    ret = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the local current index; -1 means none and shows a toast instead.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        // super runs only for items not handled above, because || stops at the first true.
        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback cursor on every pause, so refreshList can restore
        // the scroll later.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills dialogs before each showing. For 2, each of artist, album, year, status and
     * description shows its heading, rule and text when non-empty and hides all three when empty;
     * the title falls back to track_has_no_title. For 3, it starts the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo) {
                final View trackInfoView = this.trackInfoView;
                if(trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out,
                                // since ScrollView limits scrollTo to the current content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3) {
            // Copied into a final local so the listeners below keep this track after the field is
            // cleared.
            final AudioItem track = gettingTrackInfo;
            if(track != null) {
                if(track.type.isLiveStream()) { // Is this a shoutcast stream?
                    // A live stream is fetched from the network only when its uri differs from the
                    // last one that returned no metadata; the same uri shows empty info at once.
                    final boolean streamUrlChanged = isNewHtml(track.uri);
                    if(streamUrlChanged) {
                        gettingTrackInfo = track; // Allow cancelling.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        // Stored so cancelling the progress dialog or onDestroy can cancel it.
                        trackInfoTaskRef = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = track; // Allow cancelling.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // May run off the UI thread, so the fields are cleared here and the
                            // dialog swap is posted to the handler. A null info leaves artist,
                            // album and year null, which hides those sections.
                            trackInfoTaskRef = null;
                            gettingTrackInfo = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = track.title;
                                        trackInfoAlbum = info != null ? info.album : null;
                                        trackInfoArtist = info != null ? info.artist : null;
                                        trackInfoYear = info != null ? info.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as file descriptors; anything else goes to
                    // FileTrackInfoTask as its uri string.
                    if(track.isAsset()) {

                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTaskRef = task;
                        try {
                            String path = track.uri;
                            // Assets live under the playlist folder when one is set: folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3".
                            if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                path = playlist.folder + "/" + path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch(IOException x){
                            // openFd throws IOException for a missing or compressed asset; the
                            // dialog then shows the title and description with no tags, posted
                            // like a normal result.
                            x.printStackTrace();

                            trackInfoTaskRef = null;
                            gettingTrackInfo = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(track, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTaskRef = task;
                        task.execute(new String[]{ track.uri });
                    }
                }
            } else if(handler != null) {
                // No track to fetch: the progress dialog is removed through a post instead of
                // during its own prepare.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

     /**
      * Checks the submenu items that match the stored modes each time the menu opens, falling back
      * to repeat off when the mode is not one of the three.
      */
     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
         MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
         if ( shuffleMenuItem != null ) {
             SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
             if ( shuffleMenu != null ) {
                 shuffleMenuItem = shuffleMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                 if ( shuffleMenuItem != null ) {
                     shuffleMenuItem.setChecked( true );
                 }
             }
         }

         MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
         if ( repeatMenuItem != null ) {
             SubMenu repeatMenu = repeatMenuItem.getSubMenu();
             if ( repeatMenu != null ) {
                 Playlist.RepeatMode repeatMode = getRepeatMode();
                 switch ( repeatMode ) {
                     case OFF:
                         repeatMenuItem = repeatMenu.findItem( R.id.repeat_mode_off );
                         break;
                     case ONE_TRACK:
                         repeatMenuItem = repeatMenu.findItem( R.id.repeat_mode_single );
                         break;
                     case ALL_TRACKS:
                         repeatMenuItem = repeatMenu.findItem( R.id.repeat_mode_all );
                         break;
                     default:
                         repeatMenuItem = repeatMenu.findItem( R.id.repeat_mode_off );
                         break;
                 }
                 if ( repeatMenuItem != null ) {
                     repeatMenuItem.setChecked( true );
                 }
             }
         }

         return super.onPrepareOptionsMenu(menu);
     }

    /**
     * Finishes the storage permission step: request codes 1, 2 and 3 set type 1, 2 or 4 for the
     * stored track position when the first result is granted. A denial or an empty result does
     * nothing, and the pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Expandable playlists are refreshed when the screen comes back: an EXPANDED status expands
     * again, a SAVED status reloads the file with a one-day max age, and any other status leaves
     * things alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219898_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if(status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000L);
                }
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. GettingTrackInfo is written only when set, so a restore
     * without it reads null. The description scroll is sampled from the live dialog only while it
     * shows.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
         if(gettingTrackInfo != null)
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        state.putString("LastBad7Html", lastTrackInfoHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service, binds the cache service and registers the three receivers, each
     * guarded so a repeated onStart does not do it twice. A bind with BIND_AUTO_CREATE creates the
     * service if needed but does not deliver the START action through onStartCommand.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter;

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service
        if(!serviceBound && !bindRequested) {
            // Marked before binding so another onStart before the connection arrives does not bind
            // again.
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, Audio219898.this,
                    AudioService.class);
            serviceIntent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0 );
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // create, add action and register BroadcastReceiver
        if(audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and errors.
            filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null) {
            filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null) {
            // Playlist manager results for this screen's playlist: loaded, not loaded, saved,
            // expanded and error.
            filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Syncs the seek bar with whatever service reference is held; after a fresh bind
        // onServiceConnected syncs again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, stops the blink, unregisters the
     * receivers, drops the cached title and seek bar views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ( playlistExpandable && !Audio219898_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // unbind from the service
        if(serviceBound || bindRequested) {
            // Unbinds even a bind whose connection has not arrived yet, since bindService was
            // already called for it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if(blinker != null)
            blinker.stop();
        if(currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // unregister and destroy the BroadcastReceiver
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Nulling seekBar also ends progressUpdater, which reposts only while seekBar is non-null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int foreground) {
        // -1 means no swatch color, so the control background is left unchanged and only the
        // foreground is applied.
        if(color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Saves the first fully visible row, NO_POSITION becoming 0, under listIndex in this
     * activity's own preferences, plus the playlist's player state name and current index. These
     * are separate from the shared preferences that hold shuffle and repeat modes.
     */
    private void savePlaylistState() {
        if ( layoutManager == null ) {
            return;
        }
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
            firstVisibleItemPosition = 0;
        }

        SharedPreferences prefs;
        prefs = this.getPreferences(0);
        if(prefs != null) {
            SharedPreferences.Editor prefEditor;
            prefEditor = prefs.edit();
            if(prefEditor != null) {
                prefEditor.putInt( "listIndex", firstVisibleItemPosition );
                if(playlist != null) {
                    prefEditor.putString("playerState", playlist.playerState.name());
                    int index = playlist.getCurrentIndex();
                    prefEditor.putInt("currentTrack", index);
                }
                prefEditor.commit();
            }
        }
    }

    /**
     * Sets activeColor from the swatch foreground, or from the toolbar theme's text color when
     * foreground is -1 and the theme attribute is non-zero, derives inactiveColor from it, and
     * tints the controls. Shuffle and repeat start inactive here; updateShuffleIndicator and
     * updateRepeatIndicator tint them by mode.
     */
    private void applyToolbarTheme(int foreground) {
        if(foreground == -1) {
            final int themeColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeColor != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeColor));
            }
        }
        else
            activeColor = foreground;
        inactiveColor = activeColor;
        final int themeColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeColor != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeColor), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor( activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor( activeColor);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = false;
        if(playing) {
            playingCurrentPlaylist = isPlayingCurrentPlaylist();
        }
        if(playButton== null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(playingCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playingCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);

        }

    }

    /**
     * True only when the service holds a playlist matching this activity's by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * When the refresh menu item exists it is acted on now and the deferred flag cleared;
     * otherwise the flag makes onCreateOptionsMenu call this again once the item exists.
     */
    void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so an animation requested before the menu existed never
     * starts.
     */
    void stopRefreshAnimation() {
        if(refreshMenuItem != null)
            android.support.v4.view.g.a(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Asks to open the system screen for modifying system settings. The pending request is stored
     * first; the positive button opens that page for this package with request code 50, which
     * onActivityResult resumes. Any other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int reqCode, final int forType) {
        pendingRequestCode = reqCode;
        pendingPermissionType = forType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Below API 23 there is no such runtime check, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ret = Settings.System.canWrite(this);

        return ret;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none,
     * which blocks setting a ringtone.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty builder with the
     * fixed id and current modes is handed over through the static setCurrentPlaylist before the
     * intent is sent, and SAVE_AFTER_EXPANDING asks for the result to be written to the same file.
     * The answer returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219898_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio219898/playlist_698220_495624_219898";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio219898_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219898_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219898_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219898_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219898_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219898_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. Callers assign the
     * new list to playlist first, so isEqualTo compares the service's list with it. If they differ
     * and the service plays another list by isSameAs, nothing is handed over; otherwise the
     * current index is carried over and the player state copied. With no service playlist the new
     * list is handed over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null) {
                // Update the positions to match the current track.
                Playlist.checkConsistency();
                if(!currentPlaylist.isEqualTo(playlist)) {
                    if(!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Index choice: the service list's index if its item is still the service's
                    // current item, else the current item looked up in the new list by item, then
                    // by uri. Index 3 pointing at the playing item gives 3; index -1 with the item
                    // found at 5 gives 5; not found gives -1 and the new list's index is left as
                    // it was.
                    int index = currentPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf( currentItem );
                            if(index == -1)
                                index = newPlaylist.indexOfUri( currentItem.uri );
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex( index );
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads REPEAT_MODE from shared preferences, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. Because the default is
     * non-null, the playlist and service fallbacks run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs;
        prefs = getSharedPreferences( "com.valneren.audiobible.holybible.hyby.AudioActivity", 0 );
        if ( prefs != null ) {
            final String repeatModePref = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            if ( repeatModePref != null ) {
                ret = Playlist.RepeatMode.valueOf(repeatModePref);
            }
        }
        if ( ret == null ) {
            if ( playlist != null ) {
                ret = playlist.repeatMode;
            } else if ( audioService != null ) {
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs;
        prefs = getSharedPreferences( "com.valneren.audiobible.holybible.hyby.AudioActivity", 0 );
        if ( prefs != null ) {
            final String shuffleModePref = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            if ( shuffleModePref != null ) {
                ret = Playlist.ShuffleMode.valueOf(shuffleModePref);
            }
        }
        if ( ret == null ) {
            if ( playlist != null ) {
                ret = playlist.shuffleMode;
            } else if ( audioService != null ) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * Reuses one Toast, created on first use, and only changes its text; a null or empty message
     * shows nothing.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(buttonClickListener).b(buttonClickListener).a(cancelListener).b().show();
    }

    /**
     * Reflects playback broadcasts in the controls, but only while the service holds this
     * playlist; broadcasts arriving while another list plays are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist()) {
                if("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    // State changed - update the playing/paused state.
                    String audioStateString = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // valueOf expects the STATE extra to be a PlaybackState name; a missing or
                    // unknown name throws.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(audioStateString);
                    switch(audioState) {
                    // Preparing shows the pause button, stops the blink with the time visible and
                    // resets the progress to 0:00.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(blinker != null) {
                            if(currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    // Playing re-syncs the seek bar, which also restarts the once-a-second
                    // updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if(blinker != null) {
                            if(currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                            blinker.start();
                        break;
                    // Stopped resets the bar and time, shows play, and clears the title unless it
                    // is the no_track placeholder.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            if(currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the rows so the row marks follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update seekbar
                    if(seekBar != null) {
                        // The position extra is in milliseconds, the same unit as the bar's max; 0
                        // when absent.
                        int seekMsecs = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekMsecs);
                        final String s = TimeFormatter.format(seekMsecs);
                        setCurrentTime(s);
                    }
                } else if("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");

                    if(text != null && text.length() != 0) {
                        // A real text is shown unless the service is stopped while a real title is
                        // on screen, in which case the title is cleared; empty or missing text
                        // shows no_track.
                        if(audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(text);
                        else
                            setTrackTitle("");
                    } else {
                        setTrackTitle(getString(R.string.no_track));
                    }
                } else if("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");

                    if(message != null)
                        setTrackTitle(message);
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
     * Registered in onStart for the ringtone result and error broadcasts; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlist manager results. Loaded and expanded lists replace this screen's playlist,
     * keep the stored modes, are synced into the service and shown; a list that could not be
     * loaded is expanded instead; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loadedPlaylist;
            boolean isPlaying;

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: true when the service has no playlist or plays the
                // old local list, so it also receives the new one.
                isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio219898_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    // The stored preferences override the modes saved with the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Loaded lists are written back through the manager; expanded ones are not,
                    // since the expand request already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if(isPlaying) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the pause blink when the service is paused on this list.
                    if(audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio219898_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(isPlaying) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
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

    /**
     * Reconciles cache records with the files on disk and the service's playback off the UI
     * thread, then redraws the list if any record changed. activity must be set before execute;
     * the task reads that activity's playlist, services and recycler.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219898 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Brings the cache states of the playlist's items in line with the
            // cached files and with the track the service is playing.
            int index;
            int count;
            String path;
            AudioItem item;
            CacheItem cacheItem;
            boolean updated = false;
            // Snapshots the playlist and service reference at the start, so later changes to the
            // activity's fields are not seen by this run.
            final Playlist syncPlaylist = activity.playlist;
            final AudioService audioService = activity.audioService;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if(syncPlaylist != null && activity.cacheService != null) {
                boolean deleteUnplayed = CachePolicy.isStorageAvailable();
                boolean autoResume = CachePolicy.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean isCurrent = syncPlaylist.isSameAs( audioService.getPlaylist() );
                    AudioItem currentItem;
                    // When another list is playing, the empty item stands in as current;
                    // isCurrentItem is only acted on together with isCurrent.
                    if(isCurrent)
                        currentItem = audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    count = syncPlaylist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between items.
                    for(index = 0; index < count && !isCancelled(); index++) {
                        item = syncPlaylist.getItem( index );
                        if(item == null)
                            continue;
                        path = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if(activity.cacheService.hasItem(path)) {
                            cacheItem = activity.cacheService.getItem(path);

                            // A downloaded flag survives only when isStorageAvailable() is true and
                            // the local file still exists. With that policy off, every downloaded
                            // flag met here is cleared.
                            if(cacheItem.cached) {
                                // Verify file is there.
                                boolean exists = false;
                                if(deleteUnplayed) {
                                    exists = activity.cacheService != null && path != null && path.length() > 0 && new File(activity.cacheService.getFilePath(path)).exists();
                                }
                                if (deleteUnplayed && exists) {
                                } else {
                                    activity.cacheService.setItemCached(path, false);
                                    updated = true;
                                }
                            }

                            // Update queued transaction (queued, downloading, etc).
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, QUEUED records for downloadable, non-live
                            // tracks start their download again.
                            if(autoResume && cacheState == CacheItem.CacheState.QUEUED) {
                                // Resume downloading queued items.
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrent || !isCurrentItem)) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // item on this list is marked STOPPED.
                                activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current item on this list gets STREAMING, PLAYING or
                        // PAUSED from the service's state; a stopped service leaves the record as
                        // it is.
                        if(isCurrent && isCurrentItem) {
                            final AudioService service = audioService;
                            if(service.isPlaying()) {
                                if(service.isStreaming()) {
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if(service.isPaused()) {
                                activity.cacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked against the files.
                    count = syncPlaylist.size();
                    for(index = 0; index < count && !isCancelled(); index++) {
                        item = syncPlaylist.getItem( index );
                        if(item == null)
                            continue;
                        path = item.uri;
                        if(activity.cacheService.hasItem(path)) {
                            cacheItem = activity.cacheService.getItem(path);

                            if(cacheItem.cached) {
                                // Verify file is there.
                                boolean exists = false;
                                if(deleteUnplayed) {
                                    exists = activity.cacheService != null && path != null && path.length() > 0 && new File(activity.cacheService.getFilePath(path)).exists();
                                }
                                if (deleteUnplayed && exists) {
                                } else {
                                    activity.cacheService.setItemCached(path, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the run was not cancelled, the activity's list exists and some record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if(!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
