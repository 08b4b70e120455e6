/*
 * Runs one audio playlist screen: it builds or loads the playlist, binds to AudioService for
 * playback and to AudioCacheService for cached files, and mirrors their state in the seek bar,
 * buttons, title and list. Data arrives through three broadcast receivers registered in onStart
 * and removed in onStop: playlist-manager broadcasts install a loaded or expanded playlist and
 * sync it to the service, audio-service broadcasts drive the controls, and ringtone-service
 * broadcasts are received. User actions go out as service intents built from the bound service's
 * action names, so most controls do nothing until onServiceConnected has set audioService. Shuffle
 * and repeat modes are kept in a shared preferences file and copied onto both the activity's and
 * the service's playlist. Ringtone-style context actions pass a pendingAction/pendingTrack pair
 * through the settings and storage permission steps, and track info goes from progress dialog 3
 * through a background task to dialog 2.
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

public class Audio221682 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 until onCreate fills it; also passed to ThemeUtils.getAppName for the share fallback text.
     */
    int             themeColor = -1;
	/**
	 * Set by onToolbarSwatchReady only when it gets a primary color other than -1; used as the
	 * background of the music controls bar.
	 */
	private int     toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String  statusText;

    private static       boolean         initialized   = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent can be reached.
     */
    private static       AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Null until onServiceConnected fills it from the binder and set back to null in onDestroy;
     * nearly every control checks it before sending an intent.
     */
    private              AudioService    audioService;
    /**
     * Each of the three receivers is null while unregistered. onStart creates and registers one
     * only when its field is null, and onStop unregisters it and nulls the field, so each is
     * registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created on every cache-service connection and cancelled in onStop, so its background loop
     * stops checking isCancelled once the screen is hidden.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated by onCreateDialog(2), filled by onPrepareDialog(2), and read by onSaveInstanceState
     * to capture the description scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info description. showTrackInfo resets it to 0,
     * onSaveInstanceState captures it while dialog 2 is shown, and onPrepareDialog restores it
     * with a posted scrollTo.
     */
    int     scrollY;
    /**
     * The track* strings are what dialog 2 shows; onPrepareDialog hides any section whose string
     * is null or empty.
     */
    String  trackTitle;
    String  trackAlbum;
    String  trackArtist;
    String  trackYear;
    String  trackShoutcast;
    String  trackDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up. It is saved as "GettingTrackInfo"
     * and, when restored non-null, counts as handled instance state in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Fetch in progress; cancelled when dialog 3 is cancelled or the activity is destroyed, and
     * cleared by showTrackInfo and the fetch listeners.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status fetch returned no metadata, so isNewHtml can skip
     * refetching it. Volatile makes a write on one thread visible to a later read on another; it
     * is saved as "LastBad7Html".
     */
    volatile String  lastBadHtml;

    /**
     * True when the track resources describe a playlist the manager must expand. It selects the
     * load path in onCreate, the reload in onRestart and the file save in onStop, and survives
     * recreation in saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or onServiceConnected starts track 0 and then clears it;
     * onCreate always sets it false before loading.
     */
    private boolean needsInitialPlay;

    /**
     * Records a startRefresh call made before the refresh menu item existed; onCreateOptionsMenu
     * calls startRefresh again once it has the item.
     */
    private boolean startProgressWhenReady;

    /**
     * True while dialog 2 is meant to be visible; cleared by the dialog's button or cancel. When
     * restored true, onCreate loads the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    private CacheLoader cacheLoader;
    /**
     * Looked up on demand and nulled in onStop together with titleView, so views are fetched again
     * after the next start.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none.
     * pendingTrack holds the playlist index; both are reset to -1 whenever the flow finishes or is
     * refused.
     */
    private int pendingAction = -1;
    private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one already on screen instead
     * of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Tints for enabled and idle controls; these defaults hold only until applyThemeColor runs in
     * onCreate.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is set, and onStop unbinds when either is set,
     * so a bind still in flight is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context-menu entries and the share icon; onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu all read them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Visibility the blinker applies next to the current-time view; it flips on each run.
     */
    private boolean blinkOn = false;


    @SuppressWarnings("FieldCanBeLocal")
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Builds the share text for one item: the title, then in parentheses whichever of artist,
     * album and year are non-empty, joined by commas, then the uri when the item reports a
     * shareable one. Without a title the uri alone is used, or an empty string if it is null. For
     * title Intro, artist Band, album Live and no year the name is "Intro (Band, Live)". The name
     * always goes through the listening_to format, so even a null item yields that string with an
     * empty argument.
     */
    private String trackLabel(AudioItem item) {
        String name = "";

        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The three branches place a comma only between parts that are present: artist and
                // year alone give "(Band, Y)", album alone gives "(Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";

                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                // A space separates the uri only when text already precedes it.
                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                // Untitled items fall back to their uri; a null or empty uri leaves the name
                // empty.
                name = item.uri;
                if (name == null || name.length() <= 0) {
                    name = "";
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    ////////////////////
    // Storage permission
    ////////////////////

    private void checkStoragePermission(int action, int trackIndex) {
        // Stored first so that the dialog path, the permission callback and onActivityResult can
        // all finish the same request later.
        pendingAction = action;
        pendingTrack = trackIndex;

        // Without the storage permission the request is asked for, either directly or after an
        // explanation; the action number doubles as the permission request code, so
        // onRequestPermissionsResult maps 1, 2 or 3 back to a sound type and reads the index from
        // pendingTrack.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirm dialog is shown first. Only the
            // positive button goes on to request the permission; the negative button, any other
            // button and a cancel all clear the pending pair so that no stale request is replayed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio221682.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingAction);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingAction = -1;
                                pendingTrack = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), handler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
            }
        } else {
            // Permission already held: act at once. An action outside 1 to 3 does nothing, and the
            // pending pair is cleared in every case.
            switch (action) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingAction = -1;
            pendingTrack = -1;
        }
    }

    ////////////////////
    // Playlist loading
    ////////////////////

    private void loadPlaylist(long expiration) {
        // Asks the playlist manager to load the saved JSON file. The answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in PlaylistManagerReceiver.
        // expiration is sent as the max age in milliseconds; onCreate and onRestart send one day,
        // 24 * 60 * 60 * 1000 = 86,400,000, and onCreate sends 0 when restoring track info. The
        // file name must match the one used by expandPlaylist and savePlaylistFile.
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.action.LOAD", null,
                this, Audio221682_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221682_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    ////////////////////
    // Track info
    ////////////////////

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared first so that no fetch counts as in flight any more; onSaveInstanceState then
        // stops saving GettingTrackInfo.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // The fetch listeners call this method. The work is posted so that removing dialog 3 and
        // showing dialog 2 happen on the UI thread in that order.
        if (handler != null) {
            handler.post
            (
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        String lineBreak = System.getProperty("line.separator");

                        // metadata is compared by reference with TrackMetadata.empty(). A
                        // status of 0 shows offline; any other value shows online.
                        if (metadata != null && metadata != TrackMetadata.empty()) {
                            // A non-empty song title from the stream is added after a blank line,
                            // e.g. "Station" + two line breaks + "Song"; otherwise only the item
                            // title is shown.
                            if (metadata.getSongTitle().length() > 0) {
                                trackTitle = item.title + lineBreak + lineBreak +
                                        metadata.getSongTitle();
                            } else {
                                trackTitle = item.title;
                            }

                            // Builds a five-line status block: online or offline, current and
                            // unique listeners, peak, maximum and bitrate, with no trailing line
                            // break after the last.
                            StringBuilder shoutcastBuffer = new StringBuilder();

                            String str = metadata.status != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline);
                            shoutcastBuffer.append(str).append(lineBreak);

                            str = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                            shoutcastBuffer.append(str).append(lineBreak);

                            str = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                            shoutcastBuffer.append(str).append(lineBreak);

                            str = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                            shoutcastBuffer.append(str).append(lineBreak);

                            str = getString(R.string.metadata_bitrate, metadata.bitrate);
                            shoutcastBuffer.append(str);

                            trackShoutcast = shoutcastBuffer.toString();
                        } else {
                            trackTitle = item.title;
                            trackShoutcast = "";
                        }
                        // Artist, album and year are always blanked here, so dialog 2 hides those
                        // sections for fetched stream info; the description comes from the item
                        // itself.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;

                        // The scroll offset is reset so a new dialog starts at the top;
                        // showingTrackInfo must be true before showDialog because onPrepareDialog
                        // fills the view only when it is set.
                        scrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }


    ////////////////////
    // Update themed colors
    ////////////////////

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // SHUFFLE only tints the button with the active color; SEQUENTIAL and any other mode reset
        // the drawable and tint it with the idle color. Nothing happens if the layout has no
        // shuffle button.
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                            );
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                            );
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies mode to the activity's playlist and to the service's playlist, reshuffling on
     * SHUFFLE, then updates the icon, stores the mode as PLAYLIST_MODE and shows message when it
     * is not empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist asplaylist = audioService.getPlaylist();

            if (asplaylist != null) {
                asplaylist.shuffleMode = mode;

                // The service's list is reshuffled only when its order differs from the activity
                // playlist's, so a list already sharing that order is not reordered a second time;
                // with no activity playlist it is always reshuffled.
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean shouldShuffle = false;

                    if (playlist != null) {
                        shouldShuffle = !asplaylist.hasSameOrder(playlist);
                    } else {
                        shouldShuffle = true;
                    }

                    if (shouldShuffle) {
                        asplaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(mode);

        // Same preferences file and keys as getShuffleMode and getRepeatMode read; commit writes
        // synchronously before the toast.
        SharedPreferences prefs = getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the repeat drawable with the idle tint, ONE_TRACK the repeat-one drawable with
        // the active tint, ALL_TRACKS the repeat drawable with the active tint; any other value
        // falls back to the OFF look.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    repeatButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                            );
                    repeatButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );

                    int themeColor = ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary);

                    repeatButton.setColorFilter(themeColor);
                    repeatButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    repeatButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then the activity playlist, then the icon and the
     * REPEAT_MODE preference; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    ////////////////////
    // Show confirm dialog
    ////////////////////

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // Passes the message, clickHandler twice and cancelHandler through the builder chain and
        // shows the result. Both callers treat BUTTON_POSITIVE as consent and any other button or
        // a cancel as refusal.
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(clickHandler)
                .b(clickHandler)
                .a(cancelHandler)
                .b()
                .show();
    }

    ////////////////////
    // Update playlist buttons
    ////////////////////

    private void updatePlayButtons(boolean showingControls) {
        // Shows exactly one of play and pause: pause when showingControls is true and this
        // screen's playlist is the service's, play otherwise. Callers pass isPlaying or a fixed
        // value from the state broadcast.
        boolean playing = false;

        if (showingControls && isPlaylistActive()) {
            playing = true;
        }

        // Buttons are found lazily and cached; a layout without them leaves the visibility
        // untouched.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     * onPrepareDialog uses it to skip a refetch of a stream whose status page already gave no
     * metadata.
     */
    private boolean isNewHtml(final String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    //////////////////////////////
    // Test to see if Modify System Settings permission is granted
    //////////////////////////////
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older versions the method counts writing
        // as allowed.
        boolean can = true;

        if (Build.VERSION.SDK_INT >= 23) { // 6.0 (M)
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    ////////////////////
    // Request permission to modify System Settings
    ////////////////////

    private void checkWriteSettingsPermission(int action, int trackIndex) {
        // Records the request, then explains why system settings access is needed. The positive
        // button opens the system screen for this package with request code 50, and
        // onActivityResult then rechecks access and moves on to the storage step; any other answer
        // clears the pending pair.
        pendingAction = action;
        pendingTrack = trackIndex;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingAction = -1;
                        pendingTrack = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingAction = -1;
                pendingTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, handler, cancelHandler);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the shared toast is created on first use with empty
        // text and then has its text replaced.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    ////////////////////
    // Apply theme color
    ////////////////////

    private void applyThemeColor(int newThemeColor) {
        // -1 means no explicit color: activeColor then comes from the toolbar theme's text color
        // when that theme attribute resolves, and otherwise keeps its earlier value. onCreate
        // passes -1 and onToolbarSwatchReady passes the accent color.
        if (newThemeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeColor = newThemeColor;
        }

        // The idle color starts equal to the active one and is derived from the toolbar theme only
        // when that theme exists, so without it both tints are the same.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView imageView;

        // Play
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        // Title
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Time current
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Previous
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Time total
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setSound(int trackIndex, int soundType) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream and, for ringtones, that the device has telephony. Each
        // failure shows its own toast. Only when every check passes is SetRingtoneService started
        // with the item, the playlist folder and the type; its result arrives as a RINGTONE_SET or
        // ERROR broadcast.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams give a toast naming the sound type; getSoundName throws for any
                    // type other than ringtone, notification or alarm.
                    if (item.type.isLiveStream()) {
                        Toast.makeText
                                (
                                        this,
                                        getString
                                                (
                                                        R.string.unable_to_set_live_stream,
                                                        getSoundName(soundType)
                                                ),
                                        Toast.LENGTH_LONG
                                )
                                .show();
                    } else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText
                                (
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG
                                )
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText
                            (
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            )
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText
                    (
                            this,
                            getString
                                    (
                                            R.string.unable_to_set_no_external_storage,
                                            getSoundName(soundType)
                                    ),
                            Toast.LENGTH_LONG
                    )
                    .show();
        }
    }

    private void setTotalTime(String time) {
        // Cached lookup as in setCurrentTime; the text is skipped when the layout has no
        // total-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    ////////////////////
    // Play a particular track in the list
    ////////////////////

    private void playTrack(int position) {
        // Marks position as current even when the service is not bound. recyclerView must already
        // be set by onCreate, since its adapter supplies the item.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            // Without a bound service nothing is played; only the current index has moved.
            if (audioService != null) {
                // Make sure the static playlist is assigned
                audioService.setPlaylist(playlist);

                // Reset saved state
                audioService.startIndex = 0;
                // startIndex 0 and autoplay off keep the service from resuming an earlier saved
                // position instead of the requested track.
                audioService.setAutoPlay(false);

                // Intent to play the stream
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);
                startService(intent);

                // Clear the cached title view
                titleView = null;

                // When not yet bound, the same intent is used to bind and onServiceConnected later
                // refreshes the seek bar; when bound, the bar is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        // The view is looked up once and cached until onStop clears it.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        String soundName = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundName;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so saved state and the
        // Stopped handler see the latest text.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    ////////////////////
    // Expand a playlist
    ////////////////////

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the track resource arrays. The
        // manager's static slot is seeded first with an empty playlist carrying the same name as
        // the static playlist in onCreate, the owner class and the current modes. The answer is a
        // PLAYLIST_EXPANDED or ERROR broadcast; SAVE_AFTER_EXPANDING makes the manager also write
        // the JSON file. startRefresh marks progress until stopRefresh runs on one of those
        // broadcasts.
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio221682_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        String cacheKey = "Audio221682/playlist_698220_495624_221682";

        builder.name = cacheKey;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio221682_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221682_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221682_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221682_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221682_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221682_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefresh();
    }


    //////////////////////////////
    // Update list contents
    //////////////////////////////

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private void refreshAdapter() {
        // Creates the adapter on the first call and later only swaps its playlist, then scrolls to
        // the row saved by savePreferences (0 when none is saved). It also handles a pending
        // initial play, which needs both a playlist and a bound service.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio221682));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsInitialPlay && playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());

                // Stopped service: play track 0. Paused on another playlist: play track 0. Paused
                // on this playlist, or playing anything: leave it alone. The flag is cleared in
                // all three cases.
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    // Playlist is paused - only restart if it's another one
                    if (!isPlaylistActive) {
                        playTrack(0);
                    }
                }

                needsInitialPlay = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null and throws
        // IllegalArgumentException for an unknown stored name, so the fallback chain of playlist,
        // then service, then OFF runs only when the preferences object is null.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString
                    (
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    );
            mode = Playlist.RepeatMode.valueOf(modeName);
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode with PLAYLIST_MODE and the default SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString
                    (
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    );
            mode = Playlist.ShuffleMode.valueOf(modeName);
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

    private void savePreferences() {
        // Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
        // player state and current index when a playlist exists. Nothing is written while
        // layoutManager is null. These activity-private preferences are separate from the shared
        // mode file.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Activity-specific settings
            SharedPreferences privatePrefs = getPreferences(MODE_PRIVATE);
            if (privatePrefs != null) {
                SharedPreferences.Editor privateEditor = privatePrefs.edit();
                if (privateEditor != null) {
                    privateEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        privateEditor.putString("playerState", playlist.playerState.name());
                        privateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    privateEditor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and its playlist isSameAs this screen's. The audio
        // broadcast handler, the seek bar and the prev/next buttons use it to ignore playback of
        // another screen's list.
        boolean isPlaylistActive = false;

        if (audioService != null && playlist != null) {
            Playlist asPlaylist = audioService.getPlaylist();
            isPlaylistActive = playlist.isSameAs(asPlaylist);
        }

        return isPlaylistActive;
    }

    private boolean hasCellularPhone() {
        // Defaults to true, so a missing TelephonyManager counts as having telephony; only
        // PHONE_TYPE_NONE gives false.
        boolean hasCell = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasCell = false;
            }
        }

        return hasCell;
    }

    /**
     * Refresh action item; set in onCreateOptionsMenu only while needRefreshAction is true, else
     * null.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh action belongs in the menu; set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    private void startRefresh() {
        // With the menu item present, it is passed to the support helper and the pending flag is
        // cleared; before the menu exists the request is only recorded, and onCreateOptionsMenu
        // replays it.
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        // The flag is cleared even without a menu item, so a recorded request is dropped too.
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @SuppressWarnings("FieldCanBeLocal")
    private BlinkController blinker = new BlinkController
    (
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }
            }
        }
    );

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Acts only once the current-time view is cached, and leaves it visible after stopping.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Zeroes the bar and shows "0:00"; used when playback stops.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so newPlaylist and playlist are the same object.
        // When the service's list differs in content but isSameAs the new one, the current track
        // is carried over: the service's own index is kept if its item is the item now playing,
        // else the new list is searched by item and then by uri. For example, if service index 3
        // no longer holds the playing item and that item sits at 5 in the new list, the new list's
        // current index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing a different playlist is left alone; the new list is
                        // not handed over.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state onto the new list before the hand-over.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist yet; the new one is then handed over
            // directly. startIndex is reset to 0 on every hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateSeekBar() {
        // Looks the bar up again on every call. It is enabled only for the active playlist and
        // shows position and duration only once the service is prepared; the seek listener is
        // installed on every call for the active playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only enable the seekbar for media that we're playing
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Configure the seekbar based on the current track
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Set title
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current progress
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" with zero progress, and a duration of -1 shows
                    // "0:00" as the total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionString = TimeFormatter.format(position);
                        setCurrentTime(positionString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    if (duration != -1) {
                        String durationString = TimeFormatter.format(duration);
                        setTotalTime(durationString);
                    } else {
                        setTotalTime("0:00");
                    }

                    // The one-second progress loop starts only while audio is playing;
                    // progressUpdater re-posts itself from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add seek handler
                SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled. The service seeks only for the active
                        // playlist, but the time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            String duration = TimeFormatter.format(progress);
                            setCurrentTime(duration);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };

                seekBar.setOnSeekBarChangeListener(l);

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this program's ServiceBinder, whose serviceRef supplies the service
            // instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            // Set a flag to indicate that the service is bound so that it can be unbound in onStop
            serviceBound = true;

            updateSeekBar();

            // A paused active playlist resumes blinking after a rebind, since onStop stopped it.
            if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist asPlaylist = audioService.getPlaylist();
                // When the service already has a non-empty list that isSameAs this one, the
                // service's instance is adopted so both share current index and state, and the
                // adapter is pointed at it. With an empty or null service list, this screen's list
                // is handed over instead; a non-empty but different list is left untouched.
                if (asPlaylist != null && asPlaylist.size() != 0) {
                    if (playlist.isSameAs(asPlaylist)) {
                        playlist = asPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(asPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending initial play waiting for the service starts track 0 here.
                if (needsInitialPlay) {
                    // Play the first track
                    int trackIndex = 0;
                    playTrack(trackIndex);

                    needsInitialPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Reconciles cache records with the playlist on a background thread, reading the activity's
     * fields directly, and returns whether any record changed so onPostExecute can redraw the
     * list. With a bound audio service it also resumes queued downloads, resets stale playing
     * states and records the active item's state; without one it only checks cached files.
     */
    class CacheStatusTask extends AsyncTask {
        Audio221682 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                // When storage is not available, fileIsGood stays false, so every item marked
                // cached is reset to uncached.
                boolean verifyFiles = CachePolicy.isStorageAvailable();
                boolean verifyTransfers = CachePolicy.isAutoDownloadEnabled();
                AudioService service = activity.audioService;
                Playlist list = activity.playlist;

                if (service != null) {
                    boolean isPlaylistActive = list.isSameAs(service.getPlaylist());
                    // For an inactive playlist the active item is AudioItem.empty(); isActive is
                    // only acted on together with isPlaylistActive.
                    AudioItem activeItem = (isPlaylistActive ? service.getCurrentItem() : AudioItem.empty());

                    int size = list.size();
                    // The loop stops early once onStop cancels the task.
                    for (int x = 0; x < size && !isCancelled(); x++) {
                        AudioItem item = list.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActive = item.matches(activeItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileIsGood = false;
                                    if (verifyFiles) {
                                        if (activity.audioCacheService != null && uri != null &&
                                                uri.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(uri);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                fileIsGood = true;
                                            }
                                        }
                                    }

                                    // A cached entry whose file is gone is marked uncached so the
                                    // list no longer shows it as available.
                                    if (!fileIsGood) {
                                        // File is missing - reset cache status and state
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry is handed back to the
                                // cache service unless the item is not downloadable or is a live
                                // stream.
                                if (verifyTransfers && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for an item that is not the
                                    // one now playing is reset to STOPPED.
                                    if (!isPlaylistActive || !isActive) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves it as it
                            // was.
                            if (isPlaylistActive && isActive) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file check runs, since there is no active
                    // item to compare.
                    int size = list.size();
                    for (int x = 0; x < size && !isCancelled(); x++) {
                        AudioItem item = list.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileIsGood = false;
                                    if (verifyFiles) {
                                        if (activity.audioCacheService != null && uri != null &&
                                                uri.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(uri);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                fileIsGood = true;
                                            }
                                        }
                                    }

                                    if (!fileIsGood) {
                                        // File is missing - reset cache status and state
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task uses the raw AsyncTask type, whose result is an Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Runs on the UI thread; a cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Loads this screen's cache file first, then starts a new status task with a reference
            // to this activity; each connection starts its own task.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

            // Set a flag to indicate that the cache service is bound
            cacheBound = true;

            // Load the cache
            audioCacheService.loadCache("Audio221682_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio221682.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the bound flag so the next onStart binds again.
            cacheLoader = null;
        }
    };

    /**
     * Set by onStart right after bindService, before the connection arrives, so onStop unbinds
     * even if the service never connected.
     */
    private boolean cacheBound;

    /**
     * Runs every 1000 ms while the service is playing by re-posting itself on the seek bar; it
     * stops once playback stops, the service is null or the bar has been cleared. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives without changing anything on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //////////////////////////////
    // Audio service
    //////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless this screen's playlist is the one the service plays,
         * so another screen's playback never touches these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);

                    // The state name arrives as a string and is mapped with valueOf, which throws
                    // for a name that is not a PlaybackState.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
                    switch (playbackState) {
                        // Preparing shows the now-playing text, switches to the pause button,
                        // stops blinking and zeroes progress before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();

                            // On Stopped the title is blanked unless it already reads no_track or
                            // has never been set.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();

                            updatePlayButtons(true);

                            stopBlinking();
                            break;
                        // Paused shows the play button and blinks the time, which is stopped again
                        // by Preparing, Playing, Stopped or onStop.
                        case Paused:
                            updatePlayButtons(false);

                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, any text is blanked once the
                    // title shows something other than no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for a track change
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    // Error messages replace the title; a missing message leaves it unchanged.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Matches the two actions SetRingtoneService broadcasts; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown
            } else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
                // No feedback is shown
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it reflects whether the service had
                // no playlist or was playing this screen's previous one.
                boolean isPlaylistActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Repeat mode and shuffle mode are stored on the playlist - persist them here
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist sourcePlaylist = Audio221682_PlaylistManager.getPlaylist();

                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Syncs the current track into the new list before the adapter sees it, then
                    // redraws and writes the list back to the file with the current modes.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();

                    // The new list is handed over explicitly when the service was following this
                    // screen, even if syncServicePlaylist had returned early.
                    if (isPlaylistActive) {
                        // Propagate the loaded playlist to AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restarts blinking when the service is paused on this list after the swap.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file that could be used: rebuild from the resource arrays.
                expandPlaylist();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without saving, since the manager was asked
                // to save after expanding, and with the refresh progress ended afterwards.
                boolean isPlaylistActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Repeat mode and shuffle mode are stored on the playlist - persist them here
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist sourcePlaylist = Audio221682_PlaylistManager.getPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaylistActive) {
                        // Propagate the "expanded" playlist to AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the refresh progress even when the manager had no playlist to return.
                stopRefresh();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING ends the
                    // refresh progress.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //////////////////////////////
    // Lifecycle
    //////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the settings screen opened by checkWriteSettingsPermission. resultCode is not
        // used because access is checked directly: granted with a pending request goes on to the
        // storage step; refused clears the pending pair.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingTrack != -1) {
                    checkStoragePermission(pendingAction, pendingTrack);
                }
            } else {
                pendingAction = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            Playlist.ShuffleMode shuffle;
            Playlist.RepeatMode repeat;
            int buttonId = v.getId();

            // Play hands this screen's playlist to the service and plays its current track, or
            // track 0 when there is no playlist; without a bound service nothing happens.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // Make sure the static playlist is assigned
                    audioService.setPlaylist(playlist);

                    // Reset saved state
                    audioService.startIndex = 0;

                    // Intent to play the stream
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // For the active playlist prev and next go to the service; otherwise only the
                // current index moves and the list is redrawn, without starting playback.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast
                                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL counts as on.
                shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                repeat = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (repeat) {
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

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the row position, which onContextItemSelected reads back.
        // Invalid positions get no entries; a null item gets a generic header and no track-info
        // entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Transform menu based on the item clicked
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the refusal in setSound.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The row position comes from the item id; -1 is passed to the superclass. Unknown groups
        // also go to the superclass; every handled group returns true.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first need system settings access and then storage access;
                    // each step can pause for a dialog and resumes through pendingAction and
                    // pendingTrack.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            checkWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            checkWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            checkWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares trackLabel for the row as plain text; a missing playlist or item
                    // shows a toast and sends nothing.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = trackLabel(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info: records the item and shows dialog 3, whose onPrepareDialog starts
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Groups 11 and 12 download a downloadable, non-live item, 11 with autoplay
                    // and 12 without. Without a bound cache service the request goes as a DOWNLOAD
                    // intent with FROM_URI and AUTOPLAY.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download needs both a playlist and a bound cache service; otherwise
                    // nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind: for the current track of the active playlist the service seeks to 0
                    // and the cached position is reset; for any other row only the cached position
                    // is reset, which needs the cache service. The list is redrawn when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes through the bound cache service, or as a DELETE intent with FROM_URI
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Screen title passed to the analytics hooks.
        return getString(R.string.Audio221682_activity_title);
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
        // Class names this screen lists as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the title, inflates the music controls, wires the buttons, sets up the list,
        // restores track-info state, then either asks the playlist manager to load or expand, or
        // builds a static playlist. The service bindings and receivers that deliver the results
        // are set up later in onStart.
        super.onCreate(savedInstanceState);

        // Set title
        setToolbarTitle(R.string.Audio221682_activity_title);

        ViewStub vsMusicControls = (ViewStub)findViewById(R.id.music_controls);
        if (vsMusicControls != null) {
            vsMusicControls.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps the id from its own XML.
            vsMusicControls.setInflatedId(-1);
            View vMusicControls = vsMusicControls.inflate();
            if (vMusicControls == null) {
                vsMusicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Each control forwards to onClick, which dispatches on the view id.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the adapter is attached later by refreshAdapter.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            // Resolved once; it is also passed to ThemeUtils.getAppName for the share fallback
            // text.
            themeColor = ThemeUtils.resolve(this);
        }

        boolean handledInstanceState = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Instance state counts as handled when dialog 2 was open or a fetch was pending;
            // either makes the load below use a max age of 0.
            handledInstanceState = handledInstanceState || showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            handledInstanceState = handledInstanceState || (gettingTrackInfoItem != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initial playback is never requested here; the flag stays false unless changed elsewhere.
        needsInitialPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its file with a max age
        // of one day (86,400,000 ms), or 0 when track info state was restored; otherwise a static
        // playlist is built from the resource arrays and shown at once.
        if (!Audio221682_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio221682_track_types, R.array.Audio221682_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || handledInstanceState) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Build a static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same name is used as the playlist name in expandPlaylist.
                String cacheKey = "Audio221682/playlist_698220_495624_221682";

                builder.name = cacheKey;
                builder = builder.addTracks(this, R.array.Audio221682_track_files,
                        R.array.Audio221682_track_titles, R.array.Audio221682_track_descriptions,
                        R.array.Audio221682_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // Set up dynamic playlist
            if (savedInstanceState == null) {
                // Set a flag to indicate that we will need to expand a playlist file
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio221682_track_types, R.array.Audio221682_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio221682_PlaylistManager.isExpanding(this)) {
                // Show refresh action
                startRefresh();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // Keep track of device orientation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Records the current rotation from the default display.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme tints once the controls exist; a later toolbar swatch reapplies them
        // with the accent color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 holds the inflated track-info view and clears showingTrackInfo on its button or
        // on cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this)
                    .a()
                    .a(trackInfoView)
                    .a
                    (
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .a
                    (
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .b();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener
                    (
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // removeDialog discards the cached dialog, so the next
                                // showDialog(3) runs onCreateDialog and onPrepareDialog again, and
                                // onPrepareDialog starts a new fetch.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;

                                    gettingTrackInfoItem = null;

                                    removeDialog(3);
                                }
                            }
                        }
                    );
                dialog = (Dialog)pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is forced onto the toolbar as an icon when shareInMenu is set, else
        // removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu)
        {
            MenuItem iconItem = menu.findItem(R.id.share);
            if (iconItem != null)
            {
                iconItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (iconItem != null)
                {
                    iconItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    iconItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; caching it lets startRefresh
        // act, and a request recorded earlier is replayed here.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefresh();
            }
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
        // Cancels a running fetch and drops the service reference; unbinding has already happened
        // in onStop.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share, stop, refresh, the repeat items when a playlist exists and go-to-current mark the
        // item handled; everything else also reaches the superclass.
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.share:
            {
                String message = "";

                // With a prepared service the message is the now-playing text (unless empty or
                // no_track) plus the uri of a shareable current item; otherwise the current
                // playlist item's label; and when still empty, the app name in the listening_to
                // format.
                if (audioService != null && audioService.isPrepared()) {
                    AudioItem item2 = null;

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    // Get currently playing AudioItem
                    item2 = audioService.getCurrentItem();

                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = trackLabel(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before the playlist is rebuilt, so refreshAdapter can
                // scroll back to it.
                savePreferences();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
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
                // Scrolls to the current track, or shows a toast when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast
                            .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        // Saves the list position and player state every time the screen leaves the foreground.
        super.onPause();

        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2: each section is shown when its string is non-empty and hidden otherwise; an
        // empty title shows track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackInfoTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitle != null)
                {
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        trackInfoTitle.setText(trackTitle);
                    }
                    else
                    {
                        trackInfoTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtist != null)
                    {
                        trackInfoArtist.setText(trackArtist);
                        trackInfoArtist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoArtist != null)
                    {
                        trackInfoArtist.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbum != null)
                    {
                        trackInfoAlbum.setText(trackAlbum);
                        trackInfoAlbum.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbum != null)
                    {
                        trackInfoAlbum.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYear != null)
                    {
                        trackInfoYear.setText(trackYear);
                        trackInfoYear.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoYear != null)
                    {
                        trackInfoYear.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcast != null)
                    {
                        trackInfoShoutcast.setText(trackShoutcast);
                        trackInfoShoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcast != null)
                    {
                        trackInfoShoutcast.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                final View tail = trackInfoView.findViewById(R.id.description_line);
                final TextView trackInfoDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (tail != null)
                    {
                        tail.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescription != null)
                    {
                        trackInfoDescription.setText(trackDescription);
                        trackInfoDescription.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling before layout would have nothing to scroll.
                            scrollView.post
                            (
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (tail != null)
                    {
                        tail.setVisibility(View.GONE);
                    }
                    if (trackInfoDescription != null)
                    {
                        trackInfoDescription.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch: live streams use MetadataFetchTask unless their uri is
            // lastBadHtml, assets use AssetTrackInfoTask on an opened asset descriptor, and other
            // items use FileTrackInfoTask. With no item, as after a restore without
            // GettingTrackInfo, dialog 3 is removed again.
            final AudioItem currentItem = gettingTrackInfoItem;
            if (currentItem != null)
            {
                if (currentItem.type.isLiveStream())
                {
                    if (isNewHtml(currentItem.uri))
                    {
                        gettingTrackInfoItem = currentItem;

                        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                // A status page without metadata marks this uri as bad; a file's
                                // tags leave it as it was.
                                if (currentItem.type.isLiveStream())
                                {
                                    // A null result for a live stream records its uri so the next
                                    // request for it skips the fetch and shows empty info.
                                    if (metadata == null)
                                    {
                                        // No metadata - remember it so that it isn't fetched again
                                        lastBadHtml = currentItem.uri;
                                    }
                                }

                                removeDialog(3);

                                showTrackInfo(currentItem, metadata);

                                trackInfoTask = null;
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[] {currentItem.uri});
                    }
                    else
                    {
                        // HTML is known to be bad - don't fetch it again, just show what we have
                        showTrackInfo(currentItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = currentItem;

                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            if (currentItem.type.isLiveStream())
                            {
                                if (metadata == null)
                                {
                                    lastBadHtml = currentItem.uri;
                                }
                            }

                            removeDialog(3);

                            showTrackInfo(currentItem, metadata);

                            trackInfoTask = null;
                        }
                    };

                    if (currentItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = task;

                        try
                        {
                            String fileName = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = null;
                            // The asset path joins the playlist folder and the uri: folder "audio"
                            // and uri "t1.mp3" give "audio/t1.mp3"; a null or empty folder leaves
                            // the uri alone.
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + fileName;
                            }
                            else
                            {
                                path = fileName;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {assetFd});
                        }
                        catch (IOException x)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and dialog
                            // 3 is removed on the UI thread, without showing dialog 2.
                            x.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post
                                (
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            showingTrackInfo = false;
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        FileTrackInfoTask task = new FileTrackInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[] {currentItem.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post
                    (
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);

                                showingTrackInfo = false;
                            }
                        }
                    );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored modes; an unknown repeat mode checks
        // "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Update status
                Playlist.ShuffleMode mode = getShuffleMode();

                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkableItem = submenu.findItem(id);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Update status
                int id;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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

                MenuItem checkableItem = submenu.findItem(id);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkStoragePermission; a grant applies the sound to
        // pendingTrack. The pending pair is cleared for every code, including refusals and codes
        // passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingAction = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are rechecked: an EXPANDED status rebuilds the playlist, SAVED
        // reloads the file with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // See if playlist is still valid
            PlaylistStatus status = Audio221682_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys here must match the ones onCreate reads. The scroll offset is taken from the
        // live view only while dialog 2 is shown; otherwise no TrackInfoScrollY is written and
        // onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", scrollY);
            }

        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds both services and registers the three receivers, each guarded so that a repeated
        // start does not bind or register twice, then refreshes the seek bar.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            // Create intent filter for broadcasts from AudioService
            IntentFilter intentFilter = null;

            // Receives the five AudioService broadcasts that AudioServiceReceiver dispatches on.
            intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            // Create intent filter for broadcasts from SetRingtoneService
            IntentFilter intentFilter = null;

            // Receives the two SetRingtoneService results.
            intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create intent filter for broadcasts from PlaylistManager
            IntentFilter intentFilter = null;

            // Receives every broadcast of this screen's playlist manager; the action names include
            // this screen's class name.
            intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache task, unbinds both services, stops blinking, unregisters the receivers, and
        // drops cached views so the next start looks them up again.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable) {
            if (!Audio221682_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            // Undoes a bind that is still pending as well as a completed one; both flags are
            // cleared so onStart binds again.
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

        stopRefresh();
    }

    /**
     * Puts the playlist into the manager's static slot and starts a SAVE to the shared JSON file;
     * completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent playlistSaveIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.action.SAVE",
                null, this, Audio221682_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221682_playlist.json");
        Audio221682_PlaylistManager.setPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout used by this screen; onCreate expects it to contain the recycler, the music
        // controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

/**
 * Shows dialog 2 with only the item's own title and description, the other sections empty, after
 * removing dialog 3 and ending the refresh progress; it also redraws the list.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio221682 activity;
	final AudioItem magicNumber;

	ShowTrackInfoRunnable(Audio221682 activity, AudioItem item) {
		this.activity = activity;
		magicNumber = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefresh();
		activity.stopRefresh();
		activity.trackTitle = magicNumber.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = magicNumber.description;
		activity.refreshAdapter();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

/**
 * Like ShowTrackInfoRunnable, but fills artist, album and year from the TrackInfo when one is
 * given, and empty strings when it is null.
 */
final class TrackInfoLoadListener implements TrackInfoListener {

	final Audio221682 activity;
	final AudioItem magicNumber;

	TrackInfoLoadListener(Audio221682 activity, AudioItem item) {
		this.activity = activity;
		magicNumber = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopRefresh();
		activity.trackTitle = magicNumber.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = magicNumber.description;
		activity.refreshAdapter();
		activity.showingTrackInfo = true;
		activity.stopRefresh();
		activity.showDialog(2);
	}
}
}
