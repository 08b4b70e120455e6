/*
 * Presents a list of audio tracks, plays them through a bound AudioService and offers per-track
 * actions such as setting a ringtone, notification or alarm sound, sharing, downloading into a
 * cache and showing track details. onCreate builds the playlist from resource arrays, or asks
 * Audio221662_PlaylistManager to load or expand a saved one, whose answer comes back as a
 * broadcast to PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so each visible period has its
 * own bindings. Commands go to the service as intents; its state broadcasts reach
 * AudioServiceReceiver, which updates the seek bar, play and pause buttons, title and blinking
 * time only while isPlayingPlaylist holds. Shuffle and repeat modes live in shared preferences,
 * and ringtone requests pass through a write-settings step and a storage-permission step, with
 * pendingType and pendingIndex carrying the request between callbacks.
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
 * Acts as click listener for the transport and mode buttons wired in onCreate, and as both the
 * item-click and the context-menu listener of the PlaylistAdapter that refreshList creates with
 * this activity passed for each role.
 */
public class Audio221662 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; only isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last toolbar swatch colour, applied as the background of the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText. It is written to saved state and restored into the title
     * view, and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onStop unbinds without clearing it,
     * so later code may still hold the previous service object. Every use is null-checked because
     * clicks and broadcasts can arrive before the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService has accepted the cache bind in onStart, which can be before
     * cacheConnection reports the service; onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;

    /**
     * Null until cacheConnection connects; most cache actions fall back to sending an intent to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reconciliation task started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The scroll offset and the strings below hold what the track info dialog shows;
     * updateTrackInfo writes them, and they travel through onSaveInstanceState and onCreate so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up. A non-null value in
     * saved state makes onCreate treat the dialog as being restored; success, failure and cancel
     * all clear it.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch for gettingTrackInfo, kept so cancelling the progress dialog and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. differsFromLastBad compares against
     * it, so a second request for the same stream skips the network and opens the item's own
     * details at once. It is written from a handler runnable and read from onPrepareDialog and
     * showTrackInfo.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list can be expanded by the playlist manager; such lists are
     * loaded from and saved to Audio221662_playlist.json, while others are built directly from the
     * arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, onServiceConnected and refreshList start track 0 and clear it; onCreate resets it
     * to false.
     */
    private boolean pendingScroll;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu, or null before the menu exists or after the entry
     * was removed; startRefreshProgress and stopRefreshProgress act on it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-progress request made while refreshItem was null, so onCreateOptionsMenu
     * can start it once the item exists; it is also carried in saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its button and cancel clear it, and it is saved so
     * onCreate knows the dialog is coming back.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the recycler. onServiceConnected may make it the very object the service
     * holds, so changes to its index or modes are then seen by both.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with ThemeUtils.resolve, and it is later
     * passed to ThemeUtils.getAppName for fallback share text.
     */
    int defaultColor = -1;
    /**
     * Ringtone request waiting on a permission, with -1 meaning none. The type is 1 for ringtone,
     * 2 for notification and 3 for alarm, matching the context menu group ids, and is reused as
     * the permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Control tints. applyColors overwrites both, except that the active tint keeps this initial
     * value when applyColors gets -1 and the theme has no toolbar_theme attribute.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call made
     * and not yet undone. onStop unbinds if either is set, so a bind still in progress is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context menu entries and the share action; all start true and nothing in this
     * class changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking elapsed-time view: each blinker tick applies the current value and
     * then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; fetch callbacks
     * route their dialog and view work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Receives the AudioService binding. On connect it hands this list to an idle service, or
     * adopts the service's own list when both describe the same tracks so the adapter and the
     * service share one Playlist object; a service busy with some other list is left as it is.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Brings the seek bar and buttons in line with the service before any playlist
            // decisions are made.
            updateSeekBar();
            AudioService.PlaybackState playbackState = audioService.getState();
            // A service paused on this list gets the blinking time back, which onStop had turned
            // off.
            if (isPlayingPlaylist() && playbackState == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or absent service playlist takes this one without auto-play, so
                    // binding alone never starts sound.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // Same tracks: the service's instance replaces the local one, so the rows
                        // show the service's current index and player state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // pendingScroll asks for track 0 to start as soon as a service is available.
                    if (pendingScroll) {
                        playTrack(0);
                        pendingScroll = false;
                    }
                }
            }

            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only marks the binding as lost; audioService still references the old object.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding, asks it to load its persisted state from
     * Audio221662_cache.dat and starts a CacheSyncTask to reconcile that state with this list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCacheLoad("Audio221662_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute because doInBackground reads the playlist, both
            // services and fileExists through it.
            cacheSyncTask.owner = Audio221662.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheLoader is cleared with the flag; audioCacheService keeps its old reference.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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
     * Refreshes the seek bar and elapsed time once a second while the service plays. It
     * reschedules itself through seekBar.postDelayed only when isPlaying is true, so the chain
     * ends by itself on pause or stop and updateSeekBar starts a new one. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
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
        }
    };

    /**
     * Builds share text for an item. With a title, bracketed details follow in album, artist, year
     * order: title "Intro", album "Live", no artist, year "1999" gives "Intro (Live, 1999)", and a
     * shareable uri is appended after a space. Without a title the uri alone is used. The result
     * always goes through the listening_to format string, even for a null item with empty inner
     * text.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                desc = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are joined with ", " starting from whichever of album, artist and year
                // is present first; brackets appear only when at least one exists.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = "";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    desc += " (" + details + ")";
                }

                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Storage step of the ringtone flow. The request is stored in pendingType and pendingIndex
     * first, so the explanation dialog and onRequestPermissionsResult can finish it later. With
     * WRITE_EXTERNAL_STORAGE already granted it calls startSetRingtone at once and clears the
     * request; otherwise it asks for the permission, with an explanation first when the system
     * says one is due. The type doubles as request code so the result can be mapped back.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // A type other than 1, 2 or 3 starts nothing, but the pending request is still
            // cleared.
            pendingType = -1;
            pendingIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showMessageDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: // OK
                                        // pendingType still equals the type given to this method,
                                        // so the request code matches a case in
                                        // onRequestPermissionsResult.
                                        int requestCode = pendingType;
                                        ActivityCompat.requestPermissions(Audio221662.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;

                                    // Any answer other than OK drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE: // Cancel
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without an answer also drops the pending
                                // request.
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Asks Audio221662_PlaylistManager to load the saved playlist file, passing the file name and
     * a maximum age in milliseconds. The outcome arrives as PLAYLIST_LOADED, which installs the
     * list, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist. Callers pass 86400000 ms, one
     * day, or 0 while track info is on screen or being restored.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.action.LOAD", null,
                this, Audio221662_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                "Audio221662_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliSecs);
        startService(intent);
    }

    /**
     * Fills the track info fields; currentItem must not be null. With real metadata, meaning
     * non-null and not the TrackMetadata.empty() object by identity, a non-empty song title
     * follows the item title after two line separators, e.g. "Morning Show", blank line, "Song A",
     * and the listener and bitrate lines are built with status 0 read as offline. Otherwise only
     * the item title is used and the stream section is emptied. Artist, album and year are always
     * blanked, which hides those dialog sections.
     */
    private void updateTrackInfo(AudioItem currentItem, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            String description = metadata.getSongTitle();
            if (description.length() > 0) {
                trackInfoTitle = currentItem.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = currentItem.title;
            }
            String onlineLabel;
            if (metadata.status != 0) {
                onlineLabel = getString(R.string.metadata_status_online);
            } else {
                onlineLabel = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast = onlineLabel + nl +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = currentItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = currentItem.description;
    }

    /**
     * Called by the fetch listeners with the result. The task and pending item are cleared at
     * once, so a state save from here on records no fetch in progress; the dialog work is posted
     * to handler, where the progress dialog is replaced by the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem currentItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    updateTrackInfo(currentItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(currentItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE only puts the active tint over the current icon, while
     * SEQUENTIAL and any other value reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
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
     * Applies a shuffle mode to the local list and the service's list, updates the button, stores
     * the mode under PLAYLIST_MODE and shows toastText if given. With SHUFFLE the local list is
     * shuffled; the service's list is shuffled only when there is no local list or hasSameOrder
     * reports a different order. Menu callers pass null to skip the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences pref = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change to disk before returning.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Maps a repeat mode to icon and tint: ONE_TRACK uses the repeat-one icon and ALL_TRACKS the
     * plain repeat icon, both with the active tint; OFF and any other value use the plain icon
     * with the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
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
     * Applies a repeat mode to the service and the local list, updates the indicator, stores it
     * under REPEAT_MODE in the same preferences file as the shuffle mode, and shows toastText when
     * it is not empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences pref = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows a message dialog. The single click listener is given to two builder calls, so the
     * listeners passed in tell the choices apart by the which argument, treating BUTTON_POSITIVE
     * as consent; the cancel listener covers dismissal.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .a(onCancelListener)
                .b()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when forcePlaying is true and the
     * service plays this list; a service on another list with forcePlaying true still shows play.
     * Both buttons are looked up once and cached.
     */
    private void updatePlayPause(boolean forcePlaying) {
        boolean isPlaying = forcePlaying && isPlayingPlaylist();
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
     * Reports whether the cache service's file for uri exists; false when the cache service is not
     * connected or uri is null or empty. CacheSyncTask calls it from its background thread.
     */
    private boolean fileExists(String uri) {
        boolean exists = false;
        if (audioCacheService != null) {
            if (uri != null && uri.length() > 0) {
                File file = new File(audioCacheService.getFilePath(uri));
                if (file.exists()) {
                    exists = true;
                }
            }
        }
        return exists;
    }

    /**
     * Settings step of the ringtone flow, used when the app may not change system settings. After
     * the explanation dialog, OK opens the system screen for this package with request code 50,
     * and onActivityResult goes on to the storage step if the user allowed it; any other answer
     * clears the pending request.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showMessageDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // OK
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // Cancel
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Lets a newly loaded list take over from the service's list without losing the current track.
     * Both callers have already stored the list in the playlist field, so isEqualTo compares the
     * service's list with the new one. A service list that is neither equal nor the same set of
     * tracks makes the method return with the service untouched. Otherwise the player state is
     * copied and the list is handed to the service with start index 0.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // The service is playing some other list; leave it alone.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept only if it points at the item the service
                    // really plays; otherwise that item is looked up in the new list, first as an
                    // object, then by uri. Index 3 pointing at some other track while the playing
                    // one sits at 5 in the new list gives 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Works out the control tints and applies them. A color of -1 means take the active tint from
     * the toolbar theme's text colour; any other value is used as given. The inactive tint starts
     * equal to the active one and is replaced by ThemeUtils.getInactiveColor when the toolbar
     * theme exists. Buttons and times get the active tint and the shuffle and repeat indicators
     * the inactive one, until the indicator methods retint them by mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int popupThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (popupThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, popupThemeResId), this.activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of the ringtone flow, checking in order: external storage mounted, a playlist, a
     * valid index, a non-live item, and for the ringtone type a device with a phone. Each failed
     * check shows a long toast; otherwise SetRingtoneService starts with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void startSetRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without a phone.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, typeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, typeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds and caches the total-time view on first use; does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at a list position. The local current index moves first, then the service
     * receives this list without auto-play and a play intent naming the position. Nothing is sent
     * when the adapter has no item there or no service has connected yet. titleView is dropped so
     * the next updateSeekBar writes the new now-playing text, and a lost binding is restored with
     * the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assigned in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Force an update to the playlist:
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Finds and caches the elapsed-time view on first use; blinker and stopBlinking toggle the
     * same view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored before the lookup, so it is kept for saved state even when the view is
     * missing.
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
     * Always returns "audio_event".
     */
    private static String eventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns the localised name of a RingtoneManager type for messages; any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int type) {
        String name = "";
        switch (type) {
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
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds a row's context menu with the group id as the action and the item id as the row
     * position, so onContextItemSelected can read both back. Group 6 is track info, 1 ringtone on
     * phones only, 2 notification, 3 alarm and 4 share, each behind its show flag. An invalid
     * position gives an empty menu, and a null item gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            String title;
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio221662_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // Reached after the system write-settings screen; pendingType and pendingIndex
            // survived the trip, so an allowed setting continues to the storage step and a refused
            // one drops the request.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // The base class still receives every result, request code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands this list to the service and asks it to play the
     * list's current index, or 0 without a list. Previous and next go through the service while it
     * plays this list; otherwise they move the local current index and redraw the rows, or toast
     * when there is no list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist implies audioService is not null, so the intent can be built
                // from it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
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
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Handles a context menu choice, reading the row position from the item id and the action from
     * the group id. Handled groups return true even when their show flag is off or nothing was
     * done; a position of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (showRingtoneOption) {
                        // Write-settings comes before storage: requestSettingsPermission returns
                        // here through onActivityResult, which then calls requestStoragePermission
                        // with the saved pending values.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 2: // notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 3: // alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;

                // The item's describeItem text is sent as a plain-text ACTION_SEND intent, with an
                // app-name message when the text is empty; missing list or item only toasts.
                case 4: // share
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeUtils.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached copy directly when the cache service is connected, otherwise
                // by sending it a DELETE intent with the uri.
                case 19: // delete cached track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteItemIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteItemIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                startService(deleteItemIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Shows the progress dialog; onPrepareDialog for id 3 starts the fetch for
                // gettingTrackInfo.
                case 6: // track info
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            gettingTrackInfo = currentItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Only downloadable, non-live items are fetched; here the last download argument
                // and the AUTOPLAY extra are true, while download-only passes false in both.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the connected cache service; there is no intent fallback.
                case 13: // stop download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both start the track at this position.
                case 14: // play
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Acts only when the service plays this list and the row is its current track; for
                // any other row nothing is sent.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean listChanged = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (listChanged) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean listChanged = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (listChanged) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // On the current track of the playing list the service seeks to 0; either way,
                // when the cache service is connected the row's saved position is reset to 0 and
                // the rows are redrawn.
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean listChanged = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean updateList = false;
                        if (listChanged) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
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
        return handled;
    }

    /**
     * Sets up the screen and the playlist. Views and listeners come first, then saved state is
     * read, since restoringTrackInfo decides the age passed to loadPlaylist. If the playlist
     * manager is idle, an expandable list is requested from it and a fixed one is built from the
     * resource arrays with the stored modes; if it is busy, its broadcast will deliver the list
     * and only the flags and spinner are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio221662_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares instead of taking
            // one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes don't change the recycler's own size, letting it skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeUtils.resolve(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still under way also counts as restoring, which makes loadPlaylist below ask
            // with age 0.
            restoringTrackInfo = showingTrackInfo;
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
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
        }
        pendingScroll = false;
        // While the manager is already loading or expanding, no second request is sent.
        boolean isLoading = Audio221662_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio221662_track_types,
                    R.array.Audio221662_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A plain start passes 86400000 ms, one day, as the maximum age; with the info
                // dialog open or a fetch under way it passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio221662/playlist_698220_495624_221662";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio221662_track_files,
                        R.array.Audio221662_track_titles,
                        R.array.Audio221662_track_descriptions,
                        R.array.Audio221662_track_types);
                // The builder returned by addTracks receives the stored shuffle and repeat modes,
                // so the fixed list starts in the modes the buttons show.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation these flags come from saved state; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio221662_track_types,
                        R.array.Audio221662_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio221662_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded once, at creation.
            displayRotation = display.getRotation();
        }

        // -1 derives the tints from the toolbar theme; onToolbarSwatchReady may apply others
        // later.
        applyColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info view, whose button and cancel both clear
     * showingTrackInfo, and 3 an indeterminate progress dialog shown during a fetch. Cancelling 3
     * cancels the running task, clears the pending item and removes the dialog, so the next
     * showDialog(3) builds a fresh one. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                // Stored for onPrepareDialog, which refills this same view each time the dialog is
                // shown, and for onSaveInstanceState.
                trackInfoView = view;
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(view)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;

            case 3: // progress while fetching track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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
     * Inflates the options menu. With showShareAction set, share is always shown as an action with
     * its icon; otherwise it is removed. The refresh entry stays only for expandable playlists,
     * and a spinner requested before the menu existed starts now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the service reference; the bindings were already released
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Handles toolbar actions. Share prefers the service's now-playing text when it is prepared,
     * skipping empty text and the no_track placeholder, and appends a shareable uri; otherwise it
     * describes the local current item, and with nothing found it shares the app name. Refresh
     * saves the scroll position before expanding. The shuffle entries leave handled false, so the
     * base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is not prepared and the list has a current index.
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeUtils.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.goto_current_track:
                // Scrolls to the current row, or toasts when there is no list or no current index.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position, player state and current track each time the screen is
     * paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before they appear. For the info dialog each section's heading,
     * rule and text are shown only when its text is non-empty, so sections blanked by
     * updateTrackInfo disappear. For the progress dialog it starts the fetch for gettingTrackInfo,
     * and with no item it removes the dialog on a later handler turn.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ScrollView scrollView;
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The info dialog is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View sepView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                sepView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                sepView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                sepView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                sepView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so it runs after the
                        // new text has been laid out.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (sepView != null) {
                        sepView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem currentItem = gettingTrackInfo;
            if (currentItem != null) {
                final AudioItem item = currentItem;
                // Live streams are queried with MetadataFetchTask unless the same uri failed last
                // time, in which case the dialog opens at once with empty metadata.
                boolean isLive = currentItem.type.isLiveStream();
                if (isLive) {
                    if (differsFromLastBad(currentItem.uri)) {
                        gettingTrackInfo = currentItem;
                        final MetadataFetchTask.AudioListener receiver = new MetadataFetchTask.AudioListener() {

                            // Failure closes the progress dialog, records the uri so the next
                            // attempt is skipped, and clears the pending item, all on the
                            // handler's thread.
                            @Override
                            public void onError(String html, int code) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            if (item != null && item.uri != null) {
                                                String uri = item.uri;
                                                if (uri.length() > 0) {
                                                    lastBadHtml = uri;
                                                }
                                            }
                                            gettingTrackInfo = null;
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onMetadata(final TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                        };

                        final MetadataFetchTask task = new MetadataFetchTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = currentItem;
                    final TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {

                        // Failure closes the progress dialog and clears the pending item without
                        // showing a message.
                        public void onFailure() {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        gettingTrackInfo = null;
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfo(final TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                    };

                    // Assets are opened relative to the playlist folder, so folder "tracks" and
                    // uri "a.mp3" give "tracks/a.mp3"; other items are read by uri with
                    // FileTrackInfoTask.
                    boolean isAsset = currentItem.isAsset();
                    if (isAsset) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            String assetName = currentItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes: SEQUENTIAL checks shuffle_mode_off and
     * anything else shuffle_mode_on; repeat modes map to off, single and all, with off as
     * fallback.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                boolean shuffling = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int menuItemId = shuffling ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage-permission step. Request codes 1, 2 and 3 are the ringtone types that
     * requestStoragePermission used, and a grant starts the ringtone with pendingIndex. Denied or
     * empty results start nothing, and the pending request is cleared in every case, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On return to this screen an expandable list is refreshed from the manager's status: EXPANDED
     * asks for a new expansion and SAVED reloads the file with a one-day maximum age; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio221662_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMilliSecs = 86400000L;
                loadPlaylist(maxAgeInMilliSecs);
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
        // retainingInstance is set here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back, under the same keys. The dialog's scroll offset is
     * read from the live view only while the dialog is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
     * Binds and registers for one visible period. The audio service is bound with a START intent
     * only if no bind is active or under way, and the cache bind remembers whether bindService
     * succeeded. Each receiver is registered only while null, which onStop restores, so each start
     * registers each once. The closing updateSeekBar uses whatever service reference is held,
     * which after a restart is the one from the previous binding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this,
                    AudioService.class);
            audioServiceIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: an expandable list is saved unless the manager is already saving, the cache
     * sync is cancelled, both bindings are released, blinking stops, and the receivers are
     * unregistered and nulled so the next onStart registers them again. The cached title and seek
     * bar views are dropped so they are looked up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isSaving = Audio221662_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // serviceBinding covers a bind whose connection has not arrived yet, which still needs
        // unbindService.
        if (serviceBound || serviceBinding) {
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
        titleView = null;
        seekBar = null;
        // onRestart may start the spinner again through expandPlaylist.
        stopRefreshProgress();
    }

    /**
     * swatchRgb of -1 means no toolbar colour, and the controls keep their background.
     * contentSwatchRgb goes to applyColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int contentSwatchRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(contentSwatchRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the current playlist, creating the adapter on first use with this activity as context
     * and both listeners, or swapping the list into the existing adapter. It then scrolls to the
     * row savePreferences stored, 0 by default. With pendingScroll set and a service available,
     * track 0 starts when the service is stopped or paused on another list.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio221662));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingScroll && playlist != null && audioService != null) {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(0);
                }
                pendingScroll = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored; a stored name matching no constant
     * makes valueOf throw IllegalArgumentException. The list and service values are used only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Like getRepeatMode for the shuffle mode, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences pref = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the playlist manager to build the full list from the resource arrays. A playlist built
     * with only the name, modes and owner class is handed over through setCurrentPlaylist before
     * the service starts, and the manager is told to save the result to Audio221662_playlist.json.
     * The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner started here
     * is stopped on PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio221662_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio221662/playlist_698220_495624_221662";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio221662_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221662_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221662_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221662_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221662_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221662_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for refreshList to
     * scroll back to; the player state and current index are stored too when a list exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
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
     * True only when the service is connected and its list holds the same tracks as the one shown;
     * most UI updates and commands depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no write-settings grant to check, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A null url counts as not different, so such an item opens its details without a fetch.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Leaves the time visible when blinking stops; does nothing before the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh spinner on the menu item, or defers it through startProgressWhenReady
     * until onCreateOptionsMenu has the item.
     */
    void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred start.
     */
    void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar and elapsed time back to zero when playback stops.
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
     * Brings the seek bar in line with the service. It is enabled only while the service plays
     * this list; once prepared, its maximum becomes the duration, elapsed and total times are
     * shown, the now-playing text is written if titleView was dropped, and progressUpdater is
     * scheduled while playing. A new change listener is set on each call and seeks only on user
     * changes while this list plays. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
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
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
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
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current list to the manager through setCurrentPlaylist, then asks it to write
     * Audio221662_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.action.SAVE", null,
                this, Audio221662_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221662_playlist.json");
        Audio221662_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes both indicators from the stored modes.
     */
    private void refreshIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Reflects AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service plays this activity's list, so events about other lists leave the screen alone.
     * State changes update buttons, seek bar, blinking and status text and then redraw the rows;
     * position, now-playing text and error broadcasts update the matching views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingList = isPlayingPlaylist();
            if (playingList) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; a null or unknown name
                    // makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            // updatePlayPause(true) shows pause during preparation, since the
                            // service is known to be on this list.
                            updatePlayPause(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPause(true);
                            stopBlinking();
                            break;

                        // A pause keeps the position on screen and makes the time blink.
                        case Paused:
                            updatePlayPause(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPause(false);
                            stopBlinking();
                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; while stopped, other text is
                    // replaced by a blank unless the title already shows the placeholder.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setStatusText(text);
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and current playback, on a
     * background thread through owner. For each list item with a record, a cached flag is cleared
     * if storage is unavailable or the file is gone, a QUEUED downloadable non-live item is
     * downloaded when auto-download is on, and a PLAYING or STREAMING mark becomes STOPPED unless
     * the item is the current track of the playing list. The current track then gets STREAMING,
     * PLAYING or PAUSED from the service.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio221662 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needSave = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;

            if (playlist != null && owner.audioCacheService != null) {
                // With storage unavailable keepFiles is false, so every item marked cached is
                // unmarked whatever the file says.
                boolean keepFiles = CachePolicy.isStorageAvailable();
                boolean downloadRequested = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the current
                    // item, so the matches comparison below never picks a track from this list.
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // isCancelled is checked each step, so onStop's cancel ends the loop between
                    // items.
                    for (int index = 0; index < n && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached && !(keepFiles && owner.fileExists(uri))) {
                                    owner.audioCacheService.setItemCached(uri, false);
                                    needSave = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadRequested && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        needSave = true;
                                    }
                                }
                            }
                            // The current item's state is set whether or not hasItem was true for
                            // its uri.
                            if (isPlayingPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        needSave = true;
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        needSave = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needSave = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked.
                    int n = playlist.size();
                    for (int index = 0; index < n && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(uri)
                                    && owner.audioCacheService.getItem(uri).cached
                                    && !(keepFiles && owner.fileExists(uri))) {
                                owner.audioCacheService.setItemCached(uri, false);
                                needSave = true;
                            }
                        }
                    }
                }
            }
            // Reports whether anything changed, and so whether the rows need redrawing.
            return new Boolean(needSave);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only if something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needSaveResult = (Boolean) result;
            if (!isCancelled()) {
                if (needSaveResult) {
                    RecyclerView recyclerView = owner.recyclerView;
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. needUpdate is worked out before the field is
     * replaced: false without a service or when the service holds a list other than the one shown,
     * true when it holds none or the same one. A loaded or expanded list takes the stored modes,
     * goes through applyPlaylist and is shown; only a loaded list is saved back, since
     * expandPlaylist asks the manager to save. PLAYLIST_NOT_LOADED falls back to expanding, and
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needUpdate = true;
                if (audioService == null) {
                    needUpdate = false;
                } else if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().isSameAs(playlist)) {
                        needUpdate = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio221662_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshList();
                    refreshIndicators();

                    savePlaylist();

                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Runs after the swap so the bar reflects whether the service now plays this
                    // list.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: build it from the resource arrays instead.
                expandPlaylist();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needUpdate = true;
                if (audioService == null) {
                    needUpdate = false;
                } else if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().isSameAs(playlist)) {
                        needUpdate = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio221662_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshIndicators();
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshProgress();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

/**
 * Removes the owner's progress dialog and shows a long unable_to_get_track_info toast; since it
 * touches a dialog and a Toast, it has to run on a thread with a Looper, such as the owner's main
 * thread.
 */
final class TrackInfoErrorToast implements Runnable 
{
	final Audio221662 owner;
	
	TrackInfoErrorToast(Audio221662 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
