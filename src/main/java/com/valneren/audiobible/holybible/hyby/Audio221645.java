/*
 * Runs an audio playlist screen that builds its track list from resource arrays or loads a saved
 * copy, binds to a playback service and a cache service, and mirrors their state in a seek bar,
 * time labels, play/pause buttons and a list. onStart binds both services and registers three
 * broadcast receivers, and onStop undoes all of it, so the receivers only act between those two
 * calls. Playback state comes back through broadcasts and a one-second polling runnable, and
 * playlist load or expand results are pushed into the service as they arrive. Shuffle and repeat
 * modes live in shared preferences and are reapplied to every new playlist.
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
 * Activity that shows one playlist and its player controls; it is also the list adapter's click
 * and context-menu listener, so row taps and long presses land in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio221645 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // --- inner classes ---

    public class AudioServiceReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, final Intent intent) {
            // Every action is ignored unless the bound service holds this screen's playlist by
            // isSameAs, so broadcasts about another list never move this seek bar or title.
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
              if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action))
              {
                String stateText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
                intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the extra names no PlaybackState
                // constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                  case Stopped:
                  {
                    // seekBar is set to null in onStop, so it is looked up again before being
                    // reset to zero.
                    if (seekBar == null)
                    {
                      seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                      seekBar.setProgress(0);
                    }
                    // A stopped player shows 0:00, the play button and a steady time label.
                    setTimeCurrent("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkController != null)
                    {
                      if (currentTimeView != null)
                      {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                      }
                    }
                    // The title is cleared only when it is not already the "no track" text, so
                    // that text stays in place once it is shown.
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                      setTrackTitle("");
                    }
                    break;
                  }
                  case Preparing:
                  {
                    if (audioService != null)
                    {
                      // While preparing, the title shows the service's now-playing text and the
                      // pause button appears before any audio plays.
                      setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkController != null)
                    {
                      if (currentTimeView != null)
                      {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                      }
                    }
                    if (seekBar != null)
                    {
                      seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");
                    break;
                  }
                  case Playing:
                  {
                    isSeekBarUpdateNeeded();
                    // updateSeekBar sets the bar's maximum to the track duration and, while
                    // playing, starts the one-second seekProgressUpdater loop.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinkController != null)
                    {
                      if (currentTimeView != null)
                      {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                      }
                    }
                    break;
                  }
                  case Paused:
                  {
                    updatePlayPauseButtons(false);
                    if (blinkController != null)
                    {
                      // Pausing starts the blink of the current time label; every other state
                      // stops the blink and leaves the label visible.
                      blinkController.start();
                    }
                    break;
                  }
                }
                // Redraw the list to reflect the new playback state
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change.
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
              else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action))
              {
                if (seekBar != null)
                {
                  // The position is in the same units as the duration the bar's maximum was set
                  // from, and TimeFormatter turns it into the label text. With no seek bar the
                  // position is dropped until the next updateSeekBar.
                  int pos = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(pos);
                  setTimeCurrent(TimeFormatter.format(pos));
                }
                else
                {
                  isDebugEnabled();
                }
              }
              else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
              {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text becomes the "no track" string, which the
                // Stopped case above then leaves untouched.
                if ((text == null) || (text.length() == 0))
                {
                  text = getString(R.string.no_track);
                }
                else
                {
                  if (audioService != null)
                  {
                    // This check runs only for a non-empty text while a service is bound.
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                      // A stopped player with a leftover title shows an empty status
                      text = "";
                    }
                  }
                }
                setTrackTitle(text);
              }
              else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action))
              {
              }
              else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action))
              {
                // A service error replaces the track title with its message; a broadcast without a
                // message changes nothing.
                String msg = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                  setTrackTitle(msg);
                }
              }
            }
          }
        }

    public class SetRingtoneReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are matched here, and neither changes anything on screen.
            if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action))
            {
            }
          }
        }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, final Intent intent) {
            isCacheEnabled();
          }
        }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
              // True only when a service is bound and either holds no playlist or holds one that
              // isSameAs the current list. Example: no service gives false; a service whose list
              // differs from the current one gives false; a service holding the same list gives
              // true. It is computed before the field is replaced, so it compares against the old
              // list.
              boolean restartNeeded = !( (audioService == null) ||
                                         ( (audioService.getPlaylist() != null) &&
                                           !audioService.getPlaylist().isSameAs(playlist) ) );
              // The modes come from preferences before the swap, so the user's shuffle and repeat
              // choices carry over onto the freshly loaded list.
              Playlist.RepeatMode repeatMode = getRepeatMode();
              Playlist.ShuffleMode shuffleMode = getShuffleMode();
              Playlist p = Audio221645_PlaylistManager.getCurrentPlaylist();
              if (p != null)
              {
                playlist = p;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // applyPlaylistSafe carries the service's current track index and state into the
                // new list before handing it to the service.
                applyPlaylistSafe(playlist);
                updateAdapter();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // The loaded list is written back through the playlist manager, which is given the
                // list through its static current-playlist setter.
                savePlaylist();
                if (restartNeeded)
                {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                }

                isSeekBarUpdateNeeded();
                updateSeekBar();
                isDebugEnabled();
                // A paused player on this list restarts the blinking time label, which onStop had
                // stopped.
                if ( (audioService != null) && isPlayingThisPlaylist() )
                {
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                  {
                    if (blinkController != null)
                    {
                      blinkController.start();
                    }
                  }
                }

                isCacheEnabled();
              }
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
              // No saved copy could be loaded, so the list is rebuilt from the resource arrays,
              // and the reply comes back as PLAYLIST_EXPANDED.
              expandPlaylist();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
              // The same hand-over as PLAYLIST_LOADED, except that there is no save here because
              // the expand request already asked the manager to save afterwards.
              boolean restartNeeded = !( (audioService == null) ||
                                         ( (audioService.getPlaylist() != null) &&
                                           !audioService.getPlaylist().isSameAs(playlist) ) );
              Playlist.RepeatMode repeatMode = getRepeatMode();
              Playlist.ShuffleMode shuffleMode = getShuffleMode();
              Playlist p = Audio221645_PlaylistManager.getCurrentPlaylist();
              if (p != null)
              {
                playlist = p;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                applyPlaylistSafe(playlist);
                updateAdapter();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                if (restartNeeded)
                {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                }
                isCacheEnabled();
              }

              // The refresh spinner is hidden even when the manager has no playlist, so a failed
              // expand never leaves it spinning.
              hideRefreshAction();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.ERROR".equals(action))
            {
              // This local statusText hides the field of the same name; it holds the manager's
              // status, not the track title.
              String statusText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
              if (statusText != null)
              {
                // valueOf throws when the extra names no PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status)
                {
                  case ERROR_EXPANDING:
                  {
                    // Only an expand error stops the spinner; other error statuses fall out of the
                    // switch with no effect.
                    hideRefreshAction();
                    break;
                  }
                }
              }
            }
          }
        }

    // --- Constants ---

    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Context-menu group ids pick the action in onContextItemSelected, while each menu item's id
     * carries the list position it was opened on.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_RESUME = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Request codes for the permission flow; the same value travels through pendingRequestCode and
     * comes back in onRequestPermissionsResult to choose the sound type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * The write-settings screen returns with this code, which differs from the permission codes 1
     * to 3 so that onActivityResult can tell the two flows apart.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Named preferences file for the shuffle and repeat modes. The list index, player state and
     * last track are kept in the per-activity preferences from getPreferences instead.
     */
    private static final String PREFERENCES = "com.valneren.audiobible.holybible.hyby.AudioActivity";
    private static final String LAST_TRACK_INDEX = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the max age passed to loadPlaylist for a normal start
     * and for onRestart.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    // --- Analytics ---

    private static String getAnalyticsEvent()
    {
      // "Audio".toLowerCase() + "_event" always yields "audio_event".
      return "Audio".toLowerCase() + "_event";
    }

    // --- Static fields ---

    private static boolean defaultEnabled = true;
    /**
     * Static, so a single helper is shared by every instance of this screen.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    // --- Request code/index fields ---

    private int pendingRequestCode = -1;
    /**
     * -1 in pendingRequestCode and pendingTrackIndex means no request is pending. Both are set
     * before any permission prompt and reset to -1 on every outcome: grant, denial, cancel or a
     * failed settings check.
     */
    private int pendingTrackIndex = -1;

    // --- Player type ---

    private PlayerType streamMode = PlayerType.STREAM;

    // --- Theme / toolbar color fields ---

    int themeId = -1;
    /**
     * Background colour received in onToolbarSwatchReady and applied to the controls bar.
     */
    private int swatchColor;
    /**
     * Tint for enabled controls. applyToolbarColor replaces it and also derives inactiveColor from
     * it, starting in onCreate.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // --- Track info ---

    private View trackInfoView;
    /**
     * Content of the track-info dialog, written before showDialog and read in onPrepareDialog. All
     * of it is saved in onSaveInstanceState, so a recreated screen can redraw the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is up, and it
     * is saved so a recreated screen can restart the fetch.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup produced no metadata. onPrepareDialog skips a new
     * fetch for that same uri and shows empty info straight away.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    // --- Playlist ---

    private Playlist playlist;
    protected RecyclerView recyclerView;

    // --- State flags ---

    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu sees it and shows the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * When true, updateAdapter or onServiceConnected starts track 0 once both a list and a service
     * are present, then clears the flag.
     */
    private boolean pendingStartPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // --- Menu items ---

    private MenuItem refreshMenuItem;

    // --- String fields ---

    private String statusText;

    // --- Layout manager ---

    protected LinearLayoutManager layoutManager;

    // --- UI views ---

    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;

    // --- Service references ---

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. onStop unbinds when either flag is set, so a bind still in
     * progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Set true right after bindService rather than on connection, so onStart never binds twice and
     * onStop always unbinds.
     */
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;

    // --- Receivers ---

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // --- Context menu enable flags ---

    private boolean ringtoneMenuEnabled = true;
    /**
     * Switches for the context-menu entries, checked both when the menu is built and when an entry
     * is chosen.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // --- Misc fields ---

    private Toast toast = null;
    private boolean shareOptionVisible = true;
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, so runnables posted from fetch callbacks run
     * on the UI thread where dialogs can be shown.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    // --- Utility methods ---

    private static boolean isDebugEnabled()
    {
      // Fixed at false; callers that ignore its result gain nothing from calling it.
      return false;
    }

    /**
     * Fixed at false, so setAutoPlay(isCacheEnabled()) in onServiceConnected always passes false.
     */
    private static boolean isCacheEnabled()
    {
      return false;
    }

    private static boolean isSeekBarUpdateNeeded()
    {
      // Fixed at true.
      return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
      return true;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is true and the
     * ringtone flow goes straight to the storage permission.
     */
    private boolean canWriteSettings()
    {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= 23)
      {
        result = Settings.System.canWrite(this);
      }
      return result;
    }

    @Override
    protected boolean isParentReachable()
    {
      return activityHelper.isReachable(this, "material");
    }

    private boolean hasNewLastBadHtml(String uri)
    {
      // A null uri is never "new", so a live stream without a uri shows empty info at once instead
      // of fetching.
      boolean isNew = (uri != null) && !uri.equals(lastBadHtml);
      return isNew;
    }

    /**
     * Asks the playlist manager service to read the saved JSON copy. maxAge is ONE_DAY_MILLISECS
     * on a normal start and 0 while a track-info dialog is being restored. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
      Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.action.LOAD", null, this, Audio221645_PlaylistManager.class);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221645_playlist.json");
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
    }

    private void savePlaylist()
    {
      Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.action.SAVE", null, this, Audio221645_PlaylistManager.class);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221645_playlist.json");
      // The intent carries only the file name, so the list to save is handed over through the
      // manager's static setter before the service starts.
      Audio221645_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
    }

    /**
     * Second step of the ringtone, notification and alarm flow. It records the request, then
     * either shows a rationale dialog, asks the system for storage permission, or sets the sound
     * at once when permission is already held.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
          DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                // default falls through to the negative case, so any button other than positive
                // drops the pending request.
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
                case DialogInterface.BUTTON_POSITIVE:
                {
                  // pendingRequestCode is passed back as the request code, so
                  // onRequestPermissionsResult can pick the sound type from it.
                  ActivityCompat.requestPermissions(Audio221645.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                  break;
                }
              }
            }
          };
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          };
          showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
        }
        else
        {
          // Without a rationale, the system prompt is shown directly, and the answer lands in
          // onRequestPermissionsResult.
          ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
      }
      else
      {
        // Permission is already granted: the sound is set now and the pending fields are cleared.
        // A code other than the three request constants does nothing.
        switch (requestCode)
        {
          case REQUEST_RINGTONE:
          {
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
          }
          case REQUEST_NOTIFICATION:
          {
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
          }
          case REQUEST_ALARM:
          {
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
          }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    /**
     * First step of the sound flow on API 23 and later when the app cannot write system settings.
     * A positive answer opens the system screen, and onActivityResult continues with
     * requestStoragePermission if access was granted there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            default:
            case DialogInterface.BUTTON_NEGATIVE:
            {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
            case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package uri limits the system screen to this app's own write-settings switch.
              intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
              startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
              break;
            }
          }
        }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      };
      showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
      (new android.support.v7.app.c.a(this)).b(message).a((DialogInterface.OnClickListener)clickListener).b((DialogInterface.OnClickListener)clickListener).a((DialogInterface.OnCancelListener)cancelListener).b().show();
    }

    private void setTrackTitle(String text)
    {
      // statusText is updated even when the view is missing, so onSaveInstanceState and the
      // Stopped check in the receiver see the latest title.
      statusText = text;
      if (trackTitleView == null)
      {
        trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
        trackTitleView.setText(text);
      }
    }

    private void setTimeCurrent(String text)
    {
      // currentTimeView is looked up lazily and cached; onStop never clears it, unlike
      // trackTitleView and seekBar.
      if (currentTimeView == null)
      {
        currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
        currentTimeView.setText(text);
      }
    }

    private void setTimeTotal(String text)
    {
      // Looked up once and cached, like the other time label.
      if (totalTimeView == null)
      {
        totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
        totalTimeView.setText(text);
      }
    }

  /**
   * Polls the service position into the bar and label, then schedules itself again one second
   * later only while the service reports playing. Pausing or stopping therefore ends the loop
   * after its next run.
   */
  private Runnable seekProgressUpdater = new Runnable() {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int current = audioService.getPosition();
          // -1 means the service has no position yet, and the label shows 0:00.
          if (current != -1)
          {
            seekBar.setProgress(current);
            setTimeCurrent(TimeFormatter.format(current));
          }
          else
          {
            seekBar.setProgress(current);
            setTimeCurrent("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(seekProgressUpdater, 1000L);
          }
        }
        else
        {
          isDebugEnabled();
        }
      }
    }
  };

  // Toggles the current time text on each tick while paused
  private Runnable blinkUpdater = new Runnable() {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Each run flips the flag, so successive runs alternate the label between visible and
        // invisible.
        blinkVisible = !blinkVisible;
      }
    }
  };

  /**
   * Drives blinkUpdater: it is started when a paused player on this list is seen, and stopped on
   * every other state and in onStop.
   */
  private BlinkController blinkController = new BlinkController(blinkUpdater);

  /**
   * The adapter is created on the first call and only given the new list after that. Each call
   * also scrolls back to the saved LIST_INDEX and may start playback when pendingStartPlay is set.
   */
  private void updateAdapter()
  {
    if (recyclerView != null)
    {
      RecyclerView.Adapter<?> recyclerAdapter = recyclerView.getAdapter();
      if (recyclerAdapter == null)
      {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221645);
        recyclerView.setAdapter(adapter);
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerAdapter;
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        // The position saved by saveListPosition, or 0 when none was saved yet.
        int index = prefs.getInt(LIST_INDEX, 0);
        if (layoutManager != null)
        {
          layoutManager.scrollToPosition(index);
        }
      }
      if (pendingStartPlay && (playlist != null) && (audioService != null))
      {
        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Playback starts from track 0 only when the service is stopped, or paused on a different
        // list; a paused track of this list is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
        {
          playTrack(0);
        }
        pendingStartPlay = false;
      }
    }
  }

  /**
   * Moves the list cursor to trackIndex and asks the service to play it. The service gets this
   * list first, so the TRACK_INDEX extra refers to positions in this list. Nothing is sent when
   * the adapter has no item there or no service is bound.
   */
  private void playTrack(final int trackIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
    {
      // The item comes from the adapter rather than the playlist, so the row the user tapped is
      // the one checked.
      item = (AudioItem)adapter.getItem(trackIndex);
    }
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached view makes updateSeekBar refresh the title from the service's
        // now-playing text.
        trackTitleView = null;
        if (!serviceBound)
        {
          serviceBindRequested = true;
          // When not bound yet, the same play intent is used to bind, and onServiceConnected then
          // refreshes the seek bar.
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Rebuilds the list from the four resource arrays through the manager. An empty playlist
   * carrying the current modes and this class name is set as the manager's current list, the
   * manager fills and saves it, and replies with PLAYLIST_EXPANDED or ERROR. The refresh spinner
   * runs until then.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221645_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio221645/playlist_698220_495624_221645";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio221645_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221645_track_files);
    intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221645_track_titles);
    intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221645_track_descriptions);
    intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221645_track_types);
    intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221645_playlist.json");
    intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * If the refresh item exists, it is switched to its in-progress form now. Otherwise
   * startProgressWhenReady remembers the request, and onCreateOptionsMenu repeats the call once
   * the item is found.
   */
  private void showRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.g.b(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  /**
   * The pending flag is cleared even without a menu item, so a later menu creation does not start
   * a spinner for a finished expand.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.g.a(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Saves the top fully visible row, the list's player state and its current index in the
   * per-activity preferences; updateAdapter later scrolls back to that row.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // No row fully visible, for example on an empty list, gives -1, which is stored as 0.
      if (index == -1)
      {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(LIST_INDEX, index);
          if (playlist != null)
          {
            editor.putString(PLAYER_STATE, playlist.playerState.name());
            editor.putInt(LAST_TRACK_INDEX, playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when a service is bound, this screen has a list, and the service holds the same list
   * by isSameAs.
   */
  private boolean isPlayingThisPlaylist()
  {
      return ( (audioService != null) &&
               (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist() ) );
  }

  // Adopts the service's current track position into a newly loaded playlist and hands it to the service
  private void applyPlaylistSafe(Playlist newPlaylist)
  {
    // Does nothing without a service or a new list.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkConsistency();
        // The index is carried over only when the service list is not equal to the old playlist
        // field. Otherwise just the player state is copied.
        if (!servicePlaylist.isEqualTo((Object)playlist))
        {
          // A service playing an unrelated list is left untouched: the method returns before
          // setPlaylist.
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's stored index is trusted only when it points at the item actually
          // playing. Otherwise the playing item is searched for in the new list, first by item and
          // then by uri. Example: index 4 is playing and the reload inserted a track at the front,
          // so indexOf finds it at 5.
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // -1 or any out-of-range result leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, which rows and saveListPosition read.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Reads the stored mode, defaulting to SEQUENTIAL. valueOf throws on a stored name that matches
   * no constant. The fallbacks below run only when getSharedPreferences returns null, because
   * valueOf never returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      String state = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(state);
    }
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.shuffleMode;
      }
      else
      {
        if (audioService != null)
        {
          result = audioService.getShuffleMode();
        }
        else
        {
          result = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return result;
  }

  /**
   * Applies a shuffle mode to the local list, then to the service's list, then saves it and
   * optionally shows a toast. Switching to SHUFFLE reorders the local list right away.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (audioService != null)
    {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null)
    {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service list is reshuffled only when hasSameOrder reports a different order from the
        // local list, or when there is no local list.
        boolean playlistRefresh = (playlist != null) ? !serviceList.hasSameOrder(playlist) : true;
        if (playlistRefresh)
        {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    // The toolbar buttons pass a message, and the options-menu items pass null, which skips the
    // toast.
    if ((msg != null) && (msg.length() > 0))
    {
      showToast(msg);
    }
  }

  /**
   * SEQUENTIAL, and any mode without a case, resets the icon and tints it inactive. SHUFFLE only
   * changes the tint and keeps whatever drawable is set.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (mode)
      {
        default:
        case SEQUENTIAL:
        {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE:
        {
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Same lookup order as getShuffleMode, with OFF as the default and the last fallback.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      String state = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(state);
    }
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.repeatMode;
      }
      else
      {
        if (audioService != null)
        {
          result = audioService.getRepeatMode();
        }
        else
        {
          result = Playlist.RepeatMode.OFF;
        }
      }
    }
    return result;
  }

  /**
   * The service is updated before the local list, the indicator and the preferences, so an active
   * player follows the new mode at once.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0))
    {
      showToast(msg);
    }
  }

  /**
   * OFF and ONE_TRACK get their own icons. For ALL_TRACKS the second setColorFilter replaces the
   * first, so that icon ends up tinted with activeColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      switch (mode)
      {
        default:
        case OFF:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * The bar is looked up on every call and enabled only while the service plays this list. Once
   * the service is prepared, the bar gets the duration as its maximum and the position as
   * progress, both labels are filled, and polling starts while playing. A fresh seek listener is
   * attached each time.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ( (audioService != null) && isPlayingThisPlaylist() )
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int current = audioService.getPosition();
          // -1 from getPosition is shown as 0 and 0:00, just as -1 from getDuration is shown as
          // 0:00 total.
          if (current != -1)
          {
            seekBar.setProgress(current);
            setTimeCurrent(TimeFormatter.format(current));
          }
          else
          {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            String totalText = TimeFormatter.format(duration);
            setTimeTotal(totalText);
          }
          else
          {
            setTimeTotal("0:00");
          }
          if (audioService.isPlaying() )
          {
            seekBar.postDelayed(seekProgressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
              // Only user drags are forwarded, so the polling runnable's setProgress calls never
              // cause a seek. A drag while another list plays only moves the label.
              if ( fromUser && (audioService != null) )
              {
                if (isPlayingThisPlaylist())
                {
                  audioService.seekTo(progress);
                }
                setTimeCurrent(TimeFormatter.format(progress));
              }
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        };
        seekBar.setOnSeekBarChangeListener(listener);
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // The pause button appears only when the service is playing this very list; any other list
    // shows the play button.
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void showToast(String text)
  {
    // A single Toast is reused, so quick repeated toggles replace its text instead of stacking
    // several toasts.
    if ((text != null) && (text.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * color -1 means deriving activeColor from the toolbar theme's text colour. If that theme id is
   * 0, the previous activeColor is kept. inactiveColor defaults to activeColor and is then derived
   * from the same theme. Both are applied to every control found.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1)
    {
      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        android.content.res.Resources.Theme themeContext = ThemeUtils.obtainTheme(this, toolbarThemeId);
        activeColor = ThemeUtils.getTextColor(themeContext);
      }
    }
    else
    {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int altId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (altId != 0)
    {
      android.content.res.Resources.Theme altContext = ThemeUtils.obtainTheme(this, altId);
      inactiveColor = ThemeUtils.getInactiveColor(altContext, activeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(activeColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(activeColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat icons start inactive here; the update*Indicator methods tint them active
    // per mode.
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(activeColor);
    }
  }

  /**
   * Static and taking the owner, so CacheSyncTask can call it from its background thread. It is
   * false whenever the cache service is unbound or the uri is null or empty.
   */
  private static boolean isFileAvailable(Audio221645 owner, String fileUri)
  {
    return (owner.cacheService != null) &&
           (fileUri != null) && (fileUri.length() > 0) &&
           new File(owner.cacheService.getFilePath(fileUri)).exists();
  }

  /**
   * Maps the three RingtoneManager types to their display names and throws
   * IllegalArgumentException for any other value.
   */
  private String getSoundTypeName(int soundType)
  {
      String result;
      switch (soundType)
      {
        case RingtoneManager.TYPE_RINGTONE:
        {
          result = getString(R.string.ringtone);
          break;
        }
        case RingtoneManager.TYPE_NOTIFICATION:
        {
          result = getString(R.string.notification_sound);
          break;
        }
        case RingtoneManager.TYPE_ALARM:
        {
          result = getString(R.string.alarm_sound);
          break;
        }
        default:
        {
          throw new IllegalArgumentException("Invalid type: " + soundType);
        }
      }
      return result;
  }

  /**
   * Builds a share line from an item. Example: title "Psalm 23", album "Hymns", no artist, year
   * "1999" gives "Psalm 23 (Hymns, 1999)", followed by the uri when hasShareableUri. An untitled
   * item falls back to its uri with no details. The result is wrapped in the listening_to string.
   */
  private String formatTrackLabel(AudioItem item)
  {
      String label = (item != null) ? item.title : "";
      if ((label == null) || (label.length() <= 0))
      {
        // A null item or one with no title and no uri leaves the label empty.
        label = (item != null) ? item.uri : "";
        if ((label == null) || (label.length() <= 0))
        {
          label = "";
        }
      }
      else
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = ( (album != null) && (album.length() > 0) );
        boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
        boolean hasYear = ( (year != null) && (year.length() > 0) );
        if (hasAlbum || hasArtist || hasYear)
        {
          label += " (";
          if (hasAlbum)
          {
            label += album;
            if (hasArtist)
            {
              label += ", " + artist;
            }
            if (hasYear)
            {
              label += ", " + year;
            }
          }
          else
          {
            if (hasArtist)
            {
              label += artist;
              if (hasYear)
              {
                label += ", " + year;
              }
            }
            else
            {
              if (hasYear)
              {
                label += year;
              }
            }
          }
          label += ")";
        }
        // The uri is appended only for titled items, after a space.
        if (item.hasShareableUri())
        {
          if (label.length() > 0)
          {
            label += " ";
          }
          label += item.uri;
        }
      }
      String result = getString(R.string.listening_to, label);
      return result;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    int id = R.string.Audio221645_activity_title;
    String title = getString(id);
    return title;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * May be called from a fetch callback off the UI thread, so the dialog work is posted to
   * uiHandler. The task and pending item are cleared at once, so a second call cannot reuse them.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata info)
  {
    trackInfoTask = null;
    pendingInfoItem = null;
    if (uiHandler != null)
    {
      Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          // TrackMetadata.empty() is compared by reference; that value and null both mean "no
          // stream data".
          if ( (info != null) && (info != TrackMetadata.empty() ) )
          {
          String eol = System.getProperty("line.separator");
          if (info.getSongTitle().length() > 0)
          {
            // The stream's current song follows the item title after a blank line.
            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
          }
          else
          {
            trackInfoTitle = item.title;
          }
          // A non-zero status shows the online text; listener counts and bitrate follow, one line
          // each.
          trackInfoShoutcast = ( (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) );
          trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
          trackInfoShoutcast += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
          trackInfoShoutcast += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
          trackInfoShoutcast += eol + getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
          trackInfoTitle = item.title;
          trackInfoShoutcast = "";
          }
          // Artist, album and year are emptied so onPrepareDialog hides those sections for
          // streams.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          // A live stream that produced nothing is remembered, so reopening its info does not
          // fetch again.
          if ((info == null || info == TrackMetadata.empty()) && item.type.isLiveStream())
          {
            lastBadHtml = item.uri;
          }
        }
      };
      uiHandler.post(runnable);
    }
  }

  // --- Behavior methods ---

  @Override
  public void onClick(View view)
  {
    // Play, pause and stop go to the service by starting it with its action intents. Prev and next
    // move the service only when it holds this list, and otherwise just move the local cursor.
    if (view != null)
    {
      final int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The service takes this list first, then plays its current index, or 0 with no list.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
          intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          // With another list playing, the local cursor moves and rows redraw, but no playback
          // starts.
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter<?> recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null)
            {
              recyclerAdapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter<?> recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null)
            {
              recyclerAdapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        switch (repeatMode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
   * for ringtones only, a phone-capable device. Only then is SetRingtoneService started with the
   * item, the list folder and the sound type; each failed check shows its own toast.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (isExternalStorageMounted)
    {
      AudioItem audioItem = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
        {
          audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            String format = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
          }
          else
          {
            // Devices without telephony cannot take a ringtone, but notification and alarm sounds
            // are still allowed.
            if (!isCellularCapable() && (soundType == RingtoneManager.TYPE_RINGTONE) )
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
          }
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
    }
    else
    {
      String format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
      Toast.makeText(this, format, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a row no longer bound to data, are ignored.
    if (position >= 0)
    {
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Only entries for track info, ringtone, notification, alarm and share are added here. Each
    // uses the row position as its item id, which onContextItemSelected reads back.
    if (playlist != null)
    {
      if (playlist.isValidIndex(position))
      {
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
          menu.setHeaderTitle(item.title);
          menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone-capable device, matching the check in
        // setAsSound.
        if (ringtoneMenuEnabled && isCellularCapable())
        {
          menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
          menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
          menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
          menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the write-settings screen: if access is now granted and a request is still
    // pending, the flow goes on to the storage permission step. Otherwise the request is dropped.
    if (requestCode == WRITE_SETTINGS_REQUEST)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
        {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    boolean handled = false;
    // The item id is the list position set in onCreateItemContextMenu; -1 hands the item to the
    // superclass.
    int position = menuItem.getItemId();
    if (position != -1)
    {
      handled = true;
      switch (menuItem.getGroupId())
      {
        case CONTEXT_MENU_GROUP_RINGTONE:
        {
          if ( ringtoneMenuEnabled)
          {
            // Write-settings access comes first; only once it is held does the storage permission
            // step run.
            if (canWriteSettings())
            {
              requestStoragePermission(REQUEST_RINGTONE, position);
            }
            else
            {
              requestWriteSettingsPermission(REQUEST_RINGTONE, position);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_NOTIFICATION:
        {
          if (notificationMenuEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(REQUEST_NOTIFICATION, position);
            }
            else
            {
              requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_ALARM:
        {
          if (alarmMenuEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(REQUEST_ALARM, position);
            }
            else
            {
              requestWriteSettingsPermission(REQUEST_ALARM, position);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_SHARE:
        {
          if (shareMenuEnabled)
          {
            Intent intent = null;
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(position);
              if (item != null)
              {
                String shareText = formatTrackLabel(item);
                // An empty label is replaced by the app name, so the share text is never empty.
                if (shareText.length() == 0)
                {
                  String appName = ThemeUtils.getAppName(this, themeId);
                  shareText = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_TRACK_INFO:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              item.type.isLiveStream();
              // The item is only stored here. onPrepareDialog for GETTING_TRACK_INFO_DIALOG reads
              // it and starts the matching fetch.
              pendingInfoItem = item;
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              if (item.isDownloadable())
              {
                if (!item.type.isLiveStream())
                {
                  if (cacheService != null)
                  {
                    // This group passes true as the third argument, and the intent fallback
                    // carries AUTOPLAY true. DOWNLOAD_ONLY below passes false in both places. Live
                    // streams are never downloaded.
                    cacheService.download(item.uri, false, true);
                  }
                  else
                  {
                    // Without a bound cache service, the same request is sent as an intent to
                    // AudioCacheService.
                    Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                    startService(intent);
                  }
                  getAnalyticsEvent();
                  getActivityTitleForAnalytics();
                }
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_ONLY:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              if (item.isDownloadable())
              {
                if (!item.type.isLiveStream())
                {
                  if (cacheService != null)
                  {
                    cacheService.download(item.uri, false, false);
                  }
                  else
                  {
                    Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                    intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                    startService(intent);
                  }
                }
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_CACHE_CANCEL:
        {
          if (playlist != null)
          {
            if (cacheService != null)
            {
              AudioItem item = playlist.getItem(position);
              if (item != null)
              {
                cacheService.cancelDownload(item.uri);
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_RESUME:
        case CONTEXT_MENU_GROUP_PLAY:
        {
          // Resume and play share one path, which starts the row through the service.
          playTrack(position);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;
        }
        case CONTEXT_MENU_GROUP_PAUSE:
        {
          // Pause and stop act only when the service holds this list and the position is its current track.
          if ( (audioService != null) &&
               (playlist != null) &&
               ( playlist.isSameAs(audioService.getPlaylist() ) && playlist.isCurrentIndex(position) ) )
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case CONTEXT_MENU_GROUP_STOP:
        {
          if ( (audioService != null) &&
               (playlist != null) &&
               ( playlist.isSameAs(audioService.getPlaylist() ) && playlist.isCurrentIndex(position) ) )
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case CONTEXT_MENU_GROUP_RESET:
        {
          if (audioService != null)
          {
            if (playlist != null)
            {
              // For the track now playing from this list, the player seeks to 0 and the cached
              // resume position is reset. For any other row, only the cached position is reset,
              // which needs the cache service.
              boolean isCurrentTrack = ( playlist.isSameAs(audioService.getPlaylist() ) && playlist.isCurrentIndex(position) );
              boolean changed = false;
              if (isCurrentTrack)
              {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null)
                {
                  String uri = playlist.getItemUri(position);
                  cacheService.setItemPosition(uri, 0);
                }
                changed = true;
              }
              else
              {
                if (cacheService != null)
                {
                  String uri = playlist.getItemUri(position);
                  cacheService.setItemPosition(uri, 0);
                  changed = true;
                }
              }
              if (changed)
              {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_DELETE:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              if (cacheService != null)
              {
                // Deletion goes to the bound cache service when present, or as a DELETE intent
                // otherwise.
                cacheService.deleteItem(item.uri);
              }
              else
              {
                Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        default:
        {
          handled = super.onContextItemSelected(menuItem);
          break;
        }
      }
    }
    else
    {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  @Override
  protected void onDestroy()
  {
    // A running info fetch is cancelled, and the service reference is dropped so that late
    // callbacks find no service.
    super.onDestroy();
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio221645_activity_title);
    // The player controls come from this stub; the button lookups below run after it is inflated.
    ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    if (controls != null)
    {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(View.NO_ID);
      View inflatedControls = controls.inflate();
      if (inflatedControls == null)
      {
        controls.setVisibility(View.GONE);
      }
    }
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
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeId == -1)
    {
      themeId = ThemeUtils.resolve(this);
    }
    // Restored values bring back the dialog text, the spinner flags and the title. trackInfoActive
    // covers both an open dialog and a fetch that was in progress.
    boolean trackInfoActive = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoActive = showingTrackInfo || (pendingInfoItem != null);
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    pendingStartPlay = false;
    // When the manager is not already loading or expanding, an expandable list is loaded from its
    // saved copy, and any other list is built right here from the four resource arrays.
    if (!Audio221645_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio221645_track_types, R.array.Audio221645_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // The max age is 0 instead of one day whenever track info was showing or being fetched
        // before recreation.
        long maxAge = ( (!showingTrackInfo && !trackInfoActive) ? ONE_DAY_MILLISECS : 0 );
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio221645/playlist_698220_495624_221645";
        // A non-expandable list is built synchronously from the resource arrays and shown at once.
        builder = builder.addTracks(this, R.array.Audio221645_track_files, R.array.Audio221645_track_titles, R.array.Audio221645_track_descriptions, R.array.Audio221645_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        updateAdapter();
      }
    }
    else
    {
      // The manager is busy, so its result will come through the receiver registered in onStart.
      // Only a fresh start recomputes the expandable flag, and an expand in progress shows the
      // spinner.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio221645_track_types, R.array.Audio221645_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio221645_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
    // -1 derives the control colours from the toolbar theme until onToolbarSwatchReady supplies a
    // colour.
    applyToolbarColor(-1);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists refresh here: an EXPANDED status rebuilds from resources, and SAVED
    // loads the saved copy with a one-day max age. Any other status does nothing.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio221645_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(ONE_DAY_MILLISECS);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // The pending item is stored only when a fetch was in progress; onCreate restores it so the
    // progress dialog can fetch again.
    if (pendingInfoItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          // The scroll offset is read from the live dialog view so onPrepareDialog can scroll back
          // to it after recreation.
          trackInfoScrollY = scrollView.getScrollY();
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerType(this);
    // Both flags are checked, so a bind still waiting for its connection is not requested twice.
    if (!serviceBound)
    {
      if (!serviceBindRequested)
      {
        serviceBindRequested = true;
        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      cacheBound = true;
    }
    // Receivers are null after onStop, so each onStart registers exactly one of each.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
      filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
      filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
      filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Runs before the binding completes, so it usually disables the bar. onServiceConnected calls
    // it again once the service is connected.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved on every stop unless the manager is already saving or expanding.
    if (playlistExpandable)
    {
      if (!Audio221645_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    // Unbinding here means a later onStart binds again and receives a fresh onServiceConnected.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // Blinking stops with the screen and the time is left visible; onServiceConnected starts it
    // again after the next onStart rebinds while paused.
    if (blinkController != null)
    {
      blinkController.stop();
    }
    if (currentTimeView != null)
    {
      currentTimeView.setVisibility(View.VISIBLE);
    }
    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next lookups find them again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The grant for each sound type sets the sound for pendingTrackIndex. A denial, an empty
    // result or any other code ends with the pending fields cleared below.
    switch (requestCode)
    {
      case REQUEST_RINGTONE:
      {
        if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_NOTIFICATION:
      {
        if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_ALARM:
      {
        if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    Object instance = super.onRetainCustomNonConfigurationInstance();
    return instance;
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      // The track-info layout is inflated into trackInfoView, which onPrepareDialog fills and
      // onSaveInstanceState reads the scroll offset from. OK and cancel both clear
      // showingTrackInfo, so a recreated screen does not show the dialog again.
      case TRACK_INFO_DIALOG:
      {
          LayoutInflater inflater = LayoutInflater.from(this);
          int resourceId = R.layout.audio_track_info;
          trackInfoView = inflater.inflate(resourceId, null);
          android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this).a().a(trackInfoView);
          DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          };
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          };
          dialog = builder.a((DialogInterface.OnClickListener)okListener).a((DialogInterface.OnCancelListener)cancelListener).b();
      } break;
      case GETTING_TRACK_INFO_DIALOG:
      {
        ProgressDialog gettingInfoDialog = new ProgressDialog(this);
        dialog = gettingInfoDialog;
        gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
        gettingInfoDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and forgets the item, so no info dialog
        // follows.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingInfoItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        };
        gettingInfoDialog.setOnCancelListener(cancelListener);
        break;
      }
      default:
      {
          dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case TRACK_INFO_DIALOG:
      {
        // Each section is filled in the same way: a non-empty value shows its heading, rule and
        // text, and an empty or null value hides all three.
        if (showingTrackInfo && (trackInfoView != null) )
        {
          TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (trackTitleView != null)
          {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            {
              trackTitleView.setText(trackInfoTitle);
            }
            else
            {
              trackTitleView.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (artistHeadingView != null)
            {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistRuleView != null)
            {
              artistRuleView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null)
            {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeadingView != null)
            {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistRuleView != null)
            {
              artistRuleView.setVisibility(View.GONE);
            }
            if (artistTextView != null)
            {
              artistTextView.setVisibility(View.GONE);
            }
          }
          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumRuleView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (albumHeadingView != null)
            {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumRuleView != null)
            {
              albumRuleView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null)
            {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeadingView != null)
            {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumRuleView != null)
            {
              albumRuleView.setVisibility(View.GONE);
            }
            if (albumTextView != null)
            {
              albumTextView.setVisibility(View.GONE);
            }
          }
          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearRuleView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (yearHeadingView != null)
            {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearRuleView != null)
            {
              yearRuleView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null)
            {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeadingView != null)
            {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearRuleView != null)
            {
              yearRuleView.setVisibility(View.GONE);
            }
            if (yearTextView != null)
            {
              yearTextView.setVisibility(View.GONE);
            }
          }
          View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View scRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView scTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (scHeadingView != null)
            {
              scHeadingView.setVisibility(View.VISIBLE);
            }
            if (scRuleView != null)
            {
              scRuleView.setVisibility(View.VISIBLE);
            }
            if (scTextView != null)
            {
              scTextView.setText(trackInfoShoutcast);
              scTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (scHeadingView != null)
            {
              scHeadingView.setVisibility(View.GONE);
            }
            if (scRuleView != null)
            {
              scRuleView.setVisibility(View.GONE);
            }
            if (scTextView != null)
            {
              scTextView.setVisibility(View.GONE);
            }
          }
          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTitleView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
              if (descriptionHeadingView != null)
              {
                descriptionHeadingView.setVisibility(View.VISIBLE);
              }
              if (descriptionRuleView != null)
              {
                descriptionRuleView.setVisibility(View.VISIBLE);
              }
              if (descriptionTitleView != null)
              {
                descriptionTitleView.setText(trackInfoDescription);
                descriptionTitleView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                  // The scroll is posted so it runs after the text has been laid out, and the
                  // saved offset has room to apply.
                  scrollView.post(new Runnable() {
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
            if (descriptionHeadingView != null)
            {
                descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionRuleView != null)
            {
                descriptionRuleView.setVisibility(View.GONE);
            }
            if (descriptionTitleView != null)
            {
                descriptionTitleView.setVisibility(View.GONE);
            }
          }
        }
      } break;
      case GETTING_TRACK_INFO_DIALOG:
      {
        // Starts the fetch that fits the item: stream metadata for a live stream whose uri is not
        // the last failed one, tag reading from an asset or from a file for everything else. Every
        // path ends in the info dialog or in removing the spinner.
        final AudioItem item = pendingInfoItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            if (hasNewLastBadHtml(item.uri))
            {
              pendingInfoItem = item;
              TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(TrackMetadata metadata)
                {
                  showTrackInfo(item, metadata);
                }
              };
              MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[] { item.uri });
            }
            else
            {
              showTrackInfo(item, TrackMetadata.empty());
            }
          }
          else
          {
            pendingInfoItem = item;
            TrackInfoListener callback = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo info)
              {
                trackInfoTask = null;
                pendingInfoItem = null;
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                // The title comes from the playlist item; the tags carry none.
                trackInfoTitle = item.title;
                trackInfoAlbum = (info != null) ? info.album : null;
                trackInfoArtist = (info != null) ? info.artist : null;
                trackInfoYear = (info != null) ? info.year : null;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
              }
            };
            if (item.isAsset())
            {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
              trackInfoTask = assetTask;
              try
              {
                String uri = item.uri;
                String assetPath = uri;
                String folderPath = playlist != null ? playlist.folder : null;
                if ( (folderPath != null) && !"".equals(folderPath) )
                {
                  // Assets live under the playlist folder when it is set; otherwise the uri is
                  // used as the asset path.
                  assetPath = folderPath + "/" + uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                assetTask.execute(new AssetFileDescriptor[] { afd });
              }
              catch (IOException e)
              {
                // An asset that cannot be opened still gets a dialog showing its title and
                // description, through showTrackInfo with empty metadata.
                e.printStackTrace();
                trackInfoTask = null;
                pendingInfoItem = null;
                if (uiHandler != null)
                {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                      showTrackInfo(item, TrackMetadata.empty());
                    }
                  });
                }
              }
            }
            else
            {
              FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
              trackInfoTask = fileTask;
              fileTask.execute(new String[] { item.uri });
            }
          }
        }
        else
        {
          // No pending item, for example after a cancel, means nothing to fetch, so the spinner is
          // removed in a posted runnable once this method has returned.
          if (uiHandler != null)
          {
            uiHandler.post(new Runnable() {
              @Override
              public void run()
              {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
              }
            });
          }
        }
      } break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    boolean handled = true;
    int resourceId = R.menu.audio_list_options_menu;
    inflater.inflate(resourceId, menu);
    if (shareOptionVisible)
    {
      // The share item is forced into the toolbar with its icon.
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
    // The refresh item is kept only for expandable lists, and a spinner requested before the menu
    // existed starts now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    handled = super.onCreateOptionsMenu(inflater, menu, false);
    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean handled = true;
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null)
    {
      SubMenu sub = modeItem.getSubMenu();
      if (sub != null)
      {
        // The submenus are checked from the stored modes: SHUFFLE checks "on" and SEQUENTIAL
        // checks "off". Repeat starts at "off" and switches to single or all.
        int id = R.id.shuffle_mode_on;
        Playlist.ShuffleMode mode = getShuffleMode();
        switch (mode)
        {
          case SEQUENTIAL:
          {
            id = R.id.shuffle_mode_off;
            break;
          }
        }
        MenuItem item = sub.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu sub = repeatItem.getSubMenu();
      if (sub != null)
      {
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case ONE_TRACK:
          {
            id = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            id = R.id.repeat_mode_all;
            break;
          }
        }
        MenuItem item = sub.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    handled = super.onPrepareOptionsMenu(menu);
    return handled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    boolean superHandled = false;
    switch (item.getItemId())
    {
    case R.id.share:
      {
        // The share text prefers the prepared service's now-playing title plus a shareable uri,
        // then the local current item's label, and finally the app name.
        String shareText = "";
        if ( (audioService != null) && audioService.isPrepared() )
        {
          String title = audioService.getNowPlayingText();
          if ( (title != null) && (title.length() > 0) )
          {
            if (!title.equals(getString(R.string.no_track)))
            {
              shareText = getString(R.string.listening_to, title);
            }
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null)
          {
            if (item2.hasShareableUri())
            {
              if (shareText.length() > 0)
              {
                shareText += " ";
              }
              shareText += item2.uri;
            }
          }
        }
        else
        {
          if ( (playlist != null) &&
               (playlist.getCurrentIndex() != -1) )
          {
            AudioItem item2 = playlist.getCurrentItem();
            shareText = formatTrackLabel(item2);
          }
        }
        if (shareText.length() == 0)
        {
          String appName = ThemeUtils.getAppName(this, themeId);
          shareText = getString(R.string.listening_to, appName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        break;
      }
    case R.id.stop:
      {
        if ( (audioService != null) )
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
    case R.id.refresh:
      {
        // The list position is saved before the rebuild, so updateAdapter can scroll back to it
        // afterwards.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      }
    case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        // Shuffle choices report unhandled on purpose, so the superclass also receives the item.
        handled = false;
        break;
      }
    case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
    case R.id.repeat_mode_off:
      {
        // Repeat choices need a playlist; without one they are passed on to the superclass.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }
        break;
      }
    case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }
        break;
      }
    case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }
        break;
      }
    case R.id.goto_current_track:
      {
        if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          // Scrolls to the current track, or shows a toast when the list has none.
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      }
    default:
      {
        handled = false;
        break;
      }
    }
    // Only unhandled items reach the superclass; the result is true if either side handled it.
    if (!handled)
    {
      superHandled = super.onOptionsItemSelected(item);
    }
    return handled || superHandled;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving on every pause keeps the scroll position even when the screen is only partly hidden.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
  {
    // A swatch of -1 leaves the controls background alone; the toolbar colour is applied either
    // way, with -1 meaning theme-derived.
    if (swatchColor != -1)
    {
      Audio221645.this.swatchColor = swatchColor;
      LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsView != null)
      {
        controlsView.setBackgroundColor(Audio221645.this.swatchColor);
      }
    }
    applyToolbarColor(toolbarColor);
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName arg0, IBinder binder)
    {
      // The binder exposes the service through serviceRef. After connecting, the seek bar, blink,
      // playlist hand-over and mode indicators are all brought up to date.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      isDebugEnabled();
      // A track of this list paused while the screen was away makes the time label blink again.
      if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkController != null)
        {
          blinkController.start();
        }
      }

      if ( (playlist != null) && (audioService != null) )
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, takes this screen's list.
        if ( (servicePlaylist == null) ||
             (servicePlaylist.size() == 0) )
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(isCacheEnabled());
        }
        else
        {
          // When the service already holds the same list, the screen adopts the service's object,
          // so both share one instance and the adapter shows it. A service playing another list is
          // left alone.
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        isCacheEnabled();
        if (pendingStartPlay)
        {
          playTrack(0);
          pendingStartPlay = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName arg0, IBinder binder)
    {
      // Once connected, the cache loads this screen's cache file, and a CacheSyncTask reconciles
      // item states with the playlist in the background.
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.requestCacheLoad("Audio221645_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio221645.this;
      cacheSyncTask.execute();
      isCacheEnabled();
    }
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheLoader = null;
      isCacheEnabled();
    }
  };

  private boolean isCellularCapable()
  {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A device without a TelephonyManager counts as phone-capable; otherwise any phone type other
    // than NONE qualifies.
    return ( (telephony == null) ||
            (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) );
  }

  // Reconciles cache item states with the playlist and the current playback
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; the task reads this screen's playlist and services through it.
     */
    Audio221645 owner;

    /**
     * For each playlist item it clears a cached flag whose file cannot be used, resumes queued
     * downloads when auto-download is on, and sets the playing item's state from the service.
     * Without a service only the cached flags are checked. The returned Boolean says whether any
     * state changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      Playlist playlist = owner.playlist;
      AudioCacheService cacheService = owner.cacheService;
      AudioService audioService = owner.audioService;
      if (playlist != null && cacheService != null) {
        boolean deleteEnabled = CachePolicy.isStorageAvailable();
        boolean resumeEnabled = CachePolicy.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
          // When another list is playing, the current-item tests below all fail through
          // isCurrentlyPlaying, whatever matches returns.
          AudioItem currentItem = (isCurrentlyPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (cacheService.hasItem(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                // Example: an item marked cached whose file no longer exists, or any cached item
                // while isStorageAvailable is false, is marked uncached and counts as a change.
                if (cacheItem.cached && !(deleteEnabled && Audio221645.isFileAvailable(owner, uri))) {
                  cacheService.setItemCached(uri, false);
                  changed = true;
                }
                CacheItem.CacheState itemState = cacheItem.state;
                if (resumeEnabled && (itemState == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri, false, false);
                  }
                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                    && (!isCurrentlyPlaying || !isCurrentItem)) {
                  cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's state follows the service: streaming or playing while playing,
              // paused while paused. A stopped service leaves it unchanged.
              if (isCurrentlyPlaying && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (audioService.isPaused()) {
                  cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.hasItem(uri) && cacheService.getItem(uri).cached
                  && !(deleteEnabled && Audio221645.isFileAvailable(owner, uri))) {
                cacheService.setItemCached(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (owner.playlist != null) {
          AudioCacheService service = owner.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task, as happens in onStop, never redraws the list.
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter<?> recyclerAdapter = owner.recyclerView.getAdapter();
        if (recyclerAdapter != null) {
          recyclerAdapter.notifyDataSetChanged();
        }
      }
    }
  }

/**
 * Fills the info dialog from tag data for one item. The 3 and 2 passed to removeDialog and
 * showDialog are the values of GETTING_TRACK_INFO_DIALOG and TRACK_INFO_DIALOG. A null info gives
 * empty fields, which onPrepareDialog hides.
 */
final class TrackInfoCallback implements TrackInfoListener {
    
    private final Audio221645 audio;
    private final AudioItem item;
    
    TrackInfoCallback(Audio221645 audioService, AudioItem item) {
        this.audio = audioService;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateAdapter();
        audio.showingTrackInfo = true;
        audio.hideRefreshAction();
        audio.showDialog(2);
    }
    
}

/**
 * Removes the progress dialog (3 equals GETTING_TRACK_INFO_DIALOG) and reports that no info could
 * be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
    
    private final Audio221645 audio;
    
    TrackInfoErrorRunnable(Audio221645 audioService) {
        this.audio = audioService;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

/**
 * Shows the info dialog with only the item's title and description; artist, album, year and stream
 * text are emptied, so their sections are hidden.
 */
final class TrackInfoRunnable implements Runnable {
    
    private final Audio221645 audio;
    private final AudioItem item;
    
    TrackInfoRunnable(Audio221645 audioService, AudioItem item) {
        this.audio = audioService;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
}
}
