/*
 * Runs a screen that lists a playlist of audio tracks and plays them through a bound AudioService,
 * with a bottom bar of play, pause, previous, next, shuffle and repeat controls, a seek bar and
 * time labels. The playlist is either built locally from resource arrays or, when expandable,
 * loaded from a cache file or expanded by Audio221690_PlaylistManager, which answers through
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes all of them, so service references and receivers
 * are live only between those two calls. Context menu actions can set a track as ringtone,
 * notification or alarm sound through SetRingtoneService after permission steps, share it, manage
 * its download, or show an info dialog filled by a background metadata task. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local and the service playlist.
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

public class Audio221690
   extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Used as the analytics activity type, and lowercased by getEventName to form "audio_event".
    */
   private static final String ActivityType = "Audio";
   /**
    * The one cache file name handed to Audio221690_PlaylistManager for LOAD, EXPAND and SAVE, so
    * all three requests read and write the same stored playlist.
    */
   private static final String PlaylistFileName = "Audio221690_playlist.json";
   /**
    * Passed to audioCacheService.loadCache each time the cache service connects.
    */
   private static final String CacheFileName = "Audio221690_cache.dat";
   /**
    * Given as the builder name in both onCreate's local build and expandPlaylist, so every
    * playlist this screen creates carries the same name.
    */
   private static final String PlaylistKey = "Audio221690/playlist_698220_495624_221690";
   /**
    * Names the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list scroll
    * position is stored separately through getPreferences.
    */
   private static final String PreferencesKey = "com.valneren.audiobible.holybible.hyby.AudioActivity";

   /**
    * Request codes 1 to 3 travel through requestPermissions and back into
    * onRequestPermissionsResult, where each selects the RingtoneManager type to set;
    * requestStorageThenSet uses the same mapping when permission is already held.
    */
   private static final int RequestReadForRingtone = 1;
   private static final int RequestReadForNotification = 2;
   private static final int RequestReadForAlarm = 3;
   /**
    * Request code for the system write-settings screen started from requestWriteSettings;
    * onActivityResult matches on it to continue the ringtone flow.
    */
   private static final int RequestWriteSettings = 50;

   /**
    * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: ShowTrackInfoDialog displays
    * the gathered track details, GetTrackInfoDialog is the progress dialog shown while they are
    * fetched.
    */
   private static final int ShowTrackInfoDialog = 2;
   private static final int GetTrackInfoDialog = 3;

   private static boolean isFirstRun = true;
   /**
    * Static, so one checker serves every instance of this screen; isParentReachable delegates to
    * it.
    */
   private static ActivityHelper parentChecker = new ActivityHelper();

   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set from bindService's return value in onStart as well as in onServiceConnected, so onStop
    * unbinds whenever a bind was accepted, even if the connection never arrived.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * A fresh sync task is started on every cache service connection and cancelled in onStop, so at
    * most one is tracked at a time.
    */
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * The trackInfo fields hold what the info dialog shows; onSaveInstanceState writes them and
    * onCreate reads them back so the dialog can be rebuilt after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null while a track info fetch is pending; onPrepareDialog reads it to start the fetch,
    * showTrackInfo clears it, and onSaveInstanceState stores it under "GettingTrackInfo".
    */
   AudioItem pendingTrackItem;
   TrackInfoTask metadataTask;
   /**
    * Uri of the last live stream whose metadata came back empty; isNewHtml compares against it so
    * the same stream is not fetched again. volatile makes each write visible to any thread that
    * reads it.
    */
   volatile String lastBadHtml;
   /**
    * Whether the track list comes through Audio221690_PlaylistManager; it decides whether onCreate
    * loads from cache, onRestart reloads, and onStop saves.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or refreshList starts track 0 and then clears it, so
    * the automatic start happens once.
    */
   private boolean needsRefresh;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records a refresh animation asked for before the refresh menu item exists;
    * onCreateOptionsMenu starts it once the item is found, and the flag is saved across
    * recreation.
    */
   private boolean progressStartPending;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
    * playlists and saved across recreation.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   /**
    * The list shown on screen; it can be replaced by the service's own instance on connection, or
    * by a loaded or expanded playlist from the manager's broadcasts.
    */
   private Playlist playlist;
   private CacheLoader playlistLoadTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not resolved yet; onCreate resolves it through ThemeUtils.resolve and it is later
    * used to look up the app name for share text.
    */
   int themeColor = -1;
   /**
    * -1 in both fields means no ringtone request is pending; each exit path of the permission flow
    * resets them together.
    */
   private int permissionRequestCode = -1;
   /**
    * Despite its name this holds the playlist position of the track to set: the context menu
    * passes its item id, and setRingtoneOrSound uses it as an index.
    */
   private int pendingRingtoneType = -1;
   /**
    * Refreshed from PodcastPreferences at every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is created lazily and reused, so a new message replaces the one on screen instead
    * of queueing behind it.
    */
   private Toast toast = null;
   /**
    * Tint colors for the bottom bar; applyToolbarColors recomputes both, and the mode indicators
    * choose between them by whether their mode is active.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * serviceBound becomes true only when the connection arrives, while serviceBindRequested marks
    * a bind in flight; onStart checks both to avoid binding twice, and onStop unbinds if either is
    * set.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareOptionEnabled = true;
   /**
    * Phase of the blink: the runnable shows the time when it is true and hides it when false,
    * flipping it on each run.
    */
   private boolean blinkOn = false;
   /**
    * Created with the activity, so it posts to the main thread; showTrackInfo and onPrepareDialog
    * use it to touch dialogs from there.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;

   /**
    * Returns "audio_event", built from ActivityType.
    */
   private static String getEventName() {
      return ActivityType.toLowerCase() + "_" + "event";
   }

   /**
    * On connect, caches the service instance, refreshes the seek bar, restarts the paused blink,
    * and reconciles the two playlists before refreshing the mode indicators.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // We've bound to a service, cast the IBinder and get the service instance.
         ServiceBinder serviceBinder = (ServiceBinder)service;

         audioService = (AudioService)serviceBinder.serviceRef.get();
         serviceBound = true;

         updateSeekBar();

         // onStop stops the blink, so a rebind while this playlist is paused starts it again here.
         if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {
            Playlist playingPlaylist = audioService.getPlaylist();

            // Three cases: the service plays a non-empty list that isSameAs ours, and we adopt its
            // instance so index and state match what is playing; the service has no or an empty
            // list, and we hand ours over; or it plays a different list, which is left alone.
            if (playingPlaylist != null && playingPlaylist.size() != 0) {
               // Service is active.
               // Replace our playlist with the service's
               if (playlist.isSameAs(playingPlaylist)) {
                  playlist = playingPlaylist;
                  // Every hand-over in this class resets startIndex to 0, and the connection paths
                  // also clear auto-play.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  // The adapter is rebound to the adopted instance so the rows show the service's
                  // current track and state.
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(playingPlaylist);
                  }
               }
            }
            else {
               // Hand our playlist to the service
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // Consumes needsRefresh here, since the service was not connected when refreshList
            // might have handled it.
            if (needsRefresh) {
               playTrackAt(0);

               needsRefresh = false;
            }
         }

         // Indicators are refreshed from preferences last, after any playlist swap.
         updateModeIndicators();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy, so checks
         // for audioService != null do not detect a lost connection.
         serviceBound = false;
      }
   };

   /**
    * Each connection loads the cache file and starts a new CacheSyncTask to reconcile item states
    * with the playlist and the player.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // We've bound to a service, cast the IBinder and get the service instance.
         ServiceBinder serviceBinder = (ServiceBinder)service;

         audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
         cacheServiceBound = true;

         audioCacheService.loadCache(CacheFileName);
         cacheSyncTask = new CacheSyncTask();
         // The task reads the playlist and both services through this field, so it must be set
         // before execute.
         cacheSyncTask.activity = Audio221690.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheServiceBound = false;
         playlistLoadTask = null;
      }
   };

   // Toggles the current time view while playback is paused
   private BlinkController blinker = new BlinkController(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            // Shows the view when blinkOn is true and hides it otherwise, then flips the flag, so
            // consecutive runs alternate between visible and invisible.
            if (blinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Builds share text for a track: the title with album, artist and year in parentheses, then a
    * shareable uri; with no title only the uri is used. The result is always wrapped in
    * R.string.listening_to, even when the description is empty or the track is null.
    */
   private String buildTrackDescription(AudioItem track) {
      String trackDescription = "";

      if (track != null) {
         String title = track.title;

         if (title != null && title.length() > 0) {
            String album = track.album;
            String artist = track.artist;
            String year = track.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            trackDescription += title;

            // Parentheses appear only when one of the three parts exists. Example: title "Hymn",
            // no album, artist "Choir", year "1999" gives "Hymn (Choir, 1999)"; with only a year
            // it gives "Hymn (1999)".
            if (hasAlbum || hasArtist || hasYear) {
               trackDescription += " (";

               if (hasAlbum) {
                  trackDescription += album;

                  if (hasArtist)
                     trackDescription += ", " + artist;

                  if (hasYear)
                     trackDescription += ", " + year;
               }
               else if (hasArtist) {
                  trackDescription += artist;
                  if (hasYear)
                     trackDescription += ", " + year;
               }
               else if (hasYear)
                  trackDescription += year;

               trackDescription += ")";
            }

            // The uri is appended after a space only when hasShareableUri allows it.
            if (track.hasShareableUri()) {
               if (trackDescription.length() > 0) {
                  trackDescription += " ";
               }

               trackDescription += track.uri;
            }
         }
         else {
            // A track without a title is described by its uri alone, or by the empty string when
            // the uri is null or empty.
            String trackUrl = track.uri;

            if (trackUrl == null || trackUrl.length() <= 0)
               trackDescription = "";
            else
               trackDescription = track.uri;
         }
      }

      String listeningTo = getString(R.string.listening_to, trackDescription);

      return listeningTo;
   }

   /**
    * Second step of the ringtone flow, after write-settings access. It stores the request code and
    * track position, then shows a rationale dialog, asks for storage permission directly, or, if
    * already granted, sets the sound at once. A permission answer arrives later in
    * onRequestPermissionsResult.
    */
   private void requestStorageThenSet(int perm, int ringtoneType) {
      permissionRequestCode = perm;
      pendingRingtoneType = ringtoneType;

      // Permission required for write access to external storage
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When the platform asks for a rationale, the permission request is deferred to the
         // dialog's positive button; any other outcome clears the pending fields.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                        // Request permission
                        ActivityCompat.requestPermissions(Audio221690.this,
                                                          permissions,
                                                          permissionRequestCode);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                     }
                     default: {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                     }
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            };

            showConfirmDialog(getString(R.string.file_save_permission_request), dialogButtonListener, cancelListener);

         }
         else {
            // Without a rationale the request goes out at once, using perm as the request code so
            // onRequestPermissionsResult can map it back to the sound type.
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // Request permission
            ActivityCompat.requestPermissions(this,
                                              permissions,
                                              perm);
         }

      }
      else {
         // Permission already granted.
         switch(perm) {
            // Already granted: the request code selects the RingtoneManager type; a code outside 1
            // to 3 sets nothing, but the pending fields are still cleared below.
            case RequestReadForRingtone: {
               setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case RequestReadForNotification: {
               setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case RequestReadForAlarm: {
               setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
               break;
            }
         }

         // Cleared here because this path completes synchronously and nothing later will consume
         // them.
         permissionRequestCode = -1;
         pendingRingtoneType = -1;
      }
   }

   /**
    * First step when the app may not write system settings: a confirm dialog leads to the system
    * settings screen, whose result arrives in onActivityResult. The pending fields stay set while
    * that screen is open so the flow can resume there.
    */
   private void requestWriteSettings(int perm, int ringtoneType) {
      permissionRequestCode = perm;
      pendingRingtoneType = ringtoneType;

      DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  // The settings action is given as a literal string; it is started for a result
                  // so onActivityResult can check access afterwards.
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                  // The package uri points the settings screen at this app's own entry.
                  intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                  startActivityForResult(intent, RequestWriteSettings);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE: {
                  permissionRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
               }
               default: {
                  permissionRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
               }
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
         }
      };

      showConfirmDialog(getString(R.string.write_settings_permission_request), dialogButtonListener, cancelListener);
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the position is valid,
    * the track is not a live stream, and, for ringtones, that the device has telephony. Each
    * failed check shows a toast; otherwise SetRingtoneService receives the track, the playlist
    * folder and the type.
    */
   private void setRingtoneOrSound(int position, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem track = null;

            if (playlist.isValidIndex(position))
               track = playlist.getItem(position);

            if (track != null) {
               // A live stream cannot be set as a sound; the message names the requested type
               // through getSoundTypeName.
               if (track.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  // The service runs the work; its outcome is broadcast back and received by
                  // SetRingtoneReceiver.
                  Intent intent = new Intent(this, SetRingtoneService.class);

                  intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", track);
                  intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                  startService(intent);
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Maps a RingtoneManager type to a display name and throws IllegalArgumentException for any
    * other value; every caller here passes one of the three constants.
    */
   private String getSoundTypeName(int ringtoneType) {
      String typeName;

      switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return typeName;
   }

   /**
    * Completes the storage permission step: on a grant for codes 1 to 3 it retries
    * setRingtoneOrSound with the pending position. A cancelled request yields empty arrays and no
    * retry.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {

      // Other request codes are passed to the parent, but the pending fields below are cleared for
      // them too.
      switch (requestCode) {
         case RequestReadForRingtone: {
            // If request is cancelled, the result arrays are empty.

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               // got permission, try again
               setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }
         case RequestReadForNotification: {
            // If request is cancelled, the result arrays are empty.

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               // got permission, try again
               setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }
         case RequestReadForAlarm: {
            // If request is cancelled, the result arrays are empty.

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               // got permission, try again
               setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }

            break;
         }
         default: {
            // pass request to parent activity to handle, if it wants to
            super.onRequestPermissionsResult(requestCode,
                                             permissions,
                                             grantResults);

            break;
         }
      }

      // Reset after every answer, so a later request starts from a clean state.
      permissionRequestCode = -1;
      pendingRingtoneType = -1;
   }

   /**
    * Asks Audio221690_PlaylistManager to load the stored playlist if younger than maxAge
    * milliseconds; it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
    * PlaylistManagerReceiver.
    */
   private void loadPlaylistFromCache(long maxAge) {
      Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.action.LOAD", null, this, Audio221690_PlaylistManager.class);

      String cacheFilename = PlaylistFileName;

      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", cacheFilename);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

      startService(intent);
   }

   /**
    * Returns true only for a non-null uri that differs from lastBadHtml, so a stream whose
    * metadata last came back empty skips the fetch; null returns false.
    */
   private boolean isNewHtml(String html) {
      boolean newHtml = false;

      if (html != null) {
         if (!html.equals(lastBadHtml))
            newHtml = true;
      }

      return newHtml;
   }

   /**
    * True only when the cache service is bound, the uri is non-empty, and a file exists at the
    * path the cache service gives for that uri; CacheSyncTask calls it from its background thread.
    */
   private boolean isCachedFile(String uri) {
      return audioCacheService != null && uri != null && uri.length() > 0
             && new File(audioCacheService.getFilePath(uri)).exists();
   }

   /**
    * Called by the metadata tasks' listener when a fetch completes. It clears the task and pending
    * item at once, then posts to the main thread to swap the progress dialog for the info dialog,
    * filling the trackInfo fields that onPrepareDialog reads.
    */
   void showTrackInfo(final AudioItem track, final TrackMetadata metaData) {
      metadataTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(GetTrackInfoDialog);

               String cr = System.getProperty("line.separator");
               String shoutcast = "";

               // Metadata counts as present only when non-null and not the TrackMetadata.empty()
               // instance, compared by identity.
               if (metaData != null && metaData != TrackMetadata.empty()) {
                  // We got metadata
                  String title = metaData.getSongTitle();

                  // A non-empty song title is placed under the track title after a blank line:
                  // track "Hymn" and song "Evening" give "Hymn", the system line separator twice,
                  // then "Evening".
                  if (title.length() > 0) {
                     title = track.title + cr +cr + title;
                  }
                  else
                     title = track.title;

                  // Five lines of stream statistics: online or offline status from a non-zero
                  // status, current and unique listeners, peak, maximum and bitrate, joined by the
                  // line separator.
                  shoutcast = (metaData.status!=0?getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline)) + cr +
                                 getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + cr +
                                 getString(R.string.metadata_peak_listeners, metaData.peakListeners) + cr +
                                 getString(R.string.metadata_max_listeners, metaData.maxListeners) + cr +
                                 getString(R.string.metadata_bitrate, metaData.bitrate);

                  trackInfoTitle = title;
               }
               else {
                  trackInfoTitle = track.title;
                  shoutcast = "";
               }

               trackInfoShoutcast = shoutcast;
               // Artist, album and year are always cleared here, so onPrepareDialog hides those
               // sections for every fetched dialog.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = track.description;
               // The new dialog starts scrolled to the top.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(ShowTrackInfoDialog);

               // Remembers a live stream with no usable metadata so isNewHtml skips it on the next
               // request.
               if ((metaData == null || metaData == TrackMetadata.empty()) && track.type.isLiveStream())
                  lastBadHtml = track.uri;
            }
         });
      }
   }

   /**
    * SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any other
    * value set the shuffle icon with the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (indicator != null) {
         switch(shuffleMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the local playlist, shuffling it on SHUFFLE, then to the service's
    * playlist, shuffling that only when its order differs from the local one. When both fields
    * hold one instance, the local shuffle has already reordered it and the second shuffle is
    * skipped.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist servicePlaylist = null;

      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            boolean shuffle = true;

            if (playlist != null) {
               shuffle = !servicePlaylist.hasSameOrder(playlist);
            }

            if (shuffle)
               servicePlaylist.shuffle();
         }
      }

      updateShuffleIndicator(mode);

      // Stored under PLAYLIST_MODE with commit, a synchronous write, so getShuffleMode reads the
      // new value straight away.
      SharedPreferences preferences = getSharedPreferences(PreferencesKey, MODE_PRIVATE);

      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());

            editor.commit();
         }
      }

      // Only the indicator button passes text; the options menu passes null and shows no toast.
      if (text != null && text.length() > 0) {
         showToast(text);
      }
   }

   /**
    * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
    * repeat icon active; other values fall back to the OFF look.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

      if (indicator != null) {
         switch(repeatMode) {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the repeat mode to the service and the local playlist, updates the indicator, stores
    * it under REPEAT_MODE with commit, and toasts any non-empty text.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences preferences = getSharedPreferences(PreferencesKey, MODE_PRIVATE);

      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());

            editor.commit();
         }
      }

      if (text != null && text.length() > 0) {
         showToast(text);
      }
   }

   /**
    * Both callers pass one button listener that switches on BUTTON_POSITIVE, BUTTON_NEGATIVE and
    * other values, plus a cancel listener; every path except the positive button clears the
    * pending request fields.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.c dialog = new android.support.v7.app.c.a(this)
         .b(message)
         .a(buttonListener)
         .b(buttonListener)
         .a(cancelListener)
         .b();

      dialog.show();
   }

   private void updatePlayPauseButtons(boolean playerIsActive) {
      // Pause is shown only when the player is active and this screen's playlist is the service's;
      // exactly one of the two buttons is visible afterwards.
      boolean showPauseButton = (playerIsActive && isPlaylistPlaying());

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null) {
         if (showPauseButton)    // if pause showing, hide play
            playButton.setVisibility(View.GONE);
         else                    // if pause not showing, show play
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null) {
         if (showPauseButton)    // if pause showing, show pause
            pauseButton.setVisibility(View.VISIBLE);
         else                    // if pause not showing, hide pause
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True whenever the service's playlist isSameAs ours, whether playing, paused or stopped; false
    * when either side is null.
    */
   private boolean isPlaylistPlaying() {
      boolean playing = false;

      if (audioService != null && playlist != null) {
         Playlist playerPlaylist = audioService.getPlaylist();

         playing = playlist.isSameAs(playerPlaylist);
      }

      return playing;
   }

   // Brings the service's playlist in line with the given (newly loaded) playlist
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null) {
            Playlist.checkConsistency();

            // When the service's list is not equal to the current one, the new list is handed over
            // only if it isSameAs the service's; otherwise the method returns and the service
            // keeps its own list.
            if (!servicePlaylist.isEqualTo((Object)playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist))
                  return;

               // Recovers the playing position: the service's index is trusted only if it still
               // points at the service's current item; otherwise the item is looked up in the new
               // list, first as an item, then by uri.
               int position = servicePlaylist.getCurrentIndex();

               // Example: the service reports index 3 but now plays a track that sits at index 5
               // of the new list; indexOf finds 5, which becomes the new list's current index.
               if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                  AudioItem nowPlaying = audioService.getCurrentItem();

                  if (nowPlaying != null) {
                     position = newPlaylist.indexOf(nowPlaying);

                     if (position == -1)
                        position = newPlaylist.indexOfUri(nowPlaying.uri);
                  }
                  else
                     position = -1;
               }

               // Invalid positions, including -1, leave the new list's current index as it was.
               if (newPlaylist.isValidIndex(position))
                  newPlaylist.setCurrentIndex(position);
            }

            // The new list takes over the service's playback state, which saveListPosition later
            // stores.
            newPlaylist.playerState = audioService.getState();
         }

         // Reached also when the service had no playlist, so a freshly loaded list always reaches
         // an idle service.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Null or empty text shows nothing; otherwise the shared Toast is retexted and shown.
    */
   private void showToast(String text) {
      if (text != null) {
         if (text.length() > 0) {
            if (toast == null)
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
               toast.setText(text);
               toast.show();
            }
         }
      }
   }

   private boolean canWriteSettings() {
      boolean allowed = true;

      // Below API 23 apps may always write settings; from API 23 on, Settings.System.canWrite
      // decides.
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
         allowed = Settings.System.canWrite(this);
      }

      return allowed;
   }

   private boolean hasTelephony() {
      boolean hasTelephony = true;

      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

      // Defaults to true when no TelephonyManager is available; otherwise any phone type except
      // PHONE_TYPE_NONE counts.
      if (telephonyManager != null) {
         int phoneType = telephonyManager.getPhoneType();

         hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
      }

      return hasTelephony;
   }

   private void startBlinking() {
      if (blinker != null)
         blinker.start();
   }

   /**
    * Leaves the time visible, whatever phase the blink was in; nothing happens until the time view
    * has been found.
    */
   private void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The seek bar is looked up lazily because onStop clears the cached field.
    */
   private void resetSeekBar() {
      if (seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null)
         seekBar.setProgress(0);

      setCurrentTime("0:00");
   }

   /**
    * Both indicators read their modes from preferences, not from the playlist.
    */
   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio221690_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return ActivityType;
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
    * Asks the shared static checker with the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      // The result code is ignored: whether access was given is read from canWriteSettings
      // directly.
      if (requestCode == RequestWriteSettings) {
         // With access and a request still pending, the flow continues into the storage step with
         // the saved code and position; without access the request is dropped.
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && pendingRingtoneType != -1)
               requestStorageThenSet(permissionRequestCode, pendingRingtoneType);
         }
         else {
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }

      // Every result, including this one, is also passed to the parent.
      super.onActivityResult(requestCode, resultCode, resultData);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position >= 0) {
         playTrackAt(position);

         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Each menu item carries the action as group id and the playlist position as item id;
      // onContextItemSelected reads both back.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem track = playlist.getItem(position);

         // A null track still gets the sound and share items, but no track info item.
         if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone item is offered only on devices with telephony, matching the check in
         // setRingtoneOrSound.
         if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

         if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

         if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();

         Intent intent;

         // Play hands this playlist to the service and starts it at the playlist's current index,
         // or 0 without a playlist, with player type 0.
         if (id == R.id.play) {

            // Start playing
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

               intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            // Pause
            if (audioService != null) {
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            // Stop
            if (audioService != null) {
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // Previous track
            if (isPlaylistPlaying()) {
               // While the service plays this list, previous and next go to the service; otherwise
               // only the local cursor moves and the rows are redrawn, so a later play starts from
               // there.
               intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

               startService(intent);
            }
            else {
               if (playlist != null) {
                  // Change the current track, so playback can start on this item
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            // Next track
            if (isPlaylistPlaying()) {
               intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

               startService(intent);
            }
            else {
               // Change the current track, so playback can start on this item
               if (playlist != null) {
                  // A MANUAL advance, as opposed to the automatic one at a track's end.
                  playlist.next(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode currentMode = getShuffleMode();

            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            switch(currentMode) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   /**
    * Context menu items carry the playlist position as their item id and the action as their group
    * id. Groups 1 to 4 and 6 match the ones added in onCreateItemContextMenu. An id of -1, or any
    * group not listed here, goes to the parent class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean itemConsumed;
      int trackId = item.getItemId();
      AudioItem track;

      if (trackId != -1) {
         switch (item.getGroupId()) {
            case 1:   // ringtone
               // With settings access the flow goes straight to the storage step; otherwise it
               // first asks for write-settings access, and onActivityResult resumes it.
               if (ringtoneMenuEnabled) {
                  if (canWriteSettings())
                     requestStorageThenSet(RequestReadForRingtone, trackId);
                  else
                     requestWriteSettings(RequestReadForRingtone, trackId);
               }
               break;
            case 2:   // notification sound
               if (notificationMenuEnabled) {
                  if (canWriteSettings())
                     requestStorageThenSet(RequestReadForNotification, trackId);
                  else
                     requestWriteSettings(RequestReadForNotification, trackId);
               }
               break;
            case 3:   // alarm sound
               if (alarmMenuEnabled) {
                  if (canWriteSettings())
                     requestStorageThenSet(RequestReadForAlarm, trackId);
                  else
                     requestWriteSettings(RequestReadForAlarm, trackId);
               }
               break;
            case 4:   // share
               // Shares the track's description as plain text through ACTION_SEND; with the built
               // text empty, the app name is put in the listening_to message instead.
               if (shareMenuEnabled) {
                  Intent intent;

                  if (playlist != null) {
                     track = playlist.getItem(trackId);

                     if (track != null) {
                        String shareText = buildTrackDescription(track);

                        if (shareText.length() == 0)
                           shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     intent = null;
                  }

                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            case 6:   // track info
               if (playlist != null) {
                  track = playlist.getItem(trackId);

                  if (track != null) {
                     track.type.isLiveStream();

                     // Only stores the track and opens the progress dialog; onPrepareDialog starts
                     // the actual fetch from pendingTrackItem.
                     pendingTrackItem = track;
                     showDialog(GetTrackInfoDialog);
                  }
               }
               break;
            // Download and play: only downloadable, non-live tracks qualify. The bound cache
            // service is called directly; otherwise AudioCacheService is started with a DOWNLOAD
            // intent carrying the uri and an autoplay flag of true.
            case 11:   // download and play
               if (playlist != null) {
                  track = playlist.getItem(trackId);

                  if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(track.uri, false, true);
                     }
                     else {
                        Intent cacheIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", track.uri);
                        cacheIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);

                        startService(cacheIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            // Same as group 11, with the autoplay flag false.
            case 12:   // download only
               if (playlist != null) {
                  track = playlist.getItem(trackId);

                  if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(track.uri, false, false);
                     }
                     else {
                        Intent cacheIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", track.uri);
                        cacheIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);

                        startService(cacheIntent);
                     }
                  }
               }
               break;
            // Cancelling a download works only through the bound cache service; without it the
            // item is consumed and nothing happens.
            case 13:
               if (playlist != null && audioCacheService != null) {
                  track = playlist.getItem(trackId);

                  if (track != null) {
                     audioCacheService.cancelDownload(track.uri);
                  }
               }
               break;
            // Groups 14 and 15 both start playback at the chosen track.
            case 14:
            case 15:   // play from this track
               playTrackAt(trackId);

               getEventName();
               getActivityTitleForAnalytics();
               break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            case 16:   // pause this track
               if (audioService != null && playlist != null
                   && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;
            case 17:   // stop this track
               if (audioService != null && playlist != null
                   && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;
            // Restarting seeks the service to 0 when the row is the current track, and resets the
            // cache service's stored position for it; rows are redrawn only if something changed.
            case 18:   // back to the start of this track
               if (audioService != null && playlist != null) {
                  boolean changed;

                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (audioCacheService != null)
                        audioCacheService.setItemPosition(playlist.getItemUri(trackId), 0);

                     changed = true;
                  }
                  else if (audioCacheService != null) {
                     audioCacheService.setItemPosition(playlist.getItemUri(trackId), 0);
                     changed = true;
                  }
                  else
                     changed = false;

                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;
            // Deletes the downloaded file through the bound cache service, or through a DELETE
            // intent to AudioCacheService when unbound.
            case 19:   // delete downloaded file
               if (playlist != null) {
                  track = playlist.getItem(trackId);

                  if (track != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(track.uri);
                     }
                     else {
                        Intent cacheIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", track.uri);

                        startService(cacheIntent);
                     }
                  }
               }
               break;
            // Unknown groups return the parent's answer directly and skip the consumed flag below.
            default:
               return super.onContextItemSelected(item);
         }

         // Every listed group counts as consumed, even when its checks blocked the action.
         itemConsumed = true;
      }
      else
         itemConsumed = super.onContextItemSelected(item);

      return itemConsumed;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The parent's onCreate comes first; the views looked up below must exist by the time it
      // returns.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio221690_activity_title);

      // Inflate music controls layout
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null) {
         // NO_ID leaves the inflated controls with the id from their own layout file, so later
         // lookups of R.id.music_controls find the inflated layout rather than the stub.
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(ViewStub.NO_ID);

         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      // Set touch listener for play/pause
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      // Set touch listener for play/pause
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      // Set touch listener for prev
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

      if (prevButton != null)
         prevButton.setOnClickListener(this);

      // Set touch listener for next
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);

      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

      // Set touch listener for mode menu
      if (shuffleIndicator != null)
         shuffleIndicator.setOnClickListener(this);

      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

      // Set touch listener for mode menu
      if (repeatIndicator != null)
         repeatIndicator.setOnClickListener(this);

      // recyclerView is used without a null check here and in playTrackAt and the receivers, so
      // audio_main must contain R.id.recycler.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeColor == -1)
         themeColor = ThemeUtils.resolve(this);

      // Restore member variables from saved state, if any
      boolean checkVisible = false;

      // Restores dialog, title and menu state written by onSaveInstanceState; each key must match
      // the one used there exactly, including "LastBad7Html".
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

         // A fetch that was pending at save time means dialog state is in play, which makes the
         // cache request below use a max age of 0.
         if (pendingTrackItem != null)
            checkVisible = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The bottom bar title is restored straight away, before any service connection.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      needsRefresh = false;

      // When the manager is idle, the list is requested from the cache if expandable, or built
      // here from resource arrays if not; when it is busy, this screen waits for its broadcast
      // instead.
      if (!Audio221690_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio221690_track_types, R.array.Audio221690_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;

            // Ask the PlaylistManager for the cached playlist;
            // it answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            long maxAge = (!showingTrackInfo && !checkVisible) ?
                            86400000L : 0;

            loadPlaylistFromCache(maxAge);
         }
         else {
            // This form of the playlist is local only, build it

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            builder.name = PlaylistKey;

            Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio221690_track_files, R.array.Audio221690_track_titles,
                                                                R.array.Audio221690_track_descriptions, R.array.Audio221690_track_types);

            tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            // The locally built list takes its modes from preferences, like the loaded one in
            // PlaylistManagerReceiver.
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            tracksBuilder.ownerClassName = getClass().getName();
            playlist = tracksBuilder.build();

            // refreshList creates the adapter for the new list and scrolls to the saved position.
            refreshList();
         }
      }
      else {
         // PlaylistManager is in the middle of doing something.
         // Wait for a broadcast telling us what happened.

         if (savedInstanceState == null) {
            // On a first creation the expandable flag is recomputed; after recreation the restored
            // values are kept.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio221690_track_types, R.array.Audio221690_track_files);
            needRefreshAction = playlistExpandable;
         }

         // The spinner is started only while the manager is expanding; a load alone shows none.
         if (Audio221690_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Routes the hardware volume keys to the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Show ad
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

      AdManager.loadAd(this, adLayout);

      Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null) {
         lastRotation = display.getRotation();
      }

      // -1 tells applyToolbarColors to take its colors from the toolbar theme.
      applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog genericDialog = null;

      switch(id) {
         // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
         // onSaveInstanceState reads its scroll offset; closing the dialog either way clears
         // showingTrackInfo.
         case ShowTrackInfoDialog: {
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);

            genericDialog = builder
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
         }
         case GetTrackInfoDialog: {
            ProgressDialog progressDialog = new ProgressDialog(this);

            genericDialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops a running fetch and removes the dialog; with no
            // task running, it does nothing here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;

                     pendingTrackItem = null;
                     removeDialog(GetTrackInfoDialog);
                  }
               }
            });
            break;
         }
         default: {
            genericDialog = super.onCreateDialog(id);

            break;
         }
      }

      return genericDialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      int menuId = R.menu.audio_list_options_menu;
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(menuId, menu);

      // The share item is forced into the toolbar as an action with its share icon; when sharing
      // is off it is removed.
      if (shareOptionEnabled) {
         MenuItem item = menu.findItem(R.id.share);

         // Make share icon show always
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // The refresh item is kept only when needRefreshAction is set, and an animation requested
      // earlier is started now that the item exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (progressStartPending)
            startRefreshAnimation();
      }
      else {
         refreshMenuItem = null;

         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // The fetch is cancelled and the service reference dropped; unbinding has already happened
      // in onStop.
      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      pendingTrackItem = null;

      audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean itemConsumed;

      switch (item.getItemId()) {
         // Share text comes from the service's now-playing text when it is prepared, leaving out
         // the no_track text, plus a shareable uri; before the service is ready it is built from
         // the playlist's current item.
         case R.id.share: {
            String shareText = "";

            if (audioService != null && audioService.isPrepared()) {
               String nowPlayingText = audioService.getNowPlayingText();

               if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, nowPlayingText);
               }

               AudioItem nowPlaying = audioService.getCurrentItem();

               if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                  if (shareText.length() > 0)
                     shareText += " ";

                  shareText += nowPlaying.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // The nowPlaying text is not available until the service starts,
               // so try to construct it from the audio item
               AudioItem track = playlist.getCurrentItem();

               shareText = buildTrackDescription(track);
            }

            // Falls back to the app name when nothing else produced text.
            if (shareText.length() == 0)
               shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            itemConsumed = true;
            break;
         }
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(intent);
            }

            itemConsumed = true;
            break;
         case R.id.refresh:
            // Saves the scroll position before asking the manager to expand again, since the list
            // is replaced when the answer arrives.
            saveListPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            itemConsumed = true;
            break;
         // The shuffle items leave itemConsumed false, so after changing the mode the item also
         // reaches the parent's handler.
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemConsumed = false;
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemConsumed = false;
            break;
         // The repeat items count as handled only when a playlist exists; the mode is not changed
         // otherwise.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);

               itemConsumed = true;
            }
            else
               itemConsumed = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

               itemConsumed = true;
            }
            else
               itemConsumed = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

               itemConsumed = true;
            }
            else
               itemConsumed = false;
            break;
         // Scrolls to the current track, or toasts when there is none.
         case R.id.goto_current_track: {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            itemConsumed = true;
            break;
         }
         default:
            itemConsumed = false;
            break;
      }

      // pass else to parent
      if (!itemConsumed)
         return super.onOptionsItemSelected(item);

      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Saving on every pause lets refreshList restore the scroll position on the next creation.
      saveListPosition();

      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == ShowTrackInfoDialog) {
         // Refills the info view from the trackInfo fields each time the dialog is shown, and only
         // while showingTrackInfo is set and the view exists.
         if (showingTrackInfo) {
            if (trackInfoView != null) {
               TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);

               if (trackInfoTitleView != null) {
                  // An empty title shows the track_has_no_title text instead.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                     trackInfoTitleView.setText(trackInfoTitle);
                  else
                     trackInfoTitleView.setText(getString(R.string.track_has_no_title));
               }

               View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
               View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
               TextView trackInfoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

               // Each optional section (artist, album, year, stream statistics, description) shows
               // its heading, divider and text only when its text is non-empty; otherwise all
               // three are GONE.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (trackInfoArtistHeadingView != null)
                     trackInfoArtistHeadingView.setVisibility(View.VISIBLE);

                  if (trackInfoArtistLineView != null)
                     trackInfoArtistLineView.setVisibility(View.VISIBLE);

                  if (trackInfoArtistTextView != null) {
                     trackInfoArtistTextView.setText(trackInfoArtist);
                     trackInfoArtistTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (trackInfoArtistHeadingView != null)
                     trackInfoArtistHeadingView.setVisibility(View.GONE);

                  if (trackInfoArtistLineView != null)
                     trackInfoArtistLineView.setVisibility(View.GONE);

                  if (trackInfoArtistTextView != null) {
                     trackInfoArtistTextView.setVisibility(View.GONE);
                  }
               }

               View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
               View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
               TextView trackInfoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (trackInfoAlbumHeadingView != null)
                     trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);

                  if (trackInfoAlbumLineView != null)
                     trackInfoAlbumLineView.setVisibility(View.VISIBLE);

                  if (trackInfoAlbumTextView != null) {
                     trackInfoAlbumTextView.setText(trackInfoAlbum);
                     trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (trackInfoAlbumHeadingView != null)
                     trackInfoAlbumHeadingView.setVisibility(View.GONE);

                  if (trackInfoAlbumLineView != null)
                     trackInfoAlbumLineView.setVisibility(View.GONE);

                  if (trackInfoAlbumTextView != null) {
                     trackInfoAlbumTextView.setVisibility(View.GONE);
                  }
               }

               View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
               View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
               TextView trackInfoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (trackInfoYearHeadingView != null)
                     trackInfoYearHeadingView.setVisibility(View.VISIBLE);

                  if (trackInfoYearLineView != null)
                     trackInfoYearLineView.setVisibility(View.VISIBLE);

                  if (trackInfoYearTextView != null) {
                     trackInfoYearTextView.setText(trackInfoYear);
                     trackInfoYearTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (trackInfoYearHeadingView != null)
                     trackInfoYearHeadingView.setVisibility(View.GONE);

                  if (trackInfoYearLineView != null)
                     trackInfoYearLineView.setVisibility(View.GONE);

                  if (trackInfoYearTextView != null) {
                     trackInfoYearTextView.setVisibility(View.GONE);
                  }
               }

               View trackInfoShoutHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               View trackInfoShoutLineView = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView trackInfoShoutTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (trackInfoShoutHeadingView != null)
                     trackInfoShoutHeadingView.setVisibility(View.VISIBLE);

                  if (trackInfoShoutLineView != null)
                     trackInfoShoutLineView.setVisibility(View.VISIBLE);

                  if (trackInfoShoutTextView != null) {
                     trackInfoShoutTextView.setText(trackInfoShoutcast);
                     trackInfoShoutTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (trackInfoShoutHeadingView != null)
                     trackInfoShoutHeadingView.setVisibility(View.GONE);

                  if (trackInfoShoutLineView != null)
                     trackInfoShoutLineView.setVisibility(View.GONE);

                  if (trackInfoShoutTextView != null) {
                     trackInfoShoutTextView.setVisibility(View.GONE);
                  }
               }

               View trackInfoDescHeadingView = trackInfoView.findViewById(R.id.description_heading);
               View trackInfoDescLineView = trackInfoView.findViewById(R.id.description_line);
               TextView trackInfoDescTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (trackInfoDescHeadingView != null)
                     trackInfoDescHeadingView.setVisibility(View.VISIBLE);

                  if (trackInfoDescLineView != null)
                     trackInfoDescLineView.setVisibility(View.VISIBLE);

                  if (trackInfoDescTextView != null) {
                     trackInfoDescTextView.setText(trackInfoDescription);
                     trackInfoDescTextView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null) {
                        // Posting defers the scroll until after the new text is laid out, so the
                        // saved offset is applied to the final content height.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (trackInfoDescHeadingView != null)
                     trackInfoDescHeadingView.setVisibility(View.GONE);

                  if (trackInfoDescLineView != null)
                     trackInfoDescLineView.setVisibility(View.GONE);

                  if (trackInfoDescTextView != null) {
                     trackInfoDescTextView.setVisibility(View.GONE);
                  }
               }
            }
         }
      }
      else if (id == GetTrackInfoDialog) {
         // Starts the fetch for the pending track. Live streams fetch metadata from the network
         // unless the uri last came back empty; other tracks read their tags from an asset or a
         // file. Every task reports through the listener to showTrackInfo.
         final AudioItem track = pendingTrackItem;

         if (track != null) {
            boolean isLiveStream = track.type.isLiveStream();

            if (isLiveStream) {
               // A repeat of a stream whose metadata was empty last time shows the dialog at once
               // with empty metadata.
               if (isNewHtml(track.uri)) {
                  pendingTrackItem = track;

                  // Get the stream's metadata from the web
                  TrackInfoTask.Listener trackInfoCompleted = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(TrackMetadata metaData) {
                        showTrackInfo(track, metaData);
                     }
                  };

                  MetadataFetchTask fetchTask = new MetadataFetchTask(trackInfoCompleted);

                  // The task is stored so the progress dialog's cancel listener and onDestroy can
                  // cancel it.
                  metadataTask = fetchTask;
                  fetchTask.execute(new String[]{track.uri});
               }
               else
                  showTrackInfo(track, TrackMetadata.empty());
            }
            else {
               pendingTrackItem = track;

               TrackInfoTask.Listener trackInfoCompleted = new TrackInfoTask.Listener() {
                  @Override
                  public void onTrackInfo(TrackMetadata metaData) {
                     showTrackInfo(track, metaData);
                  }
               };

               if (track.isAsset()) {
                  // Track is in app assets
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCompleted);

                  metadataTask = assetTask;

                  try {
                     String trackUri = track.uri;
                     String folder = playlist != null ? playlist.folder : null;

                     // Assets are opened under the playlist folder when it is set: folder "audio"
                     // and uri "a.mp3" give "audio/a.mp3".
                     if (folder != null && !"".equals(folder)) {
                        trackUri = folder + '/' + trackUri;
                     }

                     // openFd throws IOException when the asset cannot be opened as a file
                     // descriptor.
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUri)});
                  } catch (IOException e) {

                     // On failure the dialog is still shown, with null metadata, so only the track
                     // title and description appear.
                     e.printStackTrace();
                     metadataTask = null;
                     pendingTrackItem = null;

                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              showTrackInfo(track, null);
                           }
                        });
                     }
                  }
               }
               else {
                  // Track is in file system
                  FileTrackInfoTask fileTask = new FileTrackInfoTask(trackInfoCompleted);

                  metadataTask = fileTask;
                  fileTask.execute(new String[]{track.uri});
               }
            }
         }
         else if (handler != null) {
            // No pending track, for example when restored after the fetch finished, so the
            // progress dialog is dismissed on the next main loop pass rather than from inside this
            // callback.
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(GetTrackInfoDialog);
               }
            });
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

      if (shuffleMode != null) {
         SubMenu shuffleSubmenu = shuffleMode.getSubMenu();

         if (shuffleSubmenu != null) {
            Playlist.ShuffleMode currentMode = getShuffleMode();
            // Checks the submenu item matching the stored shuffle mode; any mode other than
            // SEQUENTIAL checks shuffle_mode_on.
            int id = (currentMode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
            MenuItem checkItem = shuffleSubmenu.findItem(id);

            if (checkItem != null)
               checkItem.setChecked(true);
         }
      }

      MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

      if (repeatMode != null) {
         SubMenu repeatSubmenu = repeatMode.getSubMenu();

         if (repeatSubmenu != null) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            int id;

            // Unknown repeat modes check the OFF item.
            switch(currentMode) {
               case OFF: {
                  id = R.id.repeat_mode_off;
                  break;
               }
               case ONE_TRACK: {
                  id = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  id = R.id.repeat_mode_all;
                  break;
               }
               default: {
                  id = R.id.repeat_mode_off;
                  break;
               }
            }

            MenuItem checkItem = repeatSubmenu.findItem(id);

            if (checkItem != null)
               checkItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable playlists react to a restart: an expanded list is expanded again, a saved
      // one is reloaded with a 24-hour limit, and other statuses wait for broadcasts.
      if (playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus status = Audio221690_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFromCache(86400000L);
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
      // Flags that a non-configuration instance is being retained; onPause resets it.
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // The pending track is saved only while a fetch is in flight.
      if (pendingTrackItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live view only while the dialog is showing; otherwise
      // it is not saved and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();

            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);

      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // The player type is reread at each start.
      playerType = PodcastPreferences.getPlayerType(this);

      // The bind is requested once per start; serviceBindRequested blocks a second request until
      // onStop resets it.
      if (!serviceBound) {
         if (!serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives
            // later, so audioService may still be null when this method ends.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
         }
      }

      if (!cacheServiceBound) {
         // bindService's result is stored directly, so the flag is true as soon as the bind is
         // accepted.
         cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null, and onStop unregisters and nulls
      // it, so each is registered at most once at a time.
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

      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");

         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null) {
            this.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_LOADED");

         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null) {
            this.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // Runs with whatever service reference is held; onServiceConnected calls it again once the
      // binding completes.
      updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Expandable playlists are saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable) {
         if (!Audio221690_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      // Cancelling lets the sync loop stop at its next isCancelled check and suppresses its
      // redraw.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (cacheServiceBound) {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
      }

      // Unbinds whenever a bind was requested, even if it never connected, so onStart's next bind
      // starts clean.
      if (serviceBound || serviceBindRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      // Blinking stops with the screen and the time is left visible; onServiceConnected starts it
      // again after the next onStart rebinds while paused.
      if (blinker != null) {
         // The blink is stopped with the screen and the time left visible.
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

      // Both cached views are forgotten so they are looked up again after restart; a null
      // trackTitleView also makes updateSeekBar reload the title from the service.
      trackTitleView = null;
      seekBar = null;

      // Clears the pending flag too, so a spinner does not resume on its own.
      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int themeColor) {
      // A swatch of -1 leaves the bottom bar color unchanged; the theme color is applied either
      // way.
      if (swatch != -1) {
         toolbarColor = swatch;

         LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);

         if (bottomBar != null) {
            bottomBar.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(themeColor);
   }

   /**
    * Sets activeColor from the given color, or with -1 from the toolbar theme's text color
    * (unchanged without such a theme), derives inactiveColor from the theme, then tints play,
    * pause, previous, next and both times active and the two mode indicators inactive.
    */
   private void applyToolbarColors(int themeColor) {
      if (themeColor == -1) {
         // Take the active color from the toolbar theme, if there is one
         int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

         if (themeResourceId != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResourceId));
         }
      }
      else {
         activeColor = themeColor;
      }

      // non-playing indicators are a different shade
      // of activeColor
      inactiveColor = activeColor;

      // Without a toolbar theme, the inactive color stays equal to the active one.
      int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (themeResourceId != 0) {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResourceId), activeColor);
      }

      ImageView playView = (ImageView) findViewById(R.id.play);

      if (playView != null) {
         playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView) findViewById(R.id.pause);

      if (pauseView != null) {
         pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);

      if (trackTitle!=null) {
         trackTitle.setTextColor(activeColor);
      }

      TextView currentTime = (TextView) findViewById(R.id.time_current);

      if (currentTime!=null) {
         currentTime.setTextColor(activeColor);
      }

      ImageView prevView = (ImageView) findViewById(R.id.prev);

      if (prevView != null) {
         prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView) findViewById(R.id.next);

      if (nextView != null) {
         nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Both mode indicators start inactive; updateShuffleIndicator and updateRepeatIndicator
      // switch them to active when their mode is on.
      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

      if (shuffleView != null) {
         shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

      if (repeatView != null) {
         repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView) findViewById(R.id.time_total);

      if (totalTime!=null) {
         totalTime.setTextColor(activeColor);
      }
   }

   /**
    * Empty body, and the parent's version is not called.
    */
   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Builds an empty playlist carrying the name, modes and owner, stores it as the manager's
    * current playlist, then asks the manager to fill it from the resource arrays and save it to
    * the cache file. The answer arrives as PLAYLIST_EXPANDED or ERROR.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221690_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

      builder.name = PlaylistKey;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();

      // Save the playlist to PlaylistManager,
      // and then send it to be expanded
      Audio221690_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221690_track_files);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221690_track_titles);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221690_track_descriptions);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221690_track_types);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", PlaylistFileName);
      // Saving right after expansion lets a later loadPlaylistFromCache find this list.
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // Stopped again by PLAYLIST_EXPANDED or by ERROR with ERROR_EXPANDING.
      startRefreshAnimation();
   }

   void refreshList() {
      if (recyclerView != null) {
         // The adapter is created once and then only given the new playlist, so the RecyclerView
         // keeps its adapter.
         if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221690));
         else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(playlist);
            }
         }

         // Scroll list to last viewed top
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);

         if (preferences != null) {
            // Restores the first visible row saved by saveListPosition, 0 when none was saved.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
               layoutManager.scrollToPosition(listIndex);
         }

         if (needsRefresh && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSameAs(servicePlaylist);

            // With needsRefresh set, track 0 starts only when the service is stopped, or paused on
            // a different list; a list playing or paused on this playlist is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
               playTrackAt(0);
            }

            needsRefresh = false;
         }
      }
   }

   /**
    * Moves the local cursor, then, when the adapter has an item at that position and the service
    * is known, hands the playlist over and sends a play action with the index.
    */
   private void playTrackAt(int position) {
      if (playlist != null)
         playlist.setCurrentIndex(position);

      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem playItem = null;

      if (playlistAdapter != null) {
         playItem = (AudioItem)playlistAdapter.getItem(position);
      }

      if (playItem != null && audioService != null) {
         // restart the service
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         // Start service
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

         // The index travels as an extra; the service's startIndex is reset to 0 just above.
         intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);

         startService(intent);

         // Nulling the cached title view makes updateSeekBar reload the title from the service.
         trackTitleView = null;

         // If not bound yet, the same play intent is used to bind, and onServiceConnected
         // refreshes the seek bar later.
         if (!serviceBound) {
            serviceBindRequested = true;

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   private void setTrackTitle(String title) {
      // Stored so onSaveInstanceState can restore the title after recreation.
      statusText = title;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   private void setTotalTime(String totalTime) {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);

      if (totalTimeView != null)
         totalTimeView.setText(totalTime);
   }

   private void setCurrentTime(String currentTime) {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(currentTime);
   }

   /**
    * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException for a
    * stored name that is not a mode. The fallbacks to the playlist and service run only when
    * getSharedPreferences returns null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences preferences = getSharedPreferences(PreferencesKey, MODE_PRIVATE);

      if (preferences != null) {
         String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

         mode = Playlist.ShuffleMode.valueOf(modeName);
      }

      if (mode == null) {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Same pattern for REPEAT_MODE, defaulting to OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences preferences = getSharedPreferences(PreferencesKey, MODE_PRIVATE);

      if (preferences != null) {
         String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

         mode = Playlist.RepeatMode.valueOf(modeName);
      }

      if (mode == null) {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   private void saveListPosition() {
      int firstVisible;

      if (layoutManager != null) {
         // Uses the first fully visible row, falling back to 0 when none is fully visible
         // (NO_POSITION).
         firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;

         SharedPreferences preferences = Audio221690.this.getPreferences(MODE_PRIVATE);

         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
               editor.putInt("listIndex", firstVisible);

               if (playlist != null) {
                  // Stores the player state and current index next to the scroll position.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private void updateSeekBar() {
      // Looked up again on every call, replacing the cached field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null) {
         // Only this playlist's playback drives the bar; otherwise it is disabled.
         if (audioService != null && isPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
               // Max is the track duration, so progress values are milliseconds.
               seekBar.setMax(audioService.getDuration());

               // The title is reloaded from the service only when the cached title view has been
               // dropped.
               if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());

               int seekPositionMsecs = audioService.getPosition();

               // -1 means no position yet, shown as 0:00; the duration follows the same rule.
               if (seekPositionMsecs != -1) {
                  seekBar.setProgress(seekPositionMsecs);

                  String seekPositionString = TimeFormatter.format(seekPositionMsecs);

                  setCurrentTime(seekPositionString);
               }
               else {
                  seekBar.setProgress(0);

                  String seekPositionString = "0:00";

                  setCurrentTime(seekPositionString);
               }

               int durationMilliseconds = audioService.getDuration();

               if (durationMilliseconds != -1) {
                  String durationString = TimeFormatter.format(durationMilliseconds);

                  setTotalTime(durationString);
               }
               else {
                  String durationString = "0:00";

                  setTotalTime(durationString);
               }

               // Keep the seek bar moving while playing
               if (audioService.isPlaying()) {
                  // Starts the once-a-second updater while playing; it stops itself once the
                  // service no longer plays.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
               seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress,  boolean fromUser) {
                  if (fromUser && audioService != null) {
                     // A user drag seeks only when this list is the service's, but the time label
                     // follows the drag regardless.
                     if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }

                     String seekPositionString = TimeFormatter.format(progress);

                     setCurrentTime(seekPositionString);
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            // Finally syncs the play and pause buttons with the service's playing state.
            boolean playing = audioService.isPlaying();

            updatePlayPauseButtons(playing);
         }
         else
            seekBar.setEnabled(false);
      }
   }

   /**
    * Moves the bar and time label from the service position, then reposts itself after 1000 ms
    * while the service is playing.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();

               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  // A -1 position is passed to setProgress, which clamps it into the bar's range,
                  // and the time shows 0:00.
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               // Repeat as long as playing
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   void startRefreshAnimation() {
      // show progress indicator in place of refresh icon

      if (refreshMenuItem != null) {
         // Started only once the refresh item exists, which clears the pending flag.
         android.support.v4.view.g.b(refreshMenuItem);

         progressStartPending = false;
      }
      else {
         // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts it.
         progressStartPending = true;
      }
   }

   void stopRefreshAnimation() {
      if (refreshMenuItem != null)
         android.support.v4.view.g.a(refreshMenuItem);

      // The pending flag is cleared even when there is no item to stop.
      progressStartPending = false;
   }

   /**
    * Hands the current playlist to the manager as its current playlist, then asks it to save that
    * list to the cache file; a PLAYLIST_SAVED broadcast follows.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.action.SAVE", null, this, Audio221690_PlaylistManager.class);

      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", PlaylistFileName);

      // Save the playlist to PlaylistManager, and then send it to be cached
      Audio221690_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Both outcomes are received but not acted on.
         if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The playlist has been loaded from the cache.
            // Hand it to the service too if the service has no playlist or the same one.
            boolean updateService = true;

            // Computed before the local playlist is replaced: the service is updated when it has
            // no playlist or one that isSameAs the old local list.
            if (audioService == null
                || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
               updateService = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The loaded list is read from the manager's static current playlist, and its modes
            // are overwritten with the stored preferences.
            Playlist loadedPlaylist = Audio221690_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Reconciles the playing position and state with the service before the list is
               // shown.
               syncServicePlaylist(playlist);

               // A new playlist is active, so display it
               refreshList();

               updateModeIndicators();

               // The loaded list is written straight back to the cache file.
               savePlaylist();

               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // Refreshes the bar and restarts the blink when this list is the service's and is
               // paused.
               updateSeekBar();

               if (audioService != null && isPlaylistPlaying()
                   && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         }
         else if ("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // There was no playlist in the cache,
            // so expand it.

            expandPlaylist();
         }
         else if ("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The playlist has been expanded.
            // Hand it to the service too if the service has no playlist or the same one.
            boolean updateService = true;

            // Same decision as for a loaded list, taken before the swap.
            if (audioService == null
                || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
               updateService = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio221690_PlaylistManager.getCurrentPlaylist();

            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               // A new playlist is active, so display it
               refreshList();

               updateModeIndicators();

               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The spinner stops even when no expanded list was returned.
            stopRefreshAnimation();
         }
         else if ("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // The playlist has been saved
         }
         else if ("com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an ERROR carrying a STATUS name is examined; valueOf throws for a name that is
            // not a PlaylistStatus.
            String playlistStatus = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");

            if (playlistStatus != null) {
               // Only ERROR_EXPANDING has an effect, stopping the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

               switch(status) {
                  case ERROR_EXPANDING: {
                     stopRefreshAnimation();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Broadcasts are ignored unless this screen's playlist is the one the service plays.
         if (isPlaylistPlaying()) {
            if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
               intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);

               // The STATE extra must be a PlaybackState name, since valueOf rejects anything
               // else.
               AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);

               switch(serviceState) {
                  // Preparing shows the new title, the pause button and a time of 0:00, and stops
                  // any blink.
                  case Preparing: {
                     if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                     updatePlayPauseButtons(true);

                     stopBlinking();

                     if (seekBar != null)
                        seekBar.setProgress(0);

                     setCurrentTime("0:00");

                     break;
                  }
                  case Stopped: {
                     resetSeekBar();

                     updatePlayPauseButtons(false);

                     stopBlinking();

                     // Stopping blanks the title unless it shows the no_track text.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                     break;
                  }
                  case Playing: {
                     updateSeekBar();

                     updatePlayPauseButtons(true);

                     stopBlinking();

                     break;
                  }
                  // Paused shows the play button and blinks the time.
                  case Paused: {
                     updatePlayPauseButtons(false);

                     startBlinking();

                     break;
                  }
                  default:
                     break;
               }

               // Rows are redrawn after every state change so each shows its current state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
               // Change progress bar
               if (seekBar != null) {
                  // Moves the bar to the broadcast position, 0 when the extra is missing.
                  int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);

                  seekBar.setProgress(seekPosition);

                  String seekPositionString = TimeFormatter.format(seekPosition);

                  setCurrentTime(seekPositionString);
               }
            }
            else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");

               // Empty text becomes the no_track message.
               if (text == null || text.length() == 0) {
                  text = getString(R.string.no_track);
               }
               else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  // While stopped, a title other than no_track is blanked instead of replaced.
                  text = "";
               }

               setTrackTitle(text);
            }
            else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
               // An error message replaces the title; no error text changes nothing.
               String error = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");

               if (error != null) {
                  setTrackTitle(error);
               }
            }
         }
      }
   }

   // Brings the cache item states in line with the playlist and the player
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be set before execute; every field and service this task uses is read through it.
       */
      Audio221690 activity;

      /**
       * Runs on a background thread, calling the cache and audio services and returning whether
       * any item state changed; the loops check isCancelled before each item.
       */
      @Override
      protected final Object doInBackground(Object[] objects) {
         boolean changed = false;
         AudioService audioService = activity.audioService;

         if (activity.playlist != null && activity.audioCacheService != null) {
            // Read once per run, so policy changes apply from the next sync.
            boolean dontPurgeCachedMedia = CachePolicy.isStorageAvailable();
            boolean resumeDownloadingQueued = CachePolicy.isAutoDownloadEnabled();

            if (audioService != null) {
               Playlist playlist = activity.playlist;
               boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
               // Outside this screen's playback, nowPlaying is the empty item and isPlaying is
               // false.
               AudioItem nowPlaying = isPlaying? audioService.getCurrentItem(): AudioItem.empty();
               int count = playlist.size();

               for (int x=0; x<count && !isCancelled(); x++) {
                  AudioItem item = playlist.getItem(x);

                  if (item != null) {
                     String uri = item.uri;
                     boolean nowPlayingItem = item.matches(nowPlaying);

                     if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheListItem = activity.audioCacheService.getItem(uri);

                        // The cached flag is cleared when the policy allows purging, or when the
                        // file is gone from disk. With isStorageAvailable true and the file present,
                        // it stays set.
                        if (cacheListItem.cached && (!dontPurgeCachedMedia || !activity.isCachedFile(uri))) {
                           activity.audioCacheService.setItemCached(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState cacheItemState = cacheListItem.state;

                        // Queued items resume downloading when auto download is on, for
                        // downloadable non-live tracks only.
                        if (resumeDownloadingQueued && cacheItemState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.download(item.uri, false, false);
                           }
                        }
                        else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                  || cacheItemState == CacheItem.CacheState.STREAMING)
                                 && (!isPlaying || !nowPlayingItem)) {
                           // marked as playing, but it isn't
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The now-playing item then takes the service's state: STREAMING or PLAYING
                     // while playing, PAUSED while paused, and no change when stopped.
                     if (isPlaying && nowPlayingItem) {
                        // Reflect the service's state on the now-playing item
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else {
                              activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (audioService.isPaused()) {
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Audio service is not running

               Playlist playlist = activity.playlist;
               int count = playlist.size();

               for (int x=0; x<count && !isCancelled(); x++) {
                  AudioItem item = playlist.getItem(x);

                  if (item != null) {
                     String uri = item.uri;

                     if (activity.audioCacheService.hasItem(uri)
                         && activity.audioCacheService.getItem(uri).cached
                         && (!dontPurgeCachedMedia || !activity.isCachedFile(uri))) {
                        activity.audioCacheService.setItemCached(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         }

         // The flag is returned as a Boolean object for onPostExecute.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the main thread; rows are redrawn only when the sync changed something and was not
       * cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;

         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
