/*
 * Shows a playlist of audio tracks in a RecyclerView with playback controls, and drives playback
 * by sending intents to a bound AudioService while a bound AudioCacheService keeps per-track
 * download and cache records. The playlist is either built at once from resource arrays or loaded
 * and expanded by the Audio221643_PlaylistManager service, which reports back through broadcasts
 * that PlaylistManagerReceiver turns into a new list for the adapter and the player. onStart binds
 * both services and registers three broadcast receivers, and onStop undoes all of it, so service
 * references and receivers are only live between those two calls. Track details come from a
 * background task started when progress dialog 3 is prepared; its callbacks fill the info fields
 * and then open dialog 2. Shuffle and repeat modes are stored in shared preferences and pushed to
 * both the local playlist and the one the service holds.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so row taps and long presses come back into
 * onItemClick and onCreateItemContextMenu here.
 */
public class Audio221643 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean enabled = true;
   /**
    * Static, so one helper is shared by every instance; in this class it is only used by
    * isParentReachable.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   /**
    * -1 means not yet read; onCreate fills it from ThemeUtils.
    */
   int themeColor = -1;
   /**
    * Set by onToolbarSwatchReady whenever the swatch color is not -1, and used there as the
    * background of the music controls bar.
    */
   private int toolbarColor;
   /**
    * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState while that
    * dialog is open and applied again by a posted scrollTo in onPrepareDialog.
    */
   int infoScrollY;
   /**
    * These info fields are the text for track info dialog 2: showTrackInfo, ShowTrackInfoTask and
    * TrackInfoHandler fill them, onPrepareDialog reads them, and a null or empty value hides that
    * section's heading, line and text.
    */
   String infoTitle;
   String infoAlbum;
   String infoArtist;
   String infoYear;
   String infoShoutcast;
   String infoDescription;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing so it survives in
    * saved state; several branches compare it with the no_track string before clearing the title.
    */
   private String statusText;

   /**
    * Started afresh each time the cache service connects and cancelled in onStop, so at most the
    * latest pass is referenced here.
    */
   private CacheSyncTask cacheSyncTask;
   private CacheLoader cacheLoader;
   /**
    * Found in onCreateOptionsMenu only when needsRefreshAction is true; null otherwise, in which
    * case showRefreshAction defers its progress display.
    */
   private MenuItem refreshItem;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
    */
   private boolean retaining;
   private SeekBar seekBar;
   /**
    * True while track info dialog 2 is meant to be on screen; its button and cancel listeners
    * clear it, and onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * Content view of dialog 2, inflated in onCreateDialog; onSaveInstanceState reads its scroll
    * view position from it.
    */
   private View infoView;

   /**
    * Last URI for which track info could not be fetched; it is not fetched again.
    */
   volatile String lastBad7Html;
   /**
    * Item whose info is being fetched for dialog 3; when non-null it is saved under
    * GettingTrackInfo so a recreated activity knows a fetch was in flight.
    */
   AudioItem trackInfoItem;
   /**
    * Running fetch for dialog 3; cancelling the progress dialog or destroying the activity cancels
    * it and clears this field.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Records a request to show refresh progress made before the refresh menu item existed;
    * onCreateOptionsMenu replays it once the item is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the refresh menu item is kept; true for expandable playlists.
    */
   private boolean needsRefreshAction;
   private boolean playlistExpandable;
   /**
    * When true, the next refreshList or service connection starts track 0; cleared once a playlist
    * and the service are both available.
    */
   private boolean refreshPending;

   /**
    * Taken from the binder on connect and dropped in onDestroy; almost every use is guarded by a
    * null check because it is absent until the asynchronous bind completes.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * Holds the return value of bindService, so onStop unbinds only a bind that was actually
    * accepted.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * The list the adapter shows; when the service already holds an equivalent list,
    * onServiceConnected replaces this reference with the service's instance so both share one
    * current index.
    */
   private Playlist playlist;
   /**
    * Sound request codes 1, 2 and 3 mean ringtone, notification and alarm; these two fields carry
    * the request and track index across the permission and write-settings prompts, with -1 meaning
    * nothing pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Read from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created once and reused, so a new message replaces the text of the same Toast.
    */
   private Toast toast = null;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView trackTitleView;
   /**
    * ARGB color: 0xdf << 24 is 0xdf000000, OR 0x00ffffff gives 0xdfffffff, white with alpha 223 of
    * 255; both colors are overwritten by applyToolbarColor during onCreate.
    */
   private int mainColor1 = 0x00ffffff | 0xdf << 24;
   private int secondaryColor1 = 0x00ffffff | 0xdf << 24;
   /**
    * serviceBinding is raised before bindService and serviceBound once onServiceConnected runs;
    * onStart skips binding if either is set, and onStop unbinds if either is set because a pending
    * bind also has to be undone.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * These flags decide which context menu entries and which share action are offered; the context
    * item handler checks them again before acting.
    */
   private boolean showRingtone = true;
   private boolean showNotification = true;
   private boolean showAlarm = true;
   private boolean showShare = true;
   private boolean showShareAction = true;
   /**
    * Phase of the current-time blink; the blinker runnable flips it on each tick.
    */
   private boolean blinkOn = false;
   /**
    * Created with the activity, so posted runnables run on the thread that constructed it, letting
    * callbacks reach the views.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured at the end of onCreate.
    */
   private int lastRotation = -1;

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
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
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability is delegated to the shared helper with the "material" key.
      return Audio221643.activityHelper.isReachable(this, "material");
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio221643_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Background pass over the playlist that brings the cache service's per-uri records into line
    * with files on disk and with what the audio service is playing; it returns a Boolean saying
    * whether any record changed.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute, as cacheConnection does; doInBackground reads the activity's
       * playlist and services through it.
       */
      Audio221643 activity;

      @Override
      protected final void onPostExecute(Object newSongFlag) {
         Boolean changed = (Boolean) newSongFlag;
         // The cancelled check keeps a pass cancelled in onStop from touching the adapter, and
         // only a pass that changed something triggers a full redraw.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean update = false;
         // The playlist and service are copied into locals once, so the loop keeps working with
         // the same instances even if the activity fields change during the pass.
         Playlist playlist = activity.playlist;
         AudioService audioService = activity.audioService;
         if (playlist != null && activity.cacheService != null) {
            // When storage is not available every cached flag is cleared: ci.cached true with
            // expirationEnabled false takes the else branch and calls setItemCached(uri, false).
            boolean expirationEnabled = CachePolicy.isStorageAvailable();
            boolean precacheEnabled = CachePolicy.isAutoDownloadEnabled();
            if (audioService != null) {
               // The service's currently playing item only matters when it is playing this same
               // list; otherwise playingItem is AudioItem.empty and isSameItem is false for the
               // row.
               boolean wasPlaylistPlaying = playlist.isSameAs(
                     audioService.getPlaylist());
               AudioItem playingItem = wasPlaylistPlaying
                     ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               // The loop also ends early on cancellation; whatever was already changed is still
               // reported through the returned flag.
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isSameItem = item.matches(playingItem);
                     // Only uris the cache service already knows are checked for expiry and state.
                     if (activity.cacheService.hasItem(uri)) {
                        CacheItem ci = activity.cacheService.getItem(uri);
                        // Clear the cached flag of any item whose cached file has expired.
                        if (ci.cached) {
                           if (expirationEnabled && activity.isCachedFile(uri)) {
                              // still cached
                           } else {
                              activity.cacheService.setItemCached(uri,
                                    false);
                              update = true;
                           }
                        }
                        // QUEUED downloads are restarted only when auto-download is on and the
                        // item is a downloadable non-live track; a PLAYING or STREAMING state left
                        // on a row that is not the service's current item is reset to STOPPED.
                        CacheItem.CacheState state = ci.state;
                        if (precacheEnabled && state == CacheItem.CacheState.QUEUED) {
                           // Restart download of this item
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.cacheService.download(item.uri,
                                    false, false);
                           }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                   state == CacheItem.CacheState.STREAMING) {
                           if (!wasPlaylistPlaying || !isSameItem) {
                              activity.cacheService.setItemState(uri,
                                    CacheItem.CacheState.STOPPED);
                              update = true;
                           }
                        }
                     }
                     // This runs whether or not the cache had an entry, so the playing row's state
                     // is rewritten from the service: STREAMING or PLAYING while playing, PAUSED
                     // while paused, and left alone otherwise.
                     if (wasPlaylistPlaying && isSameItem) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              activity.cacheService.setItemState(uri,
                                    CacheItem.CacheState.STREAMING);
                              update = true;
                           } else {
                              activity.cacheService.setItemState(uri,
                                    CacheItem.CacheState.PLAYING);
                              update = true;
                           }
                        } else if (audioService.isPaused()) {
                           activity.cacheService.setItemState(uri,
                                 CacheItem.CacheState.PAUSED);
                           update = true;
                        }
                     }

                  }
               }
            } else {
               // Without an audio service no playback state is known, so only the cached-file
               // flags are checked.
               int length = playlist.size();
               for (int i = 0; i < length && !isCancelled(); ++i) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.cacheService.hasItem(uri)) {
                        CacheItem ci = activity.cacheService.getItem(uri);
                        // Clear the cached flag of any file whose cached file has expired.
                        if (ci.cached) {
                           if (expirationEnabled && activity.isCachedFile(uri)) {
                              // still cached
                           } else {
                              activity.cacheService.setItemCached(uri,
                                    false);
                              update = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         // Boxed so the raw AsyncTask can pass it to onPostExecute, which unboxes it.
         return Boolean.valueOf(update);
      }
   }

   /**
    * A uri counts as cached only with a bound cache service, a non-empty uri and an existing file
    * at the path the service gives for it.
    */
   private boolean isCachedFile(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0
             && new File(this.cacheService.getFilePath(uri)).exists();
   }

   /**
    * Clears the fetch fields first, so a state saved afterwards no longer reports a fetch in
    * progress, then does all view work in a runnable posted to handler. Example: item title
    * "Station" and song title "Tune" give infoTitle "Station", two line separators, then "Tune".
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata md) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {

            @Override
            public void run() {
               // Closes progress dialog 3 before track info dialog 2 opens.
               removeDialog(3);
               // Compared by reference with the object TrackMetadata.empty() returns; any other
               // object is treated as real stream metadata.
               if (md != null && md != TrackMetadata.empty()) {
                  String newline = System.getProperty("line.separator");
                  if (md.getSongTitle().length() > 0) {
                     infoTitle = item.title + newline + newline +
                                 md.getSongTitle();
                  } else {
                     infoTitle = item.title;
                  }
                  StringBuilder sb = new StringBuilder();
                  // Any nonzero status counts as online.
                  if (md.status != 0) {
                     sb.append(getString(R.string.metadata_status_online));
                  } else {
                     sb.append(getString(R.string.metadata_status_offline));
                  }
                  sb.append(newline);
                  // The listener lines are format strings filled with the metadata counts, one
                  // line each, joined by the platform line separator.
                  sb.append(getString(R.string.metadata_current_listeners,
                        md.currentListeners, md.uniqueListeners));
                  sb.append(newline);
                  sb.append(getString(R.string.metadata_peak_listeners,
                        md.peakListeners));
                  sb.append(newline);
                  sb.append(getString(R.string.metadata_max_listeners,
                        md.maxListeners));
                  sb.append(newline);
                  sb.append(getString(R.string.metadata_bitrate, md.bitrate));
                  infoShoutcast = sb.toString();
               } else {
                  infoTitle = item.title;
                  infoShoutcast = "";
               }
               // Stream metadata carries no artist, album or year, so these are blanked and
               // onPrepareDialog hides their sections.
               infoArtist = "";
               infoAlbum = "";
               infoYear = "";
               infoDescription = item.description;
               // A new dialog opens scrolled to the top.
               infoScrollY = 0;
               showingTrackInfo = true;
               // showDialog(2) leads to onPrepareDialog for id 2, which reads the info fields set
               // above.
               showDialog(2);

               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * True for a non-null uri that differs from lastBad7Html. Example: after a failure stored "u",
    * a request for "u" gets false and onPrepareDialog shows title-only info without fetching.
    */
   private boolean isNewHtml(String uri) {
      return uri != null && !uri.equals(lastBad7Html);
   }

   /**
    * The playlist goes to the manager through its static current-playlist slot, set before
    * startService; the intent only names the action and file.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.action.SAVE",
            null, this, Audio221643_PlaylistManager.class);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
            "Audio221643_playlist.json");
      Audio221643_PlaylistManager.setCurrentPlaylist(this.playlist);
      startService(intent);
   }

   /**
    * The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 0
    * when track info must come up again, and 86400000 (24 hours in milliseconds) otherwise.
    */
   private void loadPlaylist(long maxAgeMillisecs) {
      Intent loadIntent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.action.LOAD",
            null, this, Audio221643_PlaylistManager.class);
      loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
            "Audio221643_playlist.json");
      loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);
      startService(loadIntent);
   }

   /**
    * Before API 23 (M) writing system settings needs no runtime grant, so this returns true there.
    */
   private boolean canWriteSettings() {
      return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
             ? Settings.System.canWrite(Audio221643.this) : true;
   }

   /**
    * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
    * cellular phone.
    */
   private boolean hasCellularPhone() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Codes 1, 2 and 3 set ringtone, notification and alarm sounds. The pending fields are stored
    * first so the rationale dialog and onRequestPermissionsResult can finish the same request.
    * With storage permission already granted the sound is set at once and the pending fields are
    * reset.
    */
   private void setSoundWithPermission(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         // When Android says a rationale should be shown, the request is explained in a dialog
         // first; consent then requests the permission with pendingRequestCode.
         if (ActivityCompat.shouldShowRequestPermissionRationale(
               this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why the permission is needed before requesting it again.
            showPermissionDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // Any button other than BUTTON_POSITIVE, and cancelling the dialog, drop
                        // the pending request.
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio221643.this,
                                    new String[]{
                                       Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default: {
                              // Cancelled
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                           }
                           break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        // Cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  });
         } else {
            // No explanation needed; request the permission.
            ActivityCompat.requestPermissions(this,
                  new String[]{
                     Manifest.permission.WRITE_EXTERNAL_STORAGE
                  },
                  requestCode);
         }
      } else {
         // Permission has already been granted
         switch (requestCode) {
            // Unknown codes set nothing but still reach the reset below.
            case 1:
               setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         //Reset
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 is the write-settings screen opened by requestWriteSettings. The permission is
      // checked again instead of trusting resultCode, and a still-pending request resumes at
      // setSoundWithPermission, which may then ask for storage permission.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               // Continue from call to setSoundWithPermission(...)
               setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            // Reset
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      // Every result, including code 50, is still passed to the superclass.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Stores the request before explaining; consent opens the system write-settings screen for this
    * package, and onActivityResult continues the request when it returns with code 50.
    */
   private void requestWriteSettings(final int requestCode, final int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                              Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(intent, 50);
                     }
                     break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default: {
                        // Cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                     break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelled
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   /**
    * Callers pass one click listener that switches on which, treating BUTTON_POSITIVE as consent
    * and every other value as cancel, plus a cancel listener that clears the pending request.
    */
   private void showPermissionDialog(String message,
                             DialogInterface.OnClickListener clickListener,
                             DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.c.a(this).b(message)
            .a(clickListener)
            .b(clickListener)
            .a(cancelListener)
            .b()
            .show();
   }

   private void showToast(String message) {
      // Null or empty messages are ignored.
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

   /**
    * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
    * holds this playlist. Example: the service playing another list leaves play visible.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean showPauseButton = false;
      if (isPlaying) {
         boolean isPlaylistPlaying = this.isPlaylistPlaying();
         if (isPlaylistPlaying) {
            showPauseButton = true;
         }
      }

      // Toggle visibility of the play/pause buttons
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPauseButton) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPauseButton) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Only checks that the service holds a list that isSameAs this one; it says nothing about
    * playback state, which callers test separately.
    */
   private boolean isPlaylistPlaying() {
      return this.audioService != null && this.playlist != null &&
             this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * The view lookup is lazy; onStop and playTrack null the cached view so the next call finds it
    * again, and updateSeekBar uses that null to know the title must be reloaded.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null) {
         this.trackTitleView.setText(this.statusText);
      }
   }

   private void setCurrentTime(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   private void setTotalTime(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null) {

         this.totalTimeView.setText(text);
      }
   }

   /**
    * The blinker may have left the time invisible, so stopping also makes it visible again.
    */
   private void stopBlinking() {
      if (this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startBlinking() {
      if (this.blinker != null) {
         this.blinker.start();
      }
   }

   /**
    * Used when playback stops: bar back to 0 and the time label to "0:00".
    */
   private void resetSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      this.setCurrentTime("0:00");
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Order matters: the controls stub is inflated before its buttons are looked up, saved state
      // is read before deciding how to load the playlist, and colors are applied last to the
      // inflated controls.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio221643_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout instead of taking the
         // stub's.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         // If inflation produced nothing, the stub is hidden and the button lookups below find
         // nothing.
         if (inflated == null) {
            // Failed to inflate
            stub.setVisibility(View.GONE);
         }
      }


      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      ImageButton b = (ImageButton) findViewById(R.id.prev);
      if (b != null) {
         b.setOnClickListener(this);
      }
      b = (ImageButton) findViewById(R.id.next);
      if (b != null) {
         b.setOnClickListener(this);
      }
      b = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (b != null) {
         b.setOnClickListener(this);
      }
      b = (ImageButton) findViewById(R.id.indicator_repeat);
      if (b != null) {
         b.setOnClickListener(this);
      }
      // Not null-checked, so the audio_main layout has to contain the recycler view.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // Resolved only once; -1 is the "not read yet" marker.
      if (themeColor == -1) {
         themeColor = ThemeUtils.resolve(this);
      }

      // True when a fetch was in flight or the info dialog was open at save time; it makes the
      // saved playlist load with a maximum age of 0 below.
      boolean gettingTrackInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo =
               savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBad7Html = savedInstanceState.getString("LastBad7Html");
         trackInfoItem =
               savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved fetch item means dialog 3 was still working when the state was saved.
         if (trackInfoItem != null) {
            gettingTrackInfo = true;
         } else {
            gettingTrackInfo = showingTrackInfo;
         }
         infoTitle = savedInstanceState.getString("TrackInfoTitle");
         infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         infoArtist = savedInstanceState.getString("TrackInfoArtist");
         infoYear = savedInstanceState.getString("TrackInfoYear");
         infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         infoDescription = savedInstanceState.getString("TrackInfoDescription");
         infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // Restores the title text only when one was saved.
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         startProgressWhenReady =
               savedInstanceState.getBoolean(
                     "StartProgressWhenActionReady");
         needsRefreshAction = savedInstanceState.getBoolean(
               "NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean(
               "PlaylistIsExpandable");
      }

      // A fresh activity never starts with a pending auto-play.
      this.refreshPending = false;
      // Only when the manager is not loading this playlist: an expandable list is loaded from its
      // saved file, and a fixed list is built right away from resources.
      if (!Audio221643_PlaylistManager.isLoading(this)) {
         //If data not loaded...
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio221643_track_types, R.array.Audio221643_track_files);
         // Expandable lists are loaded from the saved JSON file and get the refresh action; fixed
         // lists are built here from four parallel resource arrays and shown immediately.
         if (this.playlistExpandable) {
            //Can expand.
            this.needsRefreshAction = true;
            // The result arrives later through PlaylistManagerReceiver, which replaces the
            // playlist and refreshes the list.
            this.loadPlaylist(this.showingTrackInfo || gettingTrackInfo
                  ? 0L : 86400000L);
         } else {
            //Can't expand
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio221643/playlist_698220_495624_221643";
            Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio221643_track_files,
                  R.array.Audio221643_track_titles,
                  R.array.Audio221643_track_descriptions,
                  R.array.Audio221643_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            // Shuffle and repeat come from stored preferences so a rebuilt list matches the last
            // user choice.
            resourceBuilder.shuffleMode = getShuffleModePref();
            resourceBuilder.repeatMode = getRepeatModePref();
            resourceBuilder.ownerClassName = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshList();
         }
      } else {
         // On a fresh create the expandable flag is recomputed; after a restore the saved flags
         // stay as they were. If the manager is still expanding, refresh progress is shown or
         // deferred.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio221643_track_types, R.array.Audio221643_track_files);
            this.needsRefreshAction = this.playlistExpandable;
         }
         if (Audio221643_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // Volume control buttons control the music volume
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Ads load into the content ad layout of this screen.
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         // Rotation is read only when a display is available.
         lastRotation = display.getRotation();
      }
      // -1 makes applyToolbarColor take the text color from the toolbar theme.
      this.applyToolbarColor(-1);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The player type is refreshed from preferences on every start.
      this.playerType =
            PodcastPreferences.getPlayerType(this);
      // The guard prevents a second bind while one is already bound or pending; the intent carries
      // the START action and player type 0.
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent svc = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START",
               null, this, AudioService.class);
         svc.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
         this.bindService(svc, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!this.cacheBound) {
         // Storing the bind result means a refused bind is not unbound in onStop.
         this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered once per start; onStop unregisters it and nulls
      // the field so the next onStart registers a new one.
      if (this.audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
         filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
         filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
         filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.registerReceiver(this.audioReceiver, filter);
         }
      }
      if (this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, filter);
         }
      }
      if (this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // Until the service connects this only disables the bar; onServiceConnected calls it again.
      updateSeekBar();
   }

   /**
    * Always fetches the seek bar again. It is enabled only while this activity's playlist is the
    * one playing. Seek bar max, progress and times all use the units of getDuration and
    * getPosition, where -1 means unknown.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         // A bar that is not for this playlist's playback is disabled so drags cannot seek another
         // list.
         if (this.audioService == null ||
             !this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(false);
         } else {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
               int duration = this.audioService.getDuration();
               this.seekBar.setMax(duration);
               // The title is refreshed from the service only when the cached title view was
               // cleared, as onStop and playTrack do.
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }
               int position = this.audioService.getPosition();
               // A position of -1 shows as 0 and "0:00".
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
               duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }
               // Polling starts only while playing; progressUpdater keeps rescheduling itself from
               // there.
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000);
               }
            } else {
               this.seekBar.setProgress(0);
            }
            // Only user drags act: the service seeks only when it holds this playlist, while the
            // time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlaylistPlaying()) {
                           audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormatter.format(position));
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // Buttons are synced here because the bar is only enabled for this playlist's
            // playback.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         }
      }
   }

   /**
    * An expanded playlist that was never saved is saved before teardown. The cache pass is
    * cancelled, and the service is unbound only if bound or a bind is pending.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable) {
         if (!Audio221643_PlaylistManager.isSaving(this)) {
            //Playlist is expanded but not saved.
            savePlaylistFile();
         }
      }
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      if (this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }
      if (this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }
      // Blinking stops with the screen and the time is left visible; onServiceConnected starts
      // it again after the next onStart rebinds while paused.
      if (this.blinker != null) {
         this.blinker.stop();
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
      // Receivers registered in onStart are unregistered here and nulled so onStart registers
      // fresh ones.
      if (this.audioReceiver != null) {
         this.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }
      if (this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }
      if (this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }
      // Views are dropped so the next use looks them up again; progressUpdater stops once it finds
      // seekBar null.
      this.trackTitleView = null;
      this.seekBar = null;
      // Also clears any deferred progress request.
      this.hideRefreshAction();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // A fetch still running is cancelled so its callback does not drive the dialogs of a
      // destroyed activity.
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }
      this.trackInfoItem = null;
      // Dropping the reference is all that is needed here, since onStop has already unbound the
      // service.
      this.audioService = null;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // List position and current track are written on every pause, so refreshList can restore the
      // scroll position later.
      this.savePreferences();
      this.retaining = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is going through a configuration change.
      this.retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable lists are refreshed on restart: EXPANDED status expands again, SAVED
      // reloads the saved file with a 24-hour maximum age, and any other status does nothing.
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio221643_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // Always call the superclass so it can restore the view hierarchy
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Keys here must match the ones onCreate reads; a key that is missing falls back to null,
      // false or 0 there.
      super.onSaveInstanceState(outState);

      // Saved only while a fetch is in flight; onCreate treats its presence as "getting track
      // info".
      if (this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo",
               this.trackInfoItem);
      }
      outState.putString("LastBad7Html", this.lastBad7Html);
      outState.putBoolean("ShowingTrackInfo",
            this.showingTrackInfo);
      // The scroll position is captured only while the dialog is showing and its view exists;
      // otherwise the key is left out and onCreate uses 0.
      if (this.showingTrackInfo && this.infoView != null) {
         View sv = this.infoView.findViewById(R.id.scrollview);
         if (sv != null) {
            this.infoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", this.infoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", this.infoTitle);
      outState.putString("TrackInfoAlbum", this.infoAlbum);
      outState.putString("TrackInfoArtist", this.infoArtist);
      outState.putString("TrackInfoYear", this.infoYear);
      outState.putString("TrackInfoShoutcast", this.infoShoutcast);
      outState.putString("TrackInfoDescription", this.infoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The share entry is pinned to the bar with its icon when showShareAction is set, and
      // removed otherwise.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh entry exists only for expandable lists; a progress request deferred before the
      // menu existed is applied now that the item is found.
      if (this.needsRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.showRefreshAction();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      // Calls the superclass's three-argument overload with the inflater and the menu.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Check the current modes in the submenus
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      // The checked entries come from the stored preferences, not from the playlist; any shuffle
      // mode other than SEQUENTIAL checks "on".
      if (shuffleItem != null) {
         SubMenu submenu = shuffleItem.getSubMenu();
         if (submenu != null) {
            Playlist.ShuffleMode mode = this.getShuffleModePref();
            int id;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               id = R.id.shuffle_mode_off;
            } else {
               id = R.id.shuffle_mode_on;
            }
            MenuItem item = submenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu submenu = repeatItem.getSubMenu();
         if (submenu != null) {
            Playlist.RepeatMode mode = this.getRepeatModePref();
            int id;
            // An unexpected repeat mode checks "off".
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
            MenuItem item = submenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Shuffle entries and repeat entries without a playlist are marked unhandled, so the
      // superclass also gets a chance at them.
      boolean hasHandledItem = true;
      switch (item.getItemId()) {
         case R.id.share: {
            // Share text prefers the service's now-playing title plus the current item's uri when
            // shareable; without a prepared service it uses the playlist's current item, and with
            // nothing it names the app.
            String text = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
               // Use the text from the service
               String title = this.audioService.getNowPlayingText();
               // The placeholder no_track title is not shared.
               if (title != null && title.length() > 0 &&
                   !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUri()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentItem.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               // Use the text from the playlist
               AudioItem item1 = this.playlist.getCurrentItem();
               text = this.buildNowPlayingText(item1);
            }
            if (text.length() == 0) {
               text = getString(R.string.listening_to,
                     ThemeUtils.getAppName(this, this.themeColor));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            return true;
         }
         case R.id.refresh:
            // Preferences are saved first so the list position survives the list being replaced by
            // the expansion.
            this.savePreferences();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return true;
         case R.id.goto_current_track:
            // A current index of -1 means no track has been chosen yet.
            if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            return true;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            hasHandledItem = false;
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            hasHandledItem = false;
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               return true;
            }
            hasHandledItem = false;
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               return true;
            }
            hasHandledItem = false;
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               return true;
            }
            hasHandledItem = false;
            break;
         case R.id.stop:
            if (this.audioService != null) {
               // Stop goes to the service as a started-service intent with its stop action.
               this.startService(new Intent(this.audioService.getStopAction(),
                     null, this, this.audioService.getClass()));
            }
            return true;
         default:
            hasHandledItem = false;
      }
      return hasHandledItem || super.onOptionsItemSelected(item);
   }

   /**
    * Applies the mode to the service and the local list, updates the icon, then stores the mode
    * name under REPEAT_MODE in the shared AudioActivity preferences; commit writes synchronously.
    * A null or empty toastMsg shows nothing.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }
      this.updateRepeatIcon(repeatMode);
      SharedPreferences prefs = this.getSharedPreferences(
            "com.valneren.audiobible.holybible.hyby.AudioActivity",
            android.content.Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (toastMsg != null && toastMsg.length() > 0) {
         showToast(toastMsg);
      }
   }

   /**
    * Choosing SHUFFLE reshuffles the local list; the service's list is reshuffled only when it
    * does not already have the same order as the local list, which avoids shuffling one shared
    * list twice. The mode name is stored under PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }
      Playlist serviceList = null;
      if (this.audioService != null) {
         serviceList = this.audioService.getPlaylist();
      }
      if (serviceList != null) {
         serviceList.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if (this.playlist == null || !serviceList.hasSameOrder(this.playlist)) {
               serviceList.shuffle();
            }
         }
      }
      this.updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = this.getSharedPreferences(
            "com.valneren.audiobible.holybible.hyby.AudioActivity",
            android.content.Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (toastMsg != null && toastMsg.length() > 0) {
         showToast(toastMsg);
      }
   }

   /**
    * Writes to this activity's own preferences: listIndex is the first fully visible row, with -1
    * (nothing fully visible) stored as 0, plus the playlist's player state name and current index
    * when a playlist exists.
    */
   private void savePreferences() {
      if (this.layoutManager != null) {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }
         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (this.playlist != null) {
                  editor.putString("playerState",
                        this.playlist.playerState.name());
                  int lastPlayedIndex = this.playlist.getCurrentIndex();
                  editor.putInt("currentTrack", lastPlayedIndex);
               }
               editor.commit();
            }
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      // Id 3 is the cancellable progress dialog shown while track info is fetched, and id 2 is the
      // info dialog built around infoView; any other id goes to the superclass.
      switch (id) {
         case 3:
            // This dialog can only be canceled by the user
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                  new DialogInterface.OnCancelListener() {

                     // Cancelling stops the fetch and removes the dialog so the next showDialog(3)
                     // builds and prepares it again.
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        // Stop the task
                        if (trackInfoTask != null) {
                           trackInfoTask.cancel(true);
                           trackInfoTask = null;
                           trackInfoItem = null;
                           removeDialog(3);
                        }
                     }
                  });
            break;
         case 2:
            // The view is inflated with no parent because it is handed to the dialog as its
            // content.
            this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                  null);
            dialog = new android.support.v7.app.c.a(this).a().a(this.infoView).a(new DialogInterface.OnClickListener() {

               // Both the button and cancel listeners clear showingTrackInfo so state saving stops
               // reopening the dialog.
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
            }).a(new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }).b();
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Preparing dialog 2 fills each section from the info fields; artist, album, year, shoutcast
      // and description each show heading, line and text only when non-empty.
      if (id == 2) {
         if (this.showingTrackInfo && this.infoView != null) {
            TextView titleText = (TextView) this.infoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // A missing or empty title falls back to the track_has_no_title string.
               if (this.infoTitle != null && this.infoTitle.length() > 0) {
                  titleText.setText(this.infoTitle);
               } else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }
            View heading = this.infoView.findViewById(R.id.artist_heading);
            View line = this.infoView.findViewById(R.id.artist_line);
            TextView t = (TextView) this.infoView.findViewById(R.id.artist_text);
            if (this.infoArtist != null && this.infoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(this.infoArtist);
                  t.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }
            heading = this.infoView.findViewById(R.id.album_heading);
            line = this.infoView.findViewById(R.id.album_line);
            t = (TextView) this.infoView.findViewById(R.id.album_text);
            if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(this.infoAlbum);
                  t.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }
            heading = this.infoView.findViewById(R.id.year_heading);
            line = this.infoView.findViewById(R.id.year_line);
            t = (TextView) this.infoView.findViewById(R.id.year_text);
            if (this.infoYear != null && this.infoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(this.infoYear);
                  t.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }
            heading = this.infoView.findViewById(R.id.shoutcast_heading);
            line = this.infoView.findViewById(R.id.shoutcast_line);
            t = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
            if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(this.infoShoutcast);
                  t.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }
            heading = this.infoView.findViewById(R.id.description_heading);
            line = this.infoView.findViewById(R.id.description_line);
            t = (TextView) this.infoView.findViewById(R.id.description_text);
            if (this.infoDescription != null && this.infoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (t != null) {
                  t.setText(this.infoDescription);
                  t.setVisibility(View.VISIBLE);
                  // The scroll is applied in a posted runnable so it happens after the new text
                  // has been laid out.
                  final ScrollView sv = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                  if (sv != null) {
                     sv.post(new Runnable() {
                        @Override
                        public void run() {
                           // infoScrollY is read when the runnable runs, not when it is posted.
                           sv.scrollTo(0, infoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (t != null) {
                  t.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         AudioItem item = this.trackInfoItem;
         if (item != null) {
            if (!item.type.isLiveStream()) {
               this.trackInfoItem = item;
               TrackInfoHandler callback = new TrackInfoHandler(
                     this, item);
               if (item.isAsset()) {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(
                        callback);
                  this.trackInfoTask = task;
                  try {
                     String uri = item.uri;
                     // Asset paths are relative to the playlist folder. Example: folder "audio"
                     // and uri "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the uri
                     // as it is.
                     String assetFolder = this.playlist != null ? this.playlist.folder : null;
                     if (assetFolder != null && !"".equals(assetFolder)) {
                        uri = assetFolder + "/" + uri;
                     }
                     task.execute(this.getAssets().openFd(uri));
                  } catch (IOException ie) {
                     ie.printStackTrace();
                     this.trackInfoTask = null;
                     this.trackInfoItem = null;
                     if (this.handler != null) {
                        // Posted, so the fallback runs after onPrepareDialog returns.
                        this.handler.post(new ShowTrackInfoTask(this, item));
                     }
                  }
               } else {
                  FileTrackInfoTask task =
                        new FileTrackInfoTask(callback);
                  this.trackInfoTask = task;
                  task.execute(item.uri);
               }
            } else {
               if (isNewHtml(item.uri)) {
                  this.trackInfoItem = item;
                  TrackMetadataListener callback = new TrackMetadataListener(
                        this, item);
                  MetadataFetchTask task =
                        new MetadataFetchTask(callback);
                  this.trackInfoTask = task;
                  task.execute(item.uri);
               } else {
                  // A uri that failed before skips the network and shows title-only info through
                  // showTrackInfo.
                  this.showTrackInfo(item, TrackMetadata.empty());
               }
            }
         } else {
            if (this.handler != null) {
               // Posted so the progress dialog is removed after it has finished preparing.
               this.handler.post(new TrackInfoErrorTask(this));
            }
         }
      }
   }

   /**
    * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls to
    * the saved listIndex. A pending refresh plays track 0 when the service is stopped, or paused
    * on another list; without both a playlist and a service the flag stays set for
    * onServiceConnected.
    */
   private void refreshList() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                  this, this, playlist, R.layout.audio_list_row_audio221643));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }
         if (this.refreshPending) {
            if (this.playlist != null && this.audioService != null) {
               Playlist serviceList = this.audioService.getPlaylist();
               boolean sameList = this.playlist.isSameAs(serviceList);
               if (this.audioService.isStopped() ||
                   (this.audioService.isPaused() && !sameList)) {
                  //Start playing the first track in the list.
                  this.playTrack(0);
               }
               this.refreshPending = false;
            }
         }
      }
   }

   /**
    * Sets the current index without advancing, then reads the item through the adapter. With an
    * item and a service it hands over the playlist, sends the play intent with the track index,
    * and either binds with that same intent or refreshes the seek bar when already bound.
    */
   private void playTrack(int position) {
      if (this.playlist != null) {
         //Don't advance, just set the position
         playlist.setCurrentIndex(position);
      }

      // recyclerView is used without a null check, so the layout must already be set up.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(position);
      }
      if (item != null && this.audioService != null) {
         // Make sure the service has the latest playlist
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
               this.audioService.getClass());
         intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Nulling the cached title view makes updateSeekBar reload the now-playing text.
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }
   }

   /**
    * Returns "audio_event": "Audio" lowercased, an underscore, then "event".
    */
   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_" +
             "event";
   }

   /**
    * Play starts the playlist's current index after handing the service this playlist and zeroing
    * its start index.
    */
   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }
      // Handles the play, pause, stop, previous, next, shuffle and repeat buttons, the only views
      // given this listener.
      int id = v.getId();
      if (id == R.id.play) {
         if (this.audioService != null) {
            // Make sure the service has the latest playlist
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                  this, this.audioService.getClass());
            // Without a playlist the play request starts at index 0.
            int trackIndex = 0;
            if (this.playlist != null) {
               trackIndex = this.playlist.getCurrentIndex();
            }
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
            // Player type 0, the same value onStart sends when binding.
            intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getPauseAction(),
                  null, this, this.audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(),
                  null, this, this.audioService.getClass()));
         }
      } else if (id == R.id.prev) {
         // When the service holds this list it moves tracks itself; otherwise only the local
         // current index moves and the rows are redrawn.
         if (this.isPlaylistPlaying()) {
            this.startService(new Intent(this.audioService.getPreviousAction(), null,
                  this, this.audioService.getClass()));
         } else if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (this.isPlaylistPlaying()) {
            this.startService(new Intent(this.audioService.getNextAction(), null,
                  this, this.audioService.getClass()));
         } else if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // Toggles from the stored preference, not from the playlist, and confirms the new mode in
         // a toast.
         Playlist.ShuffleMode shuffleMode = this.getShuffleModePref();
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
         } else {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode repeatMode = this.getRepeatModePref();
         // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
         switch (repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF,
                     getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Plays the clicked track.
    */
   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
      if (position >= 0) {
         playTrack(position);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
      }
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Each entry's item id is the row position and its group id the action: 6 track info, 1
      // ringtone (only on devices with a phone), 2 notification, 3 alarm, 4 share. Example:
      // long-pressing row 5 gives a share entry with group 4 and id 5.
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            // A valid index with no item still offers the sound and share entries under a generic
            // header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (this.showRingtone && this.hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.showNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.showAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.showShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // The row position comes back from the item id set in onCreateItemContextMenu; -1 is left to
      // the superclass.
      int position = menuItem.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(menuItem);
      }
      switch (menuItem.getGroupId()) {
         case 1:
            // Sound entries go through setSoundWithPermission when settings are writable;
            // otherwise requestWriteSettings asks first and onActivityResult resumes the request.
            if (this.showRingtone) {
               if (this.canWriteSettings()) {
                  this.setSoundWithPermission(1, position);
                  break;
               }
               this.requestWriteSettings(1, position);
            }
            break;
         case 2:
            if (this.showNotification) {
               if (this.canWriteSettings()) {
                  this.setSoundWithPermission(2, position);
                  break;
               }
               this.requestWriteSettings(2, position);
            }
            break;
         case 3:
            if (this.showAlarm) {
               if (this.canWriteSettings()) {
                  this.setSoundWithPermission(3, position);
                  break;
               }
               this.requestWriteSettings(3, position);
            }
            break;
         case 4:
            if (this.showShare) {
               // The share text is built from the chosen row, not from whatever is playing.
               Intent intent = null;
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(position);
                  if (item != null) {
                     String text = this.buildNowPlayingText(item);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                              ThemeUtils.getAppName(this, this.themeColor));
                     }
                     intent = new Intent(android.content.Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 6:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  // Selecting track info stores the row's item and opens dialog 3, whose
                  // preparation starts the fetch.
                  item.type.isLiveStream();
                  this.trackInfoItem = item;
                  showDialog(3);
               }
            }
            break;
         case 11:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               // Groups 11 and 12 download non-live downloadable items, with and without autoplay;
               // with no bound cache service the request goes to AudioCacheService as a DOWNLOAD
               // intent instead.
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if (this.cacheService != null) {
                     this.cacheService.download(item.uri, false, true);
                  } else {
                     Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                     intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                     startService(intent);
                  }
                  getAnalyticsEventName();
                  this.getActivityTitleForAnalytics();
               }
            }
            break;
         case 12:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if (this.cacheService != null) {
                     this.cacheService.download(item.uri, false, false);
                     break;
                  }
                  Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                  intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                  startService(intent);
               }
            }
            break;
         case 13:
            // Cancelling a download needs the bound cache service; without it nothing happens.
            if (this.playlist != null && this.cacheService != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  this.cacheService.cancelDownload(item.uri);
               }
            }
            break;
         // Groups 14 and 15 both play the chosen row.
         case 14:
         case 15:
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause and stop act only on the row that is the service's current track of this same
            // list.
            if (this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(position)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               startService(new Intent(this.audioService.getPauseAction(), null, this,
                     this.audioService.getClass()));
            }
            break;
         case 17:
            if (this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(position)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               startService(new Intent(this.audioService.getStopAction(), null, this,
                     this.audioService.getClass()));
            }
            break;
         case 18:
            // Rewind: the playing row is sought to 0 in the service and its stored cache position
            // reset; any other row only has its cache position reset. The rows redraw when either
            // happened.
            if (this.audioService != null && this.playlist != null) {
               boolean changed;
               if (this.playlist.isSameAs(this.audioService.getPlaylist())
                   && this.playlist.isCurrentIndex(position)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if (this.cacheService != null) {
                     this.cacheService.setItemPosition(this.playlist.getItemUri(position), 0);
                  }
                  changed = true;
               } else if (this.cacheService != null) {
                  this.cacheService.setItemPosition(this.playlist.getItemUri(position), 0);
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
            // Delete goes to the bound cache service, or as a DELETE intent when none is bound.
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  if (this.cacheService != null) {
                     this.cacheService.deleteItem(item.uri);
                     break;
                  }
                  Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
                  startService(intent);
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
      }
      // Handled groups report true even when a guard skipped the action.
      return true;
   }

   @Override
   protected void onToolbarSwatchReady(int color, int textColor) {
      // -1 means no swatch color, so the controls keep their background; the text color is passed
      // on as is.
      if (color != -1) {
         this.toolbarColor = color;
         LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
         if (ll != null) {
            ll.setBackgroundColor(this.toolbarColor);
         }
      }
      this.applyToolbarColor(textColor);
   }

   private void applyToolbarColor(int textColor) {
      // textColor -1 means the text color is taken from the toolbar_theme attribute; with no such
      // attribute mainColor1 keeps its previous value.
      if (textColor == -1) {
         int res = ThemeUtils.getAttrResourceId(this,
               R.attr.toolbar_theme);
         if (res != 0) {
            this.mainColor1 = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, res));
         }
      } else {
         this.mainColor1 = textColor;
      }
      // Secondary color for the shuffle and repeat indicators
      this.secondaryColor1 = this.mainColor1;
      int res =
            ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (res != 0) {
         this.secondaryColor1 =
               ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, res),
                     this.mainColor1);
      }

      ImageView iv = (ImageView) findViewById(R.id.play);
      if (iv != null) {
         iv.setColorFilter(this.mainColor1, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.pause);
      if (iv != null) {
         iv.setColorFilter(this.mainColor1, PorterDuff.Mode.SRC_IN);
      }
      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(this.mainColor1);
      }
      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(this.mainColor1);
      }
      iv = (ImageView) findViewById(R.id.prev);
      if (iv != null) {
         iv.setColorFilter(this.mainColor1, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView) findViewById(R.id.next);
      if (iv != null) {
         iv.setColorFilter(this.mainColor1, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.indicator_shuffle);
      if (iv != null) {
         iv.setColorFilter(this.secondaryColor1, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.indicator_repeat);
      if (iv != null) {
         iv.setColorFilter(this.secondaryColor1, PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView) findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(this.mainColor1);
      }
   }

   /**
    * On connect: seek bar and blink state are synced, an empty service gets this playlist, and a
    * service already holding the same list has its instance adopted here so both share one current
    * index. A pending refresh then plays track 0, and the mode icons are redrawn.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         // binder.serviceRef is the way this binder exposes its service; audioService is set
         // before any of the calls below use it.
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;
         updateSeekBar();
         AudioService.PlaybackState state = audioService.getState();
         // A service paused on this playlist is shown by blinking the current time.
         if (isPlaylistPlaying() && state == AudioService.PlaybackState.Paused) {
            startBlinking();
         }
         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            // Autoplay is switched off whenever this activity hands the service a list.
            if (serviceList == null || serviceList.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            } else {
               boolean sameList = playlist.isSameAs(serviceList);
               if (sameList) {
                  playlist = serviceList;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }
            if (refreshPending) {
               playTrack(0);
               refreshPending = false;
            }
         }

         updateShuffleIcon(getShuffleModePref());
         updateRepeatIcon(getRepeatModePref());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Connection to the audio cache service.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // The cache file is loaded before the sync pass starts so the pass sees the stored
         // records.
         cacheService.loadCache("Audio221643_cache.dat");
         // Each connection starts a new pass; onStop cancels it.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio221643.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheLoader = null;
      }
   };

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

      ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
      if (iv != null) {
         // OFF and unknown modes use the plain repeat icon in the inactive color, ALL_TRACKS the
         // same icon in the main color, and ONE_TRACK the repeat-one icon in the main color.
         switch (repeatMode) {
            case OFF:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(this.secondaryColor1, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(
                     ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               iv.setColorFilter(this.mainColor1, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               iv.setColorFilter(this.mainColor1, PorterDuff.Mode.SRC_IN);
               break;
            default:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(this.secondaryColor1, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
      ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (b != null) {
         // SHUFFLE only switches to the main color and keeps whatever drawable the button has;
         // other modes set the shuffle icon in the inactive color.
         switch (shuffle) {
            case SEQUENTIAL:
               b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               b.setColorFilter(this.secondaryColor1, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               b.setColorFilter(this.mainColor1, PorterDuff.Mode.SRC_IN);
               break;
            default:
               b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               b.setColorFilter(this.secondaryColor1, PorterDuff.Mode.SRC_IN);
               break;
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
         // Broadcasts are ignored unless the service holds this playlist, so another list's
         // playback never changes these controls.
         if (!isPlaylistPlaying()) {
            //Do nothing
         } else if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
            String sState = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
            intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            // The state arrives as an enum name; valueOf throws for a null or unknown name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
            switch (state) {
               // Preparing shows the new title and the pause button and zeroes the bar; Stopped
               // resets everything and clears the title unless it already shows no_track; Playing
               // restarts seek polling; Paused starts the blink.
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               }
               case Stopped: {
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               }
               case Playing: {
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               case Paused: {
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }
               default:
                  break;
            }
            // Refresh the track list so it shows the current state
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing position extra counts as 0.
               int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. When the service is stopped and the title is not
            // no_track, the text is cleared instead. Example: stopped, title "Song", new text
            // "Song" gives "".
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else {
               if (audioService != null) {
                  if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                     if (statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                     }
                  }
               }
            }
            setTrackTitle(text);
         } else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
            // An error message replaces the title; a null one leaves it.
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   /**
    * Hands the new playlist to the audio service, carrying over the service's
    * current track and playback state when it is playing the same list.
    */
   private void syncServicePlaylist(Playlist newList) {
      // Hands newList to the service and resets startIndex. If the service holds a list that
      // is neither this activity's current playlist nor the same as newList, it returns early and
      // the service keeps its own list untouched.
      if (this.audioService != null && newList != null) {
         Playlist serviceList = this.audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.checkConsistency();
            // When the service's list equals the activity's current one, the index matching is
            // skipped and only the player state is copied.
            if (!serviceList.isEqualTo(this.playlist)) {
               if (!serviceList.isSameAs(newList)) {
                  return;
               }
               // The service's own index is kept when it points at the item being played;
               // otherwise the played item is searched in newList, first as an item and then by
               // uri. Example: found at 5 makes 5 newList's current index, while -1 leaves it
               // unchanged.
               int index = serviceList.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                     this.audioService.getCurrentItem())) {
                  AudioItem playingItem = this.audioService.getCurrentItem();
                  if (playingItem != null) {
                     index = newList.indexOf(playingItem);
                     if (index == -1) {
                        index = newList.indexOfUri(playingItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newList.isValidIndex(index)) {
                  newList.setCurrentIndex(index);
               }
            }
            // newList takes the service's playback state whenever the service already had a list.
            newList.playerState = this.audioService.getState();
         }
         this.audioService.setPlaylist(newList);
         this.audioService.startIndex = 0;
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         // LOADED and EXPANDED both adopt the manager's current playlist with the stored modes,
         // hand it to the service, and refresh the list and icons.
         if ("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the playlist field is replaced, so it asks whether the service
            // holds the old list or none at all.
            boolean audioServiceHasPlaylist =
                  audioService != null &&
                  (audioService.getPlaylist() == null ||
                   audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatModePref();
            Playlist.ShuffleMode shuffleMode = getShuffleModePref();
            Playlist newList = Audio221643_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               // Replace the retained reference
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIcon(getShuffleModePref());
               updateRepeatIcon(getRepeatModePref());
               // A loaded list is saved again right away.
               savePlaylistFile();
               if (audioServiceHasPlaylist) {
                  //Update audio service with playlist.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               // Only the loaded path refreshes the seek bar and restarts the blink for a paused
               // service.
               updateSeekBar();
               if (audioService != null && isPlaylistPlaying()
                   && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved file, or one older than the requested age, leads to a full expansion.
            expandPlaylist();
         } else if ("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean audioServiceHasPlaylist =
                  audioService != null &&
                  (audioService.getPlaylist() == null ||
                   audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatModePref();
            Playlist.ShuffleMode shuffleMode = getShuffleModePref();
            Playlist newList = Audio221643_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               // Replace the retained reference
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIcon(getShuffleModePref());
               updateRepeatIcon(getRepeatModePref());
               if (audioServiceHasPlaylist) {
                  //Update audio service with playlist.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // Expansion finished, so the refresh progress is hidden whether or not a list came
            // back.
            hideRefreshAction();
         } else if ("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.broadcast.ERROR".equals(action)) {
            String sStatus = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
            if (sStatus != null) {
               // valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
               // progress.
               PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Builds an empty, named playlist with the stored modes, puts it in the manager's static slot,
    * and asks the manager to expand it from the four resource arrays and save it to the JSON file.
    * The result arrives as PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio221643_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio221643/playlist_698220_495624_221643";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getShuffleModePref();
      builder.repeatMode = this.getRepeatModePref();
      builder.ownerClassName = this.getClass().getName();
      Audio221643_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio221643_track_files);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio221643_track_titles);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio221643_track_descriptions);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio221643_track_types);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
            "Audio221643_playlist.json");
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      showRefreshAction();
   }

   private void hideRefreshAction() {
      if (this.refreshItem != null) {
         android.support.v4.view.g.a(this.refreshItem);
      }
      // Any deferred progress request is cleared as well.
      this.startProgressWhenReady = false;
   }

   private void showRefreshAction() {
      // With no menu item yet the request is kept in startProgressWhenReady and replayed by
      // onCreateOptionsMenu.
      if (this.refreshItem != null) {
         android.support.v4.view.g.b(this.refreshItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }
   }

   private Playlist.ShuffleMode getShuffleModePref() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = this.getSharedPreferences(
            "com.valneren.audiobible.holybible.hyby.AudioActivity",
            android.content.Context.MODE_PRIVATE);
      if (prefs != null) {
         // The stored name defaults to SEQUENTIAL. The fallback chain through the playlist, the
         // service and SEQUENTIAL is used only when no preferences object is returned.
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private Playlist.RepeatMode getRepeatModePref() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = this.getSharedPreferences(
            "com.valneren.audiobible.holybible.hyby.AudioActivity",
            android.content.Context.MODE_PRIVATE);
      if (prefs != null) {
         // Same pattern as getShuffleModePref, with OFF as the stored default and the final
         // fallback.
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
          String[] permissions,
          int[] grantResults) {
      // Codes 1 to 3 match setSoundWithPermission and use the track index it stored; an empty
      // result array means the request was cancelled.
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      //Reset
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   private void setSoundFromTrack(int trackIndex, int type) {
      // Needs mounted external storage, a playlist and a valid track index; live streams are
      // refused, as is a ringtone on a device without a phone.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item = null;
            // Verify we have a valid instance in the playlist
            if (this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  String name = getSoundTypeName(type);
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, name),
                        Toast.LENGTH_LONG).show();
               } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
               } else {
                  // The work itself is done by SetRingtoneService, which is given the item, the
                  // playlist folder and the RingtoneManager type.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String name = getSoundTypeName(type);
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, name),
               Toast.LENGTH_LONG).show();
      }
   }

   private String getSoundTypeName(int type) {
      String name;
      // Only the three RingtoneManager types are accepted; setSoundFromTrack, the only caller,
      // passes one of those.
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
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   /**
    * Builds e.g. "Title (Artist, Album, Year)", leaving out empty parts and the brackets when
    * all are empty, then appends the uri for shareable links. With no title the uri alone is used,
    * and the result is wrapped in the listening_to string.
    */
   private String buildNowPlayingText(AudioItem currentItem) {
      StringBuilder sb = new StringBuilder();
      String title;
      if (currentItem != null) {
         title = currentItem.title;
         if (title != null && title.length() > 0) {
            String album = currentItem.album;
            String year = currentItem.year;
            // This local holds the item's artist.
            String shoutcast = currentItem.artist;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            boolean hasShoutcast =
                  shoutcast != null && shoutcast.length() > 0;
            // Example: title "Psalm 1", album "Ch", empty artist and year gives "Psalm 1 (Ch)";
            // with artist "A" added it gives "Psalm 1 (A, Ch)".
            if (hasAlbum || hasYear || hasShoutcast) {
               sb.append(title).append(" (");
               if (hasShoutcast) {
                  sb.append(shoutcast);
                  if (hasAlbum) {
                     sb.append(", ").append(album);
                  }
                  if (hasYear) {
                     sb.append(", ").append(year);
                  }
               } else if (hasAlbum) {
                  sb.append(album);
                  if (hasYear) {
                     sb.append(", ").append(year);
                  }
               } else if (hasYear) {
                  sb.append(year);
               }
               sb.append(")");
            } else {
               sb.append(title);
            }
            if (currentItem.hasShareableUri()) {
               if (sb.length() > 0) {
                  sb.append(" ");
               }
               sb.append(currentItem.uri);
            }
         } else {
            // Without a title only the uri is used, and the shareable-uri check is skipped.
            title = currentItem.uri;
            if (title != null && title.length() > 0) {
               sb.append(currentItem.uri);
            }
         }
      }
      title = sb.toString();
      return getString(R.string.listening_to, title);
   }

   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Reschedules itself every 1000 ms while the service is playing; it stops once the
         // service is gone, the bar has been dropped by onStop, or playback has stopped.
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               // Keep updating while playing
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Each tick flips the current time between visible and invisible; since blinkOn starts false,
    * the first tick hides it. The timing belongs to BlinkController.
    */
   private BlinkController blinker = new BlinkController(new Runnable() {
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
   });

/**
 * Fallback that shows only the title and description, with the metadata blank. The refresh action
 * is hidden first.
 */
final class ShowTrackInfoTask implements Runnable
{
    final Audio221643 audio;
    final AudioItem item;
    
    ShowTrackInfoTask(final Audio221643 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Closes progress dialog 3 first.
        this.audio.removeDialog(3);
        if (!Audio221643_PlaylistManager.isExpanding(this.audio))
            this.audio.hideRefreshAction();
        if (!Audio221643_PlaylistManager.isExpanding(this.audio))
            this.audio.hideRefreshAction();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        // The list position is saved and the list refreshed before the dialog opens.
        this.audio.savePreferences();
        this.audio.refreshList();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}

/**
 * Posted when dialog 3 is prepared with no item: it closes the progress dialog and explains with a
 * toast.
 */
final class TrackInfoErrorTask implements Runnable
{
    final Audio221643 audio;
    
    TrackInfoErrorTask(final Audio221643 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/**
 * Callback for the asset and file tasks: it fills artist, album and year from the result, or
 * blanks them when the result is null, and always blanks the shoutcast section before opening
 * dialog 2.
 */
final class TrackInfoHandler implements TrackInfoListener
{
    final Audio221643 audio;
    final AudioItem item;
    
    TrackInfoHandler(final Audio221643 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // The refresh progress is hidden unless the manager is still expanding the list.
        if (!Audio221643_PlaylistManager.isExpanding(this.audio))
            this.audio.hideRefreshAction();
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.savePreferences();
        this.audio.refreshList();
        this.audio.showingTrackInfo = true;
        if (!Audio221643_PlaylistManager.isExpanding(this.audio))
            this.audio.hideRefreshAction();
        this.audio.showDialog(2);
    }
}

/**
 * Callback for live-stream metadata fetches; both success and error end in showTrackInfo.
 */
final class TrackMetadataListener implements MetadataFetchTask.AudioListener
{
    final Audio221643 audio;
    final AudioItem item;
    
    TrackMetadataListener(final Audio221643 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Error codes -1 and -3 store the uri in lastBad7Html, so isNewHtml stops later fetches
        // for it; other codes store nothing, and each error shows title-only info.
        switch (n) {
            case -3:
            case -1: {
                this.audio.lastBad7Html = s;
                break;
            }
        }
        this.audio.showTrackInfo(this.item, TrackMetadata.empty());
    }
}
}
