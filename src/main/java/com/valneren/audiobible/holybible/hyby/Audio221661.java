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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import com.valneren.audiobible.holybible.hyby.Playlist.AdvanceReason;
import com.valneren.audiobible.holybible.hyby.Playlist.PlaylistSource;
import com.valneren.audiobible.holybible.hyby.Playlist.RepeatMode;
import com.valneren.audiobible.holybible.hyby.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity that shows the tracks of a playlist.
 */
public class Audio221661
   extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   // Sound types, also used as permission request codes
   private static final int TYPE_RINGTONE = 1;
   private static final int TYPE_NOTIFICATION = 2;
   private static final int TYPE_ALARM = 3;

   // Dialog ids
   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * Dialog ids share numbers with the sound types but are a separate id space, used only with
    * showDialog, removeDialog and the dialog callbacks.
    */
   private static final int DIALOG_WAIT_TRACK_INFO = 3;

   private static boolean initialized = true;
   int themeColor = -1;
   private int toolbarColor;
   private String statusText;

   // Pending sound
   private int pendingSoundType = -1;
   private int pendingTrackIndex = -1;

   // Player type
   private PlayerType playerType = PlayerType.STREAM;

   // UI settings
   private int iconColor = 0xdfffffff;
   private int activeIconColor = 0xdfffffff;

   // Menu item settings
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;         // share menu item on context menu
   private boolean shareMenuEnabled = true;     // share toolbar menu button

   // Audio service
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean serviceBound = false;
   private boolean cacheBound;
   private boolean bindRequested = false;

   // Audio cache service
   private AudioCacheService audioCacheService;

   // Action broadcast receiver
   private SetRingtoneReceiver setRingtoneReceiver;

   // Playlist broadcast receiver
   private PlaylistManagerReceiver playlistManagerReceiver;
   private CacheStatusTask cacheStatusTask;

   // Views
   private View trackInfoView;

   // Track info dialog
   int trackInfoScrollY;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingTrackItem;
   TrackInfoTask trackInfoTask;
   volatile String lastBadHtml;

   // Runtime data
   private boolean playlistExpandable;
   private boolean needsRefresh;
   private boolean retainingInstance;

   /** A Recyclerview that shows this adapter's data */
   protected RecyclerView recyclerView;

   /** The layout manager for this adapter's view */
   protected LinearLayoutManager layoutManager;

   // Action menu item
   private MenuItem refreshMenuItem;
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;

   // Dialog state
   boolean showingTrackInfo;

   // Playlist data
   private Playlist playlist;
   private CacheLoader pendingLoad;

   // Button data
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   private Toast toast = null;

   // Whether the blinking time text is shown on the next blink
   private boolean blinkVisible = false;

   private final Handler handler = new Handler();

   /**
    * Get the name of this activity as it's used in analytics logging
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio221661_activity_title);
   }

   /**
    * Get the type of asset for analytics logging
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Get the array of parent activities for this activity
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Whether the navigation helper has a reachable parent
    */
   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected void onToolbarSwatchReady(int darkVibrant, int darkMuted) {
      // 0xffffffff (-1) means no vibrant swatch, and the controls then keep their background.
      // darkMuted is passed on either way, and applyToolbarTheme treats the same value as "derive
      // from theme".
      if (darkVibrant != 0xffffffff) {
         this.toolbarColor = darkVibrant;
         // Set the controls color
         final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (linearLayout != null) {
            linearLayout.setBackgroundColor(toolbarColor);
         }
      }

      // Update the UI theme
      applyToolbarTheme(darkMuted);
   }

   /**
    * Get activity data for the title, etc. from the theme
    */
   private static ActivityHelper navigationHelper = new ActivityHelper();

   /**
    * Start the refresh button animation
    */
   void startRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.g.b(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else {
         // Defer start until click menu item is ready
         startProgressWhenReady = true;
      }
   }

   /**
    * Stop the refresh button animation
    */
   void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.g.a(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Called when very first creating the activity only
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {

      // Standard create
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio221661_activity_title);

      // Show controls
      final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID (-1) lets the inflated controls keep the id from their own layout.
         stub.setInflatedId(-1);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Set button listeners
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

      // Add shuffle/repeat controls
      button = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);

      if (button != null) {
         button.setOnClickListener(this);
      }

      // Create the recycler view and set its adapter
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Set the theme color if it is not defined yet
      if (themeColor == -1) {
         // -1 marks the theme color as not yet resolved.
         this.themeColor = ThemeUtils.resolve(this);
      }

      // Assume there were no dialogs
      boolean hasDialogs = false;

      // Copy values from the bundle
      if (savedInstanceState != null) {
         // Restored values take effect before the playlist branch below, which reads
         // showingTrackInfo and the pending item to choose the load age.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            hasDialogs = true;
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
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Clear the refresh flag
      needsRefresh = false;

      // See if a playlist already exists
      if (!Audio221661_PlaylistManager.isLoading(this)) {
         // Check if this playlist is expandable
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio221661_track_types, R.array.Audio221661_track_files);

         // Need to expand or load the playlist
         if (playlistExpandable) {
            // Show the refresh button since there's no playlist to play
            needRefreshAction = true;

            // Load the playlist
            loadPlaylist((showingTrackInfo || hasDialogs) ? 0 : DateUtils.DAY_IN_MILLIS);
         }
         else {
            // Create the playlist from the resource arrays
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            // This id must match the one in expandPlaylist, which builds the same playlist.
            playlistBuilder.id = "Audio221661/playlist_698220_495624_221661";
            Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
                    .addTracks(this, R.array.Audio221661_track_files, R.array.Audio221661_track_titles,
                            R.array.Audio221661_track_descriptions, R.array.Audio221661_track_types);
            resourceBuilder.source = PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();

            // Update the recycler view
            bindPlaylistAdapter();
         }
      }
      else {
         // Work out whether the refresh action is needed on a fresh start
         if (savedInstanceState == null) {
            // On a fresh start the refresh action depends only on whether the playlist is
            // expandable; after a restore the saved flags are kept.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio221661_track_types, R.array.Audio221661_track_files);
            needRefreshAction = playlistExpandable;
         }

         // See if playlist manager is busy
         if (Audio221661_PlaylistManager.isExpanding(this)) {
            // Show it is busy expanding the playlist
            startRefreshAnimation();
         }
      }

      // Allow volume buttons to adjust media volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Initialize the ad manager and load the content ad
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Save the initial orientation
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null) {
         lastRotation = display.getRotation();
      }

      // Update the UI theme
      applyToolbarTheme(-1);
   }

   private int lastRotation = -1;

   private static String getEventKey() {
      // This returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   ///// View.OnClickListener methods

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               // Each user command that starts or controls playback resets errorCount to 0 before
               // the command is sent.
               audioService.startIndex = 0;

               // Tell the service to start playing
               Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());

               // The track index falls back to 0 when there is no playlist. PLAYER_TYPE is always
               // 0 on this screen.
               startIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);

               startIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);

               startService(startIntent);

               getEventKey();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent activityIntent = new Intent(audioService.getPauseAction(), null, this,
                                                  audioService.getClass());

               startService(activityIntent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                              audioService.getClass());

               startService(stopIntent);
            }
         }
         else if (id == R.id.prev) {
            // When the service plays this playlist, the service does the skipping. Otherwise only
            // the local current index moves and the list is repainted, and no playback starts.
            if (isPlayingPlaylist()) {
               // Prev track command to service
               Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                              audioService.getClass());

               startService(prevIntent);
            }
            else if (playlist != null) {
               // Prev track
               playlist.previous();

               // Update list so UI can catch up
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               // Show error message
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
               // Next track command to service
               Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                              audioService.getClass());

               startService(nextIntent);
            }
            else if (playlist != null) {
               // Next track
               playlist.next(AdvanceReason.MANUAL);

               // Update list so UI can catch up
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               // Show error message
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Switch between shuffled and sequential playback modes
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Switch between repeat all, repeat one, repeat off
            RepeatMode repeatMode = getRepeatMode();
            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to
            // OFF.
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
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

   /**
    * Show or hide the play and pause buttons depending on what state the player is in
    */
   private void updatePlayPauseButtons(boolean playing) {
      // Show the pause button only while this playlist is playing
      boolean showPause = (playing && isPlayingPlaylist());

      // Exactly one of the two buttons is visible. Pause shows only while playing is true and the
      // service is playing this playlist.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }

      // Show or hide the pause button
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Handles the selected context menu item of a track
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      boolean result = true;
      // Each track's context menu entry is added with the track's list position as its item id and
      // the action as its group id (see populateContextMenu). So the id read here is a playlist
      // index and the group picks the action. An id of -1 is not a track and goes to the
      // superclass.
      int trackIndex = menuItem.getItemId();

      // In case the menu item is invalid
      if (trackIndex == -1) {
         result = super.onContextItemSelected(menuItem);
      }
      else {
         // Get the menu item group ID
         int groupId = menuItem.getGroupId();

         switch (groupId) {
            case 1: // Set ringtone
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(TYPE_RINGTONE, trackIndex);
                  }
                  else {
                     requestWriteSettingsPermission(TYPE_RINGTONE, trackIndex);
                  }
               }
               break;

            case 2: // Set notification sound
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(TYPE_NOTIFICATION, trackIndex);
                  }
                  else {
                     requestWriteSettingsPermission(TYPE_NOTIFICATION, trackIndex);
                  }
               }
               break;

            case 3: // Set alarm sound
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(TYPE_ALARM, trackIndex);
                  }
                  else {
                     requestWriteSettingsPermission(TYPE_ALARM, trackIndex);
                  }
               }
               break;

            case 4: // Share
               if (shareEnabled) {
                  Intent shareIntent = null;
                  String shareText = "";

                  // Build the share message text
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(trackIndex);

                     if (audioItem != null) {
                        shareText = describeTrack(audioItem);

                        if (shareText == null || shareText.length() == 0) {
                           shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));
                        }

                        // Share the current text
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     // Show error message
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  // Start the share activity
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;

            case 6: // Track info
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);

                  if (audioItem != null) {
                     audioItem.type.isLiveStream();

                     pendingTrackItem = audioItem;

                     // Show a progress dialog while the track info is fetched
                     showDialog(DIALOG_WAIT_TRACK_INFO);
                  }
               }
               break;

            case 11: // Download and play
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);

                  // Downloads are skipped for live streams and items that aren't downloadable. The
                  // fallback intent's AUTOPLAY extra matches the third download argument: true
                  // here, false for case 12.
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true);
                     }
                     else {
                        // Ask the cache service to download when it isn't bound
                        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);

                        startService(intent);
                     }

                     getEventKey();
                     getActivityTitleForAnalytics();
                  }
               }
               break;

            case 12: // Download without playing
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);

                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, false);
                     }
                     else {
                        // Ask the cache service to download when it isn't bound
                        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);

                        startService(intent);
                     }
                  }
               }
               break;

            case 13: // Cancel download
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);

                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;

            case 14: // View play
               // Both the play and the pause entries start the selected track.
               playTrack(trackIndex);

               getEventKey();
               getActivityTitleForAnalytics();
               break;

            case 15: // View pause
               playTrack(trackIndex);

               getEventKey();
               getActivityTitleForAnalytics();
               break;

            case 16: // Pause the selected track
               if (audioService != null && playlist != null) {
                  // See if the selected track is playing on the service
                  boolean trackIsPlaying = (isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex));

                  if (trackIsPlaying) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     // Tell the service to pause
                     Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                     this, audioService.getClass());

                     startService(pauseIntent);
                  }
               }
               break;

            case 17: // Stop the selected track
               if (audioService != null && playlist != null) {
                  // See if the selected track is playing on the service
                  boolean trackIsPlaying = (isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex));

                  if (trackIsPlaying) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     // Tell the service to stop
                     Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                    this, audioService.getClass());

                     startService(stopIntent);
                  }
               }
               break;

            case 18: // Restart from beginning
               // This local shadows the needsRefresh field. It only decides whether the list is
               // repainted below and never touches the field that bindPlaylistAdapter and
               // onServiceConnected read.
               boolean needsRefresh = false;

               if (audioService != null && playlist != null) {
                  // See if the selected track is playing on the service
                  boolean trackIsPlaying = (isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex));

                  if (trackIsPlaying) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     // Set the current position to the beginning
                     audioService.seekTo(0);

                     // Reset the position in the cache database
                     if (audioCacheService != null) {
                        // The stored position is reset to 0 whether or not the track is playing.
                        // Only a playing track is also seeked.
                        audioCacheService.setItemPosition(playlist.getItemUri(trackIndex), 0);
                     }
                     needsRefresh = true;
                  }
                  else if (audioCacheService != null) {
                     // Reset the position in the cache database
                     audioCacheService.setItemPosition(playlist.getItemUri(trackIndex), 0);
                     needsRefresh = true;
                  }
               }

               if (needsRefresh) {
                  // Repaint the list to show the new position
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               break;

            case 19: // Delete item from device
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);

                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                     }
                     else {
                        // Workaround when cache service isn't available
                        Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);

                        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                     }
                  }
               }
               break;

            default:
               result = super.onContextItemSelected(menuItem);
               break;
         }
      }

      return result;
   }

   /**
    * Asks the ringtone service to set the track as a ringtone, notification or alarm sound.
    *
    * @param trackIndex index of the track in the playlist to set
    */
   private void setAsSound(int trackIndex, int ringtoneType) {
      // ringtoneType is a RingtoneManager constant, not one of this class's TYPE_* codes. The two
      // sets differ: local TYPE_ALARM is 3, while RingtoneManager.TYPE_ALARM is 4. Callers must
      // map them, as setSoundWithPermission and onRequestPermissionsResult do. The checks run in
      // order: external storage mounted, playlist present, index valid, not a live stream,
      // telephony present for ringtones. Only an item passing all of them reaches the ringtone
      // service.
      String sdStatus = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
         if (playlist != null) {
            AudioItem track;

            if (playlist.isValidIndex(trackIndex)) {
               track = playlist.getItem(trackIndex);
            }
            else {
               track = null;
            }

            if (track != null) {
               if (track.type.isLiveStream()) {
                  Toast.makeText(this,
                                 getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                 Toast.LENGTH_LONG).show();
               }
               else {
                  if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                  }
                  else {
                     // Hand the track to the ringtone service
                     final Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", track);
                     intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
      }
   }

   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
      // phone. The ringtone entry and the ringtone check in setAsSound both depend on this.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Whether the audio service is playing this activity's playlist
    */
   private boolean isPlayingPlaylist() {
      // Playlists are compared with isSamePlaylist, not by reference, so a separate copy of the
      // same playlist still counts.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Returns the name of the sound type (ringtone, etc.) requested
    */
   private String getSoundTypeName(int ringtoneType) {
      String name;

      // Only RingtoneManager types are accepted. Passing a local TYPE_* code such as 3 throws
      // IllegalArgumentException.
      switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
   }

   private void expandPlaylist() {
      // Build and queue a service command
      Intent loadIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.action.EXPAND", null,
                                     getApplicationContext(), Audio221661_PlaylistManager.class);

      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

      // This id is the same string as in onCreate. The manager's playlist is replaced with a new
      // one carrying this id and the current modes before the EXPAND command is queued.
      playlistBuilder.id = "Audio221661/playlist_698220_495624_221661";
      playlistBuilder.source = PlaylistSource.AUTOMATIC;
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = getRepeatMode();
      playlistBuilder.ownerClassName = getClass().getName();

      Audio221661_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

      loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221661_track_files);
      loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221661_track_titles);
      loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221661_track_descriptions);
      loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221661_track_types);
      // The same file name is used by expand, load and save, so all three commands work on one
      // stored playlist.
      loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221661_playlist.json");
      loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(loadIntent);

      // Show the refresh action item
      startRefreshAnimation();
   }

   /**
    * Calls back to the Activity to define the context menu for the view item
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
      // An invalid position adds no entries at all. The ringtone entry also needs telephony, the
      // same rule setAsSound applies.
      if (playlist != null && playlist.isValidIndex(position)) {

         AudioItem audioItem = this.playlist.getItem(position);

         if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);

            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onItemClick(int trackIndex) {
      // Play the selected track
      if (trackIndex >= 0) {
         // Negative positions, such as -1 for no position, are ignored.
         playTrack(trackIndex);

         getEventKey();
         getActivityTitleForAnalytics();
      }
   }

   private void playTrack(int trackIndex) {
      if (playlist != null) {
         // The index is set even without a bound service, so a later play from the button starts
         // at this track.
         playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // Without an adapter, or for an index the adapter cannot resolve, nothing is played.
      AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

      if (audioItem != null) {
         if (audioService != null) {
            // Hand the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Tell the service to start playing
            Intent startIntent = new Intent(audioService.getPlayAction(),
                                            null, this, audioService.getClass());

            startIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);

            // Null to force refreshing the title text view
            trackTitleView = null;

            // Refresh the seek bar when the service is bound
            if (!serviceBound) {
               // The play intent doubles as the bind intent, and bindRequested keeps onStart from
               // binding a second time. playTrack also sets trackTitleView to null because
               // updateSeekBar sets the title only when that field is null.
               bindRequested = true;
               bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               // Refresh pause and seek bar
               updateSeekBar();
            }
         }
      }
   }

   ///// AppCompatActivity methods

   /**
    * Handles the Options menu
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      //Action share
      if (shareMenuEnabled) {
         MenuItem menuItem = menu.findItem(R.id.share);

         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      //Action refresh
      if (needRefreshAction) {
         // The refresh item is kept only when the refresh action is needed. A start requested
         // before the menu existed (startProgressWhenReady) is applied here.
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Finish creating the options menu here
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Loads the playlist for this activity from persistent storage unless it's older than the given age
    */
   private void loadPlaylist(long maxAgeMillis) {
      // Build and queue a service command
      Intent loadIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.action.LOAD", null,
                                     this, Audio221661_PlaylistManager.class);

      loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221661_playlist.json");
      loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Saves the playlist for the activity to persistent storage
    */
   private void savePlaylist() {
      // Build and queue a service command
      Intent saveIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.action.SAVE", null,
                                     this, Audio221661_PlaylistManager.class);

      // The manager's static playlist is replaced before SAVE is queued, so the command saves this
      // activity's playlist.
      saveIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221661_playlist.json");

      // Hand the playlist to the playlist manager
      Audio221661_PlaylistManager.setCurrentPlaylist(playlist);

      // Tell the Playlist manager to save the playlist
      this.startService(saveIntent);
   }

   /**
    * Shows the playlist in the recycler view and restores the scroll position
    */
   void bindPlaylistAdapter() {
      if (recyclerView != null) {
         // The adapter is created once. Later calls swap the playlist into the existing adapter.
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio221661));
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         // Restore the scrolled view position
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);

         if (preferences != null) {
            // listIndex is written by savePlaylistState and defaults to 0. These are the
            // activity's own preferences, not the shared mode file.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         if (needsRefresh && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // && binds tighter than || here: a stopped service always starts track 0, a paused
            // service does so only when it holds a different playlist, and a playing service is
            // left alone.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(0);
            }
            needsRefresh = false;
         }
      }
   }

   /**
    * Stops active asynchronous tasks
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();

      // Stop the track info fetch task
      if (trackInfoTask != null) {
         // cancel(true) may interrupt a running fetch. Its callback would otherwise reach
         // showTrackInfo for a destroyed activity.
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrackItem = null;

      // Don't unbind audio service -- may still play in the background
      audioService = null;
   }

   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         // One toast is reused, so quickly toggling modes replaces the text instead of queueing
         // several toasts.
         if (toast == null) {
            toast = Toast.makeText(Audio221661.this, "",
                    Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Sets the shuffle mode
    *
    * @param shuffleMode     The shuffle mode, either SHUFFLE or SEQUENTIAL.
    * @param messageFragment If non-empty, shown in a toast
    */
   private void setShuffleMode(ShuffleMode shuffleMode,
                               String messageFragment) {

      // Update the playlist
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      // Update the service's playlist as well
      Playlist tPlaylist = audioService != null ?
              audioService.getPlaylist() :
              null;

      if (tPlaylist != null) {
         tPlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Shuffle unless it already has the same tracks as this playlist
            if ((playlist != null) ? !tPlaylist.hasSameOrder(playlist) : true) {
               tPlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);

      // Update the setting
      SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);

      // Make sure prefs is non-null
      if (prefs != null) {
         // Update the shuffle mode
         SharedPreferences.Editor prefsEditor = prefs.edit();

         if (prefsEditor != null) {
            prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so a getShuffleMode call right after sees the new
            // value.
            prefsEditor.commit();
         }
      }

      // Show the message
      if (messageFragment != null && messageFragment.length() > 0) {
         showToast(messageFragment);
      }
   }

   /**
    * Sets the repeat mode
    *
    * @param repeatMode      The repeat mode, which may be OFF, ONE_TRACK, or ALL_TRACKS.
    * @param messageFragment If non-empty, shown in a toast
    */
   private void setRepeatMode(RepeatMode repeatMode, String messageFragment) {

      // Update the player
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      // Update the setting
      SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);

      // Make sure prefs is non-null
      if (prefs != null) {
         // Update the repeat mode
         SharedPreferences.Editor prefsEditor = prefs.edit();

         if (prefsEditor != null) {
            // The repeat mode shares the "AudioActivity" preference file with the shuffle mode,
            // under a separate key.
            prefsEditor.putString("REPEAT_MODE", repeatMode.name());
            prefsEditor.commit();
         }
      }

      // Show the message
      if (messageFragment != null && messageFragment.length() > 0) {
         showToast(messageFragment);
      }
   }

   /**
    * Gets the repeat mode from the preferences, the playlist or the service
    */
   private RepeatMode getRepeatMode() {
      RepeatMode repeatMode = null;

      SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);

      if (prefs != null) {
         String repeatModeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
         // valueOf throws IllegalArgumentException for a stored name that RepeatMode does not
         // define. A missing key already yields OFF, so the fallbacks below are reached only when
         // prefs is null.
         repeatMode = RepeatMode.valueOf(repeatModeString);
      }

      // Fall back to the playlist or the service if there is no preference
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Gets the ShuffleMode, either SHUFFLE or SEQUENTIAL.
    */
   private ShuffleMode getShuffleMode() {
      ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);

      if (prefs != null) {
         String shuffleModeString =
                 prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
         // Same rule as getRepeatMode: an unknown stored name throws, a missing key yields
         // SEQUENTIAL, and the fallbacks run only when prefs is null.
         shuffleMode = ShuffleMode.valueOf(shuffleModeString);
      }

      // Fall back to the playlist or the service if there is no preference
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Fills in the track info dialog, or starts fetching the track info for the progress dialog
    */
   @Override
   @SuppressWarnings("deprecation")
   protected void onPrepareDialog(int dialogId, Dialog dialog) {

      super.onPrepareDialog(dialogId, dialog);

      // This runs on every showDialog, not only the first. The track info dialog is filled from
      // the trackInfo* fields each time. For each field, the heading, the divider line and the
      // text are shown together when the value is non-empty and all hidden otherwise.
      if (dialogId == DIALOG_TRACK_INFO) {
         // Fill in the fetched track info
         if (showingTrackInfo && trackInfoView != null) {
            // Set the title
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleView != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleView.setText(trackInfoTitle);
               }
               else {
                  titleView.setText(getString(R.string.track_has_no_title));
               }
            }

            // Set the artist name
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.VISIBLE);
               }

               if (artistLineView != null) {
                  artistLineView.setVisibility(View.VISIBLE);
               }

               if (artistTextView != null) {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.GONE);
               }

               if (artistLineView != null) {
                  artistLineView.setVisibility(View.GONE);
               }

               if (artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            // Set the album name
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.VISIBLE);
               }

               if (albumLineView != null) {
                  albumLineView.setVisibility(View.VISIBLE);
               }

               if (albumTextView != null) {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.GONE);
               }

               if (albumLineView != null) {
                  albumLineView.setVisibility(View.GONE);
               }

               if (albumTextView != null) {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            // Set the year
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.VISIBLE);
               }

               if (yearLineView != null) {
                  yearLineView.setVisibility(View.VISIBLE);
               }

               if (yearTextView != null) {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.GONE);
               }

               if (yearLineView != null) {
                  yearLineView.setVisibility(View.GONE);
               }

               if (yearTextView != null) {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            // Set the Shoutcast data
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.VISIBLE);
               }

               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.VISIBLE);
               }

               if (shoutcastTextView != null) {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.GONE);
               }

               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.GONE);
               }

               if (shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            // Set the description text
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               }

               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.VISIBLE);
               }

               if (descriptionTextView != null) {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);

                  // Scroll to the saved y-position once the view has been sized
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           // View has been sized so it can be scrolled
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.GONE);
               }

               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.GONE);
               }

               if (descriptionTextView != null) {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      }
      else {
         if (dialogId == DIALOG_WAIT_TRACK_INFO) {
            // Get the track info in a background thread

            if (pendingTrackItem != null) {
               if (pendingTrackItem.type.isLiveStream()) {
                  // The metadata is from a streaming source
                  if (isNewHtml(pendingTrackItem.uri)) {
                     final AudioItem audioItem = pendingTrackItem;

                     // Fetch the metadata from the streaming source
                     MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackMetadata result) {
                           showTrackInfo(audioItem, result);
                        }
                     });
                     trackInfoTask = metadataFetchTask;

                     metadataFetchTask.execute(new String[]{audioItem.uri});
                  }
                  else {
                     // Don't fetch the metadata from a source that failed before
                     showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                  }
               }
               else {
                  final AudioItem audioItem = pendingTrackItem;

                  // Show track metadata from a local file
                  TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
                     public void onTrackInfo(TrackMetadata result) {
                        showTrackInfo(audioItem, result);
                     }
                  };

                  if (pendingTrackItem.isAsset()) {
                     // Fetches the metadata from an asset
                     AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callbacks);

                     // Show track metadata for an audio file from inside the APK
                     trackInfoTask = assetTrackInfoTask;

                     try {
                        // Open the asset's file descriptor
                        String dataSourceName = pendingTrackItem.uri;
                        // Assets live under the playlist folder when one is set. For example,
                        // folder "album" and uri "track.mp3" open "album/track.mp3"; with a null
                        // or empty folder the uri is used as is.
                        String albumName = playlist != null ? playlist.folder : null;

                        // Prepend the folder name to the data source
                        if (albumName != null && !"".equals(albumName)) {
                           dataSourceName = albumName + "/" + dataSourceName;
                        }

                        // openFd throws IOException when no asset has this path. The catch clears
                        // the task and pending item and closes the progress dialog.
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(dataSourceName)});
                     }
                     catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        // Removal is posted, so it runs on the main thread after the current
                        // showDialog call has returned.
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 // Close the progress dialog
                                 removeDialog(DIALOG_WAIT_TRACK_INFO);
                              }
                           } // run
                           ); // post
                        }
                     }
                  }
                  else {
                     // Local file
                     FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(callbacks);

                     // Show track metadata for an audio file from outside the APK
                     trackInfoTask = fileTrackInfoTask;

                     fileTrackInfoTask.execute(new String[]{pendingTrackItem.uri});
                  }
               }
            }
            else {
               // With no pending item, for example after a restore that saved none, the progress
               // dialog is closed again at once.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        // Close the progress dialog
                        removeDialog(DIALOG_WAIT_TRACK_INFO);
                     }
                  });
               }
            }
         }
      }
   }

   /**
    * creates dialog interfaces
    */
   @Override
   protected Dialog onCreateDialog(int dialogId) {

      Dialog confirmDialog;

      switch (dialogId) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // The track info dialog's button and cancel both clear showingTrackInfo, so it isn't
            // reopened after a restore.
            confirmDialog = new android.support.v7.app.c.a(this)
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

         case DIALOG_WAIT_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            confirmDialog = progressDialog;

            // Show the dialog with a progress spinner so the user knows something is happening
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling removes the dialog rather than dismissing it, so the next showDialog
            // builds a new one. Nothing happens if the task has already finished and trackInfoTask
            // is null.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancel the asynchronous task
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_WAIT_TRACK_INFO);
                  }
               }
            } // OnCancelListener()
            ); // setOnCancelListener
            break;

         default:
            confirmDialog = super.onCreateDialog(dialogId);
            break;
      }

      return confirmDialog;
   }

   /**
    * Handles option buttons
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled = false;

      switch (menuItem.getItemId()) {
         // Toolbar menu item
         case R.id.share:
            Intent shareIntent = null;
            String shareText = "";

            // Currently playing track
            if (audioService != null && audioService.isPrepared()) {
               // Share the current text
               String nowPlayingText = audioService.getNowPlayingText();

               // The no-track placeholder is never shared as a title.
               if (nowPlayingText != null && nowPlayingText.length() > 0
                       && !nowPlayingText.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, nowPlayingText);
               }

               AudioItem audioItem = audioService.getCurrentItem();

               // A shareable URI is appended after the text, with a space only when there is text
               // before it.
               if (audioItem != null && audioItem.hasShareableUri()) {
                  if (shareText.length() > 0) {
                     // Separate the original text from the link with a space
                     shareText += " ";
                  }

                  shareText += audioItem.uri;
               }
            }
            // Current track
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               shareText = describeTrack(playlist.getCurrentItem());
            }

            // Share the current text
            if (shareText == null || shareText.length() == 0) {
               shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));
            }

            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);
            handled = true;
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                              this, audioService.getClass());

               startService(stopIntent);
            }

            handled = true;
            break;

         case R.id.refresh:
            savePlaylistState();
            expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_off:
            // Repeat items are handled only with a playlist present; otherwise they fall through
            // to the superclass.
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentIndex() != -1) {
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

         default:
            // Option was not handled here so let the super class handle it
            break;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // This is the return from the system write-settings screen. resultCode is not consulted; the
      // permission is checked again. If granted, the pending sound request resumes, which may
      // still ask for storage permission. If not, the pending values are dropped.
      if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingSoundType != -1 && pendingTrackIndex != -1) {
               setSoundWithPermission(pendingSoundType, pendingTrackIndex);
            }
         }
         else {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults) {
      // The request code is the local sound type (1 to 3) that setSoundWithPermission passed. It
      // is mapped back to the matching RingtoneManager constant. The pending values are cleared
      // after every outcome, including denial and unknown codes.
      switch (requestCode) {
         case TYPE_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case TYPE_NOTIFICATION: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case TYPE_ALARM: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingSoundType = -1;
      pendingTrackIndex = -1;
   }

   private boolean canWriteSettings() {
      // Below API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check is
      // needed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      else {
         return true;
      }
   }

   private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
      // Save the pending values in case the app pauses when showing the dialog
      pendingSoundType = soundType;
      pendingTrackIndex = trackIndex;

      // Confirm the write action
      showConfirmDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               // OK button
               case DialogInterface.BUTTON_POSITIVE:
                  // Request the permission from the user
                  final String packageName = "com.valneren.audiobible.holybible.hyby";
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package name is written out in full. It must equal the app's package for
                  // the settings screen to open this app's entry.
                  intent.setData(Uri.parse("package:" + packageName));
                  startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                  break;

               // Cancel button
               default:
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, // OnClickListener
              new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                 }
              }); // OnCancelListener
   }

   /**
    * The write-settings request code is 50, outside the sound type codes 1 to 3 that
    * ActivityCompat.requestPermissions uses. So onActivityResult and onRequestPermissionsResult
    * can never confuse their requests.
    */
   private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

   private void showConfirmDialog(String message,
                        DialogInterface.OnClickListener onClickListener,
                        DialogInterface.OnCancelListener onCancelListener) {
      android.support.v7.app.c confirmDialog =
              new android.support.v7.app.c.a(this)
                      .b(message)
                      .a(onClickListener)
                      .b(onClickListener)
                      .a(onCancelListener)
                      .b();

      confirmDialog.show();
   }

   private void setSoundWithPermission(int soundType, int trackIndex) {
      // Save the pending values in case the app pauses while asking for permission
      pendingSoundType = soundType;
      pendingTrackIndex = trackIndex;

      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
         // Request the permission
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Confirm the write action
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                             // OK button
                             case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission again
                                ActivityCompat.requestPermissions(Audio221661.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                             // Cancel button
                             default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                          }
                       }
                    }, // OnClickListener
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                          pendingSoundType = -1;
                          pendingTrackIndex = -1;
                       }
                    }); // OnCancelListener
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            // The callback method gets the
            // result of the request.
         }
      }
      else {
         switch (soundType) {
            case TYPE_RINGTONE:
               setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case TYPE_NOTIFICATION:
               setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case TYPE_ALARM:
               setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
         // Once the sound has been handed on, the pending values are cleared. A later
         // onActivityResult will then not repeat the request.
         pendingSoundType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Prepares shuffle and repeat data for the options menu
    *
    * @param menu menu to prepare
    * @return true if the menu is prepared
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Set the selected shuffle mode
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null) {
         SubMenu submenu = shuffleMenu.getSubMenu();

         if (submenu != null) {
            // The checked submenu item follows the stored modes, so the menu agrees with the
            // indicator icons.
            int shuffleMenuId =
                    getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on;
            MenuItem menuItem = submenu.findItem(shuffleMenuId);

            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      // Set the selected repeat mode
      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null) {
         SubMenu submenu = repeatMenu.getSubMenu();

         if (submenu != null) {
            int menuId;
            RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
               case OFF:
                  menuId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  menuId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuId = R.id.repeat_mode_all;
                  break;
               default:
                  menuId = R.id.repeat_mode_off;
                  break;
            }

            MenuItem menuItem = submenu.findItem(menuId);

            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onBackPressed() {
      // Let the super class handle finishing the activity
      super.onBackPressed();
   }

   ///// AndromoActivity methods

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Loads the track metadata to the dialog in the main thread
    */
   void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
      // Clean up
      trackInfoTask = null;
      // The task and pending item are cleared on the caller's thread. All view and dialog work is
      // posted to the handler, which was created with the activity and so runs on the main thread.
      pendingTrackItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // Close the progress dialog
               removeDialog(DIALOG_WAIT_TRACK_INFO);

               // Process the metadata
               if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                  trackInfoTitle = audioItem.title;
                  trackInfoShoutcast = "";
               }
               else {
                  String crlf = System.getProperty("line.separator");

                  // The song title is added under the item title after a blank line. For example,
                  // item "Morning" and song "Song A" give "Morning", an empty line, then "Song A",
                  // using the platform line separator.
                  if (trackMetadata.getSongTitle().length() > 0) {
                     // Shoutcast title is not blank
                     trackInfoTitle = audioItem.title
                             + crlf + crlf + trackMetadata.getSongTitle();
                  }
                  else {
                     // Shoutcast title is blank
                     trackInfoTitle = audioItem.title;
                  }

                  // A streamStatus of 0 reads as offline and any other value as online. The five
                  // lines are joined with the same separator.
                  trackInfoShoutcast =
                          (trackMetadata.status != 0 ?
                                  getString(R.string.metadata_status_online) :
                                  getString(R.string.metadata_status_offline))
                                  + crlf
                                  +
                                  getString(R.string.metadata_current_listeners,
                                            trackMetadata.currentListeners,
                                            trackMetadata.uniqueListeners)
                                  + crlf
                                  +
                                  getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                                  + crlf
                                  +
                                  getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                                  + crlf
                                  +
                                  getString(R.string.metadata_bitrate, trackMetadata.bitrate)
                                  ;
               }

               // Artist, album and year are always cleared, so these sections stay hidden in the
               // dialog; only title, stream data and description are shown.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";

               // Use the track description
               trackInfoDescription = audioItem.description;

               // Reset the description scroll position to the top
               trackInfoScrollY = 0;

               // Show the dialog
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && audioItem.type.isLiveStream()) {
                  lastBadHtml = audioItem.uri;
               }
            }
         }
         );  // run
      }  // handler.post()
   }

   /**
    * Paints the current position of the playing track in the main thread
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {

         if (audioService != null) {
            if (seekBar != null) {
               // The position is read in the units getCurrentPosition returns, the same units
               // setMax receives from getDuration in updateSeekBar. The runnable reposts itself
               // every 1000 ms while the service is playing. The chain ends on the first run after
               // playback stops, and updateSeekBar starts it again.
               int remainingTime = audioService.getPosition();
               if (remainingTime != -1) {
                  seekBar.setProgress(remainingTime);
                  setCurrentTimeText(TimeFormatter.format(remainingTime));
               }
               else {
                  // Unknown
                  seekBar.setProgress(remainingTime);
                  setCurrentTimeText("0:00");
               }

               // Keep updating the progress bar while the service is playing
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Blinks the current time text while the player is paused
    */
   private BlinkController blinker = new BlinkController(new Runnable() {
      @Override
      public void run() {
         // The flag is flipped after it is applied, so a run with blinkVisible false hides the
         // time text and the next shows it.
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Class for interacting with the main interface of the service.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The service runs in this process, so the binder hands out the service object directly
         ServiceBinder binder = (ServiceBinder) service;

         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Update all buttons on the UI
         updateSeekBar();

         // Blink the time if the audioService is paused on this playlist
         if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }

         if (playlist != null && audioService != null) {
            // Check if the service is playing a new playlist
            Playlist tPlaylist = audioService.getPlaylist();

            // A service holding a non-empty copy of the same playlist wins. Its object replaces
            // the local one, so the activity and the service share one playlist and one current
            // index. An empty or missing service playlist is replaced by the local one instead.
            if (tPlaylist != null && tPlaylist.size() != 0) {
               if (playlist.isSameAs(tPlaylist)) {
                  // Use the service's copy of the same playlist
                  playlist = tPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  // Update the playlist (calls notifyDataSetChanged())
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(tPlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // needsRefresh is cleared right after use, so playTrack(0) runs once for each time the
            // flag is set, whether here or in bindPlaylistAdapter.
            if (needsRefresh) {
               // Start the first track when a new playlist has loaded
               playTrack(0);
               needsRefresh = false;
            }
         }

         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;

         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;

         // Load the cache data
         audioCacheService.loadCache("Audio221661_cache.dat");
         cacheStatusTask = new CacheStatusTask();
         cacheStatusTask.activity = Audio221661.this;
         cacheStatusTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         pendingLoad = null;
      }
   };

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
    * Hands a newly loaded playlist to the audio service, keeping its current track
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist oldPlaylist = audioService.getPlaylist();

         if (oldPlaylist != null) {
            Playlist.checkConsistency();

            // Check if the loaded playlist is different from the playlist on the audioService
            if (!oldPlaylist.isEqualTo(playlist)) {
               // A service playing some other playlist is left as it is. Returning here also skips
               // setPlaylist and the errorCount reset below.
               if (!oldPlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // Check the index in the new playlist before locating the old index
               int newPlaylistIndex = oldPlaylist.getCurrentIndex();

               if (newPlaylistIndex == -1 || !newPlaylist.isValidIndex(newPlaylistIndex) ||
                   !AudioItem.areSame(newPlaylist.getItem(newPlaylistIndex),
                                      audioService.getCurrentItem())) {
                  AudioItem audioItem = audioService.getCurrentItem();

                  if (audioItem != null) {
                     newPlaylistIndex = newPlaylist.indexOf(audioItem);
                     if (newPlaylistIndex == -1) {
                        newPlaylistIndex = newPlaylist.indexOfUri(audioItem.uri);
                     }
                  }
                  else {
                     newPlaylistIndex = -1;
                  }
               }

               // Keep the service's current track selected in the new playlist
               if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                  newPlaylist.setCurrentIndex(newPlaylistIndex);
               }
            }
            // The player state is copied even when the lists are equal, so the new playlist
            // reports the same playing or paused state as the service.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * This class receives playlist revision broadcasts from the Playlist Manager
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // audioServiceHasPlaylist must be worked out before the playlist field is replaced,
         // because it compares the service against the old playlist. A service holding no playlist
         // at all counts as having this one.
         if ("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Get whether the audio service has the same playlist as the playlist
            boolean audioServiceHasPlaylist =
                    (audioService != null && (audioService
                    .getPlaylist() == null || audioService.getPlaylist()
                    .isSameAs(playlist)));

            // Get the old playlist mode before updating the old playlist
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();

            // Replace the old playlist with the loaded playlist
            Playlist tPlaylist = Audio221661_PlaylistManager.getCurrentPlaylist();

            if (tPlaylist != null) {
               // The loaded playlist's own repeat and shuffle modes are overwritten with the
               // values read above. A reload therefore never changes the modes the user picked.
               playlist = tPlaylist;

               // Set the playlist to the old mode so it doesn't change
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               // Reload the list on the view
               bindPlaylistAdapter();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Save the playlist
               savePlaylist();

               // Hand the playlist to the audioService if it had the same one
               if (audioServiceHasPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               if (audioService != null && isPlayingPlaylist()) {
                  // Blink the time if the audioService is paused
                  if (audioService.getState() == PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Build the playlist instead
            expandPlaylist();
         }
         else if ("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Get whether the audio service has the same playlist as the playlist
            boolean audioServiceHasPlaylist =
                    (audioService != null && (audioService
                    .getPlaylist() == null || audioService.getPlaylist()
                    .isSameAs(playlist)));

            // Get the old playlist mode before updating the old playlist
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();

            // Update the playlist with the new tracks
            Playlist tPlaylist = Audio221661_PlaylistManager.getCurrentPlaylist();

            // Unlike the loaded path, no save is queued here. The expand request was sent with
            // SAVE_AFTER_EXPANDING set to true.
            if (tPlaylist != null) {
               // Replace the old playlist with the expanded playlist
               playlist = tPlaylist;

               // Set the playlist to the old mode so it doesn't change
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               // Reload the list on the view
               bindPlaylistAdapter();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Hand the playlist to the audioService if it had the same one
               if (audioServiceHasPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Hide the progress spin
            stopRefreshAnimation();
         }
         else if ("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Ignore
         }
         else if ("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString =
                    intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf throws for a status name PlaylistStatus does not define; a missing extra
               // is already skipped by the null check. Only ERROR_EXPANDING changes the UI.
               PlaylistStatus playlistStatus =
                       PlaylistStatus.valueOf(statusString);

               switch (playlistStatus) {
                  case ERROR_EXPANDING:
                     // Show an action view icon without an animation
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
    * This class receives broadcasts from the audio service
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();

         // Every broadcast is ignored unless the service's playlist is the same as this
         // activity's. Updates for another playlist never reach these views.
         if (isPlayingPlaylist()) {
            if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra(
                                    "com.valneren.audiobible.holybible.hyby.extra.STATE");

               intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);

               // valueOf throws for a state name PlaybackState does not define, and a missing
               // state extra makes it throw as well.
               PlaybackState playbackState = PlaybackState.valueOf(stateString);

               switch (playbackState) {
                  case Stopped:
                     if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }

                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);

                     // Stop blinking the time
                     if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     // Clear the track title unless it shows the no track text
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;

                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }

                     updatePlayPauseButtons(true);

                     // Stop blinking the time
                     if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     break;

                  case Paused:
                     updatePlayPauseButtons(false);

                     // Blink the time if the audioService is paused
                     if (blinker != null) {
                        blinker.start();
                     }
                     break;

                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);

                     // Stop blinking the time
                     if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;

                  default:
                     break;
               }

               // Update the progress on the views
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  int seekPosition = intent.getIntExtra(
                                    "com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
            }
            else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String trackName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");

               if (trackName == null || trackName.length() == 0) {
                  // Show the no track text
                  trackName = getString(R.string.no_track);
               }
               else {
                  // Clear the text while stopped unless it shows the no track text
                  if (audioService != null &&
                          audioService.getState() == PlaybackState.Stopped) {
                     if (statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                     }
                  }
               }

               // setTrackTitle also stores the text in statusText. The no-track comparisons above
               // read that field, and onSaveInstanceState saves it.
               setTrackTitle(trackName);
            }
            else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
               // Ignore
            }
            else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
               String errorText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
               if (errorText != null) {
                  setTrackTitle(errorText);
               }
            }
         }
      }
   }

   /**
    * This class receives broadcasts from the audio cache service
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   ///// Helper functions

   /**
    * An asynchronous task that brings the cache state of the playlist items up to date
    */
   final class CacheStatusTask extends AsyncTask {

      /**
       * activity is dereferenced without a null check from a background thread. It must be set
       * before execute is called.
       */
      Audio221661 activity;

      /**
       * Checks the cache state of every playlist item in a background thread
       */
      @Override
      protected Object doInBackground(Object[] unused) {

         boolean dataSetChanged = false;
         Playlist playlist = activity.playlist;
         AudioService audioService = activity.audioService;

         if (playlist != null && activity.audioCacheService != null) {
            // With caching turned off, fileExists is false for every item. Each pass then clears
            // every cached flag it finds.
            final boolean saveCachedAudio = CachePolicy.isStorageAvailable();
            final boolean downloadCached = CachePolicy.isAutoDownloadEnabled();
            boolean playlistInService;
            AudioItem audioItem = null;
            AudioItem audioServiceItem = null;

            if (audioService != null) {
               playlistInService = playlist.isSameAs(audioService.getPlaylist());

               // When the service plays another playlist, playlistInService is false. Every
               // PLAYING or STREAMING item in this list is then reset to STOPPED below, and no
               // item gets a live state.
               if (playlistInService) {
                  audioServiceItem = audioService.getCurrentItem();
               }
               else {
                  audioServiceItem = AudioItem.empty();
               }

               int size = playlist.size();

               // isCancelled is checked between items, so the cancel(true) in onStop ends the pass
               // early. Items already changed stay changed.
               for (int i = 0; i < size && !isCancelled(); i++) {
                  audioItem = playlist.getItem(i);

                  if (audioItem != null) {
                     String fromUri = audioItem.uri;
                     boolean isServiceItem = audioItem.matches(audioServiceItem);

                     if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                        // Check that a cached file still exists
                        if (cacheItem.cached) {
                           boolean fileExists = (saveCachedAudio && activity.audioCacheService != null &&
                                                 fromUri != null && fromUri.length() > 0 &&
                                                 new File(activity.audioCacheService.getFilePath(fromUri)).exists());

                           // Reset the cached flag if the file doesn't exist locally
                           if (!fileExists) {
                              activity.audioCacheService.setItemCached(fromUri, false);
                              dataSetChanged = true;
                           }
                        }

                        // Download the item if needed
                        CacheItem.CacheState itemState = cacheItem.state;

                        // Queued items are downloaded only with auto-download on, and never for
                        // live streams or items that are not downloadable. A PLAYING or STREAMING
                        // state survives only on the service's current item in this playlist; any
                        // other item in those states is set to STOPPED.
                        if (downloadCached && itemState == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isDownloadable()) {
                              // Queue this item for download unless it's a live stream
                              if (!audioItem.type.isLiveStream()) {
                                 activity.audioCacheService.download(
                                         audioItem.uri,
                                         false,
                                         false);
                              }
                           }
                        }
                         // Repair incorrect states
                         else if ((itemState == CacheItem.CacheState.PLAYING ||
                                 itemState == CacheItem.CacheState.STREAMING) &&
                                (!playlistInService || !isServiceItem)) {
                           // Set the state to stopped
                           activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                           dataSetChanged = true;
                        }
                     }
                     // The service's current item takes its state from the live player on every
                     // pass, even without a cache entry. A stopped player leaves the stored state
                     // unchanged.
                     if (playlistInService && isServiceItem) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                              dataSetChanged = true;
                           }
                           else {
                              activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                              dataSetChanged = true;
                           }
                        }
                        else if (audioService.isPaused()) {
                           activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                           dataSetChanged = true;
                        }
                        else {
                           // Ignore stopped state
                        }
                     }
                  }
               }
            }
            else {
               // Without a bound audio service, only the file existence check runs and play states
               // are not touched.
               int size = playlist.size();

               for (int i = 0; i < size && !isCancelled(); i++) {
                  audioItem = playlist.getItem(i);

                  if (audioItem != null) {
                     String fromUri = audioItem.uri;

                     if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                        // Check that a cached file still exists
                        if (cacheItem.cached) {
                           boolean fileExists = (saveCachedAudio && activity.audioCacheService != null &&
                                                 fromUri != null && fromUri.length() > 0 &&
                                                 new File(activity.audioCacheService.getFilePath(fromUri)).exists());
                           // Reset the cached flag if the file doesn't exist locally
                           if (!fileExists) {
                              activity.audioCacheService.setItemCached(fromUri, false);
                              dataSetChanged = true;
                           }
                        }
                     }
                  }
               }
            }
         }

         Boolean result = new Boolean(dataSetChanged);
         return result;
      }

      /**
       * Repaints the list in the UI thread if any item changed
       */
      @Override
      protected void onPostExecute(Object result) {
         Boolean resultWrapper = (Boolean) result;

         // doInBackground always returns a Boolean, so the cast holds. A cancelled task never
         // repaints the list.
         if (!isCancelled() && resultWrapper.booleanValue() && activity.recyclerView != null) {
            // Prompt the view to reflect the new status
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

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      // Always call the superclass so it can save the view hierarchy state
      super.onSaveInstanceState(savedInstanceState);

      // Save the item whose track info is being fetched
      if (pendingTrackItem != null) {
         // These keys must match the reads in onCreate, including the "LastBad7Html" spelling. A
         // renamed key silently restores null, false or 0.
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }

      // Save Shoutcast status
      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      // Save track metadata dialog scroll position if dialog is still showing
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
               // Get the vertical scroll position of the track info dialog
               trackInfoScrollY = scrollView.getScrollY();
               // The scroll position is saved only while the dialog is showing. onCreate reads it
               // with a default of 0.
               savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }

      // Save the currently active metadata
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      // Save the refresh action state
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // Save the currently displayed track status text
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // Always call the superclass so it can restore the view hierarchy
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // bindRequested stops a second bindService while the first connection is still pending;
      // playTrack sets it too.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;

         Intent startIntent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this,
                                         AudioService.class);

         startIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);

         // The service is only bound here. Start commands are sent separately by the play, pause,
         // stop and skip actions.
         bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Register the audio service receiver
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");

         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null) {
            this.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      // Register the ringtone service receiver
      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");

         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null) {
            this.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      // Register the playlist manager receiver
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_LOADED");

         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null) {
            this.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      updateSeekBar();
   }

   /**
    * Updates the current time, total time and progress bar for the currently playing track
    */
   private void updateSeekBar() {

      // The seek bar is looked up on every call, because onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null) {
         if (audioService != null && isPlayingPlaylist()) {
            // Let the user scroll and the audio service repaint the seek bar
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
               // Set the max value from track duration
               seekBar.setMax(audioService.getDuration());

               // Update track info
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               // Update the current position
               int remainingTime = audioService.getPosition();

               if (remainingTime != -1) {
                  seekBar.setProgress(remainingTime);
                  setCurrentTimeText(TimeFormatter.format(remainingTime));
               }
               else {
                  // Unknown
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               // Update the total time
               int duration = audioService.getDuration();

               if (duration != -1) {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               else {
                  setTotalTimeText("0:00");
               }

               // Keep updating the progress bar while the service is playing
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            // Seek when the user drags the seek bar
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                  // Only user drags act. The time text follows the drag even when the service is
                  // playing another playlist, but only this playlist's playback is seeked.
                  if (fromUser && audioService != null) {
                     // Check if the audio service is still playing this playlist
                     if (isPlayingPlaylist()) {
                        // Update the audio service
                        audioService.seekTo(seekPosition);
                     }
                     setCurrentTimeText(TimeFormatter.format(seekPosition));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            };

            // A new listener replaces the previous one on each call.
            seekBar.setOnSeekBarChangeListener(listener);

            // Update play and pause button states
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Update the shuffle indicator for the specified shuffle mode
    */
   private void updateShuffleIcon(ShuffleMode shuffleMode) {
      ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (image != null) {
         // shuffleMode must not be null; a switch on a null enum throws NullPointerException.
         // SHUFFLE keeps the current drawable and only changes its color.
         switch (shuffleMode) {
            case SEQUENTIAL:
               // Dimmed shuffle icon when shuffle is off
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               // Full color shuffle icon when shuffle is on
               image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               // Dimmed shuffle icon when shuffle is off
               image.setImageDrawable(getResources()
                                              .getDrawable(R.drawable.ic_shuffle_black_24dp));
               image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Update the repeat indicator for the specified repeat mode
    */
   private void updateRepeatIcon(RepeatMode repeatMode) {
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

      if (imageView != null) {
         switch (repeatMode) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Whether the URL differs from the last one whose metadata failed
    */
   private boolean isNewHtml(String trackInfoUrl) {
      // A null URL never counts as new, so no fetch starts for it.
      return trackInfoUrl != null && !trackInfoUrl.equals(lastBadHtml);
   }

   /**
    * Show the current track title in the title bar or a status message
    */
   private void setTrackTitle(String titleString) {
      statusText = titleString;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(titleString);
      }
   }

   /**
    * Form the description of a track that is used in share intents
    */
   private String describeTrack(AudioItem audioItem) {
      // Album, artist and year follow the title in parentheses, joined by ", ", and the URI is
      // added when shareable. For example, title "Intro", album "Live" and artist "Choir" give
      // "Intro (Live, Choir)". Without a title only the URI is used. The result is always wrapped
      // in the listening_to string.
      String trackDescription = "";

      if (audioItem != null) {
         trackDescription = audioItem.title;

         if (trackDescription != null && trackDescription.length() > 0) {
            // Add album, artist, and year if they are non-empty
            String albumName = audioItem.album;
            String artistName = audioItem.artist;
            String albumYear = audioItem.year;

            boolean hasAlbum = (albumName != null && albumName.length() > 0);
            boolean hasArtist = (artistName != null && artistName.length() > 0);
            boolean hasYear = (albumYear != null && albumYear.length() > 0);

            // Add the album, artist, or year if any are defined
            if (hasAlbum || hasArtist || hasYear) {
               trackDescription += " (";

               if (hasAlbum) {
                  trackDescription += albumName;

                  if (hasArtist) {
                     trackDescription += ", " + artistName;
                  }

                  if (hasYear) {
                     trackDescription += ", " + albumYear;
                  }
               }
               else if (hasArtist) {
                  trackDescription += artistName;

                  if (hasYear) {
                     trackDescription += ", " + albumYear;
                  }
               }
               else if (hasYear) {
                  trackDescription += albumYear;
               }

               trackDescription += ")";
            }

            if (audioItem.hasShareableUri()) {
               // If there was other text, separate this from the original text with a space
               if (trackDescription.length() > 0) {
                  trackDescription += " ";
               }

               trackDescription += audioItem.uri;
            }
         }
         else {
            // Use the track URL
            String trackUrl = audioItem.uri;

            if (trackUrl != null && trackUrl.length() > 0) {
               trackDescription = audioItem.uri;
            }
            else {
               trackDescription = "";
            }
         }
      }

      trackDescription = getString(R.string.listening_to, trackDescription);
      return trackDescription;
   }

   /**
    * Show the current track time in text on the user interface
    */
   private void setCurrentTimeText(String timeString) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(timeString);
      }
   }

   private void setTotalTimeText(String timeString) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(timeString);
      }
   }

   /**
    * Save UI and playlist settings in the current thread
    */
   private void savePlaylistState() {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
      // is stored as 0. bindPlaylistAdapter restores this listIndex.
      if (layoutManager != null) {
         // Get the list view index of the first visible list item
         int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

         // Show the first item if no item is completely visible
         if (itemPosition == -1) {
            itemPosition = 0;
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);

         if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
               // Save scrolled view position
               preferencesEditor.putInt("listIndex", itemPosition);
               if (playlist != null) {
                  preferencesEditor.putString("playerState", playlist.playerState.name());
                  preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               preferencesEditor.commit();
            }
         }
      }
   }

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable playlist is written out only if the manager reports it has not been saved
      // yet. A built-in resource playlist is never saved here.
      if (playlistExpandable && !Audio221661_PlaylistManager.isSaving(this)) {
            // Save the playlist
            savePlaylist();
         }

      // Stop checking the cache state
      if (cacheStatusTask != null) {
         cacheStatusTask.cancel(true);
         cacheStatusTask = null;
      }

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      // Unbind the service
      if (serviceBound || bindRequested) {
         // bindRequested is reset together with serviceBound, so the next onStart binds again.
         unbindService(playerConnection);

         serviceBound = false;
         bindRequested = false;
      }

      // Blinking stops with the screen and the time is left visible; onServiceConnected starts it
      // again after the next onStart rebinds while paused.
      if (blinker != null) {
         blinker.stop();
      }
      if (currentTimeView != null) {
         currentTimeView.setVisibility(View.VISIBLE);
      }

      // Unregister the audio service receiver
      if (audioServiceReceiver != null) {
         // Each receiver field is set to null after unregistering, because onStart registers only
         // when the field is null.
         this.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      // Unregister the ringtone service receiver
      if (setRingtoneReceiver != null) {
         this.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      // Unregister the playlist manager receiver
      if (playlistManagerReceiver != null) {
         this.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Clear visual references
      trackTitleView = null;
      // Views are looked up again after a restart. setTrackTitle re-finds the title view when it
      // is null, and updateSeekBar always re-finds the seek bar.
      seekBar = null;

      // Stop the refresh animation
      this.stopRefreshAnimation();
   }

   /**
    * Update the control colors after reading theme style information.
    */
   private void applyToolbarTheme(int iconColor) {
      // The int -1 is 0xffffffff, the "no color" value. onCreate passes -1 here, and
      // onToolbarSwatchReady passes the swatch value. If the toolbar theme cannot be resolved, the
      // field keeps its previous value; the default 0xdfffffff is white at alpha 223 of 255.
      if (iconColor == 0xffffffff) {
         // Color is not defined, so derive it from the toolbar theme
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            android.content.res.Resources.Theme backgroundColor = ThemeUtils.obtainTheme(this, toolbarTheme);
            this.iconColor = ThemeUtils.getTextColor(backgroundColor);
         }
      }
      else {
         this.iconColor = iconColor;
      }

      // Set the default color before determining the theme
      activeIconColor = this.iconColor;

      // Blend the icon color with the toolbar background
      final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
         final android.content.res.Resources.Theme backgroundColor = ThemeUtils.obtainTheme(this, toolbarTheme);

         // activeIconColor is the icon color blended with the toolbar background. Shuffle and
         // repeat indicators use it, while play, pause, skip and time text use the full iconColor.
         activeIconColor = ThemeUtils.getInactiveColor(backgroundColor, this.iconColor);
      }

      ImageView image;

      // Play
      image = (ImageView) findViewById(R.id.play);

      if (image != null) {
         image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      // Pause
      image = (ImageView) findViewById(R.id.pause);

      if (image != null) {
         image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      // Title text
      TextView textView;

      textView = (TextView) findViewById(R.id.track_title);

      if (textView != null) {
         textView.setTextColor(this.iconColor);
      }

      // Time
      textView = (TextView) findViewById(R.id.time_current);

      if (textView != null) {
         textView.setTextColor(this.iconColor);
      }

      // Previous
      image = (ImageView) findViewById(R.id.prev);

      if (image != null) {
         image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      // Next
      image = (ImageView) findViewById(R.id.next);

      if (image != null) {
         image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle
      image = (ImageView) findViewById(R.id.indicator_shuffle);

      if (image != null) {
         image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      // Repeat
      image = (ImageView) findViewById(R.id.indicator_repeat);

      if (image != null) {
         image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      // Total
      textView = (TextView) findViewById(R.id.time_total);

      if (textView != null) {
         textView.setTextColor(this.iconColor);
      }
   }

   /**
    * Marks that the instance is being retained across a configuration change
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Called when the activity is about to become visible again
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      // Reload the playlist if it can be expanded
      if (playlistExpandable) {
         AdManager.refresh();

         // See if the playlist has been expanded or saved
         PlaylistStatus playlistStatus = Audio221661_PlaylistManager.getStatus(this);

         // EXPANDED expands again from the resources. SAVED loads the stored file, up to one day
         // old.
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Save UI and playlist state
      savePlaylistState();

      retainingInstance = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }
}
