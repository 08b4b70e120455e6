/*
 * Shows a fixed audio playlist and drives a background playback service, a download cache service
 * and a playlist manager service from it, with the screen's controls mirroring what the playback
 * service reports. The playlist either comes straight from resource arrays in onCreate or, when
 * those arrays describe an expandable list, from the manager service: its outcome arrives as a
 * broadcast, the new list replaces the `playlist` field, and it is reconciled with the list the
 * playback service already holds. Playback commands leave as intents to the playback service, and
 * state, position, title and error broadcasts come back to a receiver that updates the seek bar,
 * the play/pause pair, the blinking time label and the title. Shuffle and repeat modes are stored
 * in a shared preferences file and read back from it on each use. onStart binds both services and
 * registers the receivers, and onStop undoes all of it, so every service field and receiver is
 * only live between those two calls.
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

public class Audio221653 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Assigned in onCreate and read without a null check by several methods (the service receiver,
     * playTrack, onClick, the service connection), so those rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows and hands to the playback service. It is replaced as a whole by
     * playlist manager broadcasts and by the service's own instance in onServiceConnected, so code
     * that holds an older reference may be looking at a list the screen no longer uses.
     */
    private Playlist playlist;

    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    /**
     * Tint for enabled controls and for an active shuffle or repeat indicator. applyToolbarTheme
     * overwrites both colours, deriving inactiveColor from activeColor, so these starting values
     * only last until the theme is applied.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Together with pendingRequestTrack, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm, as requestStoragePermission maps them) and which track position were asked for while
     * permission dialogs and the system settings screen are open. Every path that finishes or
     * abandons the request resets both to -1.
     */
    private int pendingRequestType = -1;    // -1 = None
    private int pendingRequestTrack = -1;
    /**
     * -1 means not resolved yet; onCreate fills it once from ThemeUtils.resolve, and the share
     * paths pass it to ThemeUtils.getAppName.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * When true, the next setupList or service connection starts track 0 and then clears the flag;
     * onCreate sets it to false.
     */
    private boolean needsRefresh;
    /**
     * Records a refresh animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found, and it survives recreation
     * through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; it
     * selects loading over building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Non-null only while the options menu keeps the refresh item; the animation helpers fall back
     * to the deferred flag when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A single toast is reused so that a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected java.lang.String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio221653_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent counts as reachable only when the shared helper reports it for the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a resource array, so the list can change without
     * touching this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause, so it is true
     * only in the span between a configuration change starting and the activity pausing.
     */
    private boolean retainingInstance;

    /**
     * Builds the share text for one track: the title followed by whichever of album, artist and
     * year are non-empty, in that order, inside parentheses and separated by ", ", then the URI
     * when the item reports it as shareable. Example: title "T", album "A", no artist, year "Y"
     * gives "T (A, Y)". With no title the URI alone is used, and with neither the text is empty;
     * in every case the result goes through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackText = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            String albumStr = audioItem.album;
            String artistStr = audioItem.artist;
            String yearStr = audioItem.year;
            boolean album = ((albumStr != null) && (albumStr.length() > 0));
            boolean artist = ((artistStr != null) && (artistStr.length() > 0));
            boolean year = ((yearStr != null) && (yearStr.length() > 0));
            trackText = audioItem.title;
            // The parenthesised part is added only when at least one of the three fields is
            // present, so a bare title yields no empty "()".
            if (album || artist || year) {
                trackText += " (";
                if (album) {
                    trackText += albumStr;
                    if (artist) trackText += ", " + artistStr;
                    if (year) trackText += ", " + yearStr;
                } else if (artist) {
                    trackText += artistStr;
                    if (year) trackText += ", " + yearStr;
                } else if (year) {
                    trackText += yearStr;
                }
                trackText += ")";
            }
            if (audioItem.hasShareableUri()) {
                if (trackText.length() > 0) trackText += " ";
                trackText += audioItem.uri;
            }
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            trackText = audioItem.uri;
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Updates the controls from playback service broadcasts. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so a service busy with another list never moves
     * this screen's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                    intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    // The state extra must hold the exact name of a PlaybackState constant,
                    // because Enum.valueOf throws on a null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // Paused shows the play button and starts the blinking time label; the
                        // three other states stop the blinking and leave the label visible, so it
                        // is never left hidden mid-blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkRunnable != null) blinkRunnable.start();
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A new track is being prepared: the title is taken from the service, and
                        // the seek bar and time are reset before any position broadcast arrives.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop clears the seekBar field, so it is looked up again before
                            // being reset here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no-track
                            // text, so that message stays visible after stopping.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;

                    }
                    // Any state change redraws the whole list so row indicators follow the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in the same units the seek bar's maximum was set from
                    // (the service's duration), and it is also formatted into the current time
                    // label.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title becomes the no-track text. Otherwise, when the
                    // service is stopped and the title is not already the no-track text, the title
                    // is blanked; for example a title broadcast arriving after a stop clears the
                    // label instead of showing the old track.
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) trackTitle = "";
                    setTrackTitle(trackTitle);
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
                    // A broadcast without a message leaves the current title unchanged.
                    String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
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
     * Applies results from the playlist manager service. A loaded or expanded list replaces
     * `playlist`, keeps the user's current shuffle and repeat modes, is reconciled with the
     * playback service and is rebound to the list view; a failed load falls back to expanding from
     * the resource arrays, and a failed expansion only ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before `playlist` is replaced, because afterwards isSameAs would
                // compare the service's list with the new one. It is true when the service holds
                // no list or holds the outgoing one.
                boolean playingOld = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are read before the swap; getRepeatMode and getShuffleMode read the
                // stored preferences first, so the user's choices override whatever modes the
                // loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static slot rather than through the
                // intent; a null slot means there is nothing to apply.
                Playlist temp = Audio221653_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciling before setupList lets the service's current index be copied into
                    // the new list before the adapter draws it.
                    syncWithServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends the list back through the manager's SAVE action, which also puts it in
                    // the static slot.
                    savePlaylist();
                    // playingOld is only true when audioService is non-null, so this dereference
                    // is covered by that check.
                    if (playingOld) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A list that arrives while the service is paused on it restarts the blinking
                    // time label, matching what a Paused broadcast would do.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkRunnable != null) blinkRunnable.start();
                    }
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expansion reports back later through a PLAYLIST_EXPANDED or ERROR broadcast
                // handled further down.
                expandPlaylist();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, except that no save is sent from here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean playingOld = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio221653_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingOld) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the slot is empty, so the refresh animation always ends once an
                // expansion reports back.
                stopRefreshAnimation();
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra key lacks the Audio221653 segment that the action names carry,
                // so both sides must use exactly this key.
                String statusStr = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum.valueOf throws on a status name that is not a PlaylistStatus constant;
                    // only ERROR_EXPANDING has any effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Callers assign `playlist` before calling, so isEqualTo(playlist) and isSameAs(newPlaylist)
        // normally test against the same list.
        if ((audioService != null) && (newPlaylist != null)) {
            // A service without a list simply receives the new one further down, with no index
            // carried over.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds an equal list its index stays as it is. Otherwise
                // the index is carried over only if the service's list is the same playlist; a
                // service playing an unrelated playlist makes the method return without replacing
                // that playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    // The service's index is trusted only while it still points at the item the
                    // service is actually playing. If not, that item is looked up in the new list,
                    // first with indexOf and then by URI; for example a service on index 4 whose
                    // current item now sits at position 6 leads to currentTrack 6.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
                }
                // The player state is copied so savePlaylistState can store it with the list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers them, and onStop unregisters them and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static boolean firstLaunch = true;
    /**
     * Ends in setAsSound once external storage writing is granted. The sound code (1 ringtone, 2
     * notification, 3 alarm) doubles as the permission request code, so onRequestPermissionsResult
     * can map the code back to a sound type. When Android asks for a rationale a dialog is shown
     * first and the request is only made on consent.
     */
    private void requestStoragePermission(final int sound, final int track) {
        pendingRequestType = sound;
        pendingRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // In Android's DialogInterface, -1 is the positive button and -2 the
                            // negative one; only the positive button goes on to request the
                            // permission, using the stored type as the request code.
                            case -1:
                                ActivityCompat.requestPermissions(Audio221653.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case -2:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog counts as a refusal and clears the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        sound);
            }
        } else {
            // Permission is already held, so the sound is set at once. Codes other than 1 to 3 do
            // nothing, yet the pending pair is still cleared.
            switch (sound) {
                case 1: setAsSound(track, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(track, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(track, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON list no older than maxAgeMillis; the result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The callers pass 86,400,000
     * ms (24 × 60 × 60 × 1000) or 0.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.action.LOAD", null, this, Audio221653_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221653_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int backgroundSwatchIndex) {
        // -1 means no text colour was supplied, so the controls' background is left as it was.
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        // Any value other than -1 is used by applyToolbarTheme as a colour directly.
        applyToolbarTheme(backgroundSwatchIndex);
    }

    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track info dialog shows. They are filled before showDialog(2),
     * read by onPrepareDialog, and saved and restored across recreation so the dialog can reappear
     * with the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose details are being fetched; non-null means a fetch is running or about to
     * start. It is saved as a parcelable so a recreated activity can tell a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Receives the result of a metadata fetch. The pending fields are cleared at once, and the
     * dialog work is posted to the handler, which was created with the activity, so it runs on
     * that thread whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog (id 3) before the info dialog (id 2) is shown.
                    removeDialog(3);    // progress
                    // TrackMetadata.empty() is compared by reference, so only that shared
                    // instance, or null, counts as no metadata.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title from the stream is placed after the track title,
                        // separated by a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // A non-zero status counts as online. The other lines show current/unique,
                        // peak and maximum listeners, and bitrate, each on its own line.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata supplies no artist, album or year, so those sections are
                    // blanked and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog, which checks this flag, fills the
                    // view.
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that yields no metadata has its URI remembered, so the next
                    // info request for the same stream skips the network fetch (see isNewBadHtml).
                    if ((metadata == null || metadata == TrackMetadata.empty()) && trackItem.type.isLiveStream()) {
                        lastBadHtml = trackItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Only SHUFFLE uses the active tint; SEQUENTIAL and any other mode restore the shuffle icon
     * with the inactive tint. The SHUFFLE branch keeps whatever icon the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, stores it under
     * PLAYLIST_MODE in the shared preferences file that getShuffleMode reads, and shows the
     * message if one is given. commit() writes synchronously, so a getShuffleMode call right after
     * sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is only shuffled when its order differs from the local list's.
            // When both fields refer to the same list, playlist.shuffle() has already reordered
            // it, hasSameOrder is true, and it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = Audio221653.this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor spEdit = sharedPreferences.edit();
            if (spEdit != null) {
                spEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                spEdit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, ALL_TRACKS the plain icon in the active tint; any other value falls back to the
     * OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is told through setRepeatMode as well as the local list getting the mode, so the
     * service follows it even when it holds a different list instance. The mode is stored under
     * REPEAT_MODE, where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = Audio221653.this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor spEdit = sharedPreferences.edit();
            if (spEdit != null) {
                spEdit.putString("REPEAT_MODE", repeatMode.name());
                spEdit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both callers pass a click listener that treats -1 as consent and anything else as refusal,
     * plus a cancel listener that clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service is on this screen's playlist; for example, if the service is playing another list,
     * play stays visible even when playing is true. Both views are looked up lazily because
     * onCreate may not have found them yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * URI of the last live stream whose metadata came back empty. It is written from the handler's
     * runnable, read in onPrepareDialog and saved under the key "LastBad7Html", which onCreate
     * must read back under the same spelling.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null URI other than the remembered one. Example: after stream X returns
     * nothing, X gives false and Y gives true, so each failing stream is fetched again only after
     * another stream has failed since.
     */
    private boolean isNewBadHtml(String trackUrl) {
        return (trackUrl != null) && (!trackUrl.equals(lastBadHtml));
    }

    /**
     * Writing system sounds needs the settings-write permission, which the user grants on a system
     * screen rather than in a runtime dialog. Consent opens that screen for this package with
     * request code 50, and onActivityResult continues with the storage permission when it is
     * granted.
     */
    private void requestWriteSettingsPermission(int whichSound, int position) {
        pendingRequestType = whichSound;
        pendingRequestTrack = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(permIntent, 50);
                        break;
                    case -2:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up lazily, so calls made before layout or after a failed lookup do nothing.
     */
    private void setTotalTimeText(String totalTimeStr) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTimeStr);
    }

    /**
     * With -1 the active colour is the toolbar theme's text colour when the theme attribute
     * exists, and otherwise keeps its current value; any other argument is used as the colour
     * itself. The inactive colour is derived from the active one through the theme, or equals it
     * when there is no toolbar theme.
     */
    private void applyToolbarTheme(int backgroundSwatchIndex) {
        if (backgroundSwatchIndex == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
        } else {
            activeColor = backgroundSwatchIndex;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat are reset to the inactive tint here, so updateShuffleIndicator and
        // updateRepeatIndicator must run after this to show an active mode; onServiceConnected and
        // the playlist receiver call them.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Reconciles the screen with the playback service once it connects. A service without a list,
     * or with an empty one, receives this screen's list with autoplay off. A service already on
     * the same playlist has its instance adopted, so both sides share one object with one current
     * index and shuffle order. A service on an unrelated playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; if get() returns null, audioService
            // stays null and the following checks skip their work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Restart the paused blink that a broadcast would have started while this screen was
            // unbound, when the service is paused on this playlist.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) blinkRunnable.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here `playlist` and the service's list are the same object, and the
                    // adapter is pointed at it so the rows reflect the service's state.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter playlistAdapterAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;
                    if (playlistAdapterAdapter != null) playlistAdapterAdapter.setPlaylist(servicePlaylist);
                }
                // needsRefresh is only acted on once a list and a service are both present.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    boolean showingTrackInfo;

    /**
     * True when no TelephonyManager is available or the device reports any phone type other than
     * NONE; ringtone options are therefore withheld only on devices that report no phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Polls the service once a second while it plays. It reposts itself through the seek bar only
     * while isPlaying() is true, so pausing or stopping ends the chain after one more tick; a
     * position of -1 becomes progress -1 with the label "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", always producing "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the label up lazily so receivers can call this before any other lookup has run.
     */
    private void setCurrentTimeText(String currentTimeStr) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTimeStr);
    }

    // Toggles the current time label while playback is paused
    private BlinkController blinkRunnable = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick sets the label from blinkVisible and then flips it, so successive ticks
            // alternate INVISIBLE and VISIBLE; blinkVisible starts false, so the first tick hides
            // the label.
            if ((currentTimeView != null)) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Handles the music control buttons by view id. Play hands this screen's list to the service,
     * replacing whatever it held, and plays the list's current index (0 without a list); pause and
     * stop only send intents. Previous and next let the service move when it is on this list, and
     * otherwise move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The list's current index may be -1; the extra passes it on unchanged.
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a non-null audioService, so the
                // dereference inside is covered.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL is passed as the advance reason, so the list can tell a user's skip
                    // from an automatic advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click always switches between
                // the two.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each click moves one step through the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF;
                // from ONE_TRACK, for example, the next click selects ALL_TRACKS and shows the
                // all-songs message.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file with OFF as the default, so with a
     * preferences object the result is never null and the fallbacks (list, then service, then OFF)
     * apply only when getSharedPreferences returns null. Enum.valueOf throws if the stored text is
     * not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = Audio221653.this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        } else {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default and the
     * same fallback order when there is no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = Audio221653.this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * With the refresh item available the animation call is made at once and the deferred flag
     * cleared; before the options menu exists only progressWhenReady is set, and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The deferred flag is always cleared, so a start requested before the menu existed is not
     * replayed after a stop.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.g.a(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Brings the cache service's records in line with the playlist and the playback service, off
     * the main thread. `activity` must be assigned before execute, as cacheConnection does. The
     * result tells onPostExecute whether any record changed, and the list is redrawn only in that
     * case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio221653 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            // The activity's fields are read from the worker thread, so changes made on the main
            // thread meanwhile may or may not be seen.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both policy flags are read once per run, so a policy change takes effect only on
                // the next sync.
                boolean deleteMissing = CachePolicy.isStorageAvailable();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    // playing is true when the service holds this playlist; otherwise currentItem
                    // is the empty item, which is meant to match no track.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it
                    // between items.
                    for (int position = 0; (position < trackCount) && (!isCancelled()); position++) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemKey = audioItem.uri;
                            boolean current = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                                // A record flagged cached stays cached only when deleteMissing is
                                // true and its file exists; in every other case it is flagged
                                // uncached and the list marked changed.
                                if (cacheItem.cached && !(deleteMissing && activity.isCachedFilePresent(itemKey))) {
                                    activity.audioCacheService.setItemCached(itemKey, false);
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records are downloaded only when auto-download is on and
                                // the track is downloadable and not a live stream.
                                if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) activity.audioCacheService.download(audioItem.uri, false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playing || !current) {
                                        activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, PAUSED while paused; a
                            // stopped service leaves the record as it is.
                            if (playing && current) {
                                boolean playingNow = audioService.isPlaying();
                                if (playingNow) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags are checked, using the same
                    // rule as above.
                    int trackCount = playlist.size();
                    for (int position = 0; (position < trackCount) && (!isCancelled()); position++) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemKey = audioItem.uri;
                            if (activity.audioCacheService.hasItem(itemKey) && activity.audioCacheService.getItem(itemKey).cached
                                    && !(deleteMissing && activity.isCachedFilePresent(itemKey))) {
                                activity.audioCacheService.setItemCached(itemKey, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed for the untyped AsyncTask and unboxed again in onPostExecute.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            // A task cancelled by onStop skips the redraw even if it ran to completion.
            if (!isCancelled()) {
                if (playlistChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs a cache service and a non-empty key; presence is then checked on the file path the
     * cache service gives for that key.
     */
    private boolean isCachedFilePresent(String itemKey) {
        return (audioCacheService != null) && (itemKey != null) && (itemKey.length() > 0) && new File(audioCacheService.getFilePath(itemKey)).exists();
    }

    /**
     * One task per cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * On connect, asks the cache service to load AUDIO_CACHE_FILE_NAME and then starts a fresh
     * sync task against this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCacheLoad(AUDIO_CACHE_FILE_NAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio221653.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect clears the bound flag and the pending load, so the next onStart binds
            // again.
            cacheServiceBound = false;
            pendingCacheLoad = null;
        }
    };

    /**
     * Stores the first fully visible row, the player state and the current track index in this
     * activity's private preferences; setupList reads the row back to restore the scroll position.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, -1 is stored as 0 so setupList always scrolls to a valid
            // row.
            if (listIndex == -1) listIndex = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor spEdit = sharedPreferences.edit();
                if (spEdit != null) {
                    spEdit.putInt(PREF_LIST_INDEX_TAG, listIndex);
                    if (playlist != null) {
                        spEdit.putString(PREF_PLAYER_STATE_TAG, playlist.playerState.name());
                        spEdit.putInt(PREF_CURRENT_TRACK_TAG, playlist.getCurrentIndex());
                    }
                    spEdit.commit();
                }
            }
        }
    }

    /**
     * The shared gate for service-driven UI: true only with a service reference and a local list
     * that isSameAs the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Re-finds the seek bar on every call and enables it only while the service is on this
     * playlist. When the service reports isPrepared, the maximum, position and both time labels
     * come from the service and, if it is playing, the one-second poll starts; an unprepared
     * service just resets the progress to 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                boolean preparingOrPlaying = audioService.isPrepared();
                if (preparingOrPlaying) {
                    seekBar.setMax(audioService.getDuration());
                    // onStop and playTrack clear trackTitleView, so the first update after either
                    // resets the title from the service.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        String status = TimeFormatter.format(seekTime);
                        setCurrentTimeText(status);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user reach seekTo; the setProgress calls from
                        // receivers and the poll arrive with fromUser false and so never echo back
                        // to the service.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * bindService sets serviceBindRequested and onServiceConnected sets serviceBound; onStop
     * unbinds when either is set, and onStart and playTrack check them so the service is not bound
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * All four context menu options start enabled; onCreateItemContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextMenuEnabled = true;

    /**
     * Decides whether the options menu keeps the share item as an always-visible action or removes
     * it.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores saved state, then
     * obtains the playlist in one of three ways: wait for a manager job already under way, ask the
     * manager to load the saved JSON (expandable playlists), or build the list synchronously from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio221653_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated root with the id its own layout gives it rather than the
            // stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The play and pause fields may already be set, so they are only looked up when still
        // null.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        needsRefresh = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list's own bounds when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio221653.this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) themeColor = ThemeUtils.resolve(this);

        boolean gettingTrackInfo = false;
        // Restores the track info and title state written by onSaveInstanceState; a parcelable
        // pending item means a fetch was under way and forces a fresh load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The manager is still loading or expanding, for example across a rotation, so no new
        // request is sent; the outcome is expected through the receiver that onStart registers.
        // Only a first launch recomputes the flags, and the animation resumes if expansion is
        // running.
        if (Audio221653_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio221653_track_types, R.array.Audio221653_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio221653_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio221653_track_types, R.array.Audio221653_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms allows a saved list up to one day old; the
                // age drops to 0 when a track info dialog was showing or being fetched.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) maxAgeMillis = 0;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same id string is used by expandPlaylist, so built and expanded lists carry
                // the same id.
                playlistBuilder.id = "Audio221653/playlist_698220_495624_221653";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.addTracks(this, R.array.Audio221653_track_files, R.array.Audio221653_track_titles, R.array.Audio221653_track_descriptions, R.array.Audio221653_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                setupList();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored in lastRotation.
        if (display != null) lastRotation = display.getRotation();

        // -1 takes the colours from the toolbar theme; a later swatch callback can replace them.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the adapter the first time and otherwise swaps the current list into the existing
     * one, so the adapter instance stays the same across reloads. It then scrolls to the row saved
     * by savePlaylistState and, when needsRefresh is set, may start track 0.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio221653.this, Audio221653.this, Audio221653.this, playlist, R.layout.audio_list_row_audio221653));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                PlaylistAdapter playlistAdapterAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;
                if (playlistAdapterAdapter != null) playlistAdapterAdapter.setPlaylist(playlist);
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt(PREF_LIST_INDEX_TAG, 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            if (needsRefresh && (playlist != null) && (audioService != null)) {
                boolean isRefreshablePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // playlist; a service paused on this list is left paused. needsRefresh is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isRefreshablePlaylist)) playTrack(0);
                needsRefresh = false;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private boolean cacheServiceBound;

    /**
     * Selects trackIndex in the local list and, when the adapter has an item there and a service
     * exists, hands the list to the service with autoplay off and sends a play intent for that
     * index. Without a bound service the same intent is used to bind, and the seek bar is then
     * updated by onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapterAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;
        // The adapter item serves only as an existence check; nothing is sent to the service
        // without one.
        AudioItem clickedItem = (playlistAdapterAdapter != null) ? (AudioItem) playlistAdapterAdapter.getItem(trackIndex) : null;
        if ((clickedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes updateSeekBar refresh the title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The three preference keys are shared by savePlaylistState, which writes them, and setupList,
     * which reads the list index back.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "Audio221653_cache.dat";
    private static final String PREF_LIST_INDEX_TAG = "listIndex";
    private static final String PREF_PLAYER_STATE_TAG = "playerState";
    private static final String PREF_CURRENT_TRACK_TAG = "currentTrack";

    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Mirrors the title text, including the no-track message; it is saved in the instance state
     * and compared with the no-track text when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Created during construction on the activity's thread, so everything posted to it runs there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private CacheLoader pendingCacheLoad;

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeStr;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeStr;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still carries
     * the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the position is
     * valid, that the track is not a live stream and, for ringtones only, that the device has
     * phone service; each failure ends in a toast. Passing all of them starts SetRingtoneService
     * with the item, the list's folder and the type. Example: on a device without phone service a
     * ringtone request is refused while a notification sound is accepted.
     */
    private void setAsSound(int position, int whichSound) {
        final String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio221653.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (whichSound == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio221653.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio221653.this, SetRingtoneService.class);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", whichSound);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio221653.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio221653.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio221653.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each entry uses its group id for the action and its item id for the track position, and
     * onContextItemSelected reads both back. The track info entry is offered only for a present
     * item, and the ringtone entry only on devices with phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches context menu picks by group id with the track position as item id; an item id of
     * -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Group 6 stores the item as pending and opens the progress dialog;
                // onPrepareDialog for id 3 then starts the fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1, 2 and 3 share one flow: the settings-write permission first when
                // missing, then the storage permission, and finally setAsSound; the group number
                // is also the sound code those steps pass along.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Shares the track label as plain text; a text of zero length falls back to the
                // app name in the same format string.
                case 4: {
                    if (shareContextMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackText = buildTrackLabel(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(Audio221653.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio221653.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Group 12 downloads without autoplay through the bound cache service, or through
                // a DOWNLOAD intent that starts it when unbound; live streams and non-downloadable
                // tracks are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if ((trackItem != null) && trackItem.isDownloadable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 11 follows the same path as group 12 but asks for autoplay once the
                // download is in.
                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if ((trackItem != null) && trackItem.isDownloadable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; with none, the pick does
                // nothing.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected track.
                case 14: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Deletes the cached copy, through the bound service or a DELETE intent to it when
                // unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Pause and stop (group 17) act only when the row is the current track of the
                // playlist the service holds, so picking them on any other row has no effect.
                case 16: {
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Rewind: the service's current track seeks to 0 and its stored cache position is
                // reset; any other row only has its cache position reset, and that requires the
                // cache service. The rows are redrawn only if something changed.
                case 18: {
                    boolean itemChanged = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                            }
                            itemChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                default: {
                    processed = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog and fetch state plus the refresh flags; the dialog's scroll
     * offset is read live only while the dialog is showing, and otherwise the last stored offset
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with its START action unless a bind is already in place or
     * pending, binds the cache service, registers the three receivers, and updates the seek bar,
     * which stays disabled until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, Audio221653.this, AudioService.class);
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The bind result is stored directly, so a failed bind leaves the flag false and the
            // next onStart tries again.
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
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scroll position and player state are saved on every pause, so setupList can restore them
     * after the activity is stopped or recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Saves the list when the manager is idle, cancels the cache sync, unbinds both services,
     * leaves the time label visible, unregisters every receiver, and drops the cached view
     * references. From here until the next onStart no broadcast updates this screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // No save is sent while the manager is already saving or expanding, since an expansion
        // saves on its own.
        if (playlistExpandable && !Audio221653_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if (blinkRunnable != null) blinkRunnable.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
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
        // Clearing these makes the next lookup re-find the views, and it also lets updateSeekBar
        // reset the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so its result no longer reaches this activity's
        // dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the span until the next onPause as a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps share as an always-visible action when enabled. The refresh item is kept only when
     * needRefreshAction is set, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries are recomputed from the stored modes each time the menu
        // opens, so changes made with the indicator buttons show up here.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackText = "";
                // When the service is prepared its now-playing text and shareable URI are used,
                // even if it is playing a different playlist; otherwise the local list's current
                // item is described by buildTrackLabel.
                if ((audioService != null) && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if ((audioTitle != null) && (audioTitle.length() > 0) && !audioTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (trackText.length() > 0) trackText += " ";
                            trackText += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackText = buildTrackLabel(audioItem);
                }
                // Only a text of zero length falls back to the app name in the listening_to
                // format.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            // The scroll position is saved first so setupList can restore it once the expanded
            // list arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            // The shuffle entries leave processed false, so the superclass also receives the event
            // after the mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries act only when a list exists; without one the event goes on to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            // Scrolls the list to the current track or, with none, explains why it cannot.
            case R.id.goto_current_track: {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio221653.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            }
        }
        if (!processed) processed = super.onOptionsItemSelected(item);
        return processed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the settings-write screen. The grant is checked through
        // canWriteSettings rather than resultCode, and a granted permission continues to the
        // storage step with the stored type and track.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type set by requestStoragePermission. An empty
        // grantResults array, which Android delivers for an interrupted request, counts as a
        // denial, and the pending pair is cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Id 3 is an indeterminate progress dialog shown while track details load; id 2 is the track
     * info dialog built around a freshly inflated view. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog someDialog = null;
        switch (id) {
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                someDialog = progress;
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds a new one; with no task running, cancelling
                        // does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                someDialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            // Both the button and a cancel clear showingTrackInfo, so a later
                            // recreation does not reopen the dialog.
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
            }
            default: {
                someDialog = super.onCreateDialog(id);
                break;
            }
        }
        return someDialog;
    }

    /**
     * For id 2 each section is filled and shown only when its text is non-empty and is otherwise
     * hidden with its heading and divider. For id 3 the fetch for the pending item begins, so
     * showing the progress dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title is replaced with the no-title text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            textView.setText(trackInfoTitle);
                        else textView.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll restore is posted so it runs after the text has been
                                // laid out; scrolling earlier could clamp the offset to a shorter
                                // view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3:
            {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // A live stream is fetched over the network only when it is not the stream
                    // remembered as having no metadata; the remembered stream shows the dialog at
                    // once with empty metadata.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            TrackInfoTask.Listener onTrackInfo = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }
                            };
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(onTrackInfo);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener onTrackInfo = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        TrackInfoTask infoTask = null;
                        // Asset tracks are opened from the app's assets, prefixed with the
                        // playlist folder when one is set; for example folder "audio" and URI
                        // "a.mp3" give "audio/a.mp3".
                        if (trackItem.isAsset()) {
                            infoTask = new AssetTrackInfoTask(onTrackInfo);
                            trackInfoTask = infoTask;
                            try {
                                String assetPath = trackItem.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + '/' + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                ((AssetTrackInfoTask)infoTask).execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track's URI is handed to the file-based task as it stands.
                            infoTask = new FileTrackInfoTask(onTrackInfo);
                            trackInfoTask = infoTask;
                            ((FileTrackInfoTask)infoTask).execute(trackItem.uri);
                        }
                    }
                } else {
                    // No pending item, for instance after a recreation, so the progress dialog is
                    // removed; the removal is posted so it happens after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is
        // always true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. A manager status of EXPANDED triggers a
        // new expansion and SAVED a load allowing a one-day-old file; any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistManagerStatus = Audio221653_PlaylistManager.readStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, the same one-day limit onCreate uses.
                long maxAgeMs = 1000 * 60 * 60 * 24;
                loadPlaylistWithMaxAge(maxAgeMs);
            }
        }
    }

    /**
     * Puts a freshly built list with this playlist's id and the current modes into the manager's
     * static slot, then passes the ids of the four resource arrays for the manager to fill it
     * from. It also asks the manager to save the result, which ends in a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221653_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio221653/playlist_698220_495624_221653";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist buildPlaylist = playlistBuilder.build();
        Audio221653_PlaylistManager.setCurrentPlaylist(buildPlaylist);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221653_track_files);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221653_track_titles);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221653_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221653_track_types);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221653_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The list travels through the manager's static slot, which is set before the intent is sent;
     * only the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.action.SAVE", null, this, Audio221653_PlaylistManager.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221653_playlist.json");
        Audio221653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

// Shows the track information dialog with the item's basic info only, without metadata.
final class ShowTrackInfoRunnable implements Runnable {
    /**
     * Both values are captured at construction, and run reads the item's title and description
     * when it executes rather than when it was created.
     */
    private final Audio221653 owner;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio221653 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Stops the refresh animation first; fields
     * are blanked so values from a previous track do not carry over.
     */
    @Override
    public void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.stopRefreshAnimation();
        // Artist, album, year and stream fields are blanked, so the dialog shows only the title
        // and description.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // setupList re-binds the current list and reapplies the saved scroll position before the
        // dialog opens.
        owner.setupList();
        // Set before showDialog so onPrepareDialog fills the view.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

// Handles the result of attempting to load the track information for an audio track.
final class TrackInfoLoadListener implements TrackInfoListener {
    /**
     * The listener keeps the activity and the item for later, since the result arrives some time
     * after the request.
     */
    private final Audio221653 owner;
    private final AudioItem item;

    TrackInfoLoadListener(Audio221653 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed first so it is not left under the info dialog.
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so their sections are hidden.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Only stream metadata fills this section, so it is blanked for file and asset tracks.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Re-binds the list before the dialog is shown, as ShowTrackInfoRunnable does.
        owner.setupList();
        owner.showingTrackInfo = true;
        // The refresh animation is stopped again after the fields are copied.
        owner.stopRefreshAnimation();
        owner.showDialog(2);
    }
}
}
