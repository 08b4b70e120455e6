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

import com.valneren.audiobible.holybible.hyby.AudioService.PlaybackState;
import com.valneren.audiobible.holybible.hyby.CacheItem.CacheState;
import com.valneren.audiobible.holybible.hyby.Playlist.PlaylistBuilder;
import com.valneren.audiobible.holybible.hyby.Playlist.PlaylistSource;
import com.valneren.audiobible.holybible.hyby.Playlist.RepeatMode;
import com.valneren.audiobible.holybible.hyby.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio219918 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Name handed to parentChecker in isParentReachable to decide whether the parent screen can be
     * reached.
     */
    private static final String parentName = "material";
    /**
     * The same file name goes into the LOAD, EXPAND and SAVE intents, so all three manager
     * operations read and write one stored playlist.
     */
    private static final String playlistFileName = "Audio219918_playlist.json";

    // Maximum age of a saved playlist before it is expanded again (one day).
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the info dialog shows
     * results, while the progress dialog's prepare step is what starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared preferences file holding shuffle and repeat modes; the scroll position and player
     * state go through getPreferences instead, which is a separate per-activity file.
     */
    private final static String PREFS_NAME = "com.valneren.audiobible.holybible.hyby.AudioActivity";
    private static final String PREF_LAST_POSITION = "listIndex";

    /**
     * Both modes are stored as enum name() strings and read back with valueOf, so renaming an enum
     * constant makes valueOf throw IllegalArgumentException on an old stored value.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Written by savePlaybackState together with the first visible row, in the per-activity
     * preferences.
     */
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    private static boolean initialized = true;
    /**
     * One static helper shared by all instances and used only through isParentReachable.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Builds the analytics event name by lowercasing the activity type, for example "Audio"
     * becomes "audio" and the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the
     * service's path for that URI exists; CacheStatusTask calls it from its background thread.
     */
    private boolean isCachedFileExisting(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * -1 marks the theme as not yet resolved; onCreate resolves it once, and the share paths use
     * it to look up the app name for fallback text.
     */
    int themeResId = -1;

    // The permission request code for getting write permission to external
    // storage for setting a ringtone.
    private int pendingRequestCode = -1;
    // The item location to set given the permission request result.
    private int pendingRequestItem = -1;

    // The preferred player type, read in onStart.
    private PlayerType preferredStream = PlayerType.STREAM;

    // A single toast we can re-use.
    private Toast toast = null;

    // Accent and inactive colors for the music controls.
    private int accentColor = 0xdfffffff;
    /**
     * Both colors start equal and are replaced by applyToolbarTheme, which derives inactiveColor
     * from accentColor and the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Each flag gates both adding the matching context menu entry in onCreateItemContextMenu and
     * acting on it in onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Whether to show the share item in the options menu.
    private boolean shareMenuEnabled = true;

    /**
     * onCreate creates the view and its layout manager before any playlist work; CacheStatusTask
     * reaches the adapter through the activity field.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only by cacheConnection and null until the bind completes; download and delete actions
     * fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * When true, the next refreshPlaylistAdapter with a bound service, or the next
     * onServiceConnected, starts the track at index 0 and then clears the flag; onCreate resets it
     * to false.
     */
    private boolean awaitingPlaylistSync;

    /**
     * Set from the bindService return value in onStart and by the connection callbacks, so a
     * failed bind is retried on the next onStart.
     */
    private boolean cacheBound;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * an unbind in onStop.
     */
    private AudioService audioService;

    /**
     * serviceBound becomes true in onServiceConnected, and bindRequested marks that a bind call
     * was issued so onStart and playTrackAt don't bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance,
     * after which index and shuffle changes made here also change the service's copy.
     */
    private Playlist playlist;

    // Set while a configuration change retains this instance.
    private boolean retainingInstance;

    /**
     * Computed by Playlist.isExpandable over the track type and file arrays; true routes the
     * playlist through the manager's load, expand and save steps, false builds it directly in
     * onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Last text passed to setTrackTitle, kept across instance state and compared with the no_track
     * string when deciding whether to blank the title on stop.
     */
    private String statusText;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, which keeps registration to once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flipped on every blinkTimer tick to alternate the current time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Lazily looked up views; trackTitleView is set to null by playTrackAt and onStop so the next
     * updateSeekBar re-reads the now-playing text.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    /**
     * updateSeekBar looks it up again on every call; onStop nulls it, which makes progressUpdater
     * return without rescheduling.
     */
    private SeekBar seekBar;

    /**
     * Exactly one of these two buttons is visible at a time, switched by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheSession;

    /**
     * Build text describing an audio item: its title and any available artist,
     * album, and year fields.
     */
    private String buildListeningText(AudioItem item) {
        // Starts empty so a null item formats as an empty name. Example: title "Psalm 23", no
        // artist, album "Psalms", year "2001" gives "Psalm 23 (Psalms, 2001)".
        String listeningTo = "";
        if (item != null) {
            listeningTo = item.title;
            if (listeningTo != null && listeningTo.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis only appears when at least one of artist, album or year is
                // non-empty, and the fields are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                // A shareable URI is appended after a single space, for example "Psalm 23 (Psalms)
                // " followed by the item URI.
                if (item.hasShareableUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                // Without a title the raw URI is used alone, with no artist, album or year, and a
                // missing URI leaves an empty name.
                listeningTo = item.uri;
                if (listeningTo == null || listeningTo.length() <= 0) {
                    listeningTo = "";
                }
            }
        }
        // Every path ends in the listening_to format string with the composed name as its
        // argument.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Set a track as a sound: either as ringtone, notification sound, or alarm.
     */
    private void setTrackAsSound(int code, int pos) {
        // The code and row are stored before any dialog or permission request, because the
        // rationale dialog and onRequestPermissionsResult read them later. Codes 1, 2 and 3 mean
        // ringtone, notification and alarm, and they double as the permission request codes and
        // the context menu group ids.
        pendingRequestCode = code;
        pendingRequestItem = pos;
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog is shown first; its positive
            // button requests the permission with the stored code, and any other button or a
            // cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio219918.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No rationale is needed, so the permission is requested right away and the answer
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        code);
            }
        } else {
            // Permission is already held, so the code maps straight to a RingtoneManager type; an
            // unknown code does nothing, and the pending fields are cleared in every case.
            switch (code) {
                default:
                    break;
                case 1:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Starts the playlist manager with a LOAD action for the shared file and a maximum age; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.action.LOAD", null, this,
                Audio219918_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Item whose info is being requested. It is set before showing the progress dialog, read in
     * onPrepareDialog, saved as a parcelable across recreation, and cleared once info arrives or
     * the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while the info dialog is showing; the dialog's button and cancel listeners clear it,
     * and onCreate reads it back from saved state.
     */
    boolean showingTrackInfo;

    /**
     * URI of the last live stream whose metadata fetch produced nothing, so isNewBadHtml skips a
     * new network fetch for it; volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll offset of the info dialog, saved from the live view and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Text for each info dialog section; a null or empty value hides that section's heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog to fill sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Receives the fetch result. It clears the task and pending item at once so saved state won't
     * restart the fetch, and defers all dialog work to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates it again and its prepare step runs fresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A missing result is detected by null or by identity with the shared
                    // TrackMetadata.empty() instance.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        // The stream's song title is added under the item title, separated by two
                        // line separators; for example "Evening Stream", a blank line, then the
                        // current song.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line each for online or offline (status non-zero means
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online)
                                                                 : getString(R.string.metadata_status_offline)) + sep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden when this method fills the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that returned no metadata is remembered so a later request for
                    // the same URI shows the dialog without fetching again.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void setShuffleMode(ShuffleMode mode, String modeDescription) {
        // The shuffle first applies to the activity's playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local variable shadows the field and holds the service's playlist, while
        // this.playlist still means the activity's own.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Once the activity's list has been shuffled, the service's list is shuffled only
                // when its order differs; if both refer to the same reordered playlist it isn't
                // shuffled a second time.
                if (this.playlist != null ? (! playlist.hasSameOrder(this.playlist)) : true) {
                    playlist.shuffle();
                }
            }
        }
        // After updating both playlists, the indicator is refreshed and the mode persisted so
        // getShuffleMode returns it next time.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the following getShuffleMode call already sees
                // the new value.
                editor.commit();
            }
        }
        // Options menu callers pass null to suppress the toast; the shuffle button passes a
        // description.
        if (modeDescription != null && modeDescription.length() > 0) {
            showToast(modeDescription);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent color; SEQUENTIAL and
     * any other mode reset the drawable and use the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
     * told apart only by inactive or accent tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = ((ImageView)findViewById(R.id.indicator_repeat));
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set on the next line replaces this one, so ALL_TRACKS
                    // shows the accent color.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first, then to the local playlist, and then updates the
     * indicator, the stored preference and the optional toast, in the same order as
     * setShuffleMode.
     */
    private void setRepeatMode(RepeatMode mode, String modeDescription) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (modeDescription != null && modeDescription.length() > 0) {
            showToast(modeDescription);
        }
    }

    /**
     * Shows a confirmation dialog built with the support-library dialog builder. The single click
     * listener tells the buttons apart through its which argument, as the switch statements in
     * both callers do.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        builder.b(message);
        builder.a(listener);
        builder.b(listener);
        builder.a(cancelListener);
        android.support.v7.app.c confirmDialog = builder.b();
        confirmDialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is playing this activity's playlist. For example,
        // if the service plays another screen's list, the play button stays visible here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Returns true only for a non-null URI that differs from lastBadHtml; a null URI is never
     * treated as new.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewHtml = html != null && !html.equals(lastBadHtml);
        return isNewHtml;
    }

    private void requestWriteSettingsAndSet(int code, int pos) {
        // The pending code and row survive the trip to the system settings screen and are read
        // back in onActivityResult.
        pendingRequestCode = code;
        pendingRequestItem = pos;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Direct user to settings to allow rights.
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI sends the user straight to this app's write-settings
                        // toggle; its result returns under REQUEST_CODE_WRITE_SETTINGS.
                        goToSettings.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(goToSettings, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private int toolbarColor;

    /**
     * One Toast is reused, so rapid mode changes replace the shown text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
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

    private void applyToolbarTheme(int toolbarAccentColor) {
        // 0xffffffff, which onCreate passes, makes the accent come from the toolbar theme's text
        // color; if that theme attribute is 0, accentColor keeps its current value.
        if (toolbarAccentColor == 0xffffffff) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                android.content.res.Resources.Theme toolbarContext = ThemeUtils.obtainTheme(this, toolbarThemeId);
                accentColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            accentColor = toolbarAccentColor;
        }
        // Without a toolbar theme the inactive color equals the accent; with one, the theme
        // derives it from the accent.
        inactiveColor = accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            android.content.res.Resources.Theme toolbarContext = ThemeUtils.obtainTheme(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarContext, accentColor);
        }

        ImageView imageView;
        // Transport controls and time labels take the accent color; shuffle and repeat take the
        // inactive color until their update methods recolor them by mode.
        imageView = ((ImageView)findViewById(R.id.play));
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = ((ImageView)findViewById(R.id.pause));
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = ((TextView)findViewById(R.id.track_title));
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = ((TextView)findViewById(R.id.time_current));
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = ((ImageView)findViewById(R.id.prev));
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = ((ImageView)findViewById(R.id.next));
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = ((ImageView)findViewById(R.id.indicator_shuffle));
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = ((ImageView)findViewById(R.id.indicator_repeat));
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = ((TextView)findViewById(R.id.time_total));
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void setAsSound(int which, int type) {
        // Nothing is attempted unless external storage is mounted; in that case a toast names the
        // requested sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid row index leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    // Live streams can't become a sound, and a ringtone is refused on a device
                    // without telephony; the other two types are allowed there.
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the RingtoneManager type; it reports back with RINGTONE_SET
                        // or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; if the layout lacks it, the call does
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int which) {
        // The local current index changes even when no service is available, so the list can still
        // show the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        AudioItem item = null;
        // The item is read through the adapter; recyclerView must already exist, which onCreate
        // guarantees.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(which);
        }
        if (item != null && audioService != null) {
            // The service is handed this playlist, told to start from index 0 and not to
            // auto-play, and then sent a play intent carrying the chosen index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", which);
            startService(intent);
            // Forces updateSeekBar to re-read the now-playing text for the new track.
            trackTitleView = null;
            // A bind is started if none exists yet; otherwise the seek bar refreshes at once from
            // the bound service.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int type) {
        String typeName;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, and all callers here pass one of the three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view can't be found, so saved state still holds the
        // latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio219918_PlaylistManager.class);
        // An empty playlist carrying the name, stored modes and owner class is staged for the
        // manager to fill from the resource arrays named in the extras.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Audio219918/playlist_698220_495624_219918";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The static hand-off must be set before startService so the manager finds this playlist
        // when it handles EXPAND.
        Audio219918_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219918_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219918_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219918_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219918_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", playlistFileName);

        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler doesn't
        // call savePlaylist.
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Stopped again by stopRefreshAnimation when PLAYLIST_EXPANDED arrives or an
        // ERROR_EXPANDING status is broadcast.
        startRefreshAnimation();
    }

    void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as item-click and context-menu
            // listener; later calls only swap the playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219918));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0
            // when none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LAST_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (awaitingPlaylistSync && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistSame = playlist.isSameAs(servicePlaylist);
                // After a sync request, playback restarts at track 0 only if the service is
                // stopped, or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                    playTrackAt(0);
                }
                awaitingPlaylistSync = false;
            }
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored name defaults to OFF; the null fallback chain below covers a missing
            // preferences object.
            mode = RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL, mirroring getRepeatMode.
            mode = ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is saved as 0 so refreshPlaylistAdapter
            // always gets a valid scroll target.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LAST_POSITION, index);
                    if (playlist != null) {
                        // Player state and current index are saved only when a playlist exists;
                        // the scroll position is saved regardless.
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Checks ownership, not playback: true whenever the service's playlist is the same as this
        // one, even if it is paused or stopped.
        boolean samePlaylist = audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return samePlaylist;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Menu group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info),
        // and the item id carries the row index that onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        boolean can;
        // From API 23 on, changing system sounds needs the user-granted write-settings permission;
        // earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
        // false.
        boolean hasTelephony = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * refreshMenuItem exists only once the options menu is built; progressWhenReady remembers an
     * animation request made before that, and needRefreshAction decides whether the refresh item
     * is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry the track info dialog's
     * contents across recreation.
     */
    private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    void startRefreshAnimation() {
        // Before the menu exists the request is only recorded, and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // The deferred request is dropped whether or not a menu item existed.
        progressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop drops the cached reference.
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null) {
            // The bar is enabled only while the service is bound and playing this playlist;
            // otherwise it is disabled and its listener left as it was.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // -1 marks an unknown position or duration, shown as 0 and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Poll the current elapsed time every second
                        // so that it can be updated with the thumb
                        // position on the seek bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags update the time label, but they seek the service only while it still
                // plays this playlist; programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // Play and pause buttons follow the service's state on every refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.action.SAVE", null,
                this, Audio219918_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", playlistFileName);
        // The static hand-off has to be set before startService so the manager saves the current
        // playlist.
        Audio219918_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the two ringtone results broadcast by SetRingtoneService; onStart registers it for
     * exactly those actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A loaded playlist replaces the local one; stored modes are applied, the service is
            // synchronized, the UI refreshed, the playlist saved again, and blinking resumed if
            // paused.
            if ("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the previous local
                // playlist; a service with no playlist also counts as the same.
                boolean playlistSame = audioService != null
                        && (audioService.getPlaylist() != null ?
                        audioService.getPlaylist().isSameAs(playlist) : true);
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio219918_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synchronizes with the service: an equal playlist needs nothing; the same
                    // playlist with different content gets its current index realigned; a
                    // different playlist breaks out without touching the service.
                    synchronizePlaylist_7:
                    {
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.checkConsistency();
                                if (servicePlaylist.isEqualTo((Object) playlist)) {
                                } else if (servicePlaylist.isSameAs(playlist)) {
                                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                                    // The service's index is distrusted when it is -1 or points at
                                    // a different item than the one playing. Example: index 3
                                    // holds another item, the playing item is found at 5, and
                                    // index 5 becomes current.
                                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                                            audioService.getCurrentItem())) {
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        servicePlaylistIndex = -1;
                                        if (serviceItem != null) {
                                            servicePlaylistIndex = playlist.indexOf(serviceItem);
                                            if (servicePlaylistIndex == -1) {
                                                // The service item may not be the same as the
                                                // local one, so look it up by URI.
                                                servicePlaylistIndex = playlist
                                                        .indexOfUri(serviceItem.uri);
                                            }
                                        }
                                    }
                                    // An item that can't be found leaves the index at -1, which
                                    // isValidIndex rejects, so the current index is left as
                                    // loaded.
                                    if (playlist.isValidIndex(servicePlaylistIndex)) {
                                        playlist.setCurrentIndex(servicePlaylistIndex);
                                    }
                                } else {
                                    break synchronizePlaylist_7;
                                }
                                // The loaded playlist inherits the service's current playback
                                // state.
                                playlist.playerState = audioService.getState();
                            }
                            // Reached for a matching playlist and also when the service has none,
                            // so the service then adopts the loaded one.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // The hand-over happens again when the previous local playlist was already the
                    // service's.
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // A paused session on this playlist resumes blinking, since the receiver
                        // may fire after onServiceConnected.
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same synchronization as PLAYLIST_LOADED, but without a save, because the manager
                // saved after expanding, and without a seek bar refresh.
                boolean playlistSame = audioService != null
                        && (audioService.getPlaylist() != null ?
                        audioService.getPlaylist().isSameAs(playlist) : true);
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio219918_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist_8:
                    {
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.checkConsistency();
                                if (servicePlaylist.isEqualTo((Object) playlist)) {
                                } else if (servicePlaylist.isSameAs(playlist)) {
                                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                                            audioService.getCurrentItem())) {
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        servicePlaylistIndex = -1;
                                        if (serviceItem != null) {
                                            servicePlaylistIndex = playlist.indexOf(serviceItem);
                                            if (servicePlaylistIndex == -1) {
                                                // The service item may not be the same as the
                                                // local one, so look it up by URI.
                                                servicePlaylistIndex = playlist
                                                        .indexOfUri(serviceItem.uri);
                                            }
                                        }
                                    }
                                    if (playlist.isValidIndex(servicePlaylistIndex)) {
                                        playlist.setCurrentIndex(servicePlaylistIndex);
                                    }
                                } else {
                                    break synchronizePlaylist_8;
                                }
                                playlist.playerState = audioService.getState();
                            }
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when no playlist was handed back.
                stopRefreshAnimation();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; only ERROR_EXPANDING changes the UI, by
                // ending the refresh animation.
                String statusName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist, so another screen's playback doesn't move these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stateName)) {
                        // While preparing, the pause button already shows, blinking stops with the
                        // time left visible, and progress resets to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pausing starts the blinking time display; Playing and Stopped stop it
                        // again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // On stop the title is cleared unless it is empty or already the no_track
                        // text, so a no_track message stays visible.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = ((SeekBar)findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row state indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Missing position extras default to 0.
                        int pos = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while the service is stopped, any other text
                    // is blanked unless the shown status is empty or no_track, matching the
                    // Stopped handling above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    // Service error messages replace the track title.
                    String message = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * Created when the activity object is built; showTrackInfo and onPrepareDialog post dialog
     * work to it.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's reference, and bound state is recorded
            // before any UI refresh uses it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A session already paused on this playlist resumes blinking when the screen comes
            // back.
            if (isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is given this one without auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // When both describe the same playlist, the service's instance is adopted and
                    // the adapter pointed at it, so later index and shuffle changes act on the
                    // service's copy.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending sync starts track 0 once the service is available.
                if (awaitingPlaylistSync) {
                    playTrackAt(0);
                    awaitingPlaylistSync = false;
                }
            }
            // Indicators are refreshed from stored modes after the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache is loaded from its data file, then CacheStatusTask reconciles cache
            // entries with the playlist in the background.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCacheLoad("Audio219918_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio219918.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The disconnected service's session is dropped along with the bound flag.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Blinks the current time text view while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if blinkOn is set and hides it otherwise, then flips the
            // flag, so consecutive ticks alternate.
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends once the service or seek bar is gone; onStop nulls seekBar, which
            // stops the polling.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A -1 position shows "0:00" as the time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Reschedules itself every second only while the service reports playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio219918_activity_title);
        // The music controls are inflated from a stub; NO_ID leaves the inflated root with the id
        // from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all go through this activity's onClick;
        // missing buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = ((ImageButton)findViewById(R.id.indicator_repeat));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // setHasFixedSize lets the list skip re-measuring itself when the adapter content changes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = ThemeUtils.resolve(this);
        }

        boolean showingInfo = false;
        // Saved state restores the track info dialog fields, the title and the refresh flags;
        // showingInfo is true if a fetch was pending or the dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);
            showingInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(PREF_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
        }

        // Set up playlist as appropriate.
        awaitingPlaylistSync = false;
        // While the manager is still loading or expanding from an earlier instance, its broadcast
        // will deliver the playlist, so no new request is made.
        if (!Audio219918_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219918_track_types, R.array.Audio219918_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs = PLAYLIST_MAX_AGE_MILLISECS;
                // Reloading while track info is being restored passes a maximum age of 0 to the
                // manager.
                if (showingTrackInfo || showingInfo) {
                    maxAgeMilliSecs = 0L;
                }
                loadPlaylistWithMaxAge(maxAgeMilliSecs);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.name = "Audio219918/playlist_698220_495624_219918";
                PlaylistBuilder sourcedBuilder = builder.addTracks(this, R.array.Audio219918_track_files, R.array.Audio219918_track_titles, R.array.Audio219918_track_descriptions, R.array.Audio219918_track_types);
                sourcedBuilder.source = PlaylistSource.AUTOMATIC;
                sourcedBuilder.shuffleMode = getShuffleMode();
                sourcedBuilder.repeatMode = getRepeatMode();
                sourcedBuilder.ownerClassName = getClass().getName();
                playlist = sourcedBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a first creation recomputes expandability; on recreation it was restored from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219918_track_types, R.array.Audio219918_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running keeps the refresh animation going.
            if (Audio219918_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // Passing 0xffffffff takes the theme-derived branch in applyToolbarTheme.
        applyToolbarTheme(0xffffffff);
    }

    private int lastRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary of 0xffffffff leaves the controls background unchanged; the accent is applied
        // either way.
        if (primary != 0xffffffff) {
            toolbarColor = primary;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accent);
    }

    /**
     * Kept apart from the permission codes 1 to 3 so onActivityResult and
     * onRequestPermissionsResult can't mix them up.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == REQUEST_CODE_WRITE_SETTINGS) {
            // Once write settings are granted, the stored request resumes through setTrackAsSound,
            // which may still ask for the storage permission; a denial drops it.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    setTrackAsSound(pendingRequestCode, pendingRequestItem);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 come from setTrackAsSound; a grant applies the stored row as
            // the matching sound type, and a denial does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 with no playlist; nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                // If the service plays this playlist, previous and next are forwarded to it;
                // otherwise only the local index moves and the list redraws, with no playback.
                if (isPlayingCurrentPlaylist()) {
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
                if (isPlayingCurrentPlaylist()) {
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
                // The shuffle button toggles between the two modes, based on the stored mode.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its own toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // An item id of -1 goes straight to the superclass; otherwise the group id selects the
        // action and the item id is the row index.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound first needs write-settings access; without it the user
                        // is sent to settings, and onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            setTrackAsSound(1, itemId);
                        } else {
                            requestWriteSettingsAndSet(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, itemId);
                        } else {
                            requestWriteSettingsAndSet(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, itemId);
                        } else {
                            requestWriteSettingsAndSet(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent;
                        // The share text comes from buildListeningText, with a fallback naming the
                        // app if that text is empty.
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String listeningTo = buildListeningText(selected);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the matching
                            // fetch when the progress dialog is shown.
                            pendingTrackItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        // Only downloadable, non-live items are downloaded; the bound cache
                        // service is used directly, or an intent with AUTOPLAY true is sent when
                        // it isn't bound.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download only.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        // Same path as the previous case, but AUTOPLAY is false, so the file is
                        // only downloaded.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the selected row.
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the selected track if it is the current one.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // Pause, like stop below, only applies when the row is the current track
                        // of the playlist the service is playing.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop the selected track if it is the current one.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind the selected track to its start.
                    if (audioService != null && playlist != null) {
                        // Becomes true when either the player or the cache entry was reset, which
                        // decides whether the list redraws.
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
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
                case 19:
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                // Deletion uses the bound cache service or falls back to a DELETE
                                // intent carrying the item's URI.
                                audioCacheService.deleteItem(selected.uri);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognized group counts as handled, even when its guard conditions skipped the
            // action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here captures the scroll row and playback state before the activity can be
        // stopped or killed.
        savePlaybackState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains the instance.
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only when present, so onCreate reads null when no fetch was in
        // progress.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(PREF_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // no offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(PREF_START_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(PREF_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retention before delegating to the base class, whose return value is passed
        // through.
        retainingInstance = true;
        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog's button and cancel listeners both clear showingTrackInfo, so a
            // later recreation doesn't show it again.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
                builder.a();
                builder.a(trackInfoView);
                builder.a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.b();
            } break;
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog; cancelling it cancels the running fetch and
                // removes the dialog so the next request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section is filled only while the dialog is meant to show, and every field is
            // hidden when its text is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string instead of being
                    // hidden.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View heading;
                View line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out and
                            // the scroll range exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so each showing of it starts
            // one request for pendingTrackItem.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are fetched over the network unless their URI matches the last
                    // one that produced nothing.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask metadataFetch = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetch;
                        metadataFetch.execute(item.uri);
                    } else {
                        // Don't try to get metadata if the URI is known to be bad.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Bundled assets are opened as file descriptors; other items pass their URI to
                    // FileTrackInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfo = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTrackInfo;
                        try {
                            String localUri = item.uri;
                            String uri = localUri;
                            String audioFolderPath = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path, for
                            // example folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            if (audioFolderPath != null && !"".equals(audioFolderPath)) {
                                uri = audioFolderPath + "/" + localUri;
                            }
                            assetTrackInfo.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            // Failed to open the asset.
                            e.printStackTrace();
                            // When the asset can't be opened, the dialog still appears through a
                            // posted showTrackInfo with empty metadata.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTrackInfo = new FileTrackInfoTask(listener);
                        trackInfoTask = fileTrackInfo;
                        fileTrackInfo.execute(item.uri);
                    }
                }
            } else {
                // With nothing pending, for example after recreation once info already arrived,
                // the dialog is removed in a posted step that runs after this prepare call
                // returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is refreshed on every start.
        preferredStream = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with a START action unless a bind is already live or
        // requested; onServiceConnected completes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A failed bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered here and unregistered in onStop, so broadcasts only update the screen while
        // it is started.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from a service that is still bound from before; a new bind
        // refreshes them again in onServiceConnected.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synced on restart, by reading the manager's stored
        // status: EXPANDED expands again, SAVED reloads with the one-day age, and other statuses
        // do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio219918_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio219918_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            // The running reconcile task is cancelled before the cache service it uses is unbound.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbind to services here.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds even when the bind was only requested, which still holds a connection registered
        // with bindService.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinkTimer != null) {
            // Blinking stops and the time is left visible, as the existing note describes.
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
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

        // Dropping these views makes the next updateSeekBar look them up again and stops
        // progressUpdater's polling.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred animation request.
        stopRefreshAnimation();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An info fetch still running is cancelled so it can't post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    private CacheStatusTask cacheStatusTask;

    @SuppressWarnings("all")
    final class CacheStatusTask extends AsyncTask {
        Audio219918 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraws the list only when something changed and the task wasn't cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed;
            // The playlist and service references are copied once, so the whole loop works on one
            // snapshot even if the fields change.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean keepDownloads = CachePolicy.isStorageAvailable();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingSameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another screen's playlist, AudioItem.empty() stands in for the current
                    // item.
                    AudioItem currentItem = playingSameAudioPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A cached flag is cleared when downloads can't be kept or the
                                // file is gone. Example: with storage unavailable, every cached
                                // item is marked not cached and the list redraws.
                                if (cacheItem.cached
                                        && !(keepDownloads && activity.isCachedFileExisting(itemUri))) {
                                    activity.audioCacheService.setItemCached(itemUri, false);
                                    changed = true;
                                }
                                CacheState itemState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live start downloading in the background.
                                if (autoDownload && itemState == CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if ((itemState == CacheState.PLAYING
                                                || itemState == CacheState.STREAMING)
                                        && (!playingSameAudioPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(itemUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; each of these writes marks the
                            // list as changed.
                            if (playingSameAudioPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file check runs, and play states are left
                    // alone.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)
                                    && activity.audioCacheService.getItem(itemUri).cached
                                    && !(keepDownloads && activity.isCachedFileExisting(itemUri))) {
                                activity.audioCacheService.setItemCached(itemUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared helper, keyed by
        // parentName.
        return parentChecker.isReachable(this, parentName);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type reported to analytics; getAnalyticsEventName lowercases this same word.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219918_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Fixed at false, so the base class doesn't apply a custom window color.
        boolean customWindowColor;
            customWindowColor = false;
        return customWindowColor;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item always shows as an action with its share icon; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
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
        // The refresh item exists only for expandable playlists; a deferred animation request
        // starts as soon as the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String listeningTo = "";
                    // With a prepared service the share text uses the now-playing title, unless it
                    // is the no_track text, followed by the item URI when shareable.
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, title);
                        }
                        AudioItem item1 = audioService.getCurrentItem();
                        if (item1 != null && item1.hasShareableUri()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += item1.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        listeningTo = buildListeningText(item1);
                    }
                if (listeningTo.length() == 0) {
                    String themeName = ThemeUtils.getAppName(this, themeResId);
                    listeningTo = getString(R.string.listening_to, themeName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;
            case R.id.refresh: {
                // Manual refresh saves the scroll position first, then re-expands the playlist
                // from resources.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            // The shuffle items leave handled false, so the superclass also sees the selection
            // after the mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            } break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            } break;
            case R.id.repeat_mode_off: {
                // Repeat choices apply only once a playlist exists; otherwise the superclass
                // handles the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
            case R.id.goto_current_track: {
                // Scrolls to the current track, or shows no_current_track when there is no current
                // index.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            } break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show current shuffle and repeat modes.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode currentMode = getShuffleMode();
                // Checks the submenu item that matches the stored shuffle mode.
                int whichId = currentMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checked = subMenu.findItem(whichId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeOption;
                switch (repeatMode) {
                    // An unexpected repeat mode falls through to OFF, so one item is always
                    // checked.
                    default:
                    case OFF:
                        repeatModeOption = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeOption = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeOption = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeChecked = repeatModeSubMenu.findItem(repeatModeOption);
                if (repeatModeChecked != null) {
                    repeatModeChecked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Bundle keys for the refresh flags, track info state, last bad stream URI, expandability and
     * status text, used by onSaveInstanceState and onCreate.
     */
    private static final String PREF_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREF_STATUS_TEXT = "StatusText";
}
